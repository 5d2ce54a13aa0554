/*
 * Edit form logic for intercompany dimension members, including a grid of forbidden records with
 * effective and expiry dates. When model parameter CM060 is on, the record panel is shown only if
 * the entity tree holds a member with the same number flagged as both inner and outer org. After a
 * successful operation, the saved records are sorted, renumbered and copied onto any other
 * intercompany member in the model with the same number, and both members are saved. Toolbar items
 * add stamped rows or delete selected rows, and edits to either date are checked against the model
 * start date and the row's start date.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;

/**
 * 内部单位维度成员维护编辑页面
 */
public class InterCompanyMemberEdit extends DimensionMemberBaseEdit {
	/**
	 * Key of the forbidden-records entry grid, used by the toolbar handlers and the date checks.
	 */
	private static final String ENTRY_ENTITY = "forbiddenrecords";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Restricts the permclass lookup to permission classes of the model passed as
        // KEY_MODEL_ID.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) getControl("permclass"), getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        this.addAssoBeforeF7SelectListenerNoDatatype(e);
        // Registering the toolbar is what routes the addrow and deleterow clicks to itemClick.
        this.addItemClickListeners("ictoolbarap","bar_save");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setEnableOfAsso();
        setRootMemberProp();
        Object parent = getModel().getValue("parent");
        // ICEntity 的下级成员不能修改简称
        if(parent!=null && "ICEntity".equals(((DynamicObject)parent).getString("number")))
        	getView().setEnable(Boolean.FALSE, "simplename");

