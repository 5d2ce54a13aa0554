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

    private DynamicObject scheme;

    /** 新方案首次打开时预置映射 */
    private boolean preset;

    public MappingService() {
    }

    public MappingService(DynamicObject scheme) {
        this.scheme = scheme;
    }

    public MappingService(DynamicObject scheme, boolean preset) {
        this.scheme = scheme;
        this.preset = preset;
    }

    public static DynamicObject[] queryDimmapping(QFilter[] filters) {
        return BusinessDataServiceHelper.load(DIMMAP, "id,number,name,mappedtype,datatype,sequence,pubmappingid,isdimmaptargentry,isdimmapsrcentry",
                filters, "sequence,number");
    }

    /** 扩展表方案：另带继承方案、数据过滤条件、过滤值与预留字段 */
    public static DynamicObject[] queryDimMappingExtendsTable(QFilter[] filters) {
        return BusinessDataServiceHelper.load(DIMMAP, "id,number,name,mappedtype,datatype,sequence,pubmappingid,inheritancescheme,"
                + "datafiltercondition,filtervalue,reservedfield,isdimmaptargentry,isdimmapsrcentry", filters, "sequence,number");
    }

    public static boolean isDimNotEmpty(DynamicObject[] dimmappings) {
        return dimmappings != null && dimmappings.length > 0;
    }

    /** 一个映射按目标/源分录逐行展开，第 i 行为第 i 个目标维度与第 i 个源维度 */
    public List<DefaultMappingVO> generateVO(DynamicObject dimmapping, String dimType, boolean isExtendsTable) {
        DynamicObjectCollection targ = dimmapping.getDynamicObjectCollection("isdimmaptargentry");
        DynamicObjectCollection src = dimmapping.getDynamicObjectCollection("isdimmapsrcentry");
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
        save(unmappedDims());
    }

    /** 方案还没有映射时，按体系维度各预置一条（只有目标维度） */
    public DynamicObject[] insertDimPreData() {
        if (!preset) {
            return new DynamicObject[0];
        }
        return save(unmappedDims());
    }

    private DynamicObject[] save(List<DynamicObject> dims) {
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
