/*
 * Builds template lists and template details for the current model from values in the inherited
 * param map. execute returns a catalog tree. To build it, catalogs and templates are queried and
 * then narrowed in turn by the user's permission class, by version resolution for a year and
 * period, by organisation distribution and by an optional view-range test. BuildCatalogTree then
 * hangs the surviving templates under their catalog nodes. GetTemplateList returns a flat filtered
 * list, GetTemplateDetail returns the extend areas and dimensions of one template, and
 * getReportGjStatus reports a check status per template, looked up under the first version of each
 * template's group. The methods share no state beyond param and the logger.
 */
package kd.fi.bcm.formplugin.excel.action;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimMember;
import kd.fi.bcm.formplugin.excel.dto.DimMember;
import kd.fi.bcm.formplugin.excel.dto.Dimension;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;
import kd.fi.bcm.formplugin.excel.dto.TemplateCatalog;
import kd.fi.bcm.formplugin.excel.dto.TemplateDetail;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * Action whose execute result is the permission-filtered catalog tree; the other public methods
 * are separate entry points that each read their own keys from param.
 */
public class ExcelTemplateAction extends AbstractExcelAction {

    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(getClass());

    public ExcelTemplateAction(Map<String, Object> param) {
        super(param);
    }

    @Override
    public Object execute() {
        return getTemplateWithCatalog();
    }


    /**
     * Reads isLoadReport, usageType, yearid, periodid, orgNodeIds and filterView from param. A
     * template reaches the result only if all of these hold: it is the version chosen for the year
     * and period, the user may see it, it passes the distribution and view checks below, and its
     * catalog is a kept node reachable from a root.
     */
    public List<TemplateCatalog> getTemplateWithCatalog() {

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", getModelId()));
        // Only catalogs with catalogtype '0' or with parent id 0 are loaded. Rows are sorted by
        // sequence, so root and child lists keep that order.
        qfBuilder.add(new QFilter("catalogtype", "=", '0').or("parent.id", "=", 0));
        // A user with root permission on the model skips both the catalog permission filter and
        // the template permission filter below.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
        DynamicObjectCollection catalogori = QueryServiceHelper.query("bcm_templatecatalog",
                "id"
                        + ",name"
                        + ",number"
                        + ",parent.id parent_id"
                        + ",longnumber"
                        + ",sequence"
                , qfBuilder.toArray(), "sequence ASC");
        DynamicObjectCollection catalogs = new DynamicObjectCollection();
        if (!adminUserBol) {
            // For other users, every catalog id listed under the NO permission index is dropped.
            // Dropping a catalog also hides its whole subtree, because BuildCatalogTree only
            // descends through rows that were kept.
            ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog", String.valueOf(getModelId()), RequestContext.get().getUserId());
            List<Long> noPerms = permissionMap.get(DataTypeEnum.NO.getIndex());
            for (DynamicObject obj : catalogori) {
                if (!noPerms.contains(obj.getLong("id"))) {
                    catalogs.add(obj);
                }
            }
        } else {
            catalogs.addAll(catalogori);
        }
        boolean isloadReport = false;
        // isLoadReport and usageType are cast directly, so the values must be a Boolean and an
        // Integer. A usageType that is absent or 0 adds no usage condition.
        if (param.containsKey("isLoadReport")) {
            isloadReport = (boolean) param.get("isLoadReport");
        }
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("model_id", "=", getModelId()));
        int usageType = 0;
        if (param.containsKey("usageType")) {
            usageType = (int) param.get("usageType");
        }
        if (usageType != 0) {
            // The usage field is compared as a string, so the integer is converted before building
            // the filter.
            QFilter usageFilter = new QFilter("usage", "=", Integer.toString(usageType));
            qFilters.add(usageFilter);
        }


