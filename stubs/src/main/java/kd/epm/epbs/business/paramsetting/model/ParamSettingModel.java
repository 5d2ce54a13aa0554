// Stand-in for the sibling base library's ParamSettingModel (kd.epm.epbs.business.paramsetting.model): the parameter an edit page works on (model, number, name, saved value).
package kd.epm.epbs.business.paramsetting.model;

import java.io.Serializable;

public class ParamSettingModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private long modelId;
    private String number;
    private String name;
    private String desc;
    /** The saved value: Boolean for a switch, a JSONObject for a parameter with child values. */
    private Object params;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Object getParamsWithDateType() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }
}
