/*
 * Edit form logic for fiscal-year dimension members. When a member is created through the
 * add-child, add-level or add-share actions outside a budget application, initNumber proposes the
 * next FY number and a display name from the existing tree rows, then locks the number field. In
 * budget applications the number is not proposed; instead beforeDoOperation checks it on Save.
 * After load and after creation the data-changed flag is cleared, so untouched forms close without
 * a save prompt. The shielddim button is disabled when the member is at level 1 or when period
 * information already exists for its number.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.Calendar;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.util.UpgradeUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;
import kd.fi.bcm.formplugin.util.ApplicationUtils;

import org.apache.commons.lang3.StringUtils;

public class FYMemberEdit extends DimensionMemberBaseEdit {

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel iDataModel = this.getModel();
        // 不提示保存
        iDataModel.setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Auto-numbering runs only for the three add actions read from the page cache, and only
        // when the view is not a budget application; budget applications rely on checkNumberLegal
        // at save time instead.
        String actionName = this.getPageCache().get("actionName");
        if (("baritemaddsub".equals(actionName) || "baritemaddlevel".equals(actionName) || "baritemaddshare".equals(actionName)) && !ApplicationUtils.hasBudget(this.getView()))
        {
            initNumber();
        }
        IDataModel iDataModel = this.getModel();
        // 不提示保存
        iDataModel.setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 添加期间校验
        long modelId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        // Looks up period information by model id and the member's current number; either this
        // check or setRootMemberProp can disable shielddim, and neither ever re-enables it.
        boolean notEditAble = UpgradeUtil.existPeriodInfo(modelId, getModel().getValue("number").toString());

        // 禁用屏蔽维度按钮
        if (notEditAble) {
            this.getView().setEnable(Boolean.valueOf(false), "shielddim");
        }
        setRootMemberProp();
        PropertyChangeTips.afterOpenPage(getModel(), getView());
    }

    private void setRootMemberProp() {
        Integer level = (Integer) getModel().getValue("level");
        if (level == 1) {
            this.getView().setEnable(Boolean.valueOf(false), "shielddim");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The number format is validated only for the Save operation; other operations skip it.
        if (e.getSource() instanceof Save) {
            checkNumberLegal(e);
        }

        String actionName = getModel().getValue("addtext").toString();
        if(actionName == null)
            actionName = this.getPageCache().get("actionName");
        String id = this.getView().getFormShowParameter().getCustomParam("id").toString();
        // The changed flag is captured before listselectedrowid and addtext are written and
        // restored at the end, so these bookkeeping writes do not by themselves mark the form as
        // dirty.
        boolean ischange = getModel().getDataChanged();
        getModel().setValue("listselectedrowid", String.valueOf(id));
        // The switch copies the matching action key into addtext; for any other action addtext
        // keeps its current value.
        if ("baritemaddsub".equals(actionName) || "baritemaddlevel".equals(actionName) || "baritemaddshare".equals(actionName))
        {
            switch (actionName) {
                case "baritemaddsub":
                    getModel().setValue("addtext", "baritemaddsub");
                    break;
                case "baritemaddlevel":
                    getModel().setValue("addtext", "baritemaddlevel");
                    break;
                case "baritemaddshare":
                    getModel().setValue("addtext", "baritemaddshare");
                    break;
            }
        }
        getModel().setDataChanged(ischange);
    }

    private void checkNumberLegal(BeforeDoOperationEventArgs e) {
        // Validation applies only in budget applications, matching the way afterCreateNewData
        // skips auto-numbering there.
        if (ApplicationUtils.hasBudget(this.getView())) {
            String fyNumber = (String) getModel().getValue("number");
            String id = this.getView().getFormShowParameter().getCustomParam("id").toString();
            boolean isGeneralFy = DimensionUtil.isAddGeneralFY(this.getClass().getName(),this.getPageCache().get("actionName"),Long.parseLong(id));
            // General fiscal-year additions are exempt; otherwise an empty or invalid number both
            // cancels the operation and throws, so the user sees the localized message and nothing
            // is saved.
            if (!isGeneralFy && (StringUtils.isEmpty(fyNumber) || !checkNumber(fyNumber))) {
                e.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("不是合法的财年成员编码（财年编码必须以FY开始，以数字结束的编码，支持的编码范围为当前年前后50年的期间范围）。", "FYMemberEdit_0", "fi-bcm-formplugin"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    protected String getModelType() {
        return "bcm_fymember";
    }

    @Override
    protected String getTreeModelType() {
        return "bcm_fymembertree";
    }

    protected void initNumber(){
        //初始化编码信息
        long id = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("id"));
        String selectFields = "level";
        QFilter fdimenId = new QFilter("id", "=", id);
        QFilter[] filters = { fdimenId };
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_fymembertree", selectFields, filters, "");
        // True for every locale except Simplified and Traditional Chinese; those get the bare year
        // as the name, while Chinese locales get the year followed by the localized year suffix.
        boolean language = !Lang.get().equals(Lang.zh_CN) && !Lang.get().equals(Lang.zh_TW);
        // Proceeds only when exactly one tree row matches the id; otherwise no number is proposed.
        if (dcs != null && dcs.size() == 1)
        {
            int level = ((DynamicObject)dcs.get(0)).getInt("level");
            //当前为二层节点时，按其下级成员中最后一个编码生成新增节点的编码
            if (level == 2)
            {
                // At level 2 only the add-child action proposes a number, taken from the selected
                // node's own children.
                if ("baritemaddsub".equals(this.getView().getFormShowParameter().getCustomParam("actionName")))
                {
                    selectFields = "number";
                    fdimenId = new QFilter("parent", "=", id);
                    filters = new QFilter[] { fdimenId };
                    // Children are ordered by dseq, so the last element is the child with the
                    // highest sequence and its number is the base for the increment.
                    dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_fymembertree", selectFields, filters, "dseq");
                    if (dcs != null && dcs.size() > 0)
                    {
                        String number = ((DynamicObject)dcs.get(dcs.size() - 1)).getString("number");
                        if (!DimensionUtil.isAddGeneralFY(this.getClass().getName(), this.getPageCache().get("actionName"), id)) {
                            // The text after the first two characters must be an integer; e.g. a
                            // last child numbered FY2030 gives fynum 2030, number FY2031 and, in a
                            // non-Chinese locale, the name "2031".
                            int fynum = Integer.parseInt(number.substring(2)) ;
                            number = "FY" + (fynum + 1);
                            getModel().setValue("number", number);
                            this.getView().setEnable(Boolean.valueOf(false), new String[] { "number" });

                            String yearLs = ResManager.loadKDString("年", "FYMemberEdit_1", "fi-bcm-formplugin");
                            String name = language ? String.valueOf(fynum + 1) : fynum +1+ yearLs;
                            getModel().setValue("name", name);
                        }
                    }
                }
            }
            else if (level == 3)
            {
                // At level 3 no action check is made; the new member is treated as a sibling, so
                // the selected node's parent is read first and the parent's children supply the
                // last number.
                selectFields = "parent";
                fdimenId = new QFilter("id", "=", id);
                filters = new QFilter[] { fdimenId };
                dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_fymembertree", selectFields, filters, "");
                if (dcs != null && dcs.size() > 0)
                {
                    String parentid = ((DynamicObject)dcs.get(0)).getString("parent");
                    selectFields = "number";
                    fdimenId = new QFilter("parent", "=", ConvertUtil.convertStrToLong(parentid));
                    filters = new QFilter[] { fdimenId };
                    dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_fymembertree", selectFields, filters, "dseq");
                    if (dcs != null && dcs.size() > 0)
                    {
                        String number = ((DynamicObject)dcs.get(dcs.size() - 1)).getString("number");
                        if (!DimensionUtil.isAddGeneralFY(this.getClass().getName(), this.getPageCache().get("actionName"), id)) {
                            int fynum = Integer.parseInt(number.substring(2)) ;
                            number = "FY" + (fynum + 1);

                            String yearLs = ResManager.loadKDString("年", "FYMemberEdit_1", "fi-bcm-formplugin");
                            String name = language ? String.valueOf(fynum + 1) : fynum +1+ yearLs;

                            getModel().setValue("name", name);
                            getModel().setValue("number", number);
                            this.getView().setEnable(Boolean.valueOf(false), new String[] { "number" });
                        }
                    }
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    protected boolean checkNumber(String fyNumber) {
        // The regex needs exactly FY plus four digits, so FY123 and FY12345 fail before the year
        // range is checked.
        boolean re = fyNumber != null && fyNumber.matches("FY[\\d]{4}");
        if (re) {
            Calendar calendar = Calendar.getInstance();
            int cuYear = calendar.get(Calendar.YEAR);
            int rangeSize = 50;
            int year = Integer.parseInt(fyNumber.substring(2));
            // Both bounds are inclusive: with current year Y, FY(Y-50) and FY(Y+50) pass while
            // FY(Y+51) fails.
            if (year > cuYear + rangeSize || year < cuYear - rangeSize)
                re = false;
        }
        return re;
    }


}
