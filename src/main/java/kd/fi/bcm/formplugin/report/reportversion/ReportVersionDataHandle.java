/*
 * Saves and looks up snapshots of report data in bcm_reportversion, matched by org, scenario,
 * year, period, currency, template and version number. Both saveReportVersions paths turn their
 * report ids into live report rows through queryReports and collect the orgs and template numbers.
 * They then fetch the rows already saved under the same version and pass both to
 * updateVersionData. That method builds one fresh row per report and swaps it in within a single
 * transaction. The query methods return plain rows, except getReportVersion, which loads the full
 * entity the viewer plugin shows.
 */
package kd.fi.bcm.formplugin.report.reportversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.fi.bcm.formplugin.report.workBench.WorkBenchContext;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 版本管理数据相关操作
 */
public class ReportVersionDataHandle {

	/**
	 * Custom parameter key that holds the primary key of the version row the viewer plugin opens
	 * and reloads.
	 */
	public static final String RPTVERID = "rptverid";
	/**
	 * Used only in updateVersionData to record a failed delete-or-save before the exception is
	 * rethrown.
	 */
	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(kd.fi.bcm.common.cache.MemberReader.class);

	/**
	 * 根据组织/场景/财年/期间/货币/模板查询数据
	 */
	public static DynamicObject getRptReportVersion(long entityId, long sceneId, long yearId, long periodId,
			long viewCyId, String tempNum) {

		DynamicObjectCollection verRpts = getReportVersions(entityId, sceneId, yearId, periodId, viewCyId, tempNum);

		// Rows are sorted ascending by versionnumber, so this is the first version in that order,
		// or null when none match.
		DynamicObject verrpt = verRpts.stream().findFirst().orElse(null);

		return verrpt;
	}

	/**
	 * 根据组织/场景/财年/期间/货币/模板查询版本，按版本号排序
	 */
	private static DynamicObjectCollection getReportVersions(long entityId, long sceneId, long yearId, long periodId,
			long viewCyId, String tempNum) {

		// Every key part is an exact match, and the currency filter is always applied, unlike the
		// set-based overload where 0 drops it.
		QFilter filter = new QFilter("entityid", "=", entityId);
		filter.and(new QFilter("sceneid", "=", sceneId));
		filter.and(new QFilter("yearid", "=", yearId));
		filter.and(new QFilter("periodid", "=", periodId));

		filter.and(new QFilter("currencyid", "=", viewCyId));

		filter.and(new QFilter("templateid.number", "=", tempNum));

		// Returns query rows, not loaded entities, including the data and spreadjson snapshot
		// columns.
		DynamicObjectCollection verRpts = QueryServiceHelper.query("bcm_reportversion",
				"id,versionnumber,versionname,createrid,createdate,data,spreadjson", new QFilter[] { filter },
				"versionnumber");

		return verRpts;

	}

	private static DynamicObjectCollection getReportVersions(long modelId) {
		QFilter filter = new QFilter("modelid", "=", modelId);
		DynamicObjectCollection verRpts = QueryServiceHelper.query("bcm_reportversion",
				"id,versionnumber,versionname,createrid,createdate,data,spreadjson", new QFilter[] { filter },
				"versionnumber desc");
		return verRpts;
	}

	/**
	 * Newest version for a model: the modelId overload sorts by versionnumber descending, so the
	 * first row has the greatest number, or null if the model has none.
	 */
	public static DynamicObject getLargestReportVersion(long modelId) {
		DynamicObjectCollection verRpts = getReportVersions(modelId);
		DynamicObject verrpt = verRpts.stream().findFirst().orElse(null);
		return verrpt;
	}

	/**
	 * 根据组织/场景/财年/期间/货币/模板/版本删除数据
	 */
	public static int deleteRptReportVersion(long entityId, long sceneId, long yearId, long periodId, long viewCyId,
			String tempNum, String versionnumber) {

		// Same exact-match key as getReportVersions plus versionnumber; returns the count reported
		// by DeleteServiceHelper.delete.
		QFilter filter = new QFilter("entityid", "=", entityId);
		filter.and(new QFilter("sceneid", "=", sceneId));
		filter.and(new QFilter("yearid", "=", yearId));
		filter.and(new QFilter("periodid", "=", periodId));

		filter.and(new QFilter("currencyid", "=", viewCyId));

		filter.and(new QFilter("templateid.number", "=", tempNum));
		filter.and(new QFilter("versionnumber", "=", versionnumber));

		return DeleteServiceHelper.delete("bcm_reportversion", new QFilter[] { filter });

	}

