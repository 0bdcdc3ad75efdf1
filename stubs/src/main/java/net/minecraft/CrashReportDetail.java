/** Stand-in for Minecraft's {@code CrashReportDetail}: a detail computed when the report is made. */
package net.minecraft;

import java.util.concurrent.Callable;

public interface CrashReportDetail<V> extends Callable<V> {
}
