/*
 * Enforces control-organization rules on imported organization rows, using both stored members
 * from PersistProxy and the rows still waiting in the current import. A row is refused when its
 * parent already serves as some member's control organization. For a non-shared row, an
 * independent legal organization may name no control organization. A non-independent one may name
 * one only if it has stored or pending children, and that organization must exist and be
 * independent legal. Its id is attached now when it is stored, or written back later through a
 * registered listener.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.event.CtrlOrgImportSuccessSubscriber;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

import org.apache.commons.collections4.CollectionUtils;

public class CtrlOrgValidators extends AbstractDimensionImportValidator {

	@Override
	public int getWeight() {
		return 0;
	}

	@Override
	public Optional<String> validate(ImportBillData bill) {
		// Assumes the parent was already attached to the row, as OrgCheckParentNumberValidator
		// does with RowDataExtUtil.addParent.
		DynamicObject _parent = (DynamicObject) RowDataExtUtil.getParent(bill).get();
		Long parentId = _parent.getLong("id");
		String parentNumber = ImportHelper.getNumber(_parent);
		if (checkMemberIsAssignedCtrlByOther(parentId, parentNumber)) {
			return Optional.of(ImportMsgUtils.noPermitAddChildOnCtrlOrg());
		}

		Optional<String> failMsg = Optional.empty();
		if (!ImportHelper.isShareType(bill.getData())) {
			String orgNumber = ImportHelper.getImportBillProp(bill, "number").toString();
			String ctrlOrg = ImportHelper.getImportBillProp(bill, "ctrlorg.number").toString();
			Object isIndependentLegalObj = ImportHelper.getImportBillProp(bill, "isindependentorg");
			// A blank isindependentorg cell counts as false; any other value is taken as a
			// Boolean.
			boolean isIndependentLegal = StringUtils.isEmpty(isIndependentLegalObj.toString()) ? false : (boolean) isIndependentLegalObj;
			if (isIndependentLegal) {
				// 独立核算组织不能拥有控制组织
				if (StringUtils.isNotEmpty(ctrlOrg)) {
					failMsg = Optional.of(ImportMsgUtils.notPermitCtrlOrgOnDependentOrg());
				}
			}
			else {
				// 如果被其他成员指定为控制成员，不允许本次导入将其失效
				if (checkMemberIsAssignedCtrlByOther(RowDataExtUtil.getId(bill), orgNumber)) {
					return Optional.of(ImportMsgUtils.notAllowDisableCtrlOrg());
				}
				// 只有在有非共享的成员子级的时候才能选择控制组织，本次新增/修改将存在子级也是可以的，从ImportContext中获取的待导入子成员
				if (checkOrgHasChildren(bill)) {
					if (StringUtils.isNotEmpty(ctrlOrg)) {
						// A matching row in the pending import takes precedence over storage for
						// deciding existence and independence, so the template's own values for
						// that organization are the ones checked.
						Optional<ImportBillData> ctrlBillData = ImportContextHolder.getAllWaitingImportData().stream()
								.filter(x -> ctrlOrg.equals(ImportHelper.getImportBillProp(x, "number").toString())).findFirst();
						boolean existCtrlOrg;
						boolean ctrlOrgIsIndependentLegal;
						// 模板中不存在，换言之控制成员编码填写的值需要在存储中查找
						if (!ctrlBillData.isPresent()) {
							Optional<DynamicObject> ctrlOrgDy = PersistProxy.instance.getNonShareMember(ctrlOrg, false);
							if (ctrlOrgDy.isPresent()) {
								existCtrlOrg = true;
								ctrlOrgIsIndependentLegal = ctrlOrgDy.get().getBoolean("isindependentorg");
							} else {
								existCtrlOrg = false;
								ctrlOrgIsIndependentLegal = false;
							}
						} else {
							existCtrlOrg = true;
							ctrlOrgIsIndependentLegal = ImportHelper.getImportBillBooleanProp(ctrlBillData.get(), "isindependentorg");
						}
						if (!existCtrlOrg) {
							failMsg = Optional.of(ImportMsgUtils.notExistForCtrlOrg());
						} else if (!ctrlOrgIsIndependentLegal) {
							failMsg = Optional.of(ImportMsgUtils.notIndependLegalForCtrlOrg());
						} else {
							// 存储中已有控制组织则直接加id给这条数据
							// 否则注册一个订阅事件，等控制组织生成，再回写id
							Optional<DynamicObject> ctrlOrgDy = PersistProxy.instance.getNonShareMember(ctrlOrg, false);
							if (ctrlOrgDy.isPresent()) {
								RowDataExtUtil.addCtrlOrgId(bill, ctrlOrgDy.get());
							} else {
								CtrlOrgImportSuccessSubscriber.addDependCtrlOrgListener(RowDataExtUtil.getId(bill), ctrlOrg, bill);
							}
						}
					}
				} else if (!StringUtils.isEmpty(ctrlOrg)) {
					failMsg = Optional.of(ImportMsgUtils.notPermitOnNonDependenLegalButIsLeaf());
				}
			}
		}

		return failMsg;
	}

	/**
	 * True when the member already has stored children or, failing that, when the import context
	 * reports pending rows depending on this row's number, so children added in the same import
	 * count.
	 */
	private boolean checkOrgHasChildren(ImportBillData bill) {
		long curMemberId = RowDataExtUtil.getId(bill);
		Collection<DynamicObject> child = PersistProxy.instance.listChildMembers(curMemberId);
		if (CollectionUtils.isNotEmpty(child)) {
			return true;
		}
		return ImportContextHolder.checkNumberIsDepended(ImportHelper.getImportBillProp(bill, "number").toString());
	}

	/**
	 * True when any stored member's ctrlorg id equals memberId or any pending row points at it.
	 * Pending rows compare by number when ctrlorg is a map and otherwise by the text of the id;
	 * for example a raw value 1001 matches memberId 1001.
	 */
	private boolean checkMemberIsAssignedCtrlByOther(long memberId, String memberNumber) {
		return PersistProxy.instance.listAllMembers(false).stream()
				.filter(x -> Objects.equals(memberId, ImportHelper.getBaseDataIdCompatible(x, "ctrlorg"))).findFirst().isPresent() || ImportContextHolder.getAllWaitingImportData().stream().filter(x -> {
				Object ctrlOrgValue = x.getData().get("ctrlorg");
				// 单据数据为字典时不能直接比对id，按编码比对
				if (ctrlOrgValue instanceof Map) {
					return memberNumber.equals(ImportHelper.getImportBillProp(x, "ctrlorg.number").toString());
				}
				return Objects.nonNull(ctrlOrgValue) && String.valueOf(memberId).equals(ctrlOrgValue.toString());
			}).findFirst().isPresent();
	}

}
