/*
 * Backs a two-list picker for building export naming rules: the left entry lists candidate naming
 * items, the right entry holds the chosen ones in order, and the chosen order plus a joiner
 * character make up the rule. afterCreateNewData fills both lists from the category map in
 * rihtSelects and from the opening parameters filestyle, issheetclick, defaultruleselect,
 * connectstr and txt. The btngo and btnback clicks move rows between the lists and then recompute
 * whether the fixed-value field may be edited. bar_confirm runs checkData and, if it passes,
 * returns joiner, ruleNumbers, ruleNames and any fixed text to the parent view and closes.
 */
package kd.fi.bcm.formplugin.adjust.export;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * description: 调整–导入导出——批量导出——设置调整表命名规则
 *
 */
public class AdjustBatchExportFileRulePlugin extends AbstractBaseFormPlugin {

    /**
     * Naming items grouped by category character, filled by initMap; key '1' supplies the
     * organization numbers and key '2' the year and period numbers that checkData tests, and the
     * first item of key '3' is the one placed for a "txt" rule.
     */
    private Map<Character, List<FileNameStyle>> rihtSelects = Maps.newHashMap();

    private static final String FI_BCM_FORMPLUGIN="fi-bcm-formplugin";

    private static final String FIX_VALUE = "fixvalue";

    private static final String SELECTED_OBJ = "selectedobj";

    private static final String TO_SELECT_ENTRY_ENTITY = "toselectentryentity";

    private static final String SELECT_ENTRY_ENTITY = "selectentryentity";

    private static final String JOINER_STR = "joiner";

    private static final String TOBE_SELECT_OBJ = "tobeselectobj";

    private static final String TOBE_SELECT_NUMBER = "tobeselectnumber";

    private static final String SELECTED_NUMBER = "selectednumber";

    private static final String IS_SELECT = "isselect";

    /**
     * Adds entries to the shared map without clearing it, so afterCreateNewData calls it once and
     * checkData calls it only when the map is still empty.
     */
    private void initMap() {
        rihtSelects.putAll(AdjustBatchExportPlanHelper.getFileNameStyleMap());
    }

    /**
     * Maps a one-character code stored in the joiner field to the separator put between rule
     * parts: '0' means no separator, and '1', '2' and '3' mean underscore, minus and point.
     */
    public enum Joiner{

        nullStr('0', ""),
        underlineStr('1', "_"),
        minusStr('2',"-"),
        pointStr('3',".");

        private Joiner(char index, String joiner){
            this.index = index;
            this.joiner = joiner;
        }



        private char index;

        private String joiner;

        /**
         * Linear lookup by code; any code outside '0' to '3' yields the empty separator, the same
         * as '0'.
         */
        public static String getJoiner(char index){
            for(Joiner value: values()){
                if(value.index == index){
                    return value.joiner;
                }
            }
            return"";
        }
        /**
         * Reverse lookup by separator text; an unknown or null separator returns '0', so a missing
         * connectstr parameter leaves the field on "no separator".
         */
        public static char getIndex(String joiner){
            for(Joiner value: values()){
                if(value.joiner.equals(joiner)){
                    return value.index;
                }
            }
            return'0';
        }

    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These three keys are the only ones the switch in click handles.
        this.addClickListeners("btngo", "btnback", "bar_confirm");

    }

