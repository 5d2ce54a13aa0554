/*
 * Builds a V formula from one member per model dimension. getKey2Dim lazily maps a field key to
 * each dimension of the current model, and getFormulaTicketer turns those keys into tickets. On
 * creation the tickets become basedata fields in a runtime panel, with subclass fields added
 * through hooks; any formula passed in is then parsed to prefill members. Member pickers are
 * swapped for single-member F7s that are filtered by model and, for custom dimensions, by
 * dimension. On confirm each ticket is checked and the chosen members are joined in ticket order,
 * then returned to the parent page, which is closed.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.formula.validate.FTicket;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * V公式向导：体系的每个维度一个成员字段(标识为成员实体，自定义维度为维度编码小写)，子类可再加字段；
 * 打开时解析传入的公式(formula)回填成员，确认时按维度顺序拼成 V("简码.成员",...) 返回，未选的维度取上下文
 */
public class VFormulaPlugin extends AbstractBaseFormPlugin {

    /**
     * Key of the panel that afterCreateNewData rebuilds and pushes to the view.
     */
    protected static final String MEMBFIELDPANEL = "membfieldpanel";

    /**
     * Entity shared by all custom dimensions, which is why their fields are keyed by dimension
     * number instead of by entity.
     */
    private static final String USER_DEFINED_ENTITY = "bcm_userdefinedmembertree";

    /** 自定义维度的简码 */
    protected List<String> userDefinedDim = new ArrayList<>();

    /**
     * Built once per plugin instance and then reused; it fixes the order of both the fields and
     * the formula parameters.
     */
    private Map<String, Dimension> key2Dim;

    /**
     * Built lazily from getKey2Dim, so it holds one ticket per dimension in the same order.
     */
    private FormulaTicketer<DynamicObject> ticketer;

    /** 成员字段标识 -> 维度，按维度顺序 */
    private Map<String, Dimension> getKey2Dim() {
        if (key2Dim == null) {
            key2Dim = new LinkedHashMap<>(16);
            // Cleared before the rebuild so the custom short numbers are not added twice; the list
            // is only filled once the map has been built.
            userDefinedDim.clear();
            for (Dimension dim : new SchemeContext(getModelId()).getDimensions()) {
                boolean userDefined = USER_DEFINED_ENTITY.equals(dim.getEntity());
                if (userDefined) {
                    userDefinedDim.add(dim.getShortnum());
                }
                // A custom dimension numbered UD1 gets the key "ud1", while a dimension with its
                // own entity is keyed by that entity.
                key2Dim.put(userDefined ? dim.getNumber().toLowerCase() : dim.getEntity(), dim);
            }
        }
        return key2Dim;
    }

    /** 成员字段的参数表：键为字段标识 */
    public FormulaTicketer<DynamicObject> getFormulaTicketer() {
        if (ticketer == null) {
            ticketer = new FormulaTicketer<>();
            // These tickets carry no validator and are enabled and visible, so check returns null
            // for them and an empty member is allowed.
            getKey2Dim().forEach((key, dim) -> ticketer.addTicket(key, new FTicket<>(dim.getEntity(), dim.getName(), null, true, true)));
        }
        return ticketer;
    }

    /**
     * Margins for the fields of the member panel; subclasses receive the same style through
     * addFieldToMemberpanel.
     */
    public Style getWideStyle() {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("1px");
        margin.setLeft("60px");
        margin.setBottom("15px");
        style.setMargin(margin);
        return style;
    }

    /** 子类在成员面板上加自己的字段 */
    public void addFieldToMemberpanel(FieldsetPanelAp fieldsetpanelap, Style style) {
    }

    /** 子类在维度参数后追加参数，如 ,"C.EC" */
    public void addFormulaParam(StringBuffer formula) {
    }