        DynamicObjectCollection tempData = QueryServiceHelper.query("bcm_templateentity",
                "id,name,number,isonlyread,versionnumber,templatecatalog,status,usage,modifytime,effectivedate,expiringdate"
                , qFilters.toArray(new QFilter[0]),
                "id asc");
        // All template ids of the model go to getRightTplIdByVersioned together with yearid and
        // periodid. Only the values of the returned map, which are the ids chosen for that year
        // and period, are carried forward.
        Set<Long> tempIds = tempData.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        Map<Long, Long> templateIds = TemplateUtil.getRightTplIdByVersioned(getModelId(), (Long) param.get("yearid"), (Long) param.get("periodid"), tempIds);


        /**  权限 */
        List<Long> tempIdsByVersion = templateIds.values().stream().collect(Collectors.toList());

        // getNoPerm returns an empty set for model managers. adminUserBol additionally lets users
        // with root permission keep every versioned id.
        Set<Long> noPermTempIds = getNoPerm(getModelId());
        List<Long> rightTempIds = tempIdsByVersion.stream().filter(x -> adminUserBol || !noPermTempIds.contains(x))
                .collect(Collectors.toList());
        /** 权限 */


        Map<Long, Set<Long>> distributeMap = new HashMap<>(16);
        // Distribution is computed only when orgNodeIds is present. For each versioned template it
        // finds the organisations within orgNodeIds that the template is dispensed to, then trims
        // the result with delNoOrgMember. Without orgNodeIds, distributeMap stays empty.
        if (param.containsKey("orgNodeIds")) {
            Set<Long> orgBaseIds = ((List<Long>) param.get("orgNodeIds")).stream().collect(Collectors.toSet());
            distributeMap = getDistributeMapFromCacheNew(getModelId(), new HashSet<>(templateIds.values()), orgBaseIds);
            distributeMap = delNoOrgMember(distributeMap, orgBaseIds);

        }

        // Template models are read from the report cache for the permitted versioned ids only. The
        // loop below follows the order in which the cache returns them.
        List<TemplateModel> models = ReportRedisCache.queryTemplateModelFromCache(rightTempIds.stream().collect(Collectors.toSet()), getModelId(), false);
        List<ReportTemplate> templates = new ArrayList<>(models.size());

