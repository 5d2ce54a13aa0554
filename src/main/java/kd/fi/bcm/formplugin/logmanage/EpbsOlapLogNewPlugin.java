/*
 * Adapts the shared OLAP data-change log page to this application's models, cubes and dimensions.
 * It supplies the cube number, the dimensions sorted by `dseq`, and the dimensions whose member
 * pickers are single-select. getMemberMap turns each filled member-picker field into a set of
 * member numbers per dimension: parents gain their leaf members, entities gain parent_son and
 * shared-node numbers when the process is empty or relational, process members go through
 * TransMemberUtil.toNEProcess, and a lone special currency may be replaced. openF7 configures the
 * member picker per dimension. Operation-target labels come from a static map first, then from
 * entity metadata display names cached per instance. The nested function filters history queries
 * by transaction tag.
 */
package kd.fi.bcm.formplugin.logmanage;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.log.CommonOlapLogListFunction;
import kd.epm.epbs.business.log.IOlapLogListFunction;
import kd.epm.epbs.business.log.IOlapOpTarget;
import kd.epm.epbs.business.log.audit.AuditLogQueryParam;
import kd.epm.epbs.business.log.trace.TraceOpLogService;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.Member;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.formplugin.log.olap.AbstractOlapLogPlugin;
import kd.fi.bcm.business.log.AuditLogESHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.auditlog.LogESHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.log.OlapOpTargetEnum;
import kd.fi.bcm.common.enums.log.OlapOpTypeEnum;
import kd.fi.bcm.formplugin.dimension.memberf7.BcmMemberF7Parameter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.jetbrains.annotations.NotNull;

public class EpbsOlapLogNewPlugin extends AbstractOlapLogPlugin {


    /**
     * 单选维度
     */
    private final static Set<String> singleDims = new HashSet<>(Arrays.asList(DimTypesEnum.ENTITY.getNumber(),
            DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.CURRENCY.getNumber(),
            DimTypesEnum.SCENARIO.getNumber(),DimTypesEnum.INTERCOMPANY.getNumber()));

    private static final Set<String> SPECIAL_CURRENCY = AuditLogESHelper.SPECIAL_CURRENCY;

    /**
     * Lazily created cache from operation-target key to display name, kept for the life of this
     * plugin instance.
     */
    private Map<String, String> entityMap = null;

    /**
     * Operation-target keys that are not entity numbers, with their own labels; checked before any
     * metadata lookup.
     */
    private static Map<String, MultiLangEnumBridge> CustomOpTargetMap = new HashMap() {
        {
            put("custoc_epm", new MultiLangEnumBridge("EPM客户端", "ExcelActionHelper_1","fi-bcm-common"));
            put("bcm_exchangesysimport-bd_exrate_tree", new MultiLangEnumBridge("汇率管理", "ExchangeRateMaintainPlugin_21", "fi-bcm-common"));
        }
    };

    protected Member getMemberByNumber(String dimNumber, String memberNumber) {
        // Returns null both for an empty number and when the reader returns the NotFoundTreeNode
        // sentinel, which is compared by reference.
        if(StringUtils.isEmpty(memberNumber)){
            return null;
        }
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(getCubeNumber(), dimNumber, memberNumber);
        if(memberByNumber == IDNumberTreeNode.NotFoundTreeNode){
            return null;
        }
        return new Member(memberByNumber.getId(), memberByNumber.getNumber(),memberByNumber.getName());
    }

