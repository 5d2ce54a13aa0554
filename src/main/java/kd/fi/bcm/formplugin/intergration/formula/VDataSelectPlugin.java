/*
 * Builds a member-selection dialog at runtime with one required basedata picker for each dimension
 * number in the form parameter SHOW_DIMS, and returns the chosen member numbers to the parent
 * form. Initialization adds a basedata property per dimension to the model's entity type. After
 * new data is created, the panel layout is generated and each picker is registered as a common
 * single-member F7. Each F7 can be narrowed to the member numbers listed for its key in
 * SHOW_DIM_NUM_MAP. On OK, every dimension must have a value before the map of dimension to member
 * number is returned and the dialog closes.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

/**
 * 取数公式VDataGet 片段化维度成员选择界面
 */
public class VDataSelectPlugin extends AbstractBaseFormPlugin implements TreeNodeClickListener {

    /**
     * Key of the flex panel whose metadata is replaced by buildPageViewPanel and which is passed
     * when the F7 properties are added to the entity.
     */
    public static final String FLEXPANEL_AP = "flexpanelap";

    public static final String FIELDSETPANEL_AP = "fieldsetpanelap";

    public static final String BTN_OK = "btn_ok";

    @Override
    public void initialize() {
        super.initialize();
        // The entity type needs the dimension properties before the model is used, and
        // bindCtrlMapping runs again in afterCreateNewData.
        bindCtrlMapping();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // SHOW_DIMS must be present, because every loop over it dereferences the list.
        List<String> dims = getFormCustomParam("SHOW_DIMS");
        bindCtrlMapping();
        List<String> keys = buildPageViewPanel(dims);
        getView().updateView(FLEXPANEL_AP);
        // Every generated field key is registered as a COMMON single-member F7, which leads to
        // initBasedataEditSingleMemberF7 below for each key.
        Map<String, SingleF7TypeEnum> f7map =  Maps.newHashMapWithExpectedSize(16);
        for (String key : keys) {
            f7map.put(key, SingleF7TypeEnum.COMMON);
        }
        initSingleMemberF7(f7map);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals(BTN_OK)) {
            Map<String, Object> resultMap = Maps.newHashMap();
            List<String> dims = getFormCustomParam("SHOW_DIMS");
            // Maps dimension numbers to display names, used only to name the empty dimension in
            // the warning.
            Map<String, String> nameMap = MemberReader.getDimNumberMapNameById(getModelId());
            for (String dim : dims) {
                // Fields are read by the lower-case key, but results keep the caller's spelling:
                // dim "Entity" is read from field "entity" and stored as {"Entity": selected
                // member number}.
                if (getModel().getValue(dim.toLowerCase()) instanceof DynamicObject) {
                    resultMap.put(dim, ((DynamicObject) getModel().getValue(dim.toLowerCase())).getString("number"));
                }else {
                    getView().showTipNotification(String.format(ResManager.loadKDString("%s维度不能为空。", "VDataSelectPlugin_0", "fi-bcm-formplugin", new Object[0]),nameMap.get(dim)));
                    // Validation stops at the first empty dimension, so nothing is returned and
                    // the dialog stays open.
                    return;
                }
            }
            getView().setReturnData(resultMap);
            // The same map is set as return data and pushed to the parent before the view closes.
            getView().returnDataToParent(resultMap);
            getView().close();
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The model gets a clone of the original entity type, so the properties added in
            // bindCtrlMapping go on the clone.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            // Cloning failure is rethrown unchecked because this override cannot declare a checked
            // exception.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

    }

    /**
     * 根据公式选中的数分析，基础资料的自定义过滤
     */
    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        QFilter customFilter = f7.getCustomFilter();
        // SHOW_DIM_NUM_MAP is looked up by the F7 key, which is the lower-case dimension number. A
        // missing map or key leaves the F7 without a number restriction.
        Map<String,List<String>> numMap = getFormCustomParam("SHOW_DIM_NUM_MAP");
        if(numMap!=null) {
            if (customFilter == null) {
                if (numMap.containsKey(f7Key))
                    f7.setCustomFilter(new QFilter("number", QCP.in, numMap.get(f7Key)));
            } else if (numMap.containsKey(f7Key)) {
                // When the F7 already has a filter, the "number in list" condition is combined
                // with it by AND.
                f7.getCustomFilter().and(new QFilter("number", QCP.in, numMap.get(f7Key)));
            }
        }
    }



    private void bindCtrlMapping() {
        MainEntityType mainEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        List<String> dims = getFormCustomParam("SHOW_DIMS");
        String modelNum = MemberReader.findModelNumberById(getModelId());
        for (String dim : dims) {
            String entity = MemberReader.getEntityNumberByDim(modelNum, dim);
            // A property is added under the lower-case dimension key, using the basedata entity
            // that MemberReader resolves for this model and dimension.
            if (!props.containsKey(dim))
                DataEntityUtils.addBasedataF7ToMainEntity(getControl(FLEXPANEL_AP), mainEntityType, dim.toLowerCase(Locale.ENGLISH), entity, getModel(), getView());
        }
    }

    /**
     * 生成多行的维度选择框
     */
    private List<String> buildPageViewPanel(List<String> dims) {
        List<String> keys = new ArrayList<>(10);
        // A fresh panel tree is built each time and then swapped in under the same key
        // FLEXPANEL_AP.
        FlexPanelAp flex = new FlexPanelAp();
        flex.setKey(FLEXPANEL_AP);
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey(FIELDSETPANEL_AP);
        flex.getItems().add(fieldsetpanelap);
        //控件布局
        Style style = new Style();
        // One Style object, with a 1px top margin and a 15px bottom margin, is shared by the
        // fieldset and every field.
        Margin margin = new Margin();
        margin.setTop("1px");
        margin.setBottom("15px");
        style.setMargin(margin);
        fieldsetpanelap.setStyle(style);
        fieldsetpanelap.setAlignItems("right");
        Map<String, DynamicObject> dimMap = MemberReader.getDimDyoByModelId(getModelId());
        for (String dim : dims) {
            //批量生成维度字段
            FieldAp f7Field = new FieldAp();
            BasedataField basedata = new BasedataField();
            String key = dim.toLowerCase();
            keys.add(key);
            f7Field.setKey(key);
            // Each dimension in SHOW_DIMS must be a key of dimMap, because its name is read
            // without a null check.
            f7Field.setName(new LocaleString(dimMap.get(dim).getString("name")));
            f7Field.setFieldTextAlign("center");
            f7Field.setTextAlign("right");
            f7Field.setAlignSelf("center");
            f7Field.setStyle(style);
            f7Field.setLabelDirection("h");
            f7Field.setQuickAddNew(false);
            basedata.setViewDetail(false);
            basedata.setKey(key);
            // The field, its basedata and the entity id all use the same lower-case key, which
            // matches the property added in bindCtrlMapping.
            basedata.setBaseEntityId(key);
            basedata.setDisplayProp("number,name");
            basedata.setMustInput(true);
            f7Field.setField(basedata);
            fieldsetpanelap.getItems().add(f7Field);
        }
        // The returned keys drive the F7 registration in afterCreateNewData.
        getView().updateControlMetadata(FLEXPANEL_AP, flex.createControl());
        return keys;
    }
}
