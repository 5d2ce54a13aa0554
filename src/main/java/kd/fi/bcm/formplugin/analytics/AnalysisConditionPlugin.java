/*
 * Lets the user edit a filter as rows of operator and value, then returns it as one
 * comma-separated string. On creation, the string passed as a custom parameter is parsed into
 * operator/value pairs that fill the entry grid. Clicking OK reads the rows back, rebuilds the
 * string in the same token format, hands it to the parent view and closes.
 */
package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class AnalysisConditionPlugin extends AbstractBaseFormPlugin {

    /**
     * Key of the form custom parameter that carries the incoming condition string.
     */
    private static final String CONDITION_FIELD = "condition";
    private static final String COMBO_FIELD = "combofield";
    private static final String TEXT_FIELD = "textfield";
    private static final String BTN_OK = "btnok";

    protected static final String ENTRYENTITY = "entryentity";

    protected static final String NUMBER = "number";
    protected static final String NAME = "name";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    /**
     * Each row becomes one token: like rows get a leading %, in rows add their text as is, and
     * other operators are put in front of the value. For example, rows (>=,5), (like,ab), (in,x,y)
     * give ">=5,%ab,x,y".
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        EntryGrid entryEntity = getControl(ENTRYENTITY);
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dataEntity : entryEntity.getEntryData().getDataEntitys()) {
            String condition = dataEntity.getString(COMBO_FIELD);
            String value = dataEntity.getString(TEXT_FIELD);
            // Rows missing either the operator or the value are dropped, not rejected.
            if (StringUtils.isBlank(condition) || StringUtils.isBlank(value)){
                continue;
            }
            if (Objects.equals(condition, "like")){
                sb.append("%").append(value).append(",");
            } else if (Objects.equals(condition, "in")){
                sb.append(value).append(",");
            } else {
                sb.append(condition).append(value).append(",");
            }
        }
        String returStr = "";
        // Removes the trailing comma; with no usable rows the parent gets an empty string.
        if (sb.length() > 0){
            returStr = sb.substring(0, sb.length() - 1);
        }
        getView().setReturnData(returStr);
        getView().returnDataToParent(returStr);
        getView().close();
    }

    /**
     * Prefills the grid so that a filter built earlier can be edited and sent back in the same
     * format.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String condition = (String) this.getFormCustomParam(CONDITION_FIELD);
        List<Pair<String, String>> listFromCondition = getListFromCondition(condition);
        createEntryEntity(listFromCondition);
    }

    private void createEntryEntity(List<Pair<String, String>> listFromCondition) {
        if (CollectionUtils.isEmpty(listFromCondition)){
            return;
        }
        // Rows are created in one batch and then filled by index, so row i holds the i-th pair.
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, listFromCondition.size());
        for (int i = 0; i < listFromCondition.size(); i++) {
            Pair<String, String> pair = listFromCondition.get(i);
            this.getModel().setValue(COMBO_FIELD, pair.p1, i);
            this.getModel().setValue(TEXT_FIELD, pair.p2 , i);
        }
    }

    /**
     * The two-character operators are tested before > and <, so "<=5" becomes (<=,5) and not
     * (<,=5). Tokens with no known prefix are gathered into one in pair added last, so "a,>3,b"
     * gives (>,3) and then (in,"a,b").
     */
    private List<Pair<String, String>> getListFromCondition(String condition) {
        if (StringUtils.isBlank(condition)){
            return Collections.EMPTY_LIST;
        }
        String[] split = condition.split(",");
        StringBuilder sb = new StringBuilder();
        List<Pair<String, String>> list = new ArrayList<>(10);
        for (String s : split) {
            if (s.startsWith("=")){
                String value = getValueWithOutCondition(s, "=");
                list.add(new Pair("=", value));
            } else if (s.startsWith(">=")){
                String value = getValueWithOutCondition(s, ">=");
                list.add(new Pair(">=", value));
            } else if (s.startsWith("<=")){
                String value = getValueWithOutCondition(s, "<=");
                list.add(new Pair("<=", value));
            } else if (s.startsWith(">")){
                String value = getValueWithOutCondition(s, ">");
                list.add(new Pair(">", value));
            } else if (s.startsWith("<")){
                String value = getValueWithOutCondition(s, "<");
                list.add(new Pair("<", value));
            } else if (s.startsWith("%")){
                String value = getValueWithOutCondition(s, "%");
                list.add(new Pair("like", value));
            } else {
                sb.append(s).append(",");
            }
        }
        if (sb.length() > 0){
            list.add(new Pair("in", sb.substring(0, sb.length() - 1)));
        }
        return list;
    }

    private String getValueWithOutCondition(String s, String qcp) {
        // A token that is only its operator, such as ">=", has no value and stops the parse with a
        // localized business error that names the token.
        if (s.length() <= qcp.length()){
            throw new KDBizException(String.format(ResManager.loadKDString("'%s'条件请设置具体值。",
                    "ExtDimDesignerControlPlugin_7", "fi-bcm-formplugin", new Object[0]), s));
        }
        return s.substring(qcp.length());
    }
}
