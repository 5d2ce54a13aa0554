/*
 * Adds a required currency combo to the formula dialog's member panel, offering the CvtBefore and
 * CvtAfter choices, and appends the chosen value to the built formula as a "C." parameter. When
 * member values are loaded, the currency member fills the combo, defaulting to CvtAfter, and is
 * then removed from the map so it is not passed on as an ordinary dimension. Changing the combo
 * picks the matching audit trail member. Choosing an account whose number is in the rate-number
 * set hides most member fields and the combo.
 */
package kd.fi.bcm.formplugin.convertdifference;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.intergration.formula.VFormulaPlugin;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;

/**
 * Formula configuration form for conversion differences.
 */
public class ConvertDiffVFormulaPlugin extends VFormulaPlugin {
    // key of the extra currency combo field
    private String cvtdiffcurrency = "cvtdiffcurrency";
    /**
     * Combo item value; selecting it makes propertyChanged load the ATTotal audit trail member.
     */
    private String CvtBefore = "CvtBefore";
    /**
     * Combo item value and the default used in dealmembValues; selecting it, or any value other
     * than CvtBefore, loads the EntityInput member.
     */
    private String CvtAfter = "CvtAfter";


    @Override
    public void addFieldToMemberpanel(FieldsetPanelAp fieldsetpanelap, Style style) {
        // Key and field id are both cvtdiffcurrency, so getModel().getValue and setValue on that
        // key reach this combo.
        FieldAp f7Field = new FieldAp();
        f7Field.setName(new LocaleString(ResManager.loadKDString("\u5e01\u79cd", "ConvertDiffVFormulaPlugin_0", "fi-bcm-formplugin", new Object[0])));
        f7Field.setKey(cvtdiffcurrency);
        f7Field.setFieldId(cvtdiffcurrency);
        f7Field.setLabelDirection("v");
        f7Field.setStyle(getWideStyle());
        ComboField comboField = new ComboField();
        comboField.setKey(cvtdiffcurrency);

        List<ComboItem> comboItems = Lists.newArrayList();
        ComboItem item1 = new ComboItem(1, new LocaleString(ResManager.loadKDString("\u6298\u7b97\u524d\u5e01\u79cd","ConvertDiffVFormulaPlugin_1", "fi-bcm-formplugin", new Object[0])), CvtBefore);
        ComboItem item2 = new ComboItem(2, new LocaleString(ResManager.loadKDString("\u6298\u7b97\u540e\u5e01\u79cd","ConvertDiffVFormulaPlugin_2", "fi-bcm-formplugin", new Object[0])), CvtAfter);
        comboItems.add(item1);
        comboItems.add(item2);

        comboField.setItems(comboItems);
        // Marked required, because addFormulaParam appends the value without checking it.
        comboField.setMustInput(true);
        f7Field.setField(comboField);
        // Firing update events is what makes propertyChanged run when the user switches currency.
        f7Field.setFireUpdEvt(true);
        fieldsetpanelap.getItems().add(f7Field);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

    }



    @Override
    public void dealmembValues(Map<String, String> membValues) {
        super.dealmembValues(membValues);
        String accountNum = membValues.get(SysDimensionEnum.Account.getShortnumber());
        setVisible(accountNum);

        // A TraDif audit trail discards the stored currency so the combo falls back to CvtAfter;
        // e.g. Currency=CvtBefore with AuditTrail=TraDif ends as CvtAfter.
        String cvtcy = membValues.get(SysDimensionEnum.Currency.getShortnumber());
        if ("TraDif".equals(membValues.get(SysDimensionEnum.AuditTrail.getShortnumber()))){
            cvtcy = null;
        }
        getModel().setValue(cvtdiffcurrency, cvtcy != null ? cvtcy : CvtAfter);

        // The currency travels through the combo and addFormulaParam instead, so it is dropped
        // from the member map here.
        membValues.remove(SysDimensionEnum.Currency.getShortnumber());

        // every user-defined dimension goes into the parameter list; unselected ones get their "None" member
        userDefinedDim.forEach(s -> {
            if (!membValues.containsKey(s)) {
                membValues.put(s, s + "None");
            }
        });
    }


    @Override
    public void addFormulaParam(StringBuffer formula) {
        // Appends text such as ,"C.CvtAfter" after the other formula parameters.
        formula.append(",\"C.").append(getModel().getValue(cvtdiffcurrency)).append('"');
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        // A newly chosen account re-evaluates field visibility; a cleared account leaves
        // visibility unchanged.
        if("bcm_accountmembertree".equals(name)){
            DynamicObject dy = (DynamicObject)getModel().getValue(name);
            if(dy == null){
                return;
            }

            setVisible(dy.getString("number"));
        }else if (cvtdiffcurrency.equals(name)){
            String cv = getModel().getValue(cvtdiffcurrency).toString();
            String number = null;
            // CvtBefore maps to ATTotal and every other value to EntityInput; the member is looked
            // up within the current model only.
            if (CvtBefore.equals(cv)){
                number = "ATTotal";
            }else {
                number = "EntityInput";
            }
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree",
                    "id, number, name", new QFBuilder("model", "=", getModelId()).add("number","=",number).toArray());

            getModel().setValue("bcm_audittrialmembertree", dy);
        }

    }

    /**
     * For a rate account, every ticketer field except account, year and period is hidden, as is
     * the currency combo. Otherwise each field takes its own ticketer visibility and the combo is
     * shown. A null number leaves the view untouched.
     */
    private void setVisible(String number) {
        if(number == null){
            return;
        }
        boolean isRate = SysMembConstant.rateNumbers.contains(number);
        FormulaTicketer<DynamicObject> ticketer = getFormulaTicketer();
        ticketer.forEach(member -> {
            String key = member.getKey();
            if (isRate && !"bcm_accountmembertree".equals(key) && !"bcm_fymembertree".equals(key) && !"bcm_periodmembertree".equals(key)){
                getView().setVisible(Boolean.FALSE, new String[]{key});
            }else {
                getView().setVisible(member.getValue().isVisable(), new String[]{member.getKey()});
            }
        });

        getView().setVisible(!isRate, new String[]{cvtdiffcurrency});

        // Refreshes the member panel so the visibility changes take effect.
        getView().updateView("membfieldpanel");

    }


}
