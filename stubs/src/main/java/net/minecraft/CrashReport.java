/** Stand-in for Minecraft's {@code CrashReport}: a titled failure with categories of details. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class CrashReport {
	private final String title;
	private final Throwable exception;
	private final List<CrashReportCategory> categories = new ArrayList<>();

	public CrashReport(String title, Throwable exception) { this.title = title; this.exception = exception; }

	public static CrashReport forThrowable(Throwable exception, String title) {
		return exception instanceof ReportedException reported ? reported.getReport() : new CrashReport(title, exception);
	}

	public CrashReportCategory addCategory(String name) {
		CrashReportCategory category = new CrashReportCategory(name);
		categories.add(category);
		return category;
	}

	public String getTitle() { return title; }
	public Throwable getException() { return exception; }

	public String getFriendlyReport() {
		// Prints only the exception's toString, while Minecraft's report also gives its stack
		// trace and system details.
		StringBuilder text = new StringBuilder("Description: ").append(title).append("\n\n").append(exception).append('\n');
		categories.forEach(category -> category.appendTo(text));
		return text.toString();
	}
}
