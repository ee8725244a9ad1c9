/* Stand-in for the platform's report column base (not its code). */
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
