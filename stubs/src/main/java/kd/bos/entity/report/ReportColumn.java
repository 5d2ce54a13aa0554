// Stand-in for the platform's ReportColumn (kd.bos.entity.report): a report list column showing one field of the rows.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private static final long serialVersionUID = 1L;
    private LocaleString caption;
    private LocaleString width;
    private String fieldKey;
    private String fieldType;
    private ColumnStyle style;
    private int scale;
    private boolean noDisplayScaleZero;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }
}