    /** 子类处理解析出的 简码 -> 成员编码；留下的由成员字段回填 */
    public void dealmembValues(Map<String, String> membValues) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FieldsetPanelAp panel = new FieldsetPanelAp();
        panel.setKey(MEMBFIELDPANEL);
        Style style = getWideStyle();
        // Each ticket becomes a labelled basedata field showing number and name, and a matching F7
        // property is added to the page entity so the model can hold the chosen member.
        for (Map.Entry<String, FTicket<DynamicObject>> ticket : getFormulaTicketer()) {
            FieldAp ap = new FieldAp();
            ap.setKey(ticket.getKey());
            ap.setName(new LocaleString(ticket.getValue().getName()));
            ap.setLabelDirection("v");
            ap.setStyle(style);
            ap.setFireUpdEvt(true);
            BasedataField field = new BasedataField();
            field.setKey(ticket.getKey());
            field.setBaseEntityId(ticket.getValue().getEntity());
            field.setDisplayProp("number,name");
            ap.setField(field);
            panel.getItems().add(ap);
            kd.fi.bcm.common.util.DataEntityUtils.addBasedataF7ToMainEntity(null, getModel().getDataEntityType(), ticket.getKey(),
                    ticket.getValue().getEntity(), getModel(), getView());
        }
        // Subclass fields are added after the dimension fields, so they appear below them in the
        // panel.
        addFieldToMemberpanel(panel, style);
        // 子类加的下拉字段成为界面数据上的下拉属性，取其缺省值
        getModel().beginInit();
        // Only combo fields with no property yet get a combo property, whose value starts at the
        // field's default or at an empty string.
        panel.getItems().forEach(item -> {
            if (item instanceof FieldAp && ((FieldAp) item).getField() instanceof ComboField
                    && getModel().getDataEntityType().getProperty(item.getKey()) == null) {
                ComboProp prop = new ComboProp();
                prop.setName(item.getKey());
                getModel().getDataEntityType().addProperty(prop);
                String def = ((ComboField) ((FieldAp) item).getField()).getDefValue();
                getModel().setValue(item.getKey(), def == null ? "" : def);
            }
        });
        getModel().endInit();
        // The panel is sent to the view before fillFormula runs, so the fields being filled
        // already exist.
        getView().updateControlMetadata(MEMBFIELDPANEL, panel.createControl());
        fillFormula();
    }

    private void fillFormula() {
        // For a passed formula such as V("E.A01","X.B2"), each parameter that splits into exactly
        // a short number and a member number is collected; other parameters are ignored.
        String formula = (String) getFormCustomParam("formula");
        if (StringUtils.isEmpty(formula)) {
            return;
        }
        Map<String, String> membValues = new LinkedHashMap<>(16);
        for (Object param : ((FunctionExpr) ExcelFormulaPaserHelper.parse(formula)).getParameters()) {
            String[] dim2Mem = VFormula.splitDimAndMemb(InvestFormulaParseHelper.handelParam(param));
            if (dim2Mem.length == 2) {
                membValues.put(dim2Mem[0], dim2Mem[1]);
            }
        }
        // The subclass hook runs first and may remove or change entries before the dimension
        // fields are filled.
        dealmembValues(membValues);
        membValues.forEach((shortNum, number) -> getKey2Dim().forEach((key, dim) -> {
            // Short numbers match dimensions without regard to case, and a member number not found
            // in the current model leaves that field empty.
            if (shortNum.equalsIgnoreCase(dim.getShortnum())) {
                IDNumberTreeNode node = MemberReader.findMemberByNumber(getCurModelNumber(), dim.getNumber(), number);
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    getModel().setValue(key, node.getId());
                }
            }
        }));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Only dimension fields get the single-member F7; keys of subclass fields fall back to the
        // default control.
        Dimension dim = getKey2Dim().get(e.getKey());
        if (dim != null) {
            BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(), getModelId(),
                    dim.getId(), e.getKey(), this, false, SingleF7TypeEnum.COMMON);
            sf7.addBeforeF7SelectListener(this);
            e.setControl(sf7);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        if (e.getSource() instanceof BasedataEditSingleMemberF7) {
            BasedataEditSingleMemberF7 sf7 = (BasedataEditSingleMemberF7) e.getSource();
            // Every member F7 is limited to the current model, custom dimensions further to their
            // own dimension, and any filter the F7 already carries is added on top.
            e.getCustomQFilters().add(new QFilter("model.id", "=", getModelId()));
            if (USER_DEFINED_ENTITY.equals(sf7.getEntity())) {
                e.getCustomQFilters().add(new QFilter("dimension.id", "=", sf7.getDimId()));
            }
            if (sf7.getCustomFilter() != null) {
                e.getCustomQFilters().add(sf7.getCustomFilter());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only the confirm operation builds and returns a formula; other operations keep the page
        // open.
        if (!"confirm".equals(args.getOperateKey())) {
            return;
        }
        StringBuffer formula = new StringBuffer("V(");
        for (Map.Entry<String, FTicket<DynamicObject>> ticket : getFormulaTicketer()) {
            DynamicObject member = (DynamicObject) getModel().getValue(ticket.getKey());
            // A failing ticket check stops the confirm with its message before anything is
            // returned.
            String message = ticket.getValue().check(member);
            if (message != null) {
                throw new KDBizException(message);
            }
            if (member != null) {
                // Unchosen members are skipped, and the comma goes in only after the first
                // appended parameter: members A01 in E and B2 in X give V("E.A01","X.B2").
                formula.append(formula.length() > 2 ? "," : "").append('"').append(getKey2Dim().get(ticket.getKey()).getShortnum())
                        .append('.').append(member.getString("number")).append('"');
            }
        }
        addFormulaParam(formula);
        // With no member chosen, a subclass parameter such as ,"C.EC" leaves V(,"C.EC"); dropping
        // the comma at index 2 yields V("C.EC").
        if (formula.length() > 2 && formula.charAt(2) == ',') {
            formula.deleteCharAt(2);
        }
        formula.append(')');
        getView().returnDataToParent(formula.toString());
        getView().close();
    }
}