        PropertyChangeTips.afterOpenPage(getModel(),getView());
    }

	private void setRootMemberProp() {
		Integer level = (Integer) getModel().getValue("level");
		if (level == 1) {
			getView().setEnable(Boolean.valueOf(false), "permclass", "shielddim");
			getView().setEnable(Boolean.valueOf(false), "aggoprt");
		}
	}

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        setRecord();
    }

    private void setRecord() {
        // With CM060 off, the record panel is always hidden; with it on, visibility depends on the
        // entity-tree lookup.
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM060"))
        {
            QFilter filter = new QFilter("model", "=", getModelId());
            filter.and(new QFilter("number", "=", getModel().getValue("number")));
            filter.and(new QFilter("isinnerorg", "=", true));
            filter.and(new QFilter("entitypart.isouterorg", "=", true));
            this.getView().setVisible(QueryServiceHelper.exists("bcm_entitymembertree", filter.toArray()), new String[] { "icrecordap" });
        }
        else {
            this.getView().setVisible(false, new String[] { "icrecordap" });
        }

        // Because setRecord ends by clearing the changed flag, and it runs after load, create and
        // every successful operation, those moments never leave a pending save prompt.
        IDataModel iDataModel = this.getModel();
        // 不提示保存
        iDataModel.setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setRecord();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Record copying happens only when the operation succeeded and the model has CM060
        // enabled.
        if (e.getOperationResult().isSuccess()&&ConfigServiceHelper.getBoolParam(getModelId(), "CM060")) {

            QFilter filter = new QFilter("model", "=", getModelId());
            filter.and(new QFilter("number", "=", getModel().getValue("number")));
            // Excluding the current id finds a different member sharing this number; if none
            // exists nothing is copied.
            filter.and(new QFilter("id", "!=", getModel().getValue("id")));
            DynamicObject obj = QueryServiceHelper.queryOne("bcm_icmembertree", "id", filter.toArray());
            if (obj != null) {
                // Loaded fresh from the database, so the copied rows are the saved ones rather
                // than the form's in-memory rows.
                DynamicObject member = BusinessDataServiceHelper.loadSingle(getModel().getValue("id"), "bcm_icmembertree");
                DynamicObjectCollection records = member.getDynamicObjectCollection("forbiddenrecords");
                // The sort runs before seq is renumbered, so seq follows effective-date order.
                // Rows with no effective date sort last.
                records.sort(Comparator.comparing(r -> r.getDate("forbiddeneffdate"), Comparator.nullsLast(Comparator.naturalOrder())));
                DynamicObject other = BusinessDataServiceHelper.loadSingle(obj.getLong("id"), "bcm_icmembertree");
                DynamicObjectCollection other_records = new DynamicObjectCollection();
                for(int i = 0;i<records.size();i++)
                {
                    // After sorting, e.g. three rows get seq 1, 2 and 3 in date order, and each
                    // clone is made from the renumbered row so both members carry the same
                    // sequence.
                    records.get(i).set("seq",i+1);
                    other_records.add((DynamicObject)OrmUtils.clone(records.get(i), true, true));
                }
                // The other member's record collection is replaced wholesale by the clones, so any
                // rows it had before are dropped.
                other.set("forbiddenrecords", other_records);
                SaveServiceHelper.save(new DynamicObject[]{other,member});
            }
        }
        if ("save".equals(e.getOperateKey())) {
            // Permission-class saving keys off the save operation key only, using the model id and
            // the form's current status.
            PermClassEntityHelper.savePermClass(getModel(), this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"), this.getView().getFormShowParameter().getStatus());
        }
        // Visibility is recomputed after each successful operation because a save can change the
        // number the lookup uses; a failed one keeps the data-changed flag, so unsaved edits still
        // warn on close.
        if (e.getOperationResult().isSuccess())
            setRecord();
    }

    @Override
    public void initialize() {
        super.initialize();
    }

	@Override
	protected String getModelType() {
		return "bcm_intercompanymember";
	}

	@Override
	protected String getTreeModelType() {
		return "bcm_icmembertree";
	}

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("addrow".equals(key)) {
            DynamicObject row = getModel().getEntryEntity(ENTRY_ENTITY).addNew();
            // New rows are stamped with the current user id and the time from TimeServiceHelper
            // before they are added to the grid.
            row.set("forbiddenmodifier", RequestContext.get().getCurrUserId());
            row.set("forbiddenmodifytime", TimeServiceHelper.now());
            getModel().createNewEntryRow(ENTRY_ENTITY, row);
        }
		else if ("deleterow".equals(key)) {
			EntryGrid grid = (EntryGrid) this.getControl(ENTRY_ENTITY);
			int[] rows = grid.getSelectRows();
			// With no rows selected the user only gets a tip; nothing is deleted.
			if (rows.length == 0)
				getView().showTipNotification(ResManager.loadKDString("请选择要删除的行。", "InterCompanyMemberEdit_0", "fi-bcm-formplugin"));
			else
				getModel().deleteEntryRows(ENTRY_ENTITY, rows);
		}
    }

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// Only the effective and expiry date fields trigger validation; other property changes
		// pass through.
		if(propName.equals("forbiddeneffdate") || propName.equals("forbiddenexpdate"))
			checkDate();
	}

	private void checkDate() {
		// Validation applies to the grid's current row, which is the row being edited.
		int index = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
		DynamicObjectCollection records = getModel().getEntryEntity(ENTRY_ENTITY);
		Date startDate = records.get(index).getDate("forbiddeneffdate");
		if (records.size() == 0 || startDate == null)
			return;
		Date endDate = records.get(index).getDate("forbiddenexpdate");
		// 对比模型起始期间
		String modelId = ((DynamicObject) getModel().getValue("model")).getString("id");
		// The start date is compared with the model's begin date, read through the model id on
		// this member.
		Date modelBeginDate = EntityVersioningUtil.getModelBeginDate(modelId);
		if (startDate.before(modelBeginDate)) {
			getView().showTipNotification(String.format(ResManager.loadKDString("开始日期不能早于%s。", "InterCompanyMemberEdit_1", "fi-bcm-formplugin"), new SimpleDateFormat("yyyy-MM-dd").format(modelBeginDate)));
			// Clearing the field fires propertyChanged again; that pass returns early because the
			// start date is now null.
			getModel().setValue("forbiddeneffdate", null, index);
			getModel().setDataChanged(false);
			return;
		}
		else if (endDate != null && endDate.before(startDate)) {
			getView().showTipNotification(ResManager.loadKDString("结束日期不能早于开始日期。", "InterCompanyMemberEdit_2", "fi-bcm-formplugin"));
			getModel().setValue("forbiddenexpdate", null, index);
			getModel().setDataChanged(false);
			return;
		}
	}


}