        // isNewModel is true when the CurrentYear number is found in bcm_fymembertree for this
        // model. It enables the relative year and period checks in handleTemplateViewPageDim.
        boolean isNewModel = QueryDimensionServiceHelper.checkInfoInModel("number", "number", "CurrentYear", "bcm_fymembertree", String.valueOf(getModelId()));
        for (TemplateModel model : models) {
            Set<Long> entityIdSet = distributeMap.get(model.getId());
            // In load-report mode a template is skipped when a view member lies outside its range
            // or when no organisation is distributed to it, so without orgNodeIds every template
            // is skipped here. Otherwise a missing or empty distribution only skips the template
            // when a non-empty orgNodeIds list was passed.
            if (isloadReport) {
                boolean flag = handleTemplateViewPageDim(model, (Map<String, Long>) param.get("filterView"), isNewModel);
                if (flag) {
                    continue;
                }else if (entityIdSet==null||entityIdSet.isEmpty()){
                    continue;
                }
            } else if ((null == entityIdSet || entityIdSet.isEmpty())
                    && param.containsKey("orgNodeIds") && ((List<Long>) param.get("orgNodeIds")).size() > 0) {
                continue;
            }

            ReportTemplate tempViewModel = getReportTemplate(model);
            // Read-only flag, version number and usage are copied from the tempData row with the
            // same id. If no row matches, these fields stay as getReportTemplate returned them.
            Optional<DynamicObject> op = tempData.stream().filter(x -> x.getLong("id") == model.getId()).findFirst();
            if (op.isPresent()) {
                tempViewModel.setReadonly(op.get().getBoolean("isonlyread"));
                tempViewModel.setVersionNumber(op.get().getLong("versionnumber"));
                tempViewModel.setUsage(op.get().getInt("usage"));
            }
            templates.add(tempViewModel);
        }
        // Only rows with parent id 0 become roots. Each root gets the templates whose catalog id
        // equals its own id, and BuildCatalogTree fills in its descendants. Templates filed under
        // a catalog not reachable from a kept root appear nowhere in the result.
        List<DynamicObject> catalogRootNodes = catalogs.stream().filter(x -> x.getLong("parent_id") == 0).collect(Collectors.toList());
        List<TemplateCatalog> result = new ArrayList<>(catalogRootNodes.size());
        for (DynamicObject catalog : catalogRootNodes) {
            TemplateCatalog currentCatalog = new TemplateCatalog();
            currentCatalog.setId(catalog.getLong("id"));
            currentCatalog.setName(catalog.getString("name"));
            currentCatalog.setNumber(catalog.getString("number"));
            currentCatalog.setLongNumber(catalog.getString("longnumber"));
            currentCatalog.setDesq(catalog.getInt("sequence"));
            currentCatalog.setParentId(catalog.getLong("parent_id"));
            currentCatalog.setTemplates(templates.stream().filter(k -> k.getTemplateCatalogId() == catalog.getLong("id")).collect(Collectors.toList()));
            BuildCatalogTree(currentCatalog, catalogs, templates);
            result.add(currentCatalog);
        }
        return result;
    }

    /**
     * Returns a flat list of the model's common-type templates. The list can be narrowed by the
     * status list, by issavebydim when onlyDim is set, and, for non-admin users, by excluding ids
     * under the NO permission index. No version, distribution or catalog-tree filtering is
     * applied, and the query gives no sort order.
     */
    public List<ReportTemplate> GetTemplateList() {
        QFilter filter = new QFilter("model", "=", getModelId());
        if (param.containsKey("status")) {
            List<String> status = (List<String>) param.get("status");
            filter.and("status", "in", status);
        }

        filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        // An onlyDim value that is false or absent adds no condition.
        if (param.containsKey("onlyDim")) {
            boolean onlyDim = (boolean) param.get("onlyDim");
            if (onlyDim) {
                // 当前维度报表
                filter.and("issavebydim", "=", "1");
            }
        }

        if (!PermissionServiceImpl.getInstance(getModelId()).isAdmin()) {
            ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_templateentity", getModelId().toString(), RequestContext.get().getUserId());
            List<Long> list = permissionMap.get(DataTypeEnum.NO.getIndex());
            // The not-in condition is added only when the NO list is non-empty, so an empty list
            // never reaches the query.
            if (!CollectionUtils.isEmpty(list)) {
                filter.and(new QFilter("id", "not in", list));
            }
        }

        DynamicObjectCollection temps = QueryServiceHelper.query(
                "bcm_templateentity",
                "id,name,number,isonlyread,versionnumber,templatecatalog.id,templatecatalog.name,status,usage,modifytime,effectivedate,expiringdate"
                , filter.toArray());

        List<ReportTemplate> result = new ArrayList<>(temps.toArray().length);
        for (DynamicObject temp : temps) {
            ReportTemplate tempModel = new ReportTemplate();
            tempModel.setId(temp.getLong("id"));
            tempModel.setName(temp.getString("name"));
            tempModel.setNumber(temp.getString("number"));
            tempModel.setReadonly(temp.getBoolean("isonlyread"));
            tempModel.setVersionNumber(temp.getLong("versionnumber"));
            tempModel.setTemplateCatalogId(temp.getLong("templatecatalog.id"));
            tempModel.setTemplateCatalogName(temp.getString("templatecatalog.name"));
            tempModel.setStatus(temp.getBoolean("status"));
            tempModel.setUsage(temp.getInt("usage"));
            tempModel.setModifyTime(temp.getDate("modifytime"));
            tempModel.setEffectiveDate(temp.getDate("effectivedate"));
            tempModel.setExpiringDate(temp.getDate("expiringdate"));
            result.add(tempModel);
        }
        return result;
    }


    /**
     * Loads the template given by templateId and rebuilds its spread from the stored report data.
     * It reports the template's extend areas and its view, page and filter dimensions. Each
     * dimension is copied into a Dimension DTO with id, number, name and short number, and each
     * member into a DimMember with its scope.
     */
    public TemplateDetail GetTemplateDetail() {
        Long templateId = LongUtil.toLong(param.get("templateId"));
        TemplateModel template = TemplateUtil.getTemplateModel(templateId);
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
        Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
        boolean isDim = false;
        TemplateDetail detail = new TemplateDetail();
        // Every position that has extend info is added to the detail. A single position without
        // extend info is enough to mark the report as a dimension report, and an empty position
        // set leaves isDim false.
        for (PositionInfo positionInfo : postionInfoSet) {

            ExtendInfo extendInfo = positionInfo.getExtendInfo();
            if (Objects.nonNull(extendInfo)) {
                detail.getExtendInfos().add(extendInfo);
            } else {
                isDim = true;
            }
        }

        detail.setDimReport(isDim);
        detail.setViewDimensions(template.getViewPointDimensionEntries().stream().map(x -> {
            Dimension dim = new Dimension();
            dim.setNumber(x.getDimension().getNumber());
            dim.setName(x.getDimension().getName());
            dim.setId(x.getDimension().getId());
            dim.setShortNumber(x.getDimension().getShortNumber());
            // A view dimension carries at most one member. When that member is null, the DTO's
            // member list is left unset rather than set to an empty list.
            Member srcMember = x.getMember();
            if (srcMember != null) {
                DimMember tarMember = new DimMember();
                tarMember.setId(srcMember.getId());
                tarMember.setNumber(srcMember.getNumber());
                tarMember.setName(srcMember.getName());
                tarMember.setScope(srcMember.getScope());

                List<AbstractDimMember> tarMembers = new ArrayList<>(1);
                tarMembers.add(tarMember);
                dim.setMembers(tarMembers);
            }
            return dim;
        }).collect(Collectors.toList()));
        detail.setPageDimensions(template.getPageDimensionEntries().stream().map(x -> {
            Dimension dim = new Dimension();
            dim.setNumber(x.getDimension().getNumber());
            dim.setName(x.getDimension().getName());
            dim.setId(x.getDimension().getId());
            dim.setShortNumber(x.getDimension().getShortNumber());
            List<Member> srcMembers = x.getMembers();
            // Page dimensions always get a member list, which is empty when the source dimension
            // has no members.
            List<AbstractDimMember> tarMembers = new ArrayList<>(srcMembers.size());
            for (Member srcMember : srcMembers) {
                DimMember tarMember = new DimMember();
                tarMember.setId(srcMember.getId());
                tarMember.setNumber(srcMember.getNumber());
                tarMember.setName(srcMember.getName());
                tarMember.setScope(srcMember.getScope());

                tarMembers.add(tarMember);
            }
            dim.setMembers(tarMembers);
            return dim;
        }).collect(Collectors.toList()));
        detail.setFilterDimensions(template.getFilterDimensionEntries().stream().map(x -> {
            Dimension dim = new Dimension();
            dim.setNumber(x.getDimension().getNumber());
            dim.setName(x.getDimension().getName());
            dim.setId(x.getDimension().getId());
            dim.setShortNumber(x.getDimension().getShortNumber());
            List<FilterDimMember> srcMembers = x.getMembers();
            List<AbstractDimMember> tarMembers = new ArrayList<>(srcMembers.size());
            // FilterDimMember items are read through the Member type, so only the fields available
            // on Member are copied.
            for (Member srcMember : srcMembers) {
                DimMember tarMember = new DimMember();
                tarMember.setId(srcMember.getId());
                tarMember.setNumber(srcMember.getNumber());
                tarMember.setName(srcMember.getName());
                tarMember.setScope(srcMember.getScope());
                tarMembers.add(tarMember);
            }
            dim.setMembers(tarMembers);
            return dim;
        }).collect(Collectors.toList()));
        return detail;
    }


    /**
     * Reads entityId, yearId, scenarioId, periodId, currencyId, cslschemeId and templateIds from
     * param. For each requested template id it returns the first element of the status pair that
     * getStatus finds for the single organisation entityId.
     */
    public Map<Long, Integer> getReportGjStatus() {
        Long orgId = LongUtil.toLong(param.get("entityId"));
        Long yearId = LongUtil.toLong(param.get("yearId"));
        Long scenarioId = LongUtil.toLong(param.get("scenarioId"));
        Long periodId = LongUtil.toLong(param.get("periodId"));

        Long currencyId = LongUtil.toLong(param.get("currencyId"));
        Long cslschemeId = LongUtil.toLong(param.get("cslschemeId"));
        List<Long> templateIds = (List<Long>) param.get("templateIds");
        Boolean isEcCurrency = false;

        Set<Long> orgs = new HashSet<>(16);
        orgs.add(orgId);
        // isEcCurrency is true when the selected currency member's number equals that of
        // CurrencyEnum.EC or CurrencyEnum.DC. If the member is not found, it stays false.
        IDNumberTreeNode memberCur = MemberReader.findMemberById(getModelId(), "bcm_currencymembertree", currencyId);
        if (null != memberCur) {
            isEcCurrency = CurrencyEnum.EC.number.equals(memberCur.getNumber()) || CurrencyEnum.DC.number.equals(memberCur.getNumber());
        }

        // Currency rows are fetched for the single organisation for the year and period.
        // orgId2CurId maps the organisation to its currency id and feeds the status query; it
        // stays empty when no row is returned.
        Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(getModelId(), orgs, yearId, periodId);
        Map<Long, Long> orgId2CurId = new HashMap<>();
        org_curr.forEach((k, v) -> {
            orgId2CurId.put(k, v.getLong("id"));
        });

        Map<String, Pair<Integer, Integer>> statusMap = ChkCheckStatusHelper.getChkStatusMap(getModelId(), orgs, yearId, scenarioId, periodId, orgId2CurId, cslschemeId);

        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id, number, versionnumber, group", new QFBuilder("id", "in", templateIds).toArray());
        // group2Id maps each template's group to the template id. Collectors.toMap throws
        // IllegalStateException on a duplicate key, so the requested templates must belong to
        // distinct groups.
        Map<Long, Long> group2Id = templates.stream().collect(Collectors.toMap(t -> t.getLong("group"), t -> t.getLong("id")));

        // For each group, the row with versionnumber 1 is fetched, and the requested id is mapped
        // to that first-version id. Example: requested template 501 in group 7, whose version-1
        // row is 300, gives group2Id {7=501} and a map entry {501=300}, so the status is looked up
        // under 300.
        DynamicObjectCollection firstVersionTmps = QueryServiceHelper.query("bcm_templateentity",
                "id,number,group",
                new QFilter[]{
                        new QFilter("group", "in", group2Id.keySet()),
                        new QFilter("versionnumber", "=", BigDecimal.ONE)
                });
        HashMap<Long, Long> tmpId2FirVerTmpIdMap = new HashMap<>(firstVersionTmps.size());
        firstVersionTmps.forEach(t -> {
            tmpId2FirVerTmpIdMap.put(group2Id.get(t.getLong("group")), t.getLong("id"));
        });


        Map<Long, Integer> result = new HashMap<>(16);
        for (long temId : templateIds) {
            // A template whose group has no version-1 row is looked up under its own id.
            long searchId = temId;
            if (tmpId2FirVerTmpIdMap.containsKey(temId)) {
                searchId = tmpId2FirVerTmpIdMap.get(temId);
            }
            // For EC or DC currency members the selected currency is swapped for the
            // organisation's own currency. If no currency row exists for the organisation, the
            // selected currency is kept.
            if (isEcCurrency && null != org_curr.get(orgId)) {
                currencyId = org_curr.get(orgId).getLong("id");
            }
            // isEC is passed to getStatus. It is true for EC or DC selections, and also when the
            // currency in use equals the organisation's own currency. Example: an organisation
            // currency of 88 and a currencyId of 88 give isEC true even for a member that is not
            // EC or DC.
            boolean isEC = isEcCurrency;
            if (null != org_curr.get(orgId)) {
                isEC = isEcCurrency || (currencyId == org_curr.get(orgId).getLong("id"));
            }

            Pair<Integer, Integer> checkresult = ChkCheckStatusHelper.getStatus(cslschemeId.toString(), orgId.toString(), searchId, currencyId.toString(), statusMap, isEC);
            // Only p1 of the returned pair is kept; p2 is not used.
            result.put(temId, checkresult.p1);
        }
        return result;
    }

    /**
     * Attaches to currentCatalog every row of catalogs whose parent id equals its id, each child
     * carrying the templates filed under it, then recurses into each child. Each level rescans the
     * full catalog and template lists, so the work grows with catalog count times tree size.
     * Recursion stops at catalogs that have no child rows.
     */
    private void BuildCatalogTree(TemplateCatalog currentCatalog, DynamicObjectCollection catalogs, List<ReportTemplate> templates) {
        List<TemplateCatalog> childCatalog = catalogs.stream().filter(x -> x.getLong("parent_id") == currentCatalog.getId()).map(x -> {
            TemplateCatalog catalog1 = new TemplateCatalog();
            catalog1.setId(x.getLong("id"));
            catalog1.setName(x.getString("name"));
            catalog1.setNumber(x.getString("number"));
            catalog1.setLongNumber(x.getString("longnumber"));
            catalog1.setDesq(x.getInt("sequence"));
            catalog1.setParentId(x.getLong("parent_id"));
            catalog1.setTemplates(templates.stream().filter(k -> k.getTemplateCatalogId() == x.getLong("id")).collect(Collectors.toList()));
            return catalog1;
        }).collect(Collectors.toList());
        currentCatalog.setChilderns(childCatalog);
        for (TemplateCatalog catalog : childCatalog) {
            BuildCatalogTree(catalog, catalogs, templates);
        }
    }

    /**
     * Returns a new map holding only templates whose organisation set is non-empty, with each set
     * intersected in place with orgRangeBaseMember. A set that becomes empty after retainAll is
     * still kept, and the caller treats it like a missing one. Example: {10=[1,2], 11=[]} with
     * range [2,3] yields {10=[2]}.
     */
    private Map<Long, Set<Long>> delNoOrgMember(Map<Long, Set<Long>> distributeMap, Set<Long> orgRangeBaseMember) {
        Map<Long, Set<Long>> distributeMapTemp = new HashMap<>();
        distributeMap.forEach((p, v) -> {
            if (v != null && v.size() != 0) {
                v.retainAll(orgRangeBaseMember);
                distributeMapTemp.put(p, v);
            }
        });

        return distributeMapTemp;
    }

    private Map<Long, Set<Long>> getDistributeMapFromCacheNew(Object modelId, Set<Long> selectTemplateIdSet, Set<Long> orgRangeBsaeMembers) {

        // Converts modelId to Long through its string form. The returned map goes from template id
        // to the ids of the organisations the template is dispensed to.
        Map<Long, Set<Long>> dispenseMap = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(Long.valueOf(modelId.toString()), selectTemplateIdSet, orgRangeBsaeMembers);

        return dispenseMap;
    }


    /**
     * Returns true when the template should be hidden because a view member is outside its range.
     * Scenario, year, period and currency are checked in that order, and dimensions absent from
     * filterView are skipped. The first out-of-range dimension ends the scan, and a null or empty
     * filterView hides nothing.
     */
    private boolean handleTemplateViewPageDim(TemplateModel templateModel, Map<String, Long> filterView, boolean isNewModel) {
        if (filterView == null || filterView.isEmpty()) {
            return false;
        }
        List<String> dims = Lists.newArrayList(PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.CURRENCY_DIM);
        for (String dim : dims) {
            boolean isInnerRange = true;
            Long memberid = filterView.get(dim);
            if (memberid != null) {
                String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dim);
                //查看该维度是否超出过滤维
                isInnerRange = TemplateRangeService.isInnerRange(entity, templateModel, memberid);
                // For new models, an out-of-range year still passes if the template's range
                // accepts the model's CurrentYear or LastYear member. An out-of-range period
                // likewise passes with CurrentPeriod or LastPeriod.
                if (!isInnerRange && isNewModel && PresetConstant.FY_DIM.equals(dim)) {
                    //如果新模型，判断是否有相对值
                    isInnerRange = TemplateRangeService.isInnerRange(entity, templateModel, getIdByNumber(entity, "CurrentYear", Long.valueOf(templateModel.getModelId()))) ||
                            TemplateRangeService.isInnerRange(entity, templateModel, getIdByNumber(entity, "LastYear", Long.valueOf(templateModel.getModelId())));

                } else if (!isInnerRange && isNewModel && PresetConstant.PERIOD_DIM.equals(dim)) {
                    isInnerRange = TemplateRangeService.isInnerRange(entity, templateModel, getIdByNumber(entity, "CurrentPeriod", Long.valueOf(templateModel.getModelId()))) ||
                            TemplateRangeService.isInnerRange(entity, templateModel, getIdByNumber(entity, "LastPeriod", Long.valueOf(templateModel.getModelId())));
                } else if (!isInnerRange && PresetConstant.CURRENCY_DIM.equals(dim)) {
                    // An out-of-range currency is rechecked only when the selected member is DC or
                    // EC. The check takes the first id from the orgNodeIds set's iterator, loads
                    // its currency row for the view's year and period, and asks
                    // isInnerRangeNotAnalyCY with that currency id. Without such a row the
                    // currency stays out of range.
                    IDNumberTreeNode currencyMem = MemberReader.findMemberById(getModelId(), entity, memberid);
                    if (null != currencyMem && ("DC".equals(currencyMem.getNumber()) || "EC".equals(currencyMem.getNumber()))) {
                        Set<Long> orgIds = ((List<Long>) param.get("orgNodeIds")).stream().collect(Collectors.toSet());
                        if (orgIds.size() > 0) {
                            Long orgId = orgIds.iterator().next();
                            Map<Long, DynamicObject> cur_orgdys = DimensionUtil.getCurrencyDynasByModelId(getModelId(), orgIds, filterView.get(PresetConstant.FY_DIM), filterView.get(PresetConstant.PERIOD_DIM));
                            DynamicObject cyDy = cur_orgdys.get(orgId);
                            if (null != cyDy) {
                                isInnerRange = TemplateRangeService.isInnerRangeNotAnalyCY(entity, templateModel, memberid, cur_orgdys.get(orgId).getLong("id"));
                            }
                        }
                    }
                }

                if (!isInnerRange) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Looks up the id of the member with this number in this model. The id is cached in
     * ThreadCache under the entity and number, so later calls on the same thread reuse the first
     * result.
     */
    private Object getIdByNumber(String entity, String number, Long modelId) {
        return ThreadCache.get("id:" + entity + "|" + number, () -> {
            DynamicObject at = BusinessDataServiceHelper.loadSingleFromCache(entity, "id", new QFilter[]{new QFilter("number", "=", number), new QFilter("model", "=", modelId)});
            return at.getLong("id");
        });
    }

    /**
     * Collects the template ids the user holds under the NO permission index. A model manager gets
     * an empty set and so is never filtered by it.
     */
    private Set<Long> getNoPerm(Long modelId) {
        boolean modelManager = MemberPermHelper.isModelManager(modelId);
        Set<Long> set = new HashSet<>();
        if (modelManager) {
            return set;
        }
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(modelId), String.valueOf(RequestContext.get().getUserId()));
        Collection<Map.Entry<String, Long>> entries = map.entries();
        for (Map.Entry<String, Long> entrie : entries) {
            if (DataTypeEnum.NO.getIndex().equals(entrie.getKey())) {
                set.add(entrie.getValue());
            }
        }
        return set;
    }
}
