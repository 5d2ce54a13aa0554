/*
 * Report template summary for the Excel add-in: identity, the catalog it belongs to, version,
 * read-only and status flags, usage, and modification and validity dates.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * 给 Excel 插件的报表模板（按字段序列化）
 */
public class ReportTemplate {

    private long id;
    private String name;
    private String number;
    /**
     * Both boolean flags, readonly and status, default to false when not set.
     */
    private boolean readonly;
    /**
     * Primitive long, so an unset version reads as 0.
     */
    private long versionNumber;
    /**
     * Catalog id and name are stored side by side with independent setters, so nothing here
     * derives one from the other or keeps them consistent.
     */
    private long templateCatalogId;
    private String templateCatalogName;
    private boolean status;
    private int usage;
    /**
     * The date fields store the Date object passed to the setter and return that same object; null
     * means the date is not set.
     */
    private Date modifyTime;
    private Date effectiveDate;
    private Date expiringDate;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public boolean isReadonly() { return readonly; }
    public void setReadonly(boolean readonly) { this.readonly = readonly; }
    public long getVersionNumber() { return versionNumber; }
    public void setVersionNumber(long versionNumber) { this.versionNumber = versionNumber; }
    public long getTemplateCatalogId() { return templateCatalogId; }
    public void setTemplateCatalogId(long templateCatalogId) { this.templateCatalogId = templateCatalogId; }
    public String getTemplateCatalogName() { return templateCatalogName; }
    public void setTemplateCatalogName(String templateCatalogName) { this.templateCatalogName = templateCatalogName; }
    /**
     * The boolean getter uses the is-prefix, so bean-based tools expose the property as status.
     */
    public boolean isStatus() { return status; }
    public void setStatus(boolean status) { this.status = status; }
    public int getUsage() { return usage; }
    public void setUsage(int usage) { this.usage = usage; }
    public Date getModifyTime() { return modifyTime; }
    public void setModifyTime(Date modifyTime) { this.modifyTime = modifyTime; }
    public Date getEffectiveDate() { return effectiveDate; }
    public void setEffectiveDate(Date effectiveDate) { this.effectiveDate = effectiveDate; }
    public Date getExpiringDate() { return expiringDate; }
    public void setExpiringDate(Date expiringDate) { this.expiringDate = expiringDate; }
}
