package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.report.util.ReportAdapter;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class ReportMultiExportService implements Serializable {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);


    protected DynamicObject audittrial;
    protected DynamicObject process;
    protected DynamicObject scene;
    protected DynamicObject cyDy;
    protected DynamicObject scene_view;// 场景显示惟独
    protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);
    Map<String, DynamicObject> dimNum2Items = new HashMap<>(16);
    protected Map<String, DynamicObject> defDimNum2Items = new HashMap<>(16);
    long modelId = 0L;
    DynamicObject cyObj_view = null;// 新币种维度显示
    String cube = null;
    Map<String, IDimMember> membCache = new HashMap<>(16);
    protected TempReportInfo tempReportInfo;

    protected void initSpreadFilter(SpreadManager spm, TemplateModel temp,
                                    DynamicObject orgDy, FYPeriodPair currenctfp) {
        FilterView spmFilter = spm.getFilter();
        // Setting the current and last fiscal year happens on every call, whether or not a filter
        // already exists, so year-relative formulas follow the period being exported.
        if (spm != null && currenctfp != null) {
            DynamicObject fy = currenctfp.getFy();
            if (fy != null && StringUtils.isNotEmpty(fy.getString("number"))) {
                String fyNumber = fy.getString("number");
                spm.setCurrentYear(fyNumber);
                spm.setLastYear(PeriodUtils.lastYear(getCube(), fyNumber));
            }
        }

        // With no filter yet, a full filter is built from the template. With an existing one, only
        // the audit trial and process page members are swapped for this export's values.
        if (spmFilter == null) {
            ViewPointDimDomain view = new ViewPointDimDomain();
            PageDimDomain page = new PageDimDomain();
            IDimension dim = null;
            IDimMember member = null;
            boolean isViewEntity = false;
            Predicate<String> testEntity = (s) -> {
                return s.equals("bcm_entitymembertree");
            };

            // isViewEntity becomes true when the organisation dimension appears in any view point,
            // page or page property entry. It decides below whether EC/DC is translated to the
            // organisation's real currency.
            for (ViewPointDimensionEntry v : temp.getViewPointDimensionEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }

            for (PageDimensionEntry v : temp.getPageDimensionEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }

            for (PageDimPropEntry v : temp.getPagePropEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }


            for (ViewPointDimensionEntry v : temp.getViewPointDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                member = ObjectConvertUtils.toDimMember(v.getMember(), dim);
                log.info("initSpreadFilter: ViewPointDimensionEntry for: " + member);
                dim.addMember(member);
                view.addDimension(dim);
            }

            // The keys are member entity numbers, such as "bcm_entitymembertree". A page dimension
            // found here takes the export's value instead of the template default.
            JSONObject dims = this.collectDimensionInfo(orgDy, currenctfp, isViewEntity);


            for (PageDimensionEntry v : temp.getPageDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (dims.containsKey(entityNumber)) {
                    JSONObject item = (JSONObject) dims.get(entityNumber);
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                } else {
                    if (v.getMembers().isEmpty() && "bcm_entitymembertree".equals(entityNumber)) {
                        throw new KDBizException(ResManager.loadKDString("组织成员默认成员未设置。",
                                "ReportMultiExportService_1", "fi-bcm-formplugin", new Object[0]));
                    }

                    // Expects at least one template member; the first one is the default.
                    Member vMemb = (Member) v.getMembers().get(0);
                    if ("bcm_processmembertree".equals(entityNumber)) {
                        Member m = vMemb;
                        member = this.getMember(m, dim);
                        // The process number always comes from this export's process, not from the
                        // template member.
                        member.setNumber(this.process.getString("number"));
                        log.info("initSpreadFilter: ViewPointDimensionEntry for: " + member);
                    } else if ("bcm_audittrialmembertree".equals(entityNumber)) {
                        Member m = vMemb;
                        member = this.getMember(m, dim);
                        member.setNumber(this.audittrial.getString("number"));
                    } else {
                        DynamicObject dataSchemeDy = (DynamicObject) this.dimNum2Items.get(v.getDimension().getNumber());
                        // A default dimension item takes precedence over the data scheme item for
                        // the same dimension number.
                        if (this.defDimNum2Items.get(v.getDimension().getNumber()) != null) {
                            dataSchemeDy = defDimNum2Items.get(v.getDimension().getNumber());
                        }

                        if (dataSchemeDy != null) {
                            Member m = new Member();
                            m.setId(dataSchemeDy.getLong("id"));
                            m.setName(dataSchemeDy.getString("name"));
                            m.setNumber(dataSchemeDy.getString("number"));
                            member = this.getMember(m, dim);
                        } else {
                            Member m = vMemb;
                            member = this.getMember(m, dim);
                        }
                    }

                    // Stored under the template member's "id#scope" key, so a later getMember call
                    // for that template member returns this resolved member.
                    this.membCache.put(vMemb.getId() + "#" + vMemb.getScope(), member);
                }

                dim.addMember(member);
                page.addDimension(dim);
            }

            for (PageDimPropEntry v : temp.getPagePropEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                if (dims.containsKey(v.getDimension().getMemberEntityNumber())) {
                    JSONObject item = (JSONObject) dims.get(v.getDimension().getMemberEntityNumber());
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                    dim.addMember(member);
                } else {
                    // Uses the first member matching the custom properties. When nothing matches,
                    // the dimension is added with no member.
                    DynamicObjectCollection members = kd.fi.bcm.formplugin.spread.SpreadUtils.queryMemberByMembProperty(v.getCustomProperties(), v.getAllMembProperties(), v.getDimension());
                    if (members != null && !members.isEmpty()) {
                        Member m = new Member();
                        m.setName(((DynamicObject) members.get(0)).getString("name"));
                        m.setNumber(((DynamicObject) members.get(0)).getString("number"));
                        member = ObjectConvertUtils.toDimMember(m, dim);
                        dim.addMember(member);
                    }
                }
                page.addDimension(dim);
            }

            // The filter must be set before initDefaultFirstFilterDomain, which changes it through
            // sm.getFilter().
            spm.setFilter(new FilterView(view, page));
            this.initDefaultFirstFilterDomain(temp, spm, orgDy);
        } else {
            for (IDimension dimension : spmFilter.getPageDomain().getDimensions()) {
                if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimension.getNumber())) {
                    dimension.getMembers().clear();
                    DimMember dimMember = new DimMember(this.audittrial.getString("name"), this.audittrial.getString("number"), (String) null, dimension);
                    dimension.addMember(dimMember);
                } else if (DimTypesEnum.PROCESS.getNumber().equals(dimension.getNumber())) {
                    dimension.getMembers().clear();
                    DimMember dimMember = new DimMember(this.process.getString("name"), this.process.getString("number"), (String) null, dimension);
                    dimension.addMember(dimMember);
                }
            }

        }
    }

    private void initDefaultFirstFilterDomain(TemplateModel tmpModel, SpreadManager sm, DynamicObject orgDy) {
        ORM orm = ORM.create();
        for (FilterDimensionEntry e : tmpModel.getFilterDimensionEntries()) {
            // Filter entries without members keep whatever the spread already holds.
            if (e.getMembers() == null || e.getMembers().isEmpty()) {
                continue;
            }

            String entityNum = e.getDimension().getMemberEntityNumber();
            DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
            FilterDimMember srcm = (FilterDimMember) e.getMembers().get(0);
            // work on a deep copy so the template's member stays untouched
            FilterDimMember m = (FilterDimMember) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(srcm));
            if (!m.isCustom()) {
                // A non-custom organisation filter is always replaced by the exported
                // organisation, looked up in the cube by its id.
                if (entityNum.equals("bcm_entitymembertree")) {
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(this.cube, orgDy.getLong("id"));
                    m.setId(node.getId());
                    m.setName(node.getName());
                    m.setNumber(node.getNumber());
                }

                IDimMember member = this.getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));
                // The DimMember built by getMember carries no id, so the template id is set before
                // it is copied into the filter row.
                member.setId(m.getId());
                long id = member.getId();
                memberDyna.set("id", id);
                memberDyna.set("number", member.getNumber());
                memberDyna.set("name", member.getName());
                IDimension newVal = ReportAdapter.dyMemberToFilterDimHasId(e.getDimension(), memberDyna);
                sm.getFilter().changeFilterDim(newVal, sm);
                // Both the filter and the row/column system values are changed, so linked-report
                // values match the new filter member.
                LinkReportUtil.changeRCSysValue(newVal, sm);
            } else {
                // Custom members are resolved through their member property, taking the first
                // match. With no property or no match, the filter is left unchanged.
                MembProperty prop = m.getMembProperty();
                if (prop != null) {
                    DynamicObjectCollection members = kd.fi.bcm.formplugin.spread.SpreadUtils.queryMemberByMembProperty(prop.getCustomProperty(), Lists.newArrayList(new MembProperty[]{prop}), m.getDimension());
                    if (members != null && !members.isEmpty()) {
                        entityNum = m.getDimension().getMemberEntityNumber();
                        DynamicObjectType entiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
                        memberDyna = new DynamicObject(entiyType, null);
                        memberDyna.set("id", ((DynamicObject) members.get(0)).get("id"));
                        memberDyna.set("number", ((DynamicObject) members.get(0)).get("number"));
                        memberDyna.set("name", ((DynamicObject) members.get(0)).get("name"));
                        sm.getFilter().changeFilterDim(ReportAdapter.DyMemberToFilterDim(m.getDimension(), memberDyna), sm);
                        LinkReportUtil.changeRCSysValue(ReportAdapter.DyMemberToFilterDim(m.getDimension(), memberDyna), sm);
                    }
                }
            }
        }
    }

    /**
     * Resolves a template member to a concrete member according to its scope, and returns null
     * when no row matches. The cache is only read here; entries are written by initSpreadFilter.
     */
    protected IDimMember getMember(Member m, IDimension dim) {
        int scope = m.getScope();
        long memberid = m.getId();
        DynamicObject dot = null;
        IDimMember member = null;
        String key = memberid + "#" + scope;
        if (this.membCache.containsKey(key)) {
            return (IDimMember) this.membCache.get(key);
        } else if (scope != RangeEnum.VALUE_20.getValue() && scope != RangeEnum.VALUE_40.getValue()) {
            long parentid;
            // For VALUE_60, the member resolves to its first sibling: same parent, excluding the
            // member itself.
            if (scope == RangeEnum.VALUE_60.getValue()) {
                QFilter qf = new QFilter("id", "=", memberid);
                dot = this.queryOne(m.getDataEntityNumber(), "parent", new QFilter[]{qf});
                if (dot != null) {
                    parentid = dot.getLong("parent");
                    QFilter qf1 = new QFilter("parent", "=", parentid);
                    QFilter qf2 = new QFilter("id", "!=", memberid);
                    dot = this.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{qf1, qf2});
                }

                if (dot != null) {
                    member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
                }
            } else if (scope != RangeEnum.VALUE_90.getValue() && scope != RangeEnum.VALUE_110.getValue()) {
                // Any other scope uses the template member as is, with its name also used as the
                // simple name.
                member = new DimMember(m.getName(), m.getNumber(), m.getName(), dim);
            } else {
                String pLongNum = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "longnumber", new QFilter[]{new QFilter("id", "=", m.getId())}).getString("longnumber");
                // Matches the member itself and its descendants by long number. For example, "A!B"
                // matches "A!B" and "A!B!C" but not "A!BC". isleaf is true for VALUE_90 and false
                // for VALUE_110.
                dot = this.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{(new QFilter("longnumber", "like", pLongNum + '!' + "%")).or("longnumber", "=", pLongNum), new QFilter("model", "=", this.modelId), new QFilter("isleaf", "=", scope == RangeEnum.VALUE_90.getValue())});
                List<String> items = new ArrayList<>();
                (new MembRangeItem(m.getDataEntityNumber(), m.getId(), m.getNumber(), RangeEnum.getRangeByVal(m.getScope()), false, this.modelId)).matchItems((c) -> {
                    items.add(c.number);
                });
                if (dot != null) {
                    member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
                }
            }
        } else {
            QFilter qf = new QFilter("parent", "=", memberid);
            dot = this.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{qf});
            if (dot != null) {
                member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("name"), dim);
            }
        }

        return (IDimMember) member;
    }

    private DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        // Returns at most one row, the shallowest by level, then by dseq. Returns null when
        // nothing matches.
        DynamicObjectCollection list = QueryServiceHelper.query(this.getClass().getName(), entityName, selectFields, filters, "level, dseq", 1);
        return list.isEmpty() ? null : (DynamicObject) list.get(0);
    }

    /**
     * Keys each entry by its dimension's member model. Later entries overwrite earlier ones with
     * the same key. The organisation is added last, so it always wins for "bcm_entitymembertree".
     */
    private JSONObject collectDimensionInfo(DynamicObject orgDy, FYPeriodPair currenctfp, boolean isViewEntity) {
        List<DynamicObject> entrys = this.getCommonFilter(currenctfp, orgDy, isViewEntity);
        JSONObject dimInfoMap = new JSONObject();

        for (DynamicObject dy : entrys) {
            Map<String, Object> dimItem = new HashMap<>(16);
            dimItem.put("name", dy.getString("name"));
            dimItem.put("number", dy.getString("number"));
            dimItem.put("id", dy.getLong("id"));
            dimInfoMap.put(dy.getString("dimension.membermodel"), JSONObject.toJSON(dimItem));
        }

        String orgName = orgDy.getString("name");
        String orgNumber = orgDy.getString("number");
        long orgId = orgDy.getLong("id");
        Map<String, Object> dimItem = new HashMap<>(16);
        dimItem.put("name", orgName);
        dimItem.put("number", orgNumber);
        dimItem.put("id", orgId);
        dimInfoMap.put("bcm_entitymembertree", JSONObject.toJSON(dimItem));
        return dimInfoMap;
    }

    /**
     * Returns scene, year, period and currency in that order. As a side effect it sets cyDy and
     * fills cyNumber2Dy.
     */
    private List<DynamicObject> getCommonFilter(FYPeriodPair currenctfp, DynamicObject orgDy, boolean isViewEntity) {
        String selectProperties = "id,number,name,dimension,dimension.membermodel,dimension.number";
        this.initSceneDy();
        DynamicObject year = currenctfp.getFy();
        DynamicObject period = currenctfp.getPeriod();
        DynamicObject currency;
        // The default currency item wins. It is cached under the displayed currency's number, so
        // later lookups by that number return it.
        if (this.defDimNum2Items.get("Currency") != null) {
            currency = this.defDimNum2Items.get("Currency");
            String cyNumber = this.cyObj_view.getString("number");
            this.cyNumber2Dy.put(cyNumber, currency);
        } else if (!this.cyObj_view.getString("number").equals("EC") && !this.cyObj_view.getString("number").equals("DC")) {
            String cyNumber = this.cyObj_view.getString("number");
            if (this.cyNumber2Dy.get(cyNumber) == null) {
                currency = BusinessDataServiceHelper.loadSingle(this.cyObj_view.getLong("id"),
                        "bcm_currencymembertree", selectProperties);
                this.cyNumber2Dy.put(cyNumber, currency);
            } else {
                currency = this.cyNumber2Dy.get(cyNumber);
            }
        } else {
            // EC/DC are resolved to the organisation's actual currency
            long orgId = this.tempReportInfo.getOrgInfo().storageIds2sID.get(orgDy.getLong("id")).longValue();
            String cyNum = (String) TransMemberUtil.transOrgAndCurbyOrgId(this.modelId, orgId, this.process.getString("number"),
                    this.cyObj_view.getString("number"), 0L, 0L).p2;
            // EC/DC is translated only when the organisation dimension is on the report. Otherwise
            // the EC/DC member itself is looked up by number in this model.
            String cyNumber = isViewEntity ? cyNum : this.cyObj_view.getString("number");
            if (this.cyNumber2Dy.get(cyNumber) == null) {
                QFilter f = new QFilter("number", "=", cyNumber);
                f.and(new QFilter("model", "=", this.modelId));
                currency = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", selectProperties,
                        new QFilter[]{f});
                this.cyNumber2Dy.put(cyNumber, currency);
            } else {
                currency = this.cyNumber2Dy.get(cyNumber);
            }
        }

        List<DynamicObject> dys = new ArrayList<>(10);
        this.cyDy = currency;
        dys.add(this.scene);
        dys.add(year);
        dys.add(period);
        dys.add(currency);
        return dys;
    }

    /**
     * True for EC/DC, or when the displayed currency equals the organisation's currency. Any
     * exception, such as an unset view currency, yields false.
     */
    public boolean isEC(DynamicObject orgDy) {
        try {
            if (this.cyObj_view.getString("number").equals("EC") || this.cyObj_view.getString("number").equals("DC")) {
                return true;
            }
            if (!this.cyObj_view.getString("number").equals(orgDy.getString("currency.number"))) {
                return false;
            }
            return true;
        } catch (Exception e) {
            log.error(e);
            return false;
        }
    }

    protected void initSceneDy() {
        String selectProperties = "id,number,name,dimension,dimension.membermodel";
        DynamicObject sceneDy = this.scene_view;
        // The scene is loaded from cache only once per instance. A scenario item in dimNum2Items
        // overrides it on every call.
        if (this.scene == null) {
            this.scene = BusinessDataServiceHelper.loadSingleFromCache(sceneDy.getLong("id"),
                    "bcm_scenemembertree", selectProperties);
        }
        if (this.dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null) {
            this.scene = this.dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber());
        }
    }

    public Map<String, Pair<String, Long>> getCommonFilterMap(DynamicObject orgDy, FYPeriodPair currenctfp) {
        Map<String, Pair<String, Long>> commonFilterMap = new HashMap<>(16);
        // Passes isViewEntity as true, so EC/DC always resolves to the organisation's currency
        // here.
        JSONObject dims = this.collectDimensionInfo(orgDy, currenctfp, true);

        for (Map.Entry<String, Object> entry : dims.entrySet()) {
            JSONObject item = (JSONObject) entry.getValue();
            commonFilterMap.put(entry.getKey(), Pair.onePair(item.getString("number"), item.getLong("id")));
        }

        String modelNumber = MemberReader.findModelNumberById(this.modelId);
        // The model is added under "bcm_model" next to the dimension entries keyed by member
        // entity number.
        commonFilterMap.put("bcm_model", Pair.onePair(modelNumber, this.modelId));
        return commonFilterMap;
    }
}
