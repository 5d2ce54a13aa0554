/*
 * Checks consolidation-mode imports only. Each row's consolidation scheme, and its belonging
 * scheme when one is given, must exist in the model and be usable by the user; the matching scheme
 * objects are then attached to the row. The first miss loads every nodetype 1 scheme of the model
 * into per-instance state, so later rows are answered from memory. Failures are returned as
 * messages, and the attached scheme is read back through RowDataExtUtil.getCslScheme, as
 * OrgCheckParentNumberValidator does.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class CslSchemeValidator extends AbstractDimensionImportValidator {

	/**
	 * Maps a scheme number to its loaded row; one query covers the whole model, so a single miss
	 * fills in every scheme number at once.
	 */
	private Map<String ,Optional<DynamicObject>> cachedCslSchemes = new HashMap<>(16);
	
	/**
	 * Numbers of loaded schemes whose ids CslSchemeServiceHelper reports as not permitted; it is
	 * always tested together with the model-admin check, so model admins are not limited by it.
	 */
	private Set<String > noPermCslSchme = new HashSet<>(16);
	
	@Override
	public int getWeight() {
		return 1005;
	}

	@Override
	public Optional<String> validate(ImportBillData bill) {
		DimensionImportContext dimensionImportContext = ImportContextHolder.getImportContext();
		if (!dimensionImportContext.isCM()) {
			return Optional.empty();
		}

		Map<String, Object> billData = bill.getData();
		String cslNumber = SilentJSONUtils.cast(billData.get("cslscheme").toString(), LinkedHashMap.class).get("number").toString();
		if(StringUtils.isEmpty(cslNumber)) {
			return Optional.of(ImportMsgUtils.isNullCslScheme());
		}
		
		// 如果没有加载过，这里就是缓存未命中，需要加载
		if (Objects.isNull(cachedCslSchemes.get(cslNumber))) {
			// The second lookup inside the lock stops concurrent misses on the same number from
			// repeating the query; a number the query never returns stays unmapped, so each row
			// carrying it runs the load again and then fails as not existing.
			synchronized(this) {
				if (Objects.isNull(cachedCslSchemes.get(cslNumber))) {
					QFilter filter = new QFilter("model.id", "=", getModelId());
					QFilter filter3 = new QFilter("nodetype", "=", "1");
					DynamicObjectCollection cslschemes = QueryServiceHelper.query("bcm_cslscheme", "id,number,nodetype,longnumber", new QFilter[] { filter, filter3 });
					for (DynamicObject cslscheme : cslschemes) {
						cachedCslSchemes.put(cslscheme.getString("number"), Optional.ofNullable(cslscheme));
					}
					
					 Set<Long> noPermCslSchemeIds = CslSchemeServiceHelper.getNoPermCslSchemeIds(getModelId());
					 for(Long noPermCslSchemeId:noPermCslSchemeIds) {
						 // Maps an unpermitted id back to its number by scanning the same query
						 // result; ids outside that nodetype 1 result are dropped.
						 Optional<String> schemeNum = cslschemes.stream().filter(x -> x.getLong("id") == noPermCslSchemeId).map(x -> x.getString("number")).findFirst();
						 if(schemeNum.isPresent()) {
							 noPermCslSchme.add(schemeNum.get());
						 }
					 }
				}
			}
		}
		
		if(cachedCslSchemes.get(cslNumber)==null||!cachedCslSchemes.get(cslNumber).isPresent()) {
			 return Optional.of(ImportMsgUtils.notExistCslScheme());
		}
		if(noPermCslSchme.contains(cslNumber)&&!MemberPermHelper.isModelAdmin(getModelId())) {
			return Optional.of(ImportMsgUtils.notPermCslScheme());
		}
		RowDataExtUtil.addCslScheme(bill,cachedCslSchemes.get(cslNumber).get());

		// The belonging scheme is optional: it is only checked when present with a non-empty
		// number, against the same cache and permission set as the main scheme.
		Object belongscheme = billData.get("belongscheme");
		if (belongscheme != null) {
			String belongSchemeNum = SilentJSONUtils.cast(billData.get("belongscheme").toString(), LinkedHashMap.class).get("number").toString();
			if(StringUtils.isNotEmpty(belongSchemeNum)) {
				if(cachedCslSchemes.get(belongSchemeNum)==null||!cachedCslSchemes.get(belongSchemeNum).isPresent()) {
					 return Optional.of(ImportMsgUtils.notExistBelongCslScheme());
				}
				if(noPermCslSchme.contains(belongSchemeNum) &&!MemberPermHelper.isModelAdmin(getModelId())) {
					return Optional.of(ImportMsgUtils.notPermBelongCslScheme());
				}
				RowDataExtUtil.addBelongCslScheme(bill,cachedCslSchemes.get(belongSchemeNum).get());
			}
			
		}
		
		return Optional.empty();
	}

}
