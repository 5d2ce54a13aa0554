/*
 * Edits a list of filter conditions and turns them into one comma-joined string. When the form is
 * created, the "condition" parameter is split into operator/value pairs, and each pair fills one
 * entry row. When the OK button is clicked, the reverse happens: every complete row is serialised
 * back into a string, which is returned to the parent view before the form closes. The operator
 * names stored in the combo field are "=", ">=", "<=", ">", "<", "like" and "in", and the encoding
 * uses a "%" prefix for like.
 */
package kd.fi.bcm.formplugin.intergration.formula;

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

public class FormulaConditionPlugin extends AbstractBaseFormPlugin {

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

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        EntryGrid entryEntity = this.getControl(ENTRYENTITY);
        StringBuilder sb = new StringBuilder();

        // Rows with a blank operator or a blank value are skipped silently. For example, rows
        // (">=","100"), ("like","abc") and ("in","a,b") produce ">=100,%abc,a,b,".
        for (DynamicObject dataEntity : entryEntity.getEntryData().getDataEntitys()) {
            String condition = dataEntity.getString(COMBO_FIELD);
            String value = dataEntity.getString(TEXT_FIELD);
            if (StringUtils.isBlank(condition) || StringUtils.isBlank(value)) {
                continue;
            }
            if (Objects.equals(condition, "like")) {
                sb.append("%").append(value).append(",");
            } else if (Objects.equals(condition, "in")) {
                sb.append(value).append(",");
            } else {
                // Comparison operators are written as operator plus value, for example ">" and "5"
                // give ">5". This is the prefix form that getListFromCondition parses back.
                sb.append(condition).append(value).append(",");
            }
        }
        String returStr = "";
        // Drops the trailing comma, so ">=100,%abc,a,b," becomes ">=100,%abc,a,b". If no row
        // qualified, an empty string is returned.
        if (sb.length() > 0) {
            returStr = sb.substring(0, sb.length() - 1);
        }
        this.getView().setReturnData(returStr);
        this.getView().returnDataToParent(returStr);
        this.getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String condition = (String) this.getFormCustomParam(CONDITION_FIELD);
        List<Pair<String, String>> listFromCondition = getListFromCondition(condition);
        createEntryEntity(listFromCondition);
    }

    private void createEntryEntity(List<Pair<String, String>> listFromCondition) {

        if (CollectionUtils.isEmpty(listFromCondition)) {
            return;
        }
        // Values are written by row index 0..n-1. This lines up with the rows just created when
        // the entry starts out empty on a new form.
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, listFromCondition.size());
        for (int i = 0; i < listFromCondition.size(); i++) {
            Pair<String, String> pair = listFromCondition.get(i);
            this.getModel().setValue(COMBO_FIELD, pair.p1, i);
            this.getModel().setValue(TEXT_FIELD, pair.p2, i);
        }
    }

    /**
     * Parses the string built by click back into operator/value pairs. Tokens are tested against
     * prefixes in order, and ">=" and "<=" are tested before ">" and "<". Otherwise ">=5" would be
     * read as ">" with the value "=5".
     */
    private List<Pair<String, String>> getListFromCondition(String condition) {
        if (StringUtils.isBlank(condition)) {
            return Collections.emptyList();
        }
        String[] split = condition.split(",");
        StringBuilder sb = new StringBuilder();
        List<Pair<String, String>> list = new ArrayList<>(10);
        for (String s : split) {
            if (s.startsWith("=")) {
                String value = getValueWithOutCondition(s, "=");
                list.add(new Pair("=", value));
            } else if (s.startsWith(">=")) {
                String value = getValueWithOutCondition(s, ">=");
                list.add(new Pair(">=", value));
            } else if (s.startsWith("<=")) {
                String value = getValueWithOutCondition(s, "<=");
                list.add(new Pair("<=", value));
            } else if (s.startsWith(">")) {
                String value = getValueWithOutCondition(s, ">");
                list.add(new Pair(">", value));
            } else if (s.startsWith("<")) {
                String value = getValueWithOutCondition(s, "<");
                list.add(new Pair("<", value));
            } else if (s.startsWith("%")) {
                String value = getValueWithOutCondition(s, "%");
                list.add(new Pair("like", value));
            } else {
                sb.append(s).append(",");
            }
        }
        if (sb.length() > 0) {
            list.add(new Pair("in", sb.substring(0, sb.length() - 1)));
        }
        return list;
    }

    /**
     * Strips the operator prefix from the token. A token that is only the operator, such as ">=",
     * has no value, so a KDBizException is raised that quotes the token.
     */
    private String getValueWithOutCondition(String s, String qcp) {
        if (s.length() <= qcp.length()) {
            throw new KDBizException(String.format(ResManager.loadKDString("'%s'条件请设置具体值。", "FormulaConditionPlugin_0", "fi-bcm-formplugin"), s));
        }
        return s.substring(qcp.length());
    }
}
