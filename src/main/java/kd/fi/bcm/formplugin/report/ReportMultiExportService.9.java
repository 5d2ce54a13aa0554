package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CartesianUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;

/**
 * Collects the entity members to export, narrows them by scheme, permission, effective structure
 * per year and period and export rules, and builds the TempReportInfo from the result.
 */
public class ReportMultiExportService implements Serializable {

	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);
	protected DynamicObject scene; // 场景
	protected DynamicObject cslscheme_view; //合并方案
	protected DynamicObject scene_view; // 方案场景

	protected List<String> mcStatus;
	protected DynamicObjectCollection tempDoc; // 模板
	protected List<FYPeriodPair> fyPeriodPairs; // 会计年 会计期间
	//不导出的组织ID
	protected List<Long> unExportOrgs = new ArrayList<>(10);
	//是否走JQExport过滤
	protected boolean isJQExport = false;
	//方案ID
	protected Long isSchemeId = 0L;
	//无效组织名称
	protected Set<String> noEffectiveOrg= new HashSet<>(16);
	//是否按组织有效性过滤
	protected boolean isFilterEfftiveOrg = true;
	//是否需要校验成员权限，默认true
	protected boolean needCheckOrgPerm = true;
	//是否从AEF导出
	protected boolean fromAEF = false;

	long modelId = 0L;

	public static class OrgInfo {
		Map<Long, Long> storageIds2sID;
		DynamicObjectCollection sOrgDys;

		public OrgInfo(Map<Long, Long> storageIds2sID, DynamicObjectCollection sOrgDys) {
			this.storageIds2sID = storageIds2sID;
			this.sOrgDys = sOrgDys;
		}
	}

	public List<String> doMultiExport_IniFile() throws UnsupportedEncodingException {
		return new ArrayList<>(16);
	}

	public List<String> doExport_Xml() {
		return new ArrayList<>(16);
	}

	public TempReportInfo getTempReportInfo(DynamicObjectCollection orgDoc, List<FYPeriodPair> fyPeriodPairs) {
		List<Long> idls = new ArrayList<>(16);
		// Sorts the caller's collection in place by org number, or by the defined property number
		// when no org is set.
		Collections.sort(orgDoc, Comparator.comparing(o1 -> {
			if (o1.getDynamicObject("org_number") == null) {
				return o1.getDynamicObject("definedprop_number").getString("number");
			} else {
				return o1.getDynamicObject("org_number").getString("number");
			}
		}));
		Long schemeId_view = cslscheme_view == null ? 0L : cslscheme_view.getLong("id");

		for (DynamicObject dy : orgDoc) {
			if (dy.get("org_number") != null) {
				Set<Long> ids = QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree",
                        dy.getDynamicObject("org_number").getLong("id"), dy.getInt("membrange"),String.valueOf(getModelId()), DetailTypeEnum.OTHERS);
				//集中取报表目前不需要判断调整/合并方案过滤
				if(!isJQExport){
					// A scheme view id of 0 means no scheme view, so the range ids are kept as
					// they are.
					if(schemeId_view==0){
						idls.addAll(ids);
					}else{
						// Keeps only range members that belong to the scheme view.
						DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id",
								new QFilter[] { new QFilter("id", "in", ids)
										.and(new QFilter("cslscheme", "=", schemeId_view)) });
						Set<Long> filterIds = (Set<Long>)doc.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
						idls.addAll(filterIds);
					}
					
				}else{
					idls.addAll(ids);
				}
					
			} else {
				DynamicObject prop = dy.getDynamicObject("definedprop_number");
				Map<Long,Integer> id2Sums =  QueryMemberDetailsHelper.getMemberIdsByRange("bcm_entitymembertree", prop.getLong("id"),
						prop.getString("number"), dy.getInt("membrange"), getModelId(),schemeId_view);
				
				
				// 通过 带出属性的成员Id及自定义属性取出满足过滤条件的成员
				idls.addAll(id2Sums.keySet());
			}
		}

		// Model managers and callers that turn off needCheckOrgPerm keep every member without a
		// permission check.
		boolean modelManager = MemberPermHelper.isModelManager(getModelId());
		if (!modelManager && needCheckOrgPerm) {
			//调整/合并方案成员，需要考虑方案成员权限
			PermissionService permService = PermissionServiceImpl.getInstance(getModelId());
			Set<Long> noPermissionIds = permService.matchNoPermMembers(
					MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.ENTITY.getNumber()),
					"bcm_entitymembertree", idls);
			idls.removeAll(noPermissionIds);
		}
		DynamicObjectCollection sOrgDys  = null;
		if (!isJQExport()) {
			if(fromAEF||schemeId_view==0){
				//从AEF集中计算中取报表，直接按成员id过滤
				//不是从AEF集中计算中取报表，且有方案视图范围，
				//根据成员id过滤出编码，再根据编码（通过编号可以保证成员只对方案范围有效）过滤方案视图范围id
				sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id",
						new QFilter[] { new QFilter("id", "in", idls)
								});
			}else{
				// Ids are mapped to numbers and looked up again under the scheme view, so the
				// result holds the scheme's members with those numbers, which may have other ids
				// than idls.
				sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "number", new QFilter[] { new QFilter("id", "in", idls) });
				List<String> orgNums = (List<String>)sOrgDys.stream().map(m -> m.getString("number")).collect(Collectors.toList());
				sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id",
						new QFilter[] { new QFilter("number", "in", orgNums)
								.and(new QFilter("cslscheme", "=", schemeId_view))  });
			}
		} else {
			sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id", new QFilter[] { new QFilter("id", "in", idls) });
		}
		//查询和过滤
		Set<String> effectiveYPOSets = new HashSet<>(10);
		DynamicObjectCollection finalSOrgDys = sOrgDys;
		List<Long> effIds = new ArrayList<>(16);
		// Each pair filters its own copy, so one pair's filtering leaves the others untouched.
		// effIds can hold the same id once per pair; effectiveYPOSets holds "pairKey|orgId".
		fyPeriodPairs.forEach(p -> {
			DynamicObjectCollection orgTree = new DynamicObjectCollection();
			orgTree.addAll(finalSOrgDys);
			// The scheme scene takes priority, and the plain scene is the fallback.
			DynamicObject sceneCur = scene_view;
			if(sceneCur == null){
				sceneCur = scene;
			}
			if(isFilterEfftiveOrg()) {
				FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), sceneCur.getLong("id"),p.getFy().getString("number"), p.getPeriod().getLong("id"));
				EntityVersioningUtil.filterOrgsByMergeStruct(param, orgTree);
			}
			orgTree.forEach(org -> {
									effIds.add(org.getLong("id"));
									effectiveYPOSets.add(p.getKey() + "|" + org.getString("id"));
									});
		});
		OrgInfo orgInfo = transStorageOrg(effIds, effectiveYPOSets);

		List<Long> ids;
		List<String> orgIds;
		// Workpaper exports take ids straight from idls, so the effective-structure filter does
		// not narrow them.
		if(ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex()){
			sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id",
					new QFilter[] { new QFilter("id", "in", idls)});
		}else{
			sOrgDys = orgInfo.sOrgDys;
		}
		//按JQExport规则过滤组织
		ids = (List<Long>) sOrgDys.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
		orgIds = (List<String>) sOrgDys.stream().map(m -> m.getString("id")).collect(Collectors.toList());

		// Narrows ids and orgIds in place, so it must run before the organisation rows and reports
		// are loaded from them.
		JQExport(ids,orgIds,idls);

		// 所有组织
		Map<Object, DynamicObject> id2Dys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree",
				"id,number,orgcode,name,isleaf,currency.number,simplename,cslscheme.id", new QFilter[] { new QFilter("id", "in", ids) });
		Map<Long, DynamicObject> id2OrgDys = new LinkedHashMap<>(orgDoc.size());
		for (Map.Entry<Object, DynamicObject> entry : id2Dys.entrySet()) {
			id2OrgDys.put((Long) entry.getKey(), entry.getValue());
		}
		boolean isWorkPaper = ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex();
		Map<String, DynamicObject> removeReports = new HashMap<>(16);
		Map<String, DynamicObject> exitReports = new HashMap<>(16); // 已报报表
		// Workpapers skip the report lookup, so removeReports and exitReports stay empty.
		// removeReports joins both status queries; exitReports holds only the first.
		if(!isWorkPaper) {
			QFilter exitFilter = getReportQFilter(false, id2OrgDys.keySet());
			List<DynamicObject> exitReportls = getAllExitReport(exitFilter);
			QFilter otherExitFilter = getReportQFilter(true, id2OrgDys.keySet());
			List<DynamicObject> otherExitReports = getAllExitReport(otherExitFilter);

			exitReports = getExitReportMap(id2OrgDys, exitReportls,orgInfo);
			Map<String, DynamicObject> otherStatusReports = getExitReportMap(id2OrgDys, otherExitReports,orgInfo);
			removeReports.putAll(exitReports);
			removeReports.putAll(otherStatusReports);
		}


		Map<Object, DynamicObject> allTemps = getAllTemplate();
		List<String> notExitReports = getNotExitReportKey(removeReports, allTemps, fyPeriodPairs, orgIds);
		//对数据进行分类
		List<ReportExportInfo> reportExportInfos = classifySheet2JsonObject(fyPeriodPairs, notExitReports, exitReports, id2OrgDys);
		//只保留有效组织的报表
		 List<ReportExportInfo> effectiveReportExportInfos = new ArrayList<>(10);
		for (ReportExportInfo re : reportExportInfos) {
		    //从AEF导出时不导出未编报表
			if(fromAEF){
				re.setUnweavings(new ArrayList<>());
			}
			List<String> unweavings = re.getUnweavings();
			List<String> effectiveUnweavings = new ArrayList<>(10);
			unweavings.forEach(unweaving ->
				{
					// Keys end in one extra "|" segment; dropping it leaves the "pairKey|orgId"
					// form used in effectiveYPOSets, e.g. "K|1001|77" becomes "K|1001".
					String effectiveUnweavingString = unweaving.substring(0, unweaving.lastIndexOf("|"));
					if (effectiveYPOSets.contains(effectiveUnweavingString)){
						effectiveUnweavings.add(unweaving);
					}
				});
			Map<String, DynamicObject> weavings = re.getWeavings();
			Map<String, DynamicObject> effectiveWeavings = new HashMap<>(16);
			if(weavings !=null) {
				for (Map.Entry<String, DynamicObject> weaving : weavings.entrySet()) {
					String effectiveWeavingString = weaving.getKey().substring(0, weaving.getKey().lastIndexOf("|"));
					if (effectiveYPOSets.contains(effectiveWeavingString))
						effectiveWeavings.put(weaving.getKey(), weaving.getValue());
				}
			}
			re.setWeavings(effectiveWeavings);
			re.setUnweavings(effectiveUnweavings);

			effectiveReportExportInfos.add(re);
		}
		Set<Long> set = new HashSet<>();
		// Template keys may not be Long, so they are converted through their string form.
		allTemps.keySet().forEach(k->set.add(Long.valueOf(String.valueOf(k))));
		Map<Long, Set<Long>> allocaMap = isWorkPaper ? new HashMap<>(16) :
			getAllTemplateIdByModelAndOrg(getModelId(), set);
		TempReportInfo tempReportInfo = new TempReportInfo(effectiveReportExportInfos, allocaMap, allTemps, id2OrgDys, orgIds,
				getPageSourceEnum());
		tempReportInfo.setOrgInfo(orgInfo);
		return tempReportInfo;
	}
	
	public List<ReportExportInfo.FilterDomainAnalyier> getFilterAnalyier() {
		List<ReportExportInfo.FilterDomainAnalyier> filterAnalyiers = new ArrayList<>(16);
			
		
		for(DynamicObject temp :tempDoc) {

			//过滤维度值解析
			if(!temp.getDataEntityType().getProperties().containsKey("filterdimdata")) {
				// break ends the whole loop, not just this template.
				break;
			}
			String filterDimData = temp.getString("filterdimdata");
			if(StringUtils.isEmpty(filterDimData)) {
				continue;
			}
			
			List<List<JSONObject>> result = new LinkedList<>();
			JSONArray dims = (JSONArray) JSONObject.parse(filterDimData);
			if (dims != null) {
				List<List<JSONObject>> dims_Membs = new ArrayList<>(16);
				for(Object dim : dims) {
					JSONObject dimObj = (JSONObject)dim;
					JSONArray membs = dimObj.getJSONArray("members");
					if(membs != null) {
						List<JSONObject> membls = membs.toJavaList(JSONObject.class);
						//将维度，成员Id,成员字段，成员名称拼装一下
						for(JSONObject membl :membls) {
							membl.put("dim", dimObj);
						}
						dims_Membs.add(membls);
					}
				}
				
				// Builds every combination of one member per dimension, e.g. dimensions with 2 and
				// 3 members give 6 combinations. Each member carries its dimension under "dim".
				// Dimensions without members take no part, and null data gives an empty result.
				CartesianUtil.descarteObjs(dims_Membs, result, 0, new ArrayList<>(16));
			}


			filterAnalyiers.add(new ReportExportInfo.FilterDomainAnalyier(temp.getLong("report_number.id"), temp.getString("report_number.number"),
					result));
		}
		
		return filterAnalyiers;
	}

	/**
	 * Works like getFilterAnalyier but reads filtercommdimdata.
	 */
	public List<ReportExportInfo.FilterDomainAnalyier> getPageFilterAnalyier() {
		List<ReportExportInfo.FilterDomainAnalyier> filterAnalyiers = new ArrayList<>(16);

		for(DynamicObject temp :tempDoc) {

			//过滤维度值解析
			if(!temp.getDataEntityType().getProperties().containsKey("filtercommdimdata")) {
				break;
			}
			String filterDimData = temp.getString("filtercommdimdata");
			if(StringUtils.isEmpty(filterDimData)) {
				continue;
			}

			List<List<JSONObject>> result = new LinkedList<>();
			JSONArray dims = (JSONArray) JSONObject.parse(filterDimData);
			if (dims != null) {
				List<List<JSONObject>> dims_Membs = new ArrayList<>(16);
				for(Object dim : dims) {
					JSONObject dimObj = (JSONObject)dim;
					JSONArray membs = dimObj.getJSONArray("members");
					if(membs != null) {
						List<JSONObject> membls = membs.toJavaList(JSONObject.class);
						//将维度，成员Id,成员字段，成员名称拼装一下
						for(JSONObject membl :membls) {
							membl.put("dim", dimObj);
						}
						dims_Membs.add(membls);
					}
				}

				CartesianUtil.descarteObjs(dims_Membs, result, 0, new ArrayList<>(16));
			}


			filterAnalyiers.add(new ReportExportInfo.FilterDomainAnalyier(temp.getLong("report_number.id"), temp.getString("report_number.number"),
					result));
		}

		return filterAnalyiers;
	}

	/**
	 * 按方案分配、单体映射、不导出组织及组织状态过滤导出组织
	 */
	public void JQExport(List<Long> ids,List<String> orgIds,List<Long> idls){
		//只导出调整后单体表
		if(isJQExport){
			log.info("JQExport start ids: "+ids);
			//查询调整后导出单体表
			List<Long> mapOrgIds = new ArrayList<>(16);
			// Only members that are single-map targets for this scheme can be exported.
			QueryServiceHelper.query("bcm_issinglemap",
					"targmembid", new QFilter[]{new QFilter("schemeid",
							"=", isSchemeId)})
					.forEach(dyn -> mapOrgIds.add(dyn.getLong("targmembid")));

			//根据方案及应用类型查找分配组织
			DynamicObjectCollection assignOrgs = QueryServiceHelper.query("bcm_isschemeassignentity",
					"entity.id,entity.number,range,applytype",
					new QFilter[]{new QFilter("model", "=", modelId),
							new QFilter("scheme", "=", isSchemeId)},
					"scheme, applytype desc");
			Set<Long> assignIds = new HashSet<>(10);
			for (DynamicObject dyn : assignOrgs) {
				String applytype = dyn.getString("applytype");
				new MembRangeItem("bcm_entitymembertree",
						dyn.getLong("entity.id"),dyn.getString("entity.number"),
						dyn.getInt("range"),false,modelId)
						.matchItems( item -> {
							Long orgId = LongUtil.toLong(item.id);
							Set<Long> orgIdSet = new HashSet<>(16);
							orgIdSet.add(orgId);
							// Converted to base ids so they compare with the base ids built from
							// idls and the single map.
							orgIdSet = getBaseIdSet(orgIdSet);
							if ("0".equals(applytype)) {
								//排除
								assignIds.removeAll(orgIdSet);
							} else {
								//分配
								assignIds.addAll(orgIdSet);
							}
						});
			}

			Set<Long> noEffOrgIds= new HashSet<>(10);
			//转换为基础成员ID
			List<Long> newMapOrgIds = getBaseIdList(mapOrgIds);
			List<Long> newIdls = getBaseIdList(idls);

			//导出成员取交集
			Iterator<Long> it = newIdls.iterator();
			while (it.hasNext()) {
				Long id = it.next();
				// A member stays only if it is both assigned and a single-map target. The others
				// are reported by name through noEffectiveOrg.
				if (!assignIds.contains(id) || !newMapOrgIds.contains(id)) {
					it.remove();
					noEffOrgIds.add(id);
				}
			}
			if(!noEffOrgIds.isEmpty()){
				DynamicObjectCollection noEffOrgs = QueryServiceHelper.query("bcm_entitymembertree", "id,name",
						new QFilter[] { new QFilter("id", "in", noEffOrgIds) });
				noEffOrgs.forEach(dyn -> noEffectiveOrg.add(dyn.getString("name")));
			}


			// The same assign and single-map rule is applied to the export lists.
			orgIds.removeIf(id -> !assignIds.contains(Long.parseLong(id)) || !newMapOrgIds.contains(Long.parseLong(id)));
			ids.removeIf(id -> !assignIds.contains(id) || !newMapOrgIds.contains(id));
			log.info("JQExport afterRemoveAssign ids: "+ids);
			// 排除
			if (unExportOrgs != null && !unExportOrgs.isEmpty()) {
				orgIds.removeIf(id -> unExportOrgs.contains(Long.parseLong(id)));
				ids.removeIf(id ->unExportOrgs.contains(id));
			}
			log.info("JQExport afterUnExportOrg ids: "+ids);

			// Status is read for the first year/period pair only, and scene_view must be set here.
			// An org stays if any selected code matches: B keeps it when the flow is needed, C
			// when submitted, D when archived.
			if(mcStatus != null && !mcStatus.isEmpty()){
				FYPeriodPair pair = fyPeriodPairs.get(0);
				//根据过滤状态排除
				Map<Long,McStatus> orgStatus = McStatus.batchGetMcStatus(
						modelId,
						ids,
						scene_view.getLong("id"),
						pair.getFy().getLong("id"),
						pair.getPeriod().getLong("id"));
				Map<String, String> statusLog = new HashMap<>(16);
				orgStatus.forEach((k,v)->{
					statusLog.put(String.valueOf(k),v.toString());
					if(mcStatus.contains("B") && v.getFlow().isNeeded())return;
					if(mcStatus.contains("C") && v.getFlow().isSubmit())return;
					if(mcStatus.contains("D") && v.getArchive().isArchive())return;
					// k is a boxed Long, so this removes by value, not by index.
					ids.remove(k);
					orgIds.remove(String.valueOf(k));
				});
				log.info("JQExport orgStatus: "+ JSONObject.toJSONString(statusLog)
						+":modelId:"+modelId
						+":ids:"+ids
						+":scene_view:"+scene_view.getLong("id")
						+":getFy:"+pair.getFy().getLong("id")
						+":getPeriod:"+pair.getPeriod().getLong("id")
				);
				log.info("JQExport afterMcStatus ids: "+ids);
			}
		}
	}

	/**
	 * 更新成员ID-->基础ID
	 */
	private List<Long> getBaseIdList(List<Long> mapOrgIds){
		String modelCube = MemberReader.findModelNumberById(getModelId());
		List<Long> newList = new ArrayList<>(10);
		if(mapOrgIds.isEmpty())return newList;
		for(Long id : mapOrgIds){
			newList.add(MemberReader.findEntityMemberById(modelCube, id).getBaseTreeNode().getId());
		}
		return newList;
	}

	/**
	 * 更新成员ID-->基础ID
	 */
	private Set<Long> getBaseIdSet(Set<Long> selectOrgs){
		String modelCube = MemberReader.findModelNumberById(getModelId());
		Set<Long> newSet = new HashSet<>(10);
		if(selectOrgs.isEmpty())return newSet;
		for(Long id : selectOrgs){
			IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(modelCube, id);
			// Members that resolve to id -1 are left out of the set.
			if(entityMemberById.getId() != -1L) {
				newSet.add(entityMemberById.getBaseTreeNode().getId());
			}
		}
		return newSet;
	}

}