    /**
     * Order of work: load categories, clear both lists, read the opening parameters, set the
     * joiner, distribute every candidate item to the left or right list, then place the fixed-text
     * item, all inside one beginInit/endInit block.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initMap();
        super.afterCreateNewData(e);

        //清空左右两侧列表，再重新加载
        this.getModel().deleteEntryData(TO_SELECT_ENTRY_ENTITY);
        this.getModel().deleteEntryData(SELECT_ENTRY_ENTITY);

        // Only the first character of filestyle is used; an absent or empty value keeps category
        // '1'.
        String filestyleStr = (String) this.getView().getFormShowParameter().getCustomParam("filestyle");
        //默认是按照组织
        char filestyle = '1';

        if (StringUtils.isNotEmpty(filestyleStr)) {
            filestyle = filestyleStr.charAt(0);
        }

        //这个是sheet页的命名还是xls和txt的命名
        boolean isSheetClick = true;
        // When true, the picker builds a sheet name, which hides scheme-name items and allows up
        // to 3 parts; when false it builds a file name, which hides the filestyle category and
        // allows up to 10.
        if (this.getView().getFormShowParameter().getCustomParam("issheetclick") != null) {
            isSheetClick = (boolean) this.getView().getFormShowParameter().getCustomParam("issheetclick");
        }
        //默认的规则
        List<String> list;
        // Ordered list of preselected rule numbers; each item's position here is the right-list
        // row it is written to, so the right list keeps this order.
        if (this.getView().getFormShowParameter().getCustomParam("defaultruleselect") != null) {
            list = (List)deSerializedBytes((String)this.getView().getFormShowParameter().getCustomParam("defaultruleselect"));
        } else {
            list = Lists.newArrayList();
        }
        //创建行的时候要区分是右边，还是左边，选中谁
        int fsize = 0;
        // fsize is the left-list row count before the current category is added, used as the base
        // row index; fssize counts items already placed on the right and, with fsize, marks the
        // first category pass.
        int fssize = 0;

        // The fixed-value field starts disabled and is enabled further down only when "txt" is
        // preselected.
        this.getView().setEnable(Boolean.FALSE, FIX_VALUE);
        //暂停模型数据加载
        this.getModel().beginInit();
        // Both branches store the code for connectstr, and an empty or unknown separator ends as
        // '0'.
        if(!isSheetClick){
            char connerChar = Joiner.getIndex((String)this.getView().getFormShowParameter().getCustomParam("connectstr"));

            if(connerChar== '0'){
                //为空的情况，默认不设置连接字符
                this.getModel().setValue(JOINER_STR, Joiner.getIndex(""));
            }else{
                this.getModel().setValue(JOINER_STR, connerChar);
            }
        }else{
            this.getModel().setValue(JOINER_STR, Joiner.getIndex((String)this.getView().getFormShowParameter().getCustomParam("connectstr")));
        }

        // Each category appends its items to the left list; category order follows the map's
        // iteration order.
        for (Map.Entry<Character, List<FileNameStyle>> entry : rihtSelects.entrySet()) {

            // Sheet mode takes every category; file mode takes only the categories whose key
            // differs from filestyle.
            if (isSheetClick) {
                List<FileNameStyle> ls = entry.getValue();
                //sheet命名的时候不需要方案名称，这一步将其过滤掉
                ls = ls.stream().filter(f -> {
                    if (ExportFileRuleEnum.SCHEMENAME.getCode().equals(f.getNumber())) {
                        return false;
                    }
                    return true;
                }).collect(Collectors.toList());

                // Pre-creates one left row per item and then trims the rows of items that go to
                // the right; the right list gets all list.size() rows in one step on the first
                // pass only.
                this.getModel().batchCreateNewEntryRow(TO_SELECT_ENTRY_ENTITY, ls.size());
                if (fsize == 0 && fssize == 0) {
                    this.getModel().batchCreateNewEntryRow(SELECT_ENTRY_ENTITY, list.size());
                }

                int k = 0;
                int j = 0;
                // Worked example: ls = [a, b, c], list = [b], fsize = 0; rows 0 to 2 are created,
                // a goes to row 0 and j becomes 1, b goes to right row 0 and left row 1 is
                // deleted, then c lands in row 1, leaving two left rows.
                for (int i = 0; i < ls.size(); i++) {
                    if (!list.contains(ls.get(i).getNumber())) {
                        //如果不包含在选择的字段里面
                        this.getModel().setValue(TOBE_SELECT_OBJ, ls.get(i).getName(), fsize + j);
                        this.getModel().setValue(TOBE_SELECT_NUMBER, ls.get(i).getNumber(), fsize + j);
                        j++;
                    } else {
                        //逆向选择进去。正向选择要移动一个entity
                        this.getModel().setValue(SELECTED_OBJ, ls.get(i).getName(), list.indexOf(ls.get(i).getNumber()));
                        this.getModel().setValue(SELECTED_NUMBER, ls.get(i).getNumber(), list.indexOf(ls.get(i).getNumber()));
                        // Deleting the surplus row at fsize + j shifts the later rows up, so the
                        // next unselected item still writes to index fsize + j.
                        this.getModel().deleteEntryRow(TO_SELECT_ENTRY_ENTITY, fsize + j);
                        k++;
                    }
                }
                //初始的时候fsize是0，所以每次加载完一个类型后就将总的数量记录下来。
                fssize += k;
                // Reads the real row count after the deletions so the next category starts right
                // after this one.
                fsize = this.getModel().getEntryEntity(TO_SELECT_ENTRY_ENTITY).size();
            } else if (!isSheetClick && !entry.getKey().equals(filestyle)) {
                List<FileNameStyle> ls = entry.getValue();

                this.getModel().batchCreateNewEntryRow(TO_SELECT_ENTRY_ENTITY, ls.size());
                if (fsize == 0 && fssize == 0 && this.getModel().getEntryEntity(SELECT_ENTRY_ENTITY).isEmpty()) {
                    this.getModel().batchCreateNewEntryRow(SELECT_ENTRY_ENTITY, list.size());
                }

                int k = 0;
                int j = 0;
                for (int i = 0; i < ls.size(); i++) {
                    if (!list.contains(ls.get(i).getNumber())) {
                        //如果不包含在选择的字段里面
                        this.getModel().setValue(TOBE_SELECT_OBJ, ls.get(i).getName(), fsize + j);
                        this.getModel().setValue(TOBE_SELECT_NUMBER, ls.get(i).getNumber(), fsize + j);
                        j++;
                    } else {

                        //逆向选择进去。正向选择要移动一个entity
                        this.getModel().setValue(SELECTED_OBJ, ls.get(i).getName(), list.indexOf(ls.get(i).getNumber()));
                        this.getModel().setValue(SELECTED_NUMBER, ls.get(i).getNumber(), list.indexOf(ls.get(i).getNumber()));
                        // Drops the pre-created left row at the current slot because this item was
                        // placed on the right instead.
                        this.getModel().deleteEntryRow(TO_SELECT_ENTRY_ENTITY, fsize + j);
                        k++;

                    }
                }
                //初始的时候fsize是0，所以每次加载完一个类型后就将总的数量记录下来。
                fssize += k;
                fsize = this.getModel().getEntryEntity(TO_SELECT_ENTRY_ENTITY).size();

            }
        }
        //后面要手动加上去
        if (list.contains("txt")) {
            // The first item of category '3' fills the right row held for "txt", and the
            // fixed-value field gets the txt parameter and becomes editable.
            this.getModel().setValue(SELECTED_OBJ, rihtSelects.get(Character.valueOf('3')).get(0).getName(), list.indexOf("txt"));
            this.getModel().setValue(SELECTED_NUMBER, rihtSelects.get(Character.valueOf('3')).get(0).getNumber(), list.indexOf("txt"));
            this.getModel().setValue(FIX_VALUE, this.getView().getFormShowParameter().getCustomParam("txt"));
            this.getView().setEnable(Boolean.TRUE, FIX_VALUE);
        }
        //启动模型数据加载
        this.getModel().endInit();
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Each button updates the model inside beginInit/endInit, then refreshes the cache and
        // both grids.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            //添加到待发送列表
            case "btngo":
                //获取待发送列表中的表格控件，以便获取选中的行
                EntryGrid toEntryGrid = this.getView().getControl(TO_SELECT_ENTRY_ENTITY);
                // New right rows are appended after the existing ones, starting at index
                // selectSize.
                int selectSize = this.getModel().getEntryEntity(SELECT_ENTRY_ENTITY).size();
                // Row indices selected in the left grid, taken before any rows are added or
                // removed.
                int[] selectRows = toEntryGrid.getSelectRows();
                int r = 0; //已选列表中新增行的计数
                //循环结束后再统一删除，避免删除行后索引错位
                List<Integer> movedRows = new ArrayList<>(selectRows.length);
                this.getModel().beginInit(); //暂停加载模型数据
                for (int i = 0; i < selectRows.length; i++) {
                    DynamicObject toSelectEntryobj = (DynamicObject) this.getModel().getEntryRowEntity(TO_SELECT_ENTRY_ENTITY, selectRows[i]);
                    // Rows already flagged isselect are skipped so the same item is not copied to
                    // the right twice.
                    if(!toSelectEntryobj.getBoolean(IS_SELECT)){
                        this.getModel().createNewEntryRow(SELECT_ENTRY_ENTITY);
                        this.getModel().setValue(SELECTED_OBJ, toSelectEntryobj.get(TOBE_SELECT_OBJ), selectSize + r);
                        this.getModel().setValue(SELECTED_NUMBER, toSelectEntryobj.get(TOBE_SELECT_NUMBER), selectSize + r);
                        this.getModel().setValue(IS_SELECT, Boolean.TRUE, selectRows[i]);
                        movedRows.add(selectRows[i]);
                        r++;
                    }
                }
                // One delete for all moved rows after the loop, so the indices collected from the
                // grid stay valid during the copy.
                this.getModel().deleteEntryRows(TO_SELECT_ENTRY_ENTITY, movedRows.stream().mapToInt(Integer::intValue).toArray());
                //结束数据操作，重新加载模型数据
                this.getModel().endInit();
                //更新视图，前端显示增加的行
                this.getModel().updateCache();
                // setFixValueEnable is called for the left list first and the right list second,
                // so the right-list rule decides the result: editable only while a "txt" row is
                // selected.
                setFixValueEnable(TO_SELECT_ENTRY_ENTITY);
                setFixValueEnable(SELECT_ENTRY_ENTITY);
                this.getView().updateView(TO_SELECT_ENTRY_ENTITY);
                this.getView().updateView(SELECT_ENTRY_ENTITY);
                break;
            //移除待发送列表
            case "btnback":
                // Moves the selected right rows back to the end of the left list with isselect
                // cleared, so btngo can pick them again.
                EntryGrid sEntryGrid = this.getView().getControl(SELECT_ENTRY_ENTITY);
                DynamicObjectCollection toSDoc = this.getModel().getEntryEntity(TO_SELECT_ENTRY_ENTITY);
                DynamicObjectCollection sDoc = this.getModel().getEntryEntity(SELECT_ENTRY_ENTITY);
                //获取待选择分录的行数
                int size = toSDoc.size();
                // Rows are copied from sDoc by these indices before the single delete, so the
                // indices still point at the original rows.
                int[] selects = sEntryGrid.getSelectRows();
                this.getModel().beginInit(); //暂停数据加载
                for (int i = 0; i < selects.length; i++) {
                    this.getModel().createNewEntryRow(TO_SELECT_ENTRY_ENTITY);
                    this.getModel().setValue(TOBE_SELECT_OBJ, ((DynamicObject) sDoc.get(selects[i])).get(SELECTED_OBJ), size + i);
                    this.getModel().setValue(TOBE_SELECT_NUMBER, ((DynamicObject) sDoc.get(selects[i])).get(SELECTED_NUMBER), size + i);
                    this.getModel().setValue(IS_SELECT, Boolean.FALSE, size + i);
                }
                // Removes all moved right rows at once after the copy loop.
                this.getModel().deleteEntryRows(SELECT_ENTRY_ENTITY, selects);
                this.getModel().endInit();  //结束数据加载
                this.getModel().updateCache(); //更新模型缓存
                setFixValueEnable(TO_SELECT_ENTRY_ENTITY);
                setFixValueEnable(SELECT_ENTRY_ENTITY);
                this.getView().updateView(TO_SELECT_ENTRY_ENTITY);  //更新前端表格
                this.getView().updateView(SELECT_ENTRY_ENTITY);
                break;

            case "bar_confirm":
                //确定时先做校验,具体判断逻辑在checkData()方法中.
                if (!this.checkData()) {
                    break;
                }
                // Reaches here only after checkData passes; the right list is returned in its row
                // order.
                DynamicObjectCollection doc = this.getModel().getEntryEntity(SELECT_ENTRY_ENTITY);
                List<String> ruleNumbers = Lists.newArrayListWithExpectedSize(doc.size());
                List<String> ruleNames = Lists.newArrayListWithExpectedSize(doc.size());
                Map<String, Object> returnData = Maps.newHashMap();
                for (int i = 0; i < doc.size(); i++) {
                    String selectednumber = ((DynamicObject) doc.get(i)).getString(SELECTED_NUMBER);
                    ruleNumbers.add(selectednumber);
                    // A "txt" rule takes the typed fixed value as its name instead of the row
                    // label, and that value is also returned under key "txt".
                    if("txt".equals(selectednumber)){
                        String fixvalue = (String)this.getModel().getValue(FIX_VALUE);
                        ruleNames.add(fixvalue);
                        returnData.put("txt", fixvalue);
                    }else{
                        ruleNames.add(((DynamicObject) doc.get(i)).getString(SELECTED_OBJ));

                    }
                }
                //发送的结果值
                char joinerIndex = ((String)this.getModel().getValue(JOINER_STR)).charAt(0);
                // The stored code becomes the separator; for example '1' yields "_" and '0' yields
                // "".
                String joiner=Joiner.getJoiner(joinerIndex);

                returnData.put("joiner", joiner);
                returnData.put("ruleNumbers", ruleNumbers);
                returnData.put("ruleNames", ruleNames);
                // The parent receives joiner, ruleNumbers and ruleNames, plus txt when a
                // fixed-text rule is selected, and the form then closes.
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;


        }
    }


    /**
     * description: 命名个数校验 <br>
     */
    private boolean checkData() {
        // Refills the category map if it is empty before the category checks below.
        if (rihtSelects.isEmpty()) {
            initMap();
        }

        boolean result = true;
        IDataModel model = this.getModel();

        DynamicObjectCollection selectEntryEntity = model.getEntryEntity(SELECT_ENTRY_ENTITY);
        int size = selectEntryEntity.size();

        // Reads filestyle and issheetclick with the same defaults as afterCreateNewData, so
        // validation follows the mode the lists were built in.
        String filestyleStr = (String) this.getView().getFormShowParameter().getCustomParam("filestyle");
        char filestyle = '1';
        if (StringUtils.isNotEmpty(filestyleStr)) {
            filestyle = filestyleStr.charAt(0);
        }

        boolean isSheetClick = true;
        if (this.getView().getFormShowParameter().getCustomParam("issheetclick") != null) {
            isSheetClick = (boolean) this.getView().getFormShowParameter().getCustomParam("issheetclick");
        }

        // Sheet mode accepts 1 to 3 right rows; file mode below accepts 1 to 10.
        if (isSheetClick) {
            if (size == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("右侧选项不可为空。",
                        "MultiExportFileRulePlugin_14",
                        "fi-bcm-formplugin", new Object[0]));
                result = false;
            } else if (size > 3) {
                this.getView().showErrorNotification(ResManager.loadKDString("右侧选项不可超过3个。",
                        "MultiExportFileRulePlugin_15",
                        "fi-bcm-formplugin", new Object[0]));
                result = false;
            } else {
                //选中规则
                List<String> selectNumbers = new ArrayList<>(10);
                // Collects the selected numbers and stops at the first "txt" row whose fixed value
                // is null or empty, showing its own message.
                for (int i = 0; i < selectEntryEntity.size(); i++) {
                    selectNumbers.add(((DynamicObject) selectEntryEntity.get(i)).getString(SELECTED_NUMBER));
                    if ("txt".equals(((DynamicObject) selectEntryEntity.get(i)).getString(SELECTED_NUMBER))
                            && (model.getValue(FIX_VALUE) == null || "".equals(model.getValue(FIX_VALUE)))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("固定值不可为空",
                                "MultiExportFileRulePlugin_16",
                                "fi-bcm-formplugin", new Object[0]));
                        return false;
                    }

                }
                // In sheet mode only the category equal to filestyle is checked, because that is
                // the category the sheet is split by.
                for (Map.Entry<Character, List<FileNameStyle>> entry : rihtSelects.entrySet()) {
                    if (entry.getKey().equals(filestyle)) {
                        List<FileNameStyle> ls = entry.getValue();

                        List<String> compareNumbers = new ArrayList<>(10);
                        List<String> yearNumbers = new ArrayList<>(10);
                        List<String> peroidNumbers = new ArrayList<>(10);
                        for (FileNameStyle fileNameStyle : ls) {
                            // For category '2' the numbers "yearnumber" and "yearname" count as
                            // year items and every other number as a period item; other categories
                            // go into compareNumbers unsplit.
                            if (filestyle == '2') {
                                //期间中有年份和期间两种
                                if ("yearnumber".equals(fileNameStyle.getNumber()) || "yearname".equals(fileNameStyle.getNumber())) {
                                    yearNumbers.add(fileNameStyle.getNumber());
                                } else {
                                    peroidNumbers.add(fileNameStyle.getNumber());
                                }
                            } else {
                                compareNumbers.add(fileNameStyle.getNumber());
                            }
                        }
                        // Counts how many selected numbers belong to the checked category.
                        List<String> intersection = selectNumbers.stream().filter(item -> compareNumbers.contains(item)).collect(Collectors.toList());
                        int interSize = intersection.size();
                        switch (filestyle) {
                            // Category '1' needs at least one of its items selected; category '2'
                            // needs at least one year item and one period item; any other
                            // filestyle passes with no category check.
                            case '1':
                                //组织
                                if (interSize == 0) {
                                    result = false;
                                    this.getView().showErrorNotification(ResManager.loadKDString("右侧选项至少要有组织类中的一个。",
                                            "MultiExportFileRulePlugin_18",
                                            "fi-bcm-formplugin", new Object[0]));
                                    break;
                                }
                                break;
                            case '2':
                                //期间
                                List<String> yearsection = selectNumbers.stream().filter(item -> yearNumbers.contains(item)).collect(Collectors.toList());
                                int yearSize = yearsection.size();
                                List<String> periodsection = selectNumbers.stream().filter(item -> peroidNumbers.contains(item)).collect(Collectors.toList());
                                int peroidSize = periodsection.size();
                                if (yearSize == 0 || peroidSize == 0) {
                                    result = false;
                                    this.getView().showErrorNotification(ResManager.loadKDString("右侧选项至少要有财年、期间类各一个。",
                                            "MultiExportFileRulePlugin_19",
                                            "fi-bcm-formplugin", new Object[0]));
                                    break;
                                }
                                break;
                            default:
                                break;
                        }

                    }
                }

            }
        } else {
            // File mode: the filestyle category is hidden from the left list, so the checks below
            // require items from the other category.
            if (size == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("右侧选项不可为空。",
                        "MultiExportFileRulePlugin_14",
                        "fi-bcm-formplugin", new Object[0]));
                result = false;
            } else if (size > 10) {
                this.getView().showErrorNotification(ResManager.loadKDString("右侧选项不可超过10个。",
                        "MultiExportFileRulePlugin_20",
                        "fi-bcm-formplugin", new Object[0]));
                result = false;
            } else {
                //选中规则
                List<String> selectNumbers = new ArrayList<>(10);
                for (int i = 0; i < selectEntryEntity.size(); i++) {
                    selectNumbers.add(((DynamicObject) selectEntryEntity.get(i)).getString(SELECTED_NUMBER));
                    if ("txt".equals(((DynamicObject) selectEntryEntity.get(i)).getString(SELECTED_NUMBER))
                            && (model.getValue(FIX_VALUE) == null || "".equals(model.getValue(FIX_VALUE)))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("固定值不可为空",
                                "MultiExportFileRulePlugin_16",
                                "fi-bcm-formplugin", new Object[0]));
                        return false;
                    }

                }
                //组织
                List<String> orgNumbers = new ArrayList<>(10);
                //期间中有年份和期间两种
                List<String> yearNumbers = new ArrayList<>(10);
                List<String> periodNumbers = new ArrayList<>(10);

                // Builds the organization list from key '1' and the year and period lists from key
                // '2'; entries under other keys are not checked.
                for (Map.Entry<Character, List<FileNameStyle>> entry : rihtSelects.entrySet()) {
                    List<FileNameStyle> ls = entry.getValue();

                    switch (entry.getKey().charValue()) {
                        case '1':
                            //组织
                            for (FileNameStyle fileNameStyle : ls) {
                                orgNumbers.add(fileNameStyle.getNumber());
                            }
                            break;
                        case '2':
                            //期间中有年份和期间两种
                            for (FileNameStyle fileNameStyle : ls) {
                                if ("yearnumber".equals(fileNameStyle.getNumber()) || "yearname".equals(fileNameStyle.getNumber())) {
                                    yearNumbers.add(fileNameStyle.getNumber());
                                } else {
                                    periodNumbers.add(fileNameStyle.getNumber());
                                }
                            }
                            break;
                        default:
                            //暂时先不管其他类别。
                            break;
                    }
                }
                // Counts of selected organization, year and period items, used by the filestyle
                // switch below.
                List<String> orgsection = selectNumbers.stream().filter(item -> orgNumbers.contains(item)).collect(Collectors.toList());
                int orgSize = orgsection.size();
                List<String> yearsection = selectNumbers.stream().filter(item -> yearNumbers.contains(item)).collect(Collectors.toList());
                int yearSize = yearsection.size();
                List<String> periodsection = selectNumbers.stream().filter(item -> periodNumbers.contains(item)).collect(Collectors.toList());
                int periodSize = periodsection.size();

                // filestyle '1' requires at least one year item and one period item; filestyle '2'
                // requires at least one organization item.
                switch (filestyle) {
                    case '1':
                        //期间
                        if (periodSize == 0 || yearSize == 0) {
                            // Only sets result and shows the message; the break leaves the switch
                            // and checkData returns false at the end.
                            result = false;
                            this.getView().showErrorNotification(ResManager.loadKDString("右侧选项至少要有财年、期间各一个。",
                                    "AdjustBatchExportFileRulePlugin_2",
                                    "fi-bcm-formplugin", new Object[0]));
                            break;
                        }
                        break;
                    case '2':
                        //组织
                        if (orgSize == 0) {
                            result = false;
                            this.getView().showErrorNotification(ResManager.loadKDString("右侧选项至少要有组织类中的一个。",
                                    "MultiExportFileRulePlugin_18",
                                    "fi-bcm-formplugin", new Object[0]));
                            break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    /**
     * Both branches decide from the right list only: for the right-list key the field is editable
     * only when a "txt" row exists, and an empty list disables it; for the left-list key the
     * result is inverted, and an empty list enables it.
     */
    public void setFixValueEnable(String key){
        DynamicObjectCollection doc = this.getModel().getEntryEntity(SELECT_ENTRY_ENTITY);

        //固定值字段的支持在右侧列创建是否存在‘固定值’行动态设定是否可以输入
        if(SELECT_ENTRY_ENTITY.equals(key)){
            // An empty right list has no "txt" row, so the fixed value cannot be entered.
            if(doc ==null || doc.isEmpty()){
                this.getView().setEnable(Boolean.valueOf(false), FIX_VALUE);
                return;
            }
            boolean hasTxt = doc.stream().anyMatch(d -> "txt".equals(d.getString(SELECTED_NUMBER)));
            this.getView().setEnable(Boolean.valueOf(hasTxt), FIX_VALUE);
        }
        // Called first from click, so its result is then replaced by the right-list call that
        // follows it.
        if(TO_SELECT_ENTRY_ENTITY.equals(key)){
            if(doc ==null || doc.isEmpty()){
                this.getView().setEnable(Boolean.valueOf(true), FIX_VALUE);
                return;
            }
            boolean hasTxt = doc.stream().anyMatch(d -> "txt".equals(d.getString(SELECTED_NUMBER)));
            this.getView().setEnable(Boolean.valueOf(!hasTxt), FIX_VALUE);

        }
    }

}
