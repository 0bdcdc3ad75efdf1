/** Stand-in for Minecraft's {@code ReportedException}: an exception carrying a crash report. */
package net.minecraft;

public class ReportedException extends RuntimeException {
	private final CrashReport report;

	public ReportedException(CrashReport report) {
		super(report.getTitle(), report.getException());
		this.report = report;
	}

	public CrashReport getReport() { return report; }

	@Override public String getMessage() { return report.getFriendlyReport(); }
}
