package kd.fi.bcm.formplugin.linkdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.linkdatatrace.DataTraceNode;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.model.HeadObject;
import org.apache.commons.lang.StringUtils;

public class LinkDataTracePlugin extends AbstractTemplateBasePlugin implements DynamicPage, TreeNodeClickListener {

    /**
     * These values set the order of the default fields built in addF7Items. Entity numbers missing
     * here are not treated as default fields.
     */
    public static final Map<String, Integer> displaySequence = MapInitHelper.ofMap("bcm_scenemembertree", 0,
            "bcm_fymembertree", 1, "bcm_periodmembertree", 2, "bcm_audittrialmembertree", 4);

    /**
     * 点击页面上方的成员后，打开成员选择器需要的参数
     *
     * @param e
     * @param ctrlKey
     */
    private void commonSelect(BeforeF7SelectEvent e, String ctrlKey) {
        FormShowParameter formShowParameter = e.getFormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("成员选择", "AbstractMultiReportPlugin_70", "fi-bcm-formplugin"));
        BasedataEditSingleMemberF7 bdEdit = (BasedataEditSingleMemberF7) e.getSource();
        QFilter modelFilter = new QFilter("model", "=", bdEdit.getModelId());
        QFilter numberFilter = new QFilter("number", "=", QueryDimensionServiceHelper.getDimNumberEgnoreCase(bdEdit.getDimNumber(), bdEdit.getModelId()));
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,memberform", new QFilter[]{modelFilter, numberFilter});
        // If the dimension is not found in this model, the editor keeps its previous dimension,
        // value and entity.
        if (dimObj != null) {
            bdEdit.setDimId(dimObj.getLong("id"));
            bdEdit.setF7Value(dimObj.getInt("dseq"));
            bdEdit.setEntity(dimObj.getString("memberform"));
        }
    }

    private BasedataEdit updateBasedataEdit(String f7Key, String dimNumber) {
        // The entity dimension uses a custom member picker, while all other dimensions start from
        // the root.
        SingleF7TypeEnum type = DimTypesEnum.ENTITY.getNumber().equals(dimNumber) ? SingleF7TypeEnum.CUSTOM : SingleF7TypeEnum.ROOT;
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), dimNumber, f7Key, e -> commonSelect(e, f7Key), false, type);
        QFilter qFilter = new QFilter("model", "=", getModelId());
        f7.setCustomFilter(qFilter);
        f7.setQFilter(qFilter);
        f7.setEntity(f7Key);
        // 选上数据后销毁
        f7.addAfterF7SelectListener(new AfterF7SelectListener() {
            @Override
            public void afterF7Select(AfterF7SelectEvent evt) {
                // The picker is destroyed once a member has been chosen.
                destory();
            }
        });
        return f7;
    }

    private String getDimNumberByCtrlKey(String ctrlKey) {
        String dimNumber = SysDimensionEnum.getDimNumberByMemberTreefrom(ctrlKey);//for Base dimension
        // Falls back to the text after the last underscore; "a_b_c" gives "c". A key without an
        // underscore is returned whole.
        return dimNumber != null ? dimNumber : ctrlKey.substring(ctrlKey.lastIndexOf("_") + 1);
    }

    /**
     * create basedata control
     *
     * @param ctrlKey
     * @return
     */
    private BasedataEdit getBosF7(String ctrlKey) {
        BasedataEdit bsEdit = new BasedataEdit();
        bsEdit.setKey(ctrlKey);
        bsEdit.setModel(this.getModel());
        bsEdit.setView(this.getView());
        bsEdit.setFieldKey(ctrlKey);
        QFilter qFilter = new QFilter("model", "=", getModelId());
        bsEdit.setQFilter(qFilter);
        return bsEdit;
    }

    private String unpackEntityNumber(String f7Key) {
        return isUserDefineDimension(f7Key) ? "bcm_userdefinedmembertree" : f7Key;
    }


    private void initDefaultDisplay(TreeMap<Integer, EntryFieldAp> defaultDisplay, FlexPanelAp fieldsetpanelap) {

        defaultDisplay.forEach((key, value) -> fieldsetpanelap.getItems().add(value));

        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("10px");
        style.setMargin(margin);

        ButtonAp btnMore = new ButtonAp();
        btnMore.setKey("show_more");
        btnMore.setStyle(style);
        btnMore.setName(new LocaleString(ResManager.loadKDString("显示详细", "AbstractMultiReportPlugin_39", "fi-bcm-formplugin")));
        btnMore.setForeColor("#0000ff");
        btnMore.setButtonStyle(1);
        fieldsetpanelap.getItems().add(btnMore);

        ButtonAp btnLess = new ButtonAp();
        btnLess.setStyle(style);
        btnLess.setKey("show_less");
        btnLess.setName(new LocaleString(ResManager.loadKDString("隐藏详细", "AbstractMultiReportPlugin_40", "fi-bcm-formplugin")));
        btnLess.setForeColor("#0000ff");
        btnLess.setButtonStyle(1);
        fieldsetpanelap.getItems().add(btnLess);
        // Only "show more" is visible at first.
        getView().setVisible(false, "show_less");
    }

    @Override
    public long getModelId() {
        // The "model" custom parameter must be a non-null Long. Any other type fails the cast, and
        // null fails unboxing.
        return (long) getFormCustomParam("model");
    }

    @Override
    public String getModelNumber() {
        return MemberReader.findModelNumberById(getFormCustomParam("model"));
    }

    //update data for expand RsDimMembers 列表展开下级维度
    public void expandRowOrColDimMemsToXLevel(Sheet sheet, Map<String, Object> map, int r, int c, boolean isRow, int x) {
        // A member map without a level is treated as level 0.
        int curLevel = MDQADataQueryHelper.getValue(map, "level", 0);
        int insertCount = expandRowOrColDimMems(sheet, r, c, true, x, map, isRow);
        // When the member sits just above the target level, the first expansion is enough. This
        // returns before the nested pass, the open-count update and the sheet lock.
        if (curLevel == x - 1) {
            return;
        }
        int insertCountSum = insertCount;
        Header header = sheet.getHeader(isRow);
        List<String> dimNums = header.getDimNums();
        if (insertCount > 0) {
            int start = (isRow ? r : c) + 1;
            int end = isRow ? r + insertCount : c + insertCount;
            //欲展开的维度
            String dimNum = dimNums.get(isRow ? c : r);
            // The upper bound is inclusive and grows as nested members expand, so rows inserted by
            // a child expansion are visited in the same pass. For example, 3 rows inserted under
            // row 5 give start 6 and end 8; if row 7 then adds 2, end becomes 10.
            for (int i = start; i < end + 1; i++) {
                //需要增加当前维度成员展开的行数(展开时的维度在父成员中)
                HeadObject headObject = header.get(i, false);
                if (headObject != null) {
                    Map<String, Object> sMap = headObject.getSingleDimMember(dimNum);
                    String value = MDQADataQueryHelper.getValue(sMap, "msv", "");
                    //去除成员名称之前的空格再做+号判断
                    value = value.replaceAll("^[　 ]+", "");
                    int level = MDQADataQueryHelper.getValue(sMap, "level", 0);
                    //不是末级元素并且成员名称前包含'+'号(可以展开)
                    if (value.startsWith("+  ") && (x == -9999 || level < x)) {
                        int rIndex = isRow ? i : r;
                        int cIndex = isRow ? c : i;
                        int addSzie = expandRowOrColDimMems(sheet, rIndex, cIndex, false, x, sMap, isRow);
                        //更新openCount
                        if (addSzie > 0) {
                            end += addSzie;
                            insertCountSum += addSzie;
                            // Parents from the expanded member down to row/column i have their
                            // open counts increased by the rows just inserted.
                            MDQADataQueryHelper.updateParenOpenRowCount(header, sMap, addSzie, true, start - 1, i);
                        }
                    }
                }
            }
        }
        // 更新open/close stage
        if (x != -9999 && x != -8888) {
            int end = isRow ? r : c;
            MDQADataQueryHelper.updateParenOpenRowCount(header, map, insertCountSum, true, end);
            map.put("openCount", insertCountSum);
        }
        // After expansion, the whole sheet is locked from the first cell to the current max row
        // and column.
        SearchHelper.lockOrUnlockCell(getClientViewProxy(), getSpreadKey(), true, 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());

    }

    /**
     * 构建
     * @param morFlexPanelAp
     */
    @SuppressWarnings("unchecked")
    private TreeMap<Integer, EntryFieldAp> addF7Items(FlexPanelAp morFlexPanelAp) {
        String cube = MemberReader.findModelNumberById(getModelId());
        // Fields are keyed by display slot. Two dimensions that map to the same slot overwrite
        // each other, and the last one wins.
        TreeMap<Integer, EntryFieldAp> defaultDisplayField = new TreeMap<>(Comparator.comparing(Integer::intValue));
        Map<String, JSONObject> pageMemberMap = (Map<String, JSONObject>) getFormCustomParam("pageMemberMap");
        // Dimensions with an entry in displaySequence fill the default fields in that order.
        // Entity, process, currency and audit trial are not shown as fields; only their p2 value
        // is kept in the page cache. All other dimensions go to the "more" panel.
        pageMemberMap.forEach((dim, val) -> {
            if (displaySequence.containsKey(MemberReader.getEntityNumberByDim(cube, dim))) {
                defaultDisplayField.put(displaySequence.get(MemberReader.getEntityNumberByDim(cube, dim)), getFieldAp(dim, false));
            } else if (DimEntityNumEnum.ENTITY.getNumber().equals(dim)) {
                getPageCache().put("pageEntity", val.get("p2").toString());
            } else if (DimEntityNumEnum.PROCESS.getNumber().equals(dim)) {
                getPageCache().put("pageProcess", val.get("p2").toString());
            } else if (DimEntityNumEnum.CURRENCY.getNumber().equals(dim)) {
                getPageCache().put("pageCurrency", val.get("p2").toString());
            } else if (DimEntityNumEnum.AUDITTRIAL.getNumber().equals(dim)) {
                getPageCache().put("pageAuditTrial", val.get("p2").toString());
            } else
                morFlexPanelAp.getItems().add(getFieldAp(dim, false));
        });
        Map<String, JSONObject> hideMemberMap = (Map<String, JSONObject>)getFormCustomParam("hideMemberMap");
        // 补增审计追踪
        if (hideMemberMap.containsKey(DimEntityNumEnum.AUDITTRIAL.getNumber())) {
            defaultDisplayField.put(displaySequence.get(DimEntityNumEnum.AUDITTRIAL.getEntityNum()), getFieldAp(DimEntityNumEnum.AUDITTRIAL.getNumber(),false));
            getPageCache().put("pageAuditTrial",hideMemberMap.get(DimEntityNumEnum.AUDITTRIAL.getNumber()).get("p2").toString());
        }
        hideMemberMap.forEach((dim, val) -> {
            // Members from the hidden map get locked fields. Apart from that, they are sorted the
            // same way as the page members.
            if (displaySequence.containsKey(MemberReader.getEntityNumberByDim(cube, dim)) && !DimEntityNumEnum.AUDITTRIAL.getNumber().equals(dim)) {
                defaultDisplayField.put(displaySequence.get(MemberReader.getEntityNumberByDim(cube, dim)), getFieldAp(dim, true));
            } else if (DimEntityNumEnum.ENTITY.getNumber().equals(dim)) {
                getPageCache().put("pageEntity", val.get("p2").toString());
            } else if (DimEntityNumEnum.PROCESS.getNumber().equals(dim)) {
                getPageCache().put("pageProcess", val.get("p2").toString());
            } else if (DimEntityNumEnum.CURRENCY.getNumber().equals(dim)) {
                getPageCache().put("pageCurrency", val.get("p2").toString());
            } else
                morFlexPanelAp.getItems().add(getFieldAp(dim, true));
        });

        return defaultDisplayField;
    }

    /**
     * 构建控件
     * @param dimNum
     * @param locked
     * @return
     */
    private EntryFieldAp getFieldAp(String dimNum,boolean locked) {
        String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(getModelId()), dimNum);
        Long dimId = MemberReader.getDimensionIdByNum(getModelId(), dimNum);
        String dimName = MemberReader.getDimensionNameById(dimId);
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setQuickAddNew(false); // 禁用+号快速新增
        BasedataField basedata = new BasedataField();
        basedata.setViewDetail(false); //不显示"视图"
        f7Field.setName(new LocaleString(dimName));
        f7Field.setLabelDirection("h"); // horizontal 显示在左边，vertical 显示在上边
        f7Field.setKey(sugarF7Key(entityNumber, dimNum));
        this.initEntryFieldStyle(f7Field);
        if(locked)
            f7Field.setLock("new,edit,view");// 锁定由java代码设置
        f7Field.setWidth(new LocaleString("200px"));
        int labelSize = dimName.length();
        // This runs after initEntryFieldStyle, so it replaces the 54px label width with 12px per
        // character of the dimension name. For example, a 4-character name gives 48px. The 200px
        // width above likewise replaces the 250px set there.
        f7Field.setLabelWidth(new LocaleString(12*labelSize +"px")); // 按标签字数计算宽度

        basedata.setKey(entityNumber);
        basedata.setBaseEntityId(entityNumber);
        f7Field.setField(basedata);
        return f7Field;
    }

    /**
     * 初始化 style
     * @param f7Field
     */
    private void initEntryFieldStyle(FieldAp f7Field){
        f7Field.setFieldTextAlign("left");//成员文字居左对齐
        f7Field.setTextAlign("left");//标签文字居左对齐
        f7Field.setAlignSelf("center");//元素(当前的输入框和标签)垂直居中
        f7Field.setLabelWidth(new LocaleString("54px"));
        f7Field.setWidth(new LocaleString("250px"));
        f7Field.setStyle(getDefaultStyle());
    }

    /**
     * 获取缺省的 style
     * @return
     */
    private Style getDefaultStyle(){
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("1px");//右侧间隔
        margin.setLeft("20px");//左侧间隔
        margin.setTop("1px");//上侧间隔
        margin.setBottom("10px");//控件之间间隔
        style.setMargin(margin);
        return style;
    }

    /**
     * 展开选中单元格的成员到第x层，参数-9999表示展开全部（只允许选中一个单元格的情况下）
     * @param x
     */
    private void unfold(int x) {
        // Zero and negative depths are rejected. The only exception is -9999, which means expand
        // all.
        if (x <= 0 && x != -9999) {
            getView().showTipNotification(ResManager.loadKDString("请输入大于0的整数。", "AnalyticsCheckService_9", "fi-bcm-formplugin"));
            return;
        }
        Sheet sheet = getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        int r = selector.getStartRow();
        int c = selector.getStartCol();
        // Only a single selected cell can be expanded. A range gets the notice at the end of this
        // method.
        if (selector.getEndRow() - r == 0 && selector.getEndCol() - c == 0) {
            Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
            if (tuple == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "MultiDimQueryAnalysisPlugin_38", "fi-bcm-formplugin"));
                return;
            }
            Map<String, Object> memberMap = tuple.p1.getSingleDimMember(tuple.p2);
            Object showValue = memberMap.get("msv");
            if (!memberMap.isEmpty() && showValue != null) {
                if (!SysDimensionEnum.Entity.getNumber().equals(tuple.p2) && tuple.p1.isLeaf(tuple.p2)) {
                    getView().showTipNotification(ResManager.loadKDString("单元格没有下级，无法展开。", "AnalyticsCheckService_7", "fi-bcm-formplugin"));
                    return;
                }
                QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
                String dimNum = tuple.p2;
                DynamicObjectCollection array = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimNum), "id,level", qfBuilder.toArray(), "level desc", 1);
                // 超过最大层级时按展开全部处理
                if (x >= Integer.parseInt(array.get(0).getString("level"))) {
                    x = -9999;
                }
                Object level = MDQADataQueryHelper.getValue(memberMap, "level", 0);
                // This turns x from a relative depth into an absolute level. For example, a member
                // at level 2 with x = 3 is expanded down to level 5. Expand-all (-9999) is left
                // unchanged.
                if (level != null && x != -9999) {
                    x += Integer.parseInt(level.toString());
                }
                int colDimSize = sheet.getColHeader().getDimNums().size();
                String values = showValue.toString().replaceAll("^[　 ]+", "");
                boolean flag = false;
                // tuple.p3 selects row or column handling and is passed on as isRow. Rows check
                // the prefix on the raw text, while columns check the trimmed text.
                if (tuple.p3) {
                    if (showValue.toString().startsWith("+  ")) {
                        flag = true;
                    } else if (showValue.toString().startsWith("-  ")) {
                        // 已展开的先折叠再重新展开
                        int openCount = MultiDimQAStyleService.packUpRowOrCol(new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()), memberMap, r, c, sheet, true);
                        // After folding, the parents' open counts in the row header are reduced by
                        // the folded count, so the re-expansion starts from a consistent state.
                        MDQADataQueryHelper.updateParenOpenRowCount(sheet.getRowHeader(), memberMap, openCount, false, r);
                        flag = true;
                    }
                } else if (values.startsWith("+  ")) {
                    flag = true;
                } else if (values.startsWith("-  ")) {
                    // The column case folds the column the same way and then updates the column
                    // header instead of the row header.
                    int openCount = MultiDimQAStyleService.packUpRowOrCol(new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()), memberMap, r, c, sheet, false);
                    MDQADataQueryHelper.updateParenOpenRowCount(sheet.getColHeader(), memberMap, openCount, false, c);
                    flag = true;
                }
                if (flag) {
                    expandRowOrColDimMemsToXLevel(sheet, memberMap, r, c, tuple.p3, x);
                    refreshSpreadData(colDimSize, sheet.getMaxRowCount());
                }
                // The notice depends only on whether this thread-cache entry is present after the
                // expansion.
                if (ThreadCache.get("existNoDataMergeNode") != null) {
                    getView().showTipNotification(ResManager.loadKDString("下级无数据无法继续展开。", "LinkDataTracePlugin_6", "fi-bcm-formplugin"));
                }
                return;
            }
            getView().showTipNotification(ResManager.loadKDString("维度名称为空。", "AnalyticsCheckService_10", "fi-bcm-formplugin"));
            return;
        }
        getView().showTipNotification(ResManager.loadKDString("展开下级仅支持单一单元格。", "LinkDataTracePlugin_8", "fi-bcm-formplugin"));
    }

    /**
     * 获取显示类型(名称、编号、编号名称)
     *
     * @return
     */
    private String getShowType() {
        String type = getView().getPageCache().get("showtype");
        // With no cached choice, the display type is number plus name.
        return StringUtils.isEmpty(type) ? "btn_numname" : type;
    }

    /**
     * This toggles by the key's presence, so isOpposite is true only while the key exists in the
     * page cache.
     */
    private void setRowAndDim() {
        String cache = getPageCache().get("btn_trspostion");
        if (StringUtils.isEmpty(cache)) {
            getPageCache().put("btn_trspostion", "true");
        } else {
            getPageCache().remove("btn_trspostion");
        }

    }

    private boolean isOpposite() {
        return StringUtils.isNotEmpty(getPageCache().get("btn_trspostion"));
    }


    private Table<String, String, Boolean> getAllStructInfo() {
        // The result is kept in the thread cache under a fixed key. Later calls on the same thread
        // reuse it, even if the page scenario, year or period have changed.
        return (Table<String, String, Boolean>)  ThreadCache.get("getAllStructInfo", () -> {
            long scenario = getPageDimId(SysDimensionEnum.Scenario.getNumber());
            long year = getPageDimId(SysDimensionEnum.Year.getNumber());
            long period = getPageDimId(SysDimensionEnum.Period.getNumber());
            return MergeControlHelper.getAllStructInfoForTable(this.getModelId(), scenario, year, period);
        });
    }

    private Map<Long, String> geAllMergeDs(){
        return (Map<Long, String>) ThreadCache.get("geAllMergeDs",()->{
            long scenario = getPageDimId(SysDimensionEnum.Scenario.getNumber());
            long year = getPageDimId(SysDimensionEnum.Year.getNumber());
            long period = getPageDimId(SysDimensionEnum.Period.getNumber());
            return MergeControlHelper.geAllMergeDs(this.getModelId(), scenario, year, period);
        });
    }

    /**
     * Example: dims [A, B] and members [x, y] give "A,x;B,y;". Lists of different sizes give an
     * empty string.
     */
    public String getCombineKey(List<String> dims, List<String> members) {
        StringBuilder sb = new StringBuilder();
        if (dims.size() == members.size()) {
            for (int i = 0; i < dims.size(); i++) {
                sb.append(dims.get(i)).append(",").append(members.get(i)).append(";");
            }
        }
        return sb.toString();
    }


    private DataTraceNode getDataTraceNode(IDNumberTreeNode node) {
        // The cache key joins the dimension number and the member id without a separator.
        return (DataTraceNode) ThreadCache.get(node.getDimNumber() + node.getId(), () -> {
            return new DataTraceNode(node.getId(), node.getModelNumber(), node.getNumber(), node.getParent() == null ? null : node.getParent().getId(), node.isLeaf(), node.getStorageType(), node.getDimNumber());
        });
    }

    private IDNumberTreeNode getIDNumberTreeNode(DataTraceNode node) {
        return MemberReader.findMemberById(this.getModelId(), MemberReader.getEntityNumberByDim(node.getModelNum(), node.getDimNumber()), node.getId());
    }

}
