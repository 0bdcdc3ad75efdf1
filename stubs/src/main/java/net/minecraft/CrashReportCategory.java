/** Stand-in for Minecraft's {@code CrashReportCategory}: named details of a crash report. */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class CrashReportCategory {
	private final String title;
	/**
	 * Setting a name twice replaces its value here, while Minecraft keeps each entry in a list.
	 */
	private final Map<String, String> details = new LinkedHashMap<>();

	public CrashReportCategory(String title) { this.title = title; }

	public CrashReportCategory setDetail(String name, CrashReportDetail<String> detail) {
		try {
			details.put(name, detail.call());
		} catch (Throwable e) {
			details.put(name, "~~ERROR~~ " + e);
		}
		return this;
	}

	public CrashReportCategory setDetail(String name, Object value) {
		details.put(name, String.valueOf(value));
		return this;
	}

	void appendTo(StringBuilder text) {
		text.append("\n-- ").append(title).append(" --\n");
		details.forEach((name, value) -> text.append('\t').append(name).append(": ").append(value).append('\n'));
	}
}
