/*
 * Debug form where the user picks a model, and optionally a fiscal year and a period, types a
 * formula, and sends it to the remote formula calculation service, which returns the value to
 * show. The model choice drives the other two pickers. It must be set before their lists open,
 * their lists are limited to that model, and changing it clears both. The click handler packs the
 * formula and its context as JSON maps and reads the result back under the same key the formula
 * was sent with.
 */
package kd.fi.bcm.formplugin.debug;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 公式调试插件
 * 【1】选择体系
 * 【2】选择年，期间
 * 【3】点输入表达式，并计算，显示结果
 */
public class CalcFormulaDebugPlugin extends AbstractBaseFormPlugin {

    /**
     * The year and period pickers get this plugin as their before-select listener, so their lookup
     * lists can be filtered by the chosen model.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_calc");
        BasedataEdit f7 = (BasedataEdit) this.getControl("year");
        f7.addBeforeF7SelectListener(this);
        f7 = (BasedataEdit) this.getControl("period");
        f7.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        // Both pickers need a model, because the filter below uses its id. Opening either one with
        // no model raises a business error instead of listing records.
        if (key.equals("year") || key.equals("period")) {
            if (this.getModel().getValue("model") == null) {
                throw new KDBizException(ResManager.loadKDString("请选择体系", "CalcFormulaDebugPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = new ArrayList<>();
            qFilterList.add(new QFilter("model.id", "=", this.getModel().getDataEntity().getDynamicObject("model").getLong("id")));
            // Only year records whose number starts with FY are listed; for example, FY2023 passes
            // and a number without that prefix does not. Periods get only the model filter.
            if (key.equals("year")) {
                qFilterList.add(new QFilter("number", "like", "FY%"));
            }
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Year and period belong to one model, so a new model would leave them pointing at another
        // model's records; both are cleared.
        if ("model".equals(e.getProperty().getName())) {
            this.getModel().setValue("year", null);
            this.getModel().setValue("period", null);
        }
    }

    @Override
    public void click(EventObject evt) {
        String opkey = ((Control) evt.getSource()).getKey();
        if ("btn_calc".equals(opkey)) {
            String formula = ((CodeEdit) this.getControl("formulas")).getText();
            // Null or empty editor text is rejected before any service call is made.
            if (StringUtils.isEmpty(formula)) {
                throw new KDBizException(ResManager.loadKDString("请输入要计算的公式。", "CalcFormulaDebugPlugin_1", "fi-bcm-formplugin", new Object[0]));
            }
            // Line breaks and every space are removed, including spaces between operands, so "A +
            // B" typed over two lines is sent as "A+B".
            formula = formula.replaceAll("\\n", "");
            formula = formula.replaceAll("\\n\\r", "");
            formula = formula.replaceAll(" ", "");
            // The single formula is sent under key 1, and the same key is used below to pick its
            // result out of the response.
            Map<String, String> formulas = MapInitHelper.ofMap("1", formula.trim());
            Map<String, String> args = new HashMap<>();
            DynamicObject model = this.getModel().getDataEntity().getDynamicObject("model");
            DynamicObject year = this.getModel().getDataEntity().getDynamicObject("year");
            DynamicObject period = this.getModel().getDataEntity().getDynamicObject("period");
            // Model, year and period are optional context. A missing one is left out of args, so
            // the service receives only the keys that were picked.
            if (model != null) {
                args.put("model", model.getString("shownumber"));
            }
            if (year != null) {
                args.put("fy", year.getString("number"));
            }
            if (period != null) {
                args.put("period", period.getString("number"));
            }

            Object v = MsServiceHelper.invokeService("fi", "bcm", "CalculateMsService", "calculateFormulas", new Object[]{ObjectSerialUtil.toJson(formulas), ObjectSerialUtil.toJson(args)});
            // A null response is treated as an empty map. Otherwise the JSON text is parsed into a
            // map from formula key to that formula's result map.
            Map<String, Map<String, Object>> argsMap = v == null ? new HashMap<String, Map<String, Object>>(0) : (Map) ObjectSerialUtil.parseObject(v.toString(), Map.class);
            Map<String, Object> result = argsMap.get("1");
            // The value sits under v in the formula's result map. A missing result or value is
            // shown as the text null rather than left blank.
            v = result == null ? null : result.get("v");
            this.getModel().setValue("txt_result", v == null ? "null" : v.toString());
            this.getView().updateView("txt_result");
            this.getView().showSuccessNotification(ResManager.loadKDString("计算完成", "CalcFormulaDebugPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
    }
}
