/* Stand-in for the platform's report column (not its code). */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private final String fieldKey;
    private LocaleString caption;

    /** Host side: a column of the given field and caption. */
    public ReportColumn(String fieldKey, String caption) {
        this.fieldKey = fieldKey;
        this.caption = new LocaleString(caption);
    }

    public String getFieldKey() {
        return fieldKey;
    }

    /** Host side. */
    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
