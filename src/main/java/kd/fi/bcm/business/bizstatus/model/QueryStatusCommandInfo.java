package kd.fi.bcm.business.bizstatus.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 业务状态（锁定、归档、流程状态等）查询命令：体系、固定维成员（页面维），以及交叉维度与各单元格的交叉成员
 */
public class QueryStatusCommandInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String modelNumber;
    private final Map<String, String> fixDimension = new LinkedHashMap<>(16);
    private List<String> crossDimensions = new ArrayList<>(8);
    /** 每个单元格一组，按 crossDimensions 的顺序 */
    private final List<List<String>> crossMembers = new ArrayList<>(16);

    public QueryStatusCommandInfo(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void addFixDimension(String dimNumber, String memberNumber) {
        fixDimension.put(dimNumber, memberNumber);
    }

    public Map<String, String> getFixDimension() {
        return fixDimension;
    }

    public void setCrossDimensions(List<String> crossDimensions) {
        this.crossDimensions = new ArrayList<>(crossDimensions);
    }

    public List<String> getCrossDimensions() {
        return crossDimensions;
    }

    public void addCrossMembers(List<String> members) {
        crossMembers.add(members);
    }

    public List<List<String>> getCrossMembers() {
        return crossMembers;
    }
}
