package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 扩展区域的扩展信息：扩展模型编码，及各列对应的扩展字段编码
 */
public class ExtendInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String extModelNumber;
    private final Map<Integer, String> colFields = new HashMap<>(8);

    public String getExtModelNumber() {
        return extModelNumber;
    }

    public void setExtModelNumber(String extModelNumber) {
        this.extModelNumber = extModelNumber;
    }

    /** 列 -> 扩展字段编码 */
    public Map<Integer, String> getColFields() {
        return colFields;
    }
}
