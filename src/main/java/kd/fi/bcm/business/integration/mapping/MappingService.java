/*
 * Reads and maintains the dimension mappings (bcm_isdimmap) of one scheme and turns them into list
 * rows and member-mapping view objects. Instance methods filter on the primary key of the scheme
 * given at construction, while the static methods take their own filters or ids. A model dimension
 * counts as mapped once some mapping's target entry references it by id. checkDim reports the
 * unmapped dimensions. checkEnableDimAndAdd and insertDimPreData save one type 1 mapping for each
 * of them, numbered after the current highest sequence.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 集成方案的维度映射（bcm_isdimmap）：查询、按体系维度预置与补充、确认前检查，以及生成列表行。
 * 每个维度映射的目标分录（isdimmaptargentry.tagdimension）指向体系维度，源分录记源系统维度。
 */
public class MappingService {

    private static final String DIMMAP = "bcm_isdimmap";

    /**
     * Only the constructors that take a scheme or a context set this, and every instance method
     * reads its primary key.
     */
    private DynamicObject scheme;

    /** 新方案首次打开时预置映射 */
    private boolean preset;

    public MappingService() {
    }

    public MappingService(DynamicObject scheme) {
        this.scheme = scheme;
    }

    public MappingService(MappingContext context) {
        this.scheme = context.getScheme();
    }

    public MappingService(DynamicObject scheme, boolean preset) {
        this.scheme = scheme;
        this.preset = preset;
    }

    public static DynamicObject[] queryDimmapping(QFilter[] filters) {
        // Loads both dimension entries with each mapping, sorted by sequence then number.
        return BusinessDataServiceHelper.load(DIMMAP, "id,number,name,mappedtype,datatype,sequence,pubmappingid,isdimmaptargentry,isdimmapsrcentry",
                filters, "sequence,number");
    }

    /** 扩展表方案：另带继承方案、数据过滤条件、过滤值与预留字段 */
    public static DynamicObject[] queryDimMappingExtendsTable(QFilter[] filters) {
        return BusinessDataServiceHelper.load(DIMMAP, "id,number,name,mappedtype,datatype,sequence,pubmappingid,inheritancescheme,"
                + "datafiltercondition,filtervalue,reservedfield,isdimmaptargentry,isdimmapsrcentry", filters, "sequence,number");
    }

    /** 方案下的全部维度映射（含目标、源维度分录），按序号、编码排列 */
    public DynamicObject[] querySimpleDimmapping() {
        return queryDimmapping(schemeFilter());
    }

    /**
     * 维度映射在树上显示的名称：“目标维度 ← 源维度”，多个维度以“+”相连；没有维度分录时用映射名称
     */
    public String getDimMappingName(String number) {
        // Looks the number up within this scheme; an unknown number is returned unchanged.
        QFilter filter = new QFilter("scheme", "=", scheme.getPkValue()).and(new QFilter("number", "=", number));
        DynamicObject[] maps = queryDimmapping(filter.toArray());
        if (maps.length == 0) {
            return number;
        }
        String targ = joinDims(maps[0].getDynamicObjectCollection("isdimmaptargentry"), "tagdimension");
        String src = joinDims(maps[0].getDynamicObjectCollection("isdimmapsrcentry"), "srcdimension");
        // If either side has no entries, the mapping's own name is shown instead.
        if (targ.isEmpty() || src.isEmpty()) {
            return maps[0].getString("name");
        }
        // For example, target entries Entity and Account with source Org give "Entity+Account ←
        // Org".
        return targ + " \u2190 " + src;
    }

