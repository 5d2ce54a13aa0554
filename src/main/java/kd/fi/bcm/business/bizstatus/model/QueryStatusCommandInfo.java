/*
 * Collects the parts of one business-status query: a model number, fixed dimension members, an
 * ordered list of cross dimensions with one member row per cell, the status types to check, and
 * report metadata. Callers fill it through the add and set methods and read it back through
 * getters that return the live collections. packKey turns a cell's dimension-to-member map into
 * its result key, either through a supplied function or by joining the cross dimensions in order.
 */
package kd.fi.bcm.business.bizstatus.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * 业务状态（锁定、归档、流程状态等）查询命令：体系、固定维成员（页面维），以及交叉维度与各单元格的交叉成员
 */
public class QueryStatusCommandInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String modelNumber;
    /**
     * Insertion-ordered; putting an existing dimension again replaces its member but keeps its
     * original position.
     */
    private final Map<String, String> fixDimension = new LinkedHashMap<>(16);
    private List<String> crossDimensions = new ArrayList<>(8);
    /** 每个单元格一组，按 crossDimensions 的顺序 */
    private final List<List<String>> crossMembers = new ArrayList<>(16);
    /** 要查的业务状态类型（BizStatusAccessFactory.StatusCodeEnum 的编码） */
    private final List<Integer> bizStatusQueryTypes = new ArrayList<>(16);
    /** 单元格（维度编码 -> 成员编码）转结果键 */
    private transient Function<Map<String, String>, String> keyPacker;

    public QueryStatusCommandInfo(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    /** 报表的公共维度：维度编码 -> [成员id, 成员编码]（组织为 上级_本级） */
    private final Map<String, Object[]> commonDims = new LinkedHashMap<>(8);
    private Long reportId;
    private Long templateId;

    public void addCommonDims(String dimNumber, Long id, String memberNumber) {
        commonDims.put(dimNumber, new Object[]{id, memberNumber});
    }

    public Map<String, Object[]> getCommonDims() {
        return commonDims;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void addFixDimension(String dimNumber, String memberNumber) {
        fixDimension.put(dimNumber, memberNumber);
    }

    public Map<String, String> getFixDimension() {
        return fixDimension;
    }

    public void setCrossDimensions(List<String> crossDimensions) {
        // Copies the caller's list, so later edits to that list do not change this command.
        this.crossDimensions = new ArrayList<>(crossDimensions);
    }

    public List<String> getCrossDimensions() {
        return crossDimensions;
    }

    public void addCrossMembers(List<String> members) {
        // Stores the given list itself; each call adds one cell's row, expected in crossDimensions
        // order.
        crossMembers.add(members);
    }

    public List<List<String>> getCrossMembers() {
        return crossMembers;
    }

    public boolean hasCrossDims() {
        return !crossDimensions.isEmpty();
    }

    /** 追加要查的状态类型（已有的不重复加） */
    public void setBizStatusQueryTypes(List<Integer> types) {
        // Appends rather than replaces: types already present are skipped, so calls with [1, 2]
        // and then [2, 3] leave [1, 2, 3].
        for (Integer type : types) {
            if (!bizStatusQueryTypes.contains(type)) {
                bizStatusQueryTypes.add(type);
            }
        }
    }

    public List<Integer> getBizStatusQueryTypes() {
        return bizStatusQueryTypes;
    }

    public void setKeyPacker(Function<Map<String, String>, String> keyPacker) {
        this.keyPacker = keyPacker;
    }

    /** 单元格的结果键：有键生成器时按它，否则为 维度,成员; 相连 */
    public String packKey(Map<String, String> members) {
        // The packer is transient, so a deserialized command has none and takes the default branch
        // below.
        if (keyPacker != null) {
            return keyPacker.apply(members);
        }
        StringBuilder sb = new StringBuilder();
        // Example: cross dimensions [Account, Entity] and members {Account=A1, Entity=E1} give
        // "Account,A1;Entity,E1;"; a dimension missing from the map is written as "null".
        crossDimensions.forEach(d -> sb.append(d).append(',').append(members.get(d)).append(';'));
        return sb.toString();
    }
}
