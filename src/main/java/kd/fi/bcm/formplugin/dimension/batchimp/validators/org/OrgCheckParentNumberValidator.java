/*
 * Resolves the parent code on an imported organization row to a stored non-shared member and
 * attaches it, refusing the row when the code is unknown. Before that it refuses changes to an
 * existing member whose parent in the Entity dimension is shared. In consolidation mode it also
 * applies the rules of the row's scheme, read from the scheme CslSchemeValidator attached.
 * Non-legal views need the model parameter isAllowImpNonStatutoryView and must not be enabled. A
 * parent of Entity makes the row a root, and only one root per scheme is allowed; any other parent
 * must belong to the same scheme.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class OrgCheckParentNumberValidator extends AbstractDimensionImportValidator{

	@Override
	public int getWeight() {
		return 1004;
	}

	@Override
	public Optional<String> validate(ImportBillData bill) {
		Map<String, Object> billData = bill.getData();
		DimensionImportContext context = ImportContextHolder.getImportContext();
		
		// Only rows carrying a longnumber are looked up in the member cache; the not-found
		// sentinel means no such member exists, and the shared-parent check is skipped.
		String longnumber =(String) billData.get("longnumber");
		
		if(StringUtils.isNotEmpty(longnumber)){
			IDNumberTreeNode node = MemberReader.findMemberByLongNumber(context.getImportModel().getString("number"),"Entity", longnumber);	
			if(IDNumberTreeNode.NotFoundTreeNode!=node &&node.getParent().isShare()){
				String msg = ResManager.loadKDString("父级为共享的成员不允许修改。","ImportMsgUtils_124", "fi-bcm-formplugin", new Object[] {});
				return Optional.of(msg);
			}
		}
		String parentNum=SilentJSONUtils.cast(billData.get("parent").toString(),LinkedHashMap.class).get("number").toString();
		Optional<DynamicObject> parent = PersistProxy.instance.getNonShareMember(parentNum, false);
		
		if(parent.isPresent()) {
			
			if (context.isCM()) {
				long cslId = ((DynamicObject) RowDataExtUtil.getCslScheme(bill).get()).getLong("id");
				QFilter qf = new QFilter("id", "=", cslId);
				// If the scheme cannot be loaded, the view checks are skipped and only the parent
				// rules below apply.
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bcm_cslscheme", "id, islegalorgview, isenable", qf.toArray());
				
				//获取“允许导入非法定组织视图”参数
				boolean isAllowed = ConfigServiceHelper.getBoolParam((Long)context.getImportModel().getLong("id"), "isAllowImpNonStatutoryView");
				//非法定组织视图
				if(dynamicObject != null && !dynamicObject.getBoolean("islegalorgview")) {
					if(!isAllowed) {
						  //不允许导入非法定组织视图
		                return Optional.of(ImportMsgUtils.notAllowedExportOrg());
					}else {
						if(dynamicObject.getBoolean("isenable")) {
							//不允许导入已启用视图
			                return Optional.of(ImportMsgUtils.notAllowedExportEnableOrg());
						}
					}
				}
				
			  // Entity is the dimension root, so a row under it is a first-level node. The filter
			  // keeps members of this scheme whose parent resolves to Entity, and parentId > 0
			  // avoids looking up a missing parent.
			  if (parentNum.equals("Entity")) {
				  // 组织树只允许有一个一级节点
				  List<DynamicObject> firstLevelNodes = PersistProxy.instance.listMemberByFilter(x -> {
					  boolean isSameCslScheme = Objects.equals(x.getLong("cslscheme_id"), ((DynamicObject) RowDataExtUtil.getCslScheme(bill).get()).getLong("id"));
					  // 上级为Entity的成员即一级节点
					  long parentId = ImportHelper.getBaseDataIdCompatible(x, "parent");
					  boolean isParentEntity =  parentId > 0 && "Entity".equals(PersistProxy.instance.getById(parentId, false).getString("number")) ;
					  return isSameCslScheme && isParentEntity;
				  });
				  // A NEW import fails if any root already exists; other import types fail only if
				  // a root with a different number exists. For example, with root R1 present,
				  // updating R1 passes, while adding R2 under Entity, or updating R2 to sit there,
				  // fails.
				  if ((ImportOperateType.NEW == ImportContextHolder.getImportType() && firstLevelNodes.size() > 0) ||
						  ImportOperateType.NEW != ImportContextHolder.getImportType() && firstLevelNodes.stream().filter(x-> !ImportHelper.getNumber(x).equals(billData.get("number"))).count() > 0) {
					  return Optional.of(ResManager.loadKDString("当前组织视图下组织树只能有一个根节点。", "OrgCheckParentNumberValidator_0", "fi-bcm-formplugin", new Object[] {}));
				  }
			  } else if (ImportHelper.getBaseDataIdCompatible(parent.get(), "cslscheme") != cslId) {
				  return Optional.of(ResManager.loadKDString("上级编码对应的存储成员不在当前组织视图下。", "OrgCheckParentNumberValidator_1", "fi-bcm-formplugin", new Object[] {}));
			  }
		  }

			// Outside consolidation mode, only the parent's existence is checked before it is
			// attached.
			RowDataExtUtil.addParent(bill, parent.get());
			return Optional.empty();
		}
		else {
			return Optional.of(ImportMsgUtils.notExistParentNumber());
		}
	}

}