    /**
     * Each entry adds its referenced dimension's name, or the entry's dimension text when no
     * reference is set.
     */
    private static String joinDims(DynamicObjectCollection entries, String dimField) {
        List<String> names = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            DynamicObject dim = entry.getDynamicObject(dimField);
            names.add(dim != null ? dim.getString("name") : entry.getString("dimension"));
        }
        return String.join("+", names);
    }

    /**
     * 成员映射页面的 VO：映射类型 1 为单维（M），2 组合（C1），3 特殊（C2）；目标维度取体系维度（成员实体为维度的成员模型），
     * 源维度为源系统维度（编码取分录的维度文本）
     */
    public static MemAndComVO generateMemAndComVO(Long dimMapId) {
        // Returns null for an unknown id.
        DynamicObject[] maps = queryDimmapping(new QFilter("id", "=", dimMapId).toArray());
        if (maps.length == 0) {
            return null;
        }
        DynamicObject map = maps[0];
        String type = map.getString("mappedtype");
        // Type 2 becomes C1, type 3 becomes C2, and any other value, including null, becomes M.
        MemAndComVO.VOEnum voType = "2".equals(type) ? MemAndComVO.VOEnum.C1 : "3".equals(type) ? MemAndComVO.VOEnum.C2 : MemAndComVO.VOEnum.M;
        DynamicObjectCollection targ = map.getDynamicObjectCollection("isdimmaptargentry");
        DynamicObjectCollection src = map.getDynamicObjectCollection("isdimmapsrcentry");
        // The constructor takes the source count before the target count.
        MemAndComVO vo = new MemAndComVO(src.size(), targ.size(), voType);
        vo.setDimMapId(dimMapId);
        for (DynamicObject entry : targ) {
            DynamicObject dim = entry.getDynamicObject("tagdimension");
            if (dim == null) {
                // A target without a dimension reference uses the entry text as both number and
                // name, with an empty member model and id 0.
                vo.addTarget(entry.getString("dimension"), entry.getString("dimension"), "", 0L);
            } else {
                vo.addTarget(dim.getString("number"), dim.getString("name"), dim.getString("membermodel"), dim.getLong("id"));
            }
        }
        for (DynamicObject entry : src) {
            DynamicObject dim = entry.getDynamicObject("srcdimension");
            String number = dim != null ? dim.getString("number") : entry.getString("dimension");
            // Sources always get an empty member model. Without a reference, the name equals the
            // number and the id is 0.
            vo.addSource(number, dim != null ? dim.getString("name") : number, "", dim != null ? dim.getLong("id") : 0L);
        }
        return vo;
    }

    public static boolean isDimNotEmpty(DynamicObject[] dimmappings) {
        return dimmappings != null && dimmappings.length > 0;
    }

    /** 一个映射按目标/源分录逐行展开，第 i 行为第 i 个目标维度与第 i 个源维度 */
    public List<DefaultMappingVO> generateVO(DynamicObject dimmapping, String dimType, boolean isExtendsTable) {
        DynamicObjectCollection targ = dimmapping.getDynamicObjectCollection("isdimmaptargentry");
        DynamicObjectCollection src = dimmapping.getDynamicObjectCollection("isdimmapsrcentry");
        // The row count is the longer entry's size, but at least 1, so a mapping with no entries
        // still gives one row. For example, 2 targets and 1 source give 2 rows, and the second row
        // has no source fields.
        int rows = Math.max(1, Math.max(targ.size(), src.size()));
        List<DefaultMappingVO> vos = new ArrayList<>(rows);
        for (int i = 0; i < rows; i++) {
            DefaultMappingVO vo = new DefaultMappingVO();
            vo.setMappingid(dimmapping.getLong("id"));
            vo.setMappedtype(dimType);
            vo.setDatatype(dimmapping.getString("datatype"));
            long pub = dimmapping.getLong("pubmappingid");
            vo.setPubmappingid(String.valueOf(pub));
            if (i < targ.size()) {
                DynamicObject dim = targ.get(i).getDynamicObject("tagdimension");
                vo.setTargetName(dim != null ? dim.getString("name") : targ.get(i).getString("dimension"));
                vo.setTargetDef(targ.get(i).getString("tagdimdefvalue"));
            }
            if (i < src.size()) {
                DynamicObject dim = src.get(i).getDynamicObject("srcdimension");
                vo.setSourceName(dim != null ? dim.getString("name") : src.get(i).getString("dimension"));
                vo.setSourceDef(src.get(i).getString("srcdimdefvalue"));
            }
            // Extended-table fields are the same on every row of the mapping.
            if (isExtendsTable) {
                DynamicObject inherit = dimmapping.getDynamicObject("inheritancescheme");
                vo.setInheritanceScheme(inherit == null ? 0L : inherit.getLong("id"));
                vo.setDataFilterCondition(dimmapping.getLong("datafiltercondition"));
                vo.setFilterValue(dimmapping.getString("filtervalue"));
                vo.setReservedField(dimmapping.getString("reservedfield"));
            }
            vos.add(vo);
        }
        return vos;
    }

    /** 确认前检查：体系的每个维度都要有映射（目标维度）；返回未映射维度的提示 */
    public List<String> checkDim() {
        List<String> errors = new ArrayList<>();
        for (DynamicObject dim : unmappedDims()) {
            errors.add(String.format(ResManager.loadKDString("维度“%s”未设置映射。", "MappingService_0", "fi-bcm-business"), dim.getString("name")));
        }
        return errors;
    }

    /** 已确认方案：体系新增的维度补一条映射 */
    public void checkEnableDimAndAdd() {
        // Adds a mapping for each model dimension that no target entry references yet.
        save(unmappedDims());
    }

    /** 方案还没有映射时，按体系维度各预置一条（只有目标维度） */
    public DynamicObject[] insertDimPreData() {
        // Without the preset flag, nothing is created and an empty array is returned.
        if (!preset) {
            return new DynamicObject[0];
        }
        return save(unmappedDims());
    }

    private DynamicObject[] save(List<DynamicObject> dims) {
        // New mappings continue after the highest existing sequence: with stored 1 to 4 and two
        // unmapped dimensions, they get 5 and 6.
        int seq = 0;
        for (DynamicObject exist : queryDimmapping(schemeFilter())) {
            seq = Math.max(seq, exist.getInt("sequence"));
        }
        List<DynamicObject> saves = new ArrayList<>(dims.size());
        for (DynamicObject dim : dims) {
            DynamicObject map = BusinessDataServiceHelper.newDynamicObject(DIMMAP);
            map.set("scheme", scheme.getPkValue());
            map.set("number", dim.getString("number"));
            map.set("name", dim.getString("name"));
            // Each preset mapping is one-to-one with only a target entry, and its number and name
            // copy the dimension's.
            map.set("mappedtype", "1");
            map.set("sequence", ++seq);
            DynamicObject targ = map.getDynamicObjectCollection("isdimmaptargentry").addNew();
            targ.set("tagdimension", dim.getPkValue());
            targ.set("dimension", dim.getString("number"));
            saves.add(map);
        }
        return SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
    }

    private QFilter[] schemeFilter() {
        return new QFilter("scheme", "=", scheme.getPkValue()).toArray();
    }

    private List<DynamicObject> unmappedDims() {
        Set<Long> mapped = new HashSet<>();
        // Dimensions are matched by id across every target entry of every mapping; entries holding
        // only dimension text do not count as mapped.
        for (DynamicObject map : queryDimmapping(schemeFilter())) {
            for (DynamicObject targ : map.getDynamicObjectCollection("isdimmaptargentry")) {
                DynamicObject dim = targ.getDynamicObject("tagdimension");
                if (dim != null) {
                    mapped.add(dim.getLong("id"));
                }
            }
        }
        Object modelId = scheme.getDynamicObject("model").getPkValue();
        List<DynamicObject> dims = new ArrayList<>();
        for (DynamicObject dim : BusinessDataServiceHelper.load("bcm_dimension", "id,number,name",
                new QFilter("model", "=", modelId).toArray(), "dseq,number")) {
            if (!mapped.contains(dim.getLong("id"))) {
                dims.add(dim);
            }
        }
        return dims;
    }
}