	public static DynamicObject getReportVersion(long entityId, long sceneId, long yearId, long periodId, long viewCyId,
			String tempNum, String versionnumber) {

		QFilter filter = new QFilter("entityid", "=", entityId);
		filter.and(new QFilter("sceneid", "=", sceneId));
		filter.and(new QFilter("yearid", "=", yearId));
		filter.and(new QFilter("periodid", "=", periodId));

		filter.and(new QFilter("currencyid", "=", viewCyId));

		filter.and(new QFilter("templateid.number", "=", tempNum));
		filter.and(new QFilter("versionnumber", "=", versionnumber));
		// Only the id is queried first, then the full entity is loaded so the caller gets
		// spreadjson and the version fields; null when no row matches.
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_reportversion", "id", new QFilter[] { filter });
		if (dy == null) {
			return null;
		}
		return BusinessDataServiceHelper.loadSingle(dy.getLong("id"), "bcm_reportversion");

	}

	/**
	 * 获取多个组织的版本，viewCyId为0时不按币种过滤
	 */
	public static DynamicObjectCollection getReportVersions(Set<Long> entityIds, long sceneId, long yearId,
			long periodId, long viewCyId, Set<String> tempNums, String versionnumber) {

		// Finds the rows a save would replace; the selected columns carry the org, currency and
		// template number for updateVersionData's match key, plus the createrid and createdate it
		// copies over.
		QFilter filter = new QFilter("entityid", "in", entityIds);
		filter.and(new QFilter("sceneid", "=", sceneId));
		filter.and(new QFilter("yearid", "=", yearId));
		filter.and(new QFilter("periodid", "=", periodId));

		// The report-list save passes 0 here, because in DC/EC mode each org may store its own
		// currency; the workbench save passes its real currency.
		if (viewCyId != 0) {
			filter.and(new QFilter("currencyid", "=", viewCyId));
		}

		filter.and(new QFilter("templateid.number", "in", tempNums));
		filter.and(new QFilter("versionnumber", "=", versionnumber));
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportversion",
				"id,entityid.id,currencyid.id,templateid.id,templateid.number,versionnumber,createrid,createdate", new QFilter[] { filter });
		if (doc == null) {
			return null;
		}
		return doc;

	}

	/**
	 * Saves every report of the workbench context under verNum and returns the template numbers
	 * involved; with no reports, nothing is written and an empty set comes back.
	 */
	public static Set<String> saveReportVersions(WorkBenchContext context, String verNum, Object verName) {

		Set<Long> reportIds = context.getReports();

		Set<String> temNums = new HashSet<>(16);
		if (CollectionUtils.isNotEmpty(reportIds)) {
			List<DynamicObject> objects = queryReports(reportIds);
			Set<Long> entityIds = new HashSet<>(16);

			collectEntityAndTemplates(objects, entityIds, temNums);

			// Existing rows of this version in the real currency are found for replacement.
			// Currency is taken from getRealCurrencyId with no per-org lookup.
			updateVersionData(getReportVersions(entityIds, context.getScenarioId(), context.getFyId(),
					context.getPeriodId(), context.getRealCurrencyId(), temNums, verNum), objects, verNum, verName, context.getModelId(),
					context.getScenarioId(), context.getFyId(), context.getPeriodId(), context.getRealCurrencyId(),
					false);
		}

		return temNums;
	}

	/**
	 * Fills the two caller-owned sets, where duplicates collapse; a null or empty list leaves them
	 * unchanged.
	 */
	private static void collectEntityAndTemplates(List<DynamicObject> reports, Set<Long> entityIds, Set<String> temNums) {
		if (CollectionUtils.isNotEmpty(reports)) {
			reports.forEach(r -> {
				long org = r.getLong("entity.id");
				entityIds.add(org);
				temNums.add(r.getString("template.number"));
			});
		}
	}

	/**
	 * Reads the live report rows whose spreadjson and data become the snapshot, with the org and
	 * template references used for filters and keys.
	 */
	private static List<DynamicObject> queryReports(Set<Long> reports) {
		List<DynamicObject> dyos = new ArrayList<>(16);
		QueryServiceHelper
				.query("bcm_reportentity", "id,entity.id,template.id,template.number,spreadjson,data",
						new QFilter[] { new QFilter("id", "in", reports) })
				.forEach(d -> dyos.add(d));
		return dyos;
	}

	/**
	 * 更新版本数据信息
	 * 
	 * @param verNum    版本号
	 */
	@SuppressWarnings("unchecked")
	private static List<DynamicObject> updateVersionData(DynamicObjectCollection rptVerDoc,
			List<DynamicObject> reports, String verNum, Object verName, long modelId, long scenceId, long fyId,
			long periodId, long currencyId, boolean isEc) {

		List<DynamicObject> verRpts = new ArrayList<>(16);
		// With no reports, an empty list is returned and the database is not touched.
		if (CollectionUtils.isEmpty(reports)) {
			return verRpts;
		}

		Map<String, DynamicObject> verKey2Dy = new HashMap<>(16);
		Set<Long> ids = new HashSet<>(16);
		if (rptVerDoc != null && !rptVerDoc.isEmpty()) {
			// Rows may come from getReportVersions with currency unfiltered, so one org and template
			// can hold several currency rows. The key includes the currency, and duplicate keys
			// keep the later row.
			verKey2Dy = rptVerDoc.stream().collect(Collectors.toMap(
					k -> getVerKey(k.getString("entityid.id"), k.getString("currencyid.id"), k.getString("templateid.number")),
					v -> v, (o1, o2) -> o2));
		}

		// A new object is built for every report, so saved rows get new ids rather than reusing
		// the replaced ones.
		ORM orm = ORM.create();
		for (DynamicObject report : reports) {
			DynamicObject dy = orm.newDynamicObject("bcm_reportversion");
			dy.set("modelid", modelId);
			dy.set("templateid", report.getLong("template.id"));
			long orgID = report.getLong("entity.id");
			dy.set("entityid", orgID);
			dy.set("sceneid", scenceId);
			dy.set("yearid", fyId);
			dy.set("periodid", periodId);
			long realCuId = currencyId;
			// In DC/EC mode the currency is resolved per org from its year and period; a null
			// result keeps the passed currencyId. Example: context currency DC, and org A's lookup
			// returns id 7, so A's row stores 7.
			if (isEc) {
				DynamicObject cy = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgID, fyId, periodId);
				if (cy != null) {
					realCuId = cy.getLong("id");
				}
			}
			dy.set("currencyid", realCuId);// 此处取组织模板币种屏蔽当前选中币种查看数据，报表里面的币种就是默认币种和EC时序取的币种
			dy.set("spreadjson", report.getString("spreadjson"));
			dy.set("data", report.getString("data"));

			// The key uses the currency actually stored, so it lines up with currencyid.id of an
			// existing row for the same org and template.
			String verKey = getVerKey(String.valueOf(orgID), String.valueOf(realCuId),
					report.getString("template.number"));

			// A match keeps the original creator and creation date and queues the old id for
			// deletion, so a re-save keeps its creation data; otherwise the current user and time
			// are used.
			if (verKey2Dy.containsKey(verKey)) {
				dy.set("createrid", verKey2Dy.get(verKey).getLong("createrid"));
				dy.set("createdate", verKey2Dy.get(verKey).getDate("createdate"));
				ids.add(verKey2Dy.get(verKey).getLong("id"));
			} else {
				dy.set("createrid", RequestContext.get().getCurrUserId());
				dy.set("createdate", TimeServiceHelper.now());
			}

			// Modifier and modify date are set to the current user and time for every row, matched
			// or not.
			dy.set("modifierid", RequestContext.get().getCurrUserId());
			dy.set("modifydate", TimeServiceHelper.now());
			dy.set("versionnumber", verNum);
			dy.set("versionname", verName);
			verRpts.add(dy);
		}

		// The old rows for this version are deleted by id and then replaced with new rows, not
		// updated in place. Both steps run in one transaction, and any exception rolls it back and
		// is passed on to the caller.
		try (TXHandle tx = TX.required()) {
			try {
				// Only the rows whose key matched a new row are deleted; other currencies keep theirs.
				if (CollectionUtils.isNotEmpty(ids)) {
					QFilter filter = new QFilter("id", "in", ids);
					DeleteServiceHelper.delete("bcm_reportversion", new QFilter[] { filter });
				}

				SaveServiceHelper.save(verRpts.toArray(new DynamicObject[0]));
			} catch (Exception e) {
				tx.markRollback();
				log.error(e);
				throw e;
			}
		}
		// The returned list holds the newly saved entities.
		return verRpts;

	}

	/**
	 * Saves the report-list templates whose reportstatus is not UNWEAVE, using each template's
	 * report.id to read the live report rows.
	 */
	public static List<DynamicObject> saveReportVersions(ReportListContext context, String verNum, Object verName) {
		List<DynamicObject> reportlists = Arrays.stream(context.getTemplates())
				.filter(t -> !ReportStatusEnum.UNWEAVE.status().equals(t.getString("reportstatus")))
				.collect(Collectors.toList());

		Set<Long> reports = reportlists.stream().map(t -> t.getLong("report.id")).collect(Collectors.toSet());
		List<DynamicObject> objects = queryReports(reports);
		Set<Long> entityIds = new HashSet<>(16);
		Set<String> temNums = new HashSet<>(16);

		collectEntityAndTemplates(objects, entityIds, temNums);

		// The selected currency member decides the mode: number DC or EC makes updateVersionData
		// look up each org's own currency.
		IDNumberTreeNode cyNode = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(context.modelId), context.cyId);
		String cyNumber = cyNode.getNumber();

		// Existing rows are fetched across all currencies (0), so in DC/EC mode each can still be
		// matched to the per-org currency by key.
		return updateVersionData(getReportVersions(entityIds, context.scenceId, context.yearId, context.periodId, 0,
				temNums, verNum), objects, verNum, verName, context.modelId, context.scenceId, context.yearId,
				context.periodId, context.cyId, "DC".equals(cyNumber) || "EC".equals(cyNumber));
	}

	/**
	 * Plain concatenation of the three parts; example: org 100, currency 7 and template T1 give
	 * 1007T1.
	 */
	private static String getVerKey(String orgId, String cyID, String tempNum) {
		return orgId + cyID + tempNum;
	}

	/**
	 * 根据组织/场景/财年/期间/货币/模板查询数据
	 */
	public static DynamicObject getRptReportVersion(FormShowParameter param) {
		// getRptReportVersions returns an empty collection on error, so this yields null then
		// rather than throwing.
		DynamicObjectCollection verRpts = getRptReportVersions(param);
		DynamicObject verrpt = verRpts.stream().findFirst().orElse(null);
		return verrpt;
	}

	/**
	 * 根据组织/场景/财年/期间/货币/模板查询数据
	 */
	public static DynamicObjectCollection getRptReportVersions(FormShowParameter param) {
		// Custom params are cast to Long, except tmpid, a String parsed to Long; any failure, such
		// as a missing param or a bad cast, yields an empty collection instead of an exception.
		try {
			Object tmpid = param.getCustomParam("tmpid");
			Object modelId = param.getCustomParam("KEY_MODEL_ID");
			Object cyId = param.getCustomParam("cyId");

			Object yearId = param.getCustomParam("yearId");
			Object periodId = param.getCustomParam("periodId");
			Object reportOrgId = param.getCustomParam("reportOrgId");
			// The org id is turned into its member number and back into the id MemberReader holds
			// for that number in the model, and that id drives the query.
			String orgNum = MemberReader.findEntityMemberById((Long) modelId, (Long) reportOrgId).getNumber();
			reportOrgId = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), orgNum)
					.getId();

			Object sceneId = param.getCustomParam("sceneId");

			// The org's own currency is read before the branch, so this lookup runs even when a
			// concrete currency is chosen.
			DynamicObject cy = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow((Long) reportOrgId, (Long) yearId,
					(Long) periodId);

			// 币种为DC/EC时取组织实际币种，否则取所选币种
			IDNumberTreeNode cyNode = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(modelId), (Long) cyId);
			String cyNumber = cyNode.getNumber();
			long viewCyId;
			if (!"DC".equals(cyNumber) && !"EC".equals(cyNumber)) {
				viewCyId = (Long) cyId;
			} else {
				viewCyId = cy.getLong("id");
			}

			// The template is looked up by id only to get its number, since version rows are
			// matched on templateid.number.
			DynamicObject temp = QueryServiceHelper.queryOne("bcm_templateentity", "id,number,group",
					new QFilter[] { new QFilter("id", "=", Long.valueOf((String) tmpid)) });

			DynamicObjectCollection verrpts = getReportVersions((Long) reportOrgId, (Long) sceneId, (Long) yearId,
					(Long) periodId, viewCyId, temp.getString("number"));

			return verrpts;
		} catch (Exception e) {
			return new DynamicObjectCollection();
		}

	}

}
