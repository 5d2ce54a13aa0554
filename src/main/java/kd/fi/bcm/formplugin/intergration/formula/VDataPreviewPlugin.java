/*
 * Shows a preview of a formula's result as a grid. The formula arrives serialized in the form's
 * custom params, is decoded, and is evaluated by VDataFormulaUtils.getDataResultWithTip. Next, one
 * locked text column is built per result key on the dynamic entry, and the rows are loaded. In
 * single-formula mode a BigDecimal result fills one column named by returnField. Otherwise a list
 * of maps is expected, and its first row supplies the column names.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.fi.bcm.business.formula.util.VDataFormulaUtils;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class VDataPreviewPlugin extends AbstractBaseFormPlugin implements DynamicPage {

    public static final String ENTRYENTITY= "entryentity";
    public static final String ISSINGLEFORMULA = "isSingleFormula";
    public static final String RETURN_FIELD = "returnField";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String previewFormula = (String) this.getFormCustomParam("PREVIEW_FORMULA");
        // The cast unboxes to boolean, so the isSingleFormula custom param must be present.
        boolean isSingleFormula = (boolean) this.getFormCustomParam(VDataPreviewPlugin.ISSINGLEFORMULA);
        String fieldNum = (String) this.getFormCustomParam(VDataPreviewPlugin.RETURN_FIELD);

        if(StringUtils.isNotEmpty(previewFormula)){
            // Only a non-empty string is decoded. An empty or null formula reaches the evaluator
            // unchanged.
            previewFormula= (String) deSerializedBytes(previewFormula);
        }
        Object data = VDataFormulaUtils.getDataResultWithTip(previewFormula,this.getView());

        List<String> cols = null;
        List<Map<String,Object>> rows = new ArrayList<Map<String, Object>>(10);

        if(isSingleFormula){
            // Any other result type leaves cols null and rows empty, so neither the grid nor any
            // rows are built.
            if(data instanceof BigDecimal){
                cols = Collections.singletonList(fieldNum);
                rows.add(MapInitHelper.ofMap(fieldNum,data));
            }
        }else {
            if(data instanceof List){
                List<Map<String,Object>> dataList = (List<Map<String, Object>>) data;
                if(!dataList.isEmpty()){
                    // Column names come only from the keys of the first row.
                    cols = new ArrayList<String>(dataList.get(0).keySet());
                    rows.addAll(dataList);
                }
            }
        }

        if(CollectionUtils.isNotEmpty(cols)){
            Page page = new Page();
            DynamicEntry entry = new DynamicEntry(ENTRYENTITY);
            LocaleString width = new LocaleString("10%");
            for(String col:cols){
                TextEditElement textEditElement = createTextEditElement(col, col,width, 1);
                // This lock replaces the "new,edit,view" lock that createTextEditElement sets.
                textEditElement.setLock("new,edit");
                entry.addElement(textEditElement);
            }
            page.addEntry(entry);
            setPage(this.getView(), page);
            page.updatePage(this.getView());
        }


        if(!rows.isEmpty()){
            // Rows are created in one batch and filled between beginInit and endInit, so the
            // values load as initial data.
            this.getView().getModel().beginInit();
            this.getView().getModel().batchCreateNewEntryRow(ENTRYENTITY,rows.size());
            int index = 0;
            for(Map<String,Object> row:rows){
                for(Map.Entry<String,Object> entry:row.entrySet()){
                    // Any zero BigDecimal, for example 0.00, is replaced by BigDecimal.ZERO, so
                    // zeros of every scale are stored the same way.
                    Object val = entry.getValue() instanceof BigDecimal
                                 && ((BigDecimal)entry.getValue()).compareTo(BigDecimal.ZERO) == 0
                                 ? BigDecimal.ZERO : entry.getValue();
                    this.getView().getModel().setValue(entry.getKey(),val,index);
                }
                index ++;
            }
            this.getView().getModel().endInit();
        }
    }

    /**
     * Builds a text field whose key and caption are both name, with the given width and edit
     * style.
     */
    private TextEditElement createTextEditElement(String name, String sign, LocaleString width, int editStyle) {
        TextEditElement textEditElement = new TextEditElement(name, sign, "");
        textEditElement.setEditStyle(editStyle);
        textEditElement.setWidth(width);
        textEditElement.setLock("new,edit,view");
        return textEditElement;
    }

}