    @Override
    protected void customStyle(EntryFieldAp f7Field) {
        super.customStyle(f7Field);
        //EJE Tip
        if(f7Field.getKey().equals("f7_" + DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ENGLISH))){
            Tips tips = new Tips();
            tips.setContent(new LocaleString(ResManager.loadKDString("当过程成员为EJE、ADJ等“在合并节点对其下级的调整抵销”的成员时，选择的组织成员视同为下级组织成员，爷_父_子跨层级的抵销，“爷”合并节点抵销“子”，其多维数据存在“爷_父”组织成员上，查询该类跨层级EJE抵销数据，其组织成员需要选择“父”", "OlapDataLogDimPlugin_1", "fi-bcm-formplugin", new Object[0])));
            tips.setType("text");
            f7Field.setCtlTips(tips);
        }
    }


    @Override
    protected String getOpTypeDesc(Map<String, String> opTypeMap, String optype, String formId) {
        String desc = super.getOpTypeDesc(opTypeMap, optype, formId);
        // When the base method finds no label and a form id is present, the label is looked up by
        // the operate type derived from the form id, falling back to the BIZ_RULE label.
        if (kd.bos.util.StringUtils.isEmpty(desc) && kd.bos.util.StringUtils.isNotEmpty(formId)) {
            desc = opTypeMap.getOrDefault(LogESHelper.getOperateType(formId), opTypeMap.get(OlapOpTypeEnum.BIZ_RULE.getCode()));
        }
        return desc;
    }


    protected TraceOpLogService getTraceOpLogService() {
        return BcmTraceOpLogService.getInstance();
    }

    protected Set<String> getSingleDims() {
        if(isAuditLog()){
            // In audit-log mode an empty set is returned, so every picker allows multiple
            // selection.
            return new HashSet<>(16);
        }
        return singleDims;
    }

    protected String getEntityNumberWithOlapLogMsg() {
        return "bcm_olap_log_msg";
    }

    protected String getCubeNumber() {
        return MemberReader.findModelNumberById(getModelId());
    }

    protected List<Dimension> getDimensionList() {
        Map<String, DynamicObject> cachedDimension = MemberReader.getDimDyoByModelId(this.getModelId());

        List<DynamicObject> dimensionList = new ArrayList<>();
        cachedDimension.forEach((k, v) -> dimensionList.add(v));
        // Cached dimensions come as a map, so they are ordered by their integer `dseq` ascending
        // before conversion.
        dimensionList.sort(Comparator.comparingInt(dy -> dy.getInt("dseq")));
        return dimensionList.stream().map(this::convertDy2Dimension).collect(Collectors.toList());

    }

    private Dimension convertDy2Dimension(DynamicObject dimensionDy) {
        return new Dimension(dimensionDy.getLong("id"),
                dimensionDy.getString("number"),
                dimensionDy.getString("name"),
                dimensionDy.getString("membermodel"),
                dimensionDy.getBoolean("issysdimension"));
    }

    protected Map<String, Set<String>> getMemberMap() {
        Map<String, Set<String>> memberMap = new HashMap<>();
        getDimMapping().forEach((f7Key, dimNumber) -> {
            Object f7Value = this.getModel().getValue(f7Key);
            List<String> memberNumbersFromCache = null;
            // A null or empty field value counts as no selection: that dimension is left out of
            // the map rather than mapped to an empty set.
            if (f7Value != null && f7Value.toString().length() != 0) {
                memberNumbersFromCache = getMemberNumbersFromCache(f7Key);
            }
            if (memberNumbersFromCache != null) {
                //非组织维度的非明细成员补充其明细下级成员
                Set<String> includeLeafMemberNumbers = searchLeafMembers(dimNumber, memberNumbersFromCache);
                memberMap.put(dimNumber, new HashSet<>(includeLeafMemberNumbers));
            }
        });

        //过程为空或包含“在合并节点对其下级的调整抵销”的成员（例如EJE）时，组织成员同时按父_子编码及共享节点查询
        Set<String> processes = memberMap.getOrDefault(DimTypesEnum.PROCESS.getNumber(), Collections.emptySet());
        // No process selected counts the same as a selection that contains a relational process
        // member.
        boolean processEmptyOrIncludeRelaProcess = CollectionUtils.isEmpty(processes) || processes.stream().anyMatch(OrgRelaProcessMembPool::isRelaProcess);
        if (memberMap.get(DimTypesEnum.ENTITY.getNumber()) != null && processEmptyOrIncludeRelaProcess) {
            Set<String> entitys = memberMap.get(DimTypesEnum.ENTITY.getNumber());
            String modelNumberById = getCubeNumber();
            Set<String> orgs = new HashSet<>(16);
            // Each selected entity contributes its own number, its parent_son number, and the
            // parent_son number of each shared node; for example, one entity with one shared node
            // yields up to three numbers, and duplicates collapse in the set.
            entitys.forEach(e -> {
                IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNumberById, e);
                orgs.add(node.getNumber());
                orgs.add(node.getParent_SonNumber());
                node.getShareNodes().forEach(s -> orgs.add(s.getParent_SonNumber()));
            });
            memberMap.put(DimTypesEnum.ENTITY.getNumber(), orgs);
        }

        //----------过程成员转换为NE类过程
        Set<String> bpnums = memberMap.get(DimTypesEnum.PROCESS.getNumber());
        // The set passed here is the same object held in memberMap, so any change the call makes
        // to it shows up in the returned map; it is null when no process was selected.
        TransMemberUtil.toNEProcess(bpnums);

        //----------单个特殊币种时，按组织和过程转换为对应的币种
        Set<String> currentnums = memberMap.get(DimTypesEnum.CURRENCY.getNumber());
        Set<String> entitynums = memberMap.get(DimTypesEnum.ENTITY.getNumber());
        // Requires exactly one currency that is in SPECIAL_CURRENCY, one entity and one process;
        // because entitynums is read after the widening above, it matches only when that set still
        // holds a single number.
        if (CollectionUtils.isNotEmpty(currentnums) && currentnums.size() == 1 && CollectionUtils.containsAny(currentnums, SPECIAL_CURRENCY)
                && CollectionUtils.isNotEmpty(entitynums)&& entitynums.size() ==1 && CollectionUtils.isNotEmpty(bpnums) && bpnums.size() == 1) {

            List<AuditLogESHelper.CurrencyConditionGrp> currencyConGrp = AuditLogESHelper.buildCurrencyConditionGroup(getModelId(), entitynums.iterator().next(), bpnums, currentnums);
            if (CollectionUtils.isNotEmpty(currencyConGrp)) {
                // The currency set inside memberMap is replaced in place by the currency numbers
                // of the first condition group only.
                currentnums.clear();
                currentnums.addAll(currencyConGrp.get(0).getCurrencyNums());
            }
        }
        return memberMap;
    }

    private Set<String> searchLeafMembers(String dimNumber, List<String> memberNumbersFromCache) {
        //记录最明细成员
        Set<String> leafMembers=new HashSet<>(memberNumbersFromCache);
        //如果是组织成员，则是动态的，直接跳过
        if(DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(dimNumber)){
            return leafMembers;
        }
        memberNumbersFromCache.forEach(member->{
            //非明细成员补充其明细下级成员
            IDNumberTreeNode node = MemberReader.findMemberByNumber(getCubeNumber(), dimNumber, member);
            if(!node.isLeaf()){
                // The numbers of the nodes returned by getAllChildren(2) are added for each
                // non-leaf member.
                List<IDNumberTreeNode> leafChildren = node.getAllChildren(2);
                Set<String> leafNumbers = leafChildren.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
                leafMembers.addAll(leafNumbers);
            }
        });
        return leafMembers;
    }

    protected void openF7(String f7Key, String dimNumber) {
        BcmMemberF7Parameter f7Param = getMemberF7Parameter(dimNumber);
        // The picker lists members by longnumber and shows number with name, with custom
        // properties visible.
        f7Param.setOrderBy("longnumber");
        f7Param.setShowCustomProperty(true);
        f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
        //组织维使用默认合并方案视图
        if(DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
            // Entity pickers open on the model's default consolidation scheme view when one
            // exists.
            searchDefaultCslScheme(f7Param);
            f7Param.setShowView(true);
            f7Param.setEnableView(true);
        }
        f7Param.setReturnClassName(ListSelectedRow.class.getName());

        Object f7Value = this.getModel().getValue(f7Key);
        List<Long> memberIdsFromCache = null;
        if (f7Value != null && f7Value.toString().length() != 0) {
            memberIdsFromCache = getMemberIdsFromCache(f7Key);
        } else {
            // An empty field gives an empty preselection, while a null result from the cache is
            // passed on as null select ids.
            memberIdsFromCache = new ArrayList<>(10);
        }

        f7Param.setSelectIds(memberIdsFromCache == null ? null : new HashSet<>(memberIdsFromCache));

        if (getSingleDims().contains(dimNumber)) {
            f7Param.setMultiSelect(false);
        }

        //币种排除DC、PC、EC
        if (DimTypesEnum.CURRENCY.getNumber().equals(dimNumber)) {
            // Currency members numbered DC, PC and EC are excluded through a serialized filter.
            f7Param.setCustomFilters(new QFilter("number", "not in", Arrays.asList("DC", "PC", "EC")).toSerializedString());
        }
        // The field key is passed as the callback action id, so the close handler knows which
        // field to fill.
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, f7Key));
    }

    @NotNull
    protected BcmMemberF7Parameter getMemberF7Parameter(String dimNumber) {
        return new BcmMemberF7Parameter(getModelId(), dimNumber);
    }

    private void searchDefaultCslScheme(BcmMemberF7Parameter f7Param) {
        // The scheme id is cached under "<modelId>|DefaultScheme"; the loader returns 0L when the
        // model has no scheme numbered DefaultScheme.
        Long defaultCslScheme = (Long) GlobalCacheServiceHelper.getOrLoadFromCommonCache(getModelId() + "|" + "DefaultScheme", ()-> {
            DynamicObject cslScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id",
                    new QFilter("model", "=", getModelId()).and("number", "=", "DefaultScheme").toArray());
            if (cslScheme != null) {
                return cslScheme.getLong("id");
            }
            return 0L;
        });
        // 0L means no default scheme, so the picker keeps its own default view.
        if (!defaultCslScheme.equals(0L)) {
            f7Param.setViewId(defaultCslScheme);
        }
    }

    protected IOlapLogListFunction getCustomFunction(){
        return new BcmOlapLogListFunction();
    }

    protected Map<String, String> getOpTargetList() {
        // Maps each OlapOpTargetEnum code to its description.
        Map<String, String> opTargetList = new HashMap<>(16);
        for (IOlapOpTarget value : OlapOpTargetEnum.values()) {
            opTargetList.put(value.getCode(), value.getDesc());
        }
        return opTargetList;
    }

    protected String getOpTargetDesc(Map<String, String> opTargetList,String optarget) {
        // A null or empty target is returned unchanged.
        if(kd.bos.util.StringUtils.isEmpty(optarget)){
            return optarget;
        }
        //1.取OpTarget的自定义映射表
        MultiLangEnumBridge bridge = CustomOpTargetMap.get(optarget);
        if (null != bridge) {
            return bridge.loadKDString();
        }
        //2.取元数据定义，若没有就返回本身
        if (null == entityMap) {
            entityMap = Maps.newLinkedHashMapWithExpectedSize(100);
        }

        // The computed name is cached even when it falls back to the key itself (no type, no
        // display name, or an exception during lookup), so each key is resolved once per instance.
        String entityName = entityMap.computeIfAbsent(optarget, f -> {
            try {
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(f);
                if (type == null || type.getDisplayName() == null) {
                    return f;
                }
                return type.getDisplayName().getLocaleValue();
            } catch (Exception ex) {
                log.warn("parse-metadata-error", ex);
                return f;
            }
        });
        return entityName;
    }


    /**
     * bcm日志列表查询业务
     */
    static class BcmOlapLogListFunction extends CommonOlapLogListFunction {

        /**
         * Non-history queries use the inherited operate-type condition; history queries instead
         * filter on the query's transaction tag.
         */
        @Override
        public void buildOperateType(BoolQueryBuilder conditionBuilder, AuditLogQueryParam queryParam) {
            //历史查询按流水标识过滤，否则使用默认逻辑
            if (!queryParam.isHistory()) {
                super.buildOperateType(conditionBuilder, queryParam);
            } else {
                AuditLogESHelper.buildTransactionTag(conditionBuilder, queryParam.getTransactionTag());
            }
        }
    }
}
