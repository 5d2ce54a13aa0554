/*
 * Displays a check context as JSON for inspection. The form receives a serialized CheckParam, lets
 * the user pick an entity, and on query builds a CheckContext whose properties and templates are
 * printed as pretty JSON into two labels. The entity selector is set up in initialize, prefilled
 * from the parameter once new data is created, and cleared output follows any entity change. A
 * button shown only in debug mode runs the check-template diff-type upgrade for the current model.
 */
package kd.fi.bcm.formplugin.check.trace;

import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.upgrade.CheckTmplDiffTypeUpgradeService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.check.CheckBalanceProcessPlugin;

public class CheckContextInfoPlugin extends AbstractBaseFormPlugin {
    public CheckContextInfoPlugin() {
        // Field initializers run before the constructor body, so dimKeys already exists here;
        // "entity" is its only key.
        this.dimKeys.put("entity", "entity");
    }

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckBalanceProcessPlugin.class);
    /**
     * Maps each single-member selector field to itself; initialize uses its keys to set up the
     * selectors.
     */
    private final Map<String, String> dimKeys = new HashMap<>();


    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        // Every key in dimKeys gets the COMMON type, so with only "entity" the map holds one
        // entry.
        this.asMapF7toType(new ArrayList<>(this.dimKeys.keySet()), SingleF7TypeEnum.COMMON, map);
        this.initSingleMemberF7(map);
    }



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_query","btn_updatetmpl");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if(key.equals("btn_query")){
            Object entity = this.getModel().getValue("entity");
            // Querying with no entity selected does nothing, leaving the labels as they were.
            if(entity!=null) {
                this.refreshInfo();
            }
        }else if(key.equals("btn_updatetmpl")){
            // Updates the templates of whatever model getModelId returns, then reports success
            // without checking a result.
            CheckTmplDiffTypeUpgradeService.updateCheckTmplDiffTypeAndLayout(getModelId());
            this.getView().showSuccessNotification("update success!");
        }

    }



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parameter arrives as a serialized string and may deserialize to null, in which case
        // the entity stays empty.
        CheckParam checkparam = (CheckParam) this.deSerializedBytes((String) this.getFormCustomParam("checkParam"));
        if (checkparam != null) {
            this.getPageCache().put("KEY_MODEL_ID", checkparam.getModel().p1 +"");
            this.getModel().setValue("entity",checkparam.getEntity().p1);
        }
        // Keeps the template upgrade button hidden unless debug mode is on.
        this.getView().setVisible(DebugServiceHelper.isDebugModel(), new String[]{"btn_updatetmpl"});
    }


    @SuppressWarnings("unchecked")
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Blanks both labels so JSON from the previously selected entity is not shown against the
        // new one.
        if("entity".equals(e.getProperty().getName())){
            Label lblTip = (Label) this.getControl("labelap");
            lblTip.setText("");
            Label lblTip1 = (Label) this.getControl("labelap1");
            lblTip1.setText("");
        }

    }

    @SuppressWarnings("unchecked")
    private void refreshInfo(){
        try {
            // The parameter is read again on each query, so every refresh starts from the original
            // values and only the entity is replaced.
            CheckParam checkparam = (CheckParam) this.deSerializedBytes((String) this.getFormCustomParam("checkParam"));
            if (checkparam != null) {
                Object entity = this.getModel().getValue("entity");
                if(entity!=null){
                    DynamicObject entityDy = (DynamicObject) entity;
                    checkparam.setEntity(Pair.onePair(entityDy.getLong("id"), entityDy.getString("number")));
                }
                CheckContext ctx = new CheckContext(checkparam);
                // The template map is taken before it is nulled on the context, so it can still be
                // printed in the second label.
                Map<String, List<CheckTmpl>> checkTmplMap = ctx.getCheckTmplMap();
                // clear the large range maps and templates so the context is shown on its own
                ctx.putProperty("TmplCellMemberRangeMap", null);
                ctx.putProperty("TmplSingleMemberRangeMap", null);
                ctx.setCheckTmplMap(null);
                Label lblTip = (Label) this.getControl("labelap");
                lblTip.setText(ObjectSerialUtil.toJson(ctx,new SerializerFeature[]{SerializerFeature.PrettyFormat,
                        SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat}));
                // With no templates the second label keeps its prior text, which the entity change
                // handler may already have cleared.
                if(checkTmplMap!=null) {
                    Label lblTip1 = (Label) this.getControl("labelap1");
                    lblTip1.setText(ObjectSerialUtil.toJson(checkTmplMap, new SerializerFeature[]{SerializerFeature.PrettyFormat,
                            SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat}));
                }
            }
        }catch (Exception e){
            // Only the exception's string form is logged, and the labels are left unchanged.
            logger.error(e.toString());
        }
    }
}
