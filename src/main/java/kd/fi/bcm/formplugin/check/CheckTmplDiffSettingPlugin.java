/*
 * Shows a dialog with one checkbox per reconciliation difference item of the current model and
 * saves which ones are ticked. afterCreateNewData caches the model id and calls initPageView.
 * initPageView builds the checkbox area through the page model, then ticks boxes from the
 * "#"-separated diffsetting on the model's layout row whose user is 0. Clicking btnok runs
 * saveDiffSetting, which writes the ticked keys back with a direct SQL update, clears the layout
 * entity cache and logs the operation. The result is then returned to the parent and the dialog
 * closes.
 */
package kd.fi.bcm.formplugin.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.CheckBox;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

public class CheckTmplDiffSettingPlugin extends AbstractBaseFormPlugin implements DynamicPage {
    private static final String CTL_FLEXPANELAP = "flexpanelap";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller must pass KEY_MODEL_ID as a Long; it is put in the page cache as text before
        // initPageView, which needs the model, is called.
        Long model = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("KEY_MODEL_ID", model.toString());
        initPageView();
    }

    public void initPageView() {
        Map<String, String> diffItems = CheckUtil.getDiffItems(getModelId());
        // Each diff item maps a key, used both as checkbox sign and as model field name, to its
        // label; setPage registers the page with the view so saveDiffSetting can find the area
        // again.
        Page page = new Page();
        page.addArea(getArea(diffItems));
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
        // 初始化模板的 对账差异配置
        QFilter qf = new QFilter("model", "=", this.getModelId());
        qf.and(new QFilter("user", "=", 0L));
        DynamicObject diffSettingDyn = QueryServiceHelper.queryOne("bcm_checktmpllayout", "id,model,user,diffsetting", qf.toArray());
        if (diffSettingDyn == null){
            CheckHelper.insertionUsing(this.getModelId());
            diffSettingDyn = QueryServiceHelper.queryOne("bcm_checktmpllayout", "id,model,user,diffsetting", qf.toArray());
        }

        String oldValue = diffSettingDyn.getString("diffsetting") == null? "":diffSettingDyn.getString("diffsetting");
        if(StringUtils.isEmpty(oldValue.trim())) {
            oldValue = CheckUtil.DEFEULTDIFFSETTING;
        }
        // Stored keys are "#"-separated and only keys present in diffItems are ticked: for "1#3#9"
        // with items 1 and 3 available, boxes 1 and 3 are checked and 9 is skipped.
        Arrays.stream(oldValue.split("#")).forEach(key -> {
            if (diffItems.containsKey(key)){
                this.getModel().setValue(key, true);
            }
        });
        this.getView().setEnable(false, "8", "5");
    }

    private Area getArea(Map<String, String> diffItems) {
        Area area = new Area(CTL_FLEXPANELAP);
        // Items are ordered by their position in CheckUtil.diffSettingOrderList; a key missing
        // from that list gets index -1 and sorts before the listed keys.
        TreeMap<String, String> treeMap = new TreeMap<>(Comparator.comparingInt(e -> CheckUtil.diffSettingOrderList.indexOf(e)));
        treeMap.putAll(diffItems);
        treeMap.forEach((sign, name) -> {
            CheckBox checkBox = new CheckBox(name, sign);
            checkBox.setLabelDirection("v");
            checkBox.setCustomStyle( e -> {
                e.setWidth(new LocaleString("22%"));
                e.setFontSize(12);
                Style style = new Style();
                Margin margin = new Margin();
                margin.setRight("10px");
                margin.setLeft("10px");
                margin.setTop("15px");
                margin.setBottom("15px");
                style.setMargin(margin);
                e.setStyle(style);
            } );
            area.addElement(checkBox );
        });
        return area;
    }


    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case "btnok":
                // Saving runs before returnDataToParent so the parent, once notified, reads the
                // updated setting.
                saveDiffSetting();
                this.getView().returnDataToParent("bcm_checkdiffsetting");
                this.getView().close();
                break;
        }
    }

    private void saveDiffSetting() {
        Area area = getPage(getView()).findAreaBySign(CTL_FLEXPANELAP);
        List<String> list = new ArrayList<>(area.getElementListList().size());
        // Signs are collected in the area's element order, which is the sorted order from getArea;
        // if no box is ticked the stored value is an empty string.
        for (Element element : area.getElementListList()) {
            // 功能元素中获取配置
            if((Boolean) this.getModel().getValue(element.getSign())){
                list.add(element.getSign());
            }
        }
        // Only the model's user-0 row is updated, with keys joined by "#", the same format
        // initPageView splits on.
        String sql = " update t_bcm_checkrptlot set fdiffsetting = ? where fmodelid = ? and fuserid = ? ";
        DB.execute(BCMConstant.DBROUTE, sql, new Object[]{String.join("#", list), this.getModelId(), 0L});
        // Clearing the bcm_checktmpllayout cache lets later reads of that entity see the value
        // just written.
        SaveServiceHelper.clearDataEntityCache("bcm_checktmpllayout");
        writeMultiLangLog(
                new OpNameMultiLangEnumBridge("对账差异处理配置", "CheckTmplDiffSettingPlugin_1", "fi-bcm-formplugin", "checkTmplDiffSetting"),
                OPDescMultiLangEnumBridge.genOpDescBridge(OpItemEnum.SETSUCCESS.getMultiLangEnumBridge(), null)
        );
    }
}
