/*
 * One row of the base data import staging table: id, type, number and name are fixed at
 * construction, while the base data id, status and intercompany flag are filled in later through
 * setters.
 */
package kd.fi.bcm.formplugin.eventcenter;

/**
 * 基础资料引入中间表（t_bcm_bdimport）的一行
 */
public class BaseDataVO {

    private final Long id;
    private final String type;
    private final String number;
    private final String name;
    private String simpleName;
    /**
     * Primitive, so it reads 0 until setBaseDataId is called.
     */
    private long baseDataId;
    private Integer status;
    /**
     * False until setInterCompany is called.
     */
    private boolean interCompany;

    public BaseDataVO(Long id, String type, String number, String name) {
        this.id = id;
        this.type = type;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    /**
     * 基础资料类型（实体编码，如 bos_org）
     */
    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public long getBaseDataId() {
        return baseDataId;
    }

    public void setBaseDataId(long baseDataId) {
        this.baseDataId = baseDataId;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public boolean isInterCompany() {
        return interCompany;
    }

    public void setInterCompany(boolean interCompany) {
        this.interCompany = interCompany;
    }
}
