/*
 * Handles floating rows and columns in a spreadsheet report. It turns pasted or typed text in
 * float cells into dimension members, creates members that are missing under an add-to member,
 * gathers the in-scope members of each float dimension, and works out which float rows or columns
 * to clear or hide. The shared lookup map has the form dimension number, then a member key (name,
 * number or id), then an info map; getMemObjMapByCells builds it, getExistMems,
 * buildDimMemberGroupByMap and checkCellIsUnLeaf read it, and checkAndsaveMember extends it after
 * saveMember has written new members. The page-cache key floattype, written by cacheFloatType and
 * read by isDirectHoriz, decides whether pasted member text is taken from a row or from a column.
 * ThreadCache holds dimension rows and name-to-number maps for the rest of the thread.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.util.TypeConversionUtils;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MembAddPositionEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.EnumStyleCellUtils;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DynamicUtils;

/**
 * Stateless holder of static helpers; every member is static, so callers pass in the plugin,
 * spread model, page cache and lookup maps they want read or changed.
 */
public class FloatLogicImpl {
    /**
     * Custom-parameter keys for the float paste dialog. pasteFloat writes the same strings as
     * literals rather than through these constants, so renaming one means changing both places.
     */
    public static final String DIMENDIONNUMBER = "dinemsionumber";
    public static final String DIMENDIONAME = "dinemsioname";
    public static final String DIMENDIONENTITY = "dinemsionrntity";
    /**
     * Page-cache keys used by cacheClearDatas: one holds a JSON list of float-axis indices, the
     * other a byte-serialized list of cells.
     */
    public static final String CLEARDATA = "cleardata";
    public static final String CLEARCELL = "clearcell";
    /**
     * Page-cache key holding "col" or "row"; see cacheFloatType and isDirectHoriz.
     */
    public static final String FLOATTYPE = "floattype";
    public static final String UPADTEEVT = "updateevt";
    /**
     * Page-cache flag checked and set by pasteFloat before it opens the paste dialog, so a second
     * paste event does not open a second dialog while the flag is set.
     */
    public static final String PROCESSING = "processing";
    /**
     * Page-cache key where pasteFloat stores the row or column index of the pasted member line for
     * the dialog's close callback to read.
     */
    public static final String PASTEINDEX = "pasteindex";
    /**
     * Control key of the report spread, passed to the client invokers in showTip.
     */
    protected static final String SPREAD_KEY = "report";

    /**
     * 浮动成员创建
     *
     * @param plugin
     * @param spread
     * @param mulevt
     * @param cache
     * @param result
     * @param inScopeMember
     */
    public static void pasteFloat(AbstractBaseFormPlugin plugin, String selectArea, SpreadManager spread, NotifyEvent mulevt, IPageCache cache, Map<String, Map<String, Map<String, String>>> result, Map<String, Set<String>> inScopeMember) {
        // The notify event carries the posted cells as maps with keys "r" (row), "c" (column) and
        // "v" (value); this overload only unwraps them for the list-based overload.
        SpreadPostDataInfo data = (SpreadPostDataInfo) mulevt.getParam();
        List<LinkedHashMap<String, Object>> dataValues = data.getValues();
        pasteFloat(plugin, selectArea, spread, dataValues, cache, result, inScopeMember);
    }

    /**
     * 浮动成员创建
     *
     * @param plugin
     * @param spread
     * @param dataValues
     * @param cache
     * @param result
     * @param inScopeMember
     */
    public static void pasteFloat(AbstractBaseFormPlugin plugin, String selectArea, SpreadManager spread, List<LinkedHashMap<String, Object>> dataValues, IPageCache cache, Map<String, Map<String, Map<String, String>>> result, Map<String, Set<String>> inScopeMember) {
        // The first posted cell fixes the member line, so dataValues must not be empty or get(0)
        // throws.
        LinkedHashMap<String, Object> first = dataValues.get(0);
        // In a horizontal float the member text runs along a row, so the first cell's row is kept;
        // otherwise its column is kept. For example, a vertical paste starting at r=5,c=2 treats
        // only cells with c=2 as member names.
        String pasterowindex = isDirectHoriz(cache) ? (first.get("r")).toString() : null;
        String pastecolindex = isDirectHoriz(cache) ? null : (first.get("c")).toString();
        boolean hasvalue = false;
        // Returns early unless at least one posted cell, in any row or column, carries a non-null
        // value.
        for (LinkedHashMap<String, Object> map : dataValues) {
            if (map.get("v") != null) {
                hasvalue = true;
                break;
            }
        }

        if (!hasvalue) {
            return;
        }

        //检测是否存在浮动维度复制的内容,如果是进行浮动成员补录和加至维度成员.
        BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(spread, Integer.parseInt(dataValues.get(0).get("r").toString()), Integer.parseInt(dataValues.get(0).get("c").toString()));


        //只处理粘贴在浮动项上，且有浮动维度定义及加至成员的情况
        if (innerInfo.length == 1 && innerInfo[0].getMemberAddOf() != null) {
            // Only the member-line cells with non-empty, non-blank text are kept. The check needs
            // exactly one inner line with an add-to member, because new members can only be
            // created under that member.
            List<LinkedHashMap<String, Object>> values = new ArrayList<>();
            for (LinkedHashMap<String, Object> map : dataValues) {
                if ((pasterowindex != null && pasterowindex.equals(map.get("r").toString())) || (pastecolindex != null && pastecolindex.equals(map.get("c").toString()))) {
                    if (map.get("v") != null) {
                        String value = map.get("v").toString();
                        if (StringUtils.isNotEmpty(value) && (!isBlank(value))) {
                            values.add(map);
                        }
                    }
                }
            }


            if (values.isEmpty()) {
                return;
            }
            //进行校验，判断复制的成员在不在请求参数中
            boolean hasnotexistmem = false;
            // Keeps the part before the first "|" of each text, so "A|x" is compared as "A". These
            // are the same keys that getExistMems strips.
            List<String> va = new ArrayList<>();
            for (LinkedHashMap<String, Object> map : values) {
                String value = map.get("v") == null ? "" : map.get("v").toString();
                va.add((value.indexOf("|") != -1 ? value.substring(0, value.indexOf("|")) : value));
            }

            // The dimension's uqCode is the tree entity number; checkAndsaveMember and saveMember
            // compare it against the tree entities bcm_userdefinedmembertree and bcm_icmembertree.
            String entity = innerInfo[0].getDimension().getUqCode();
            String dimNumber = innerInfo[0].getDimension().getNumber();

            // newva holds the keys of the dimension's lookup map that match a pasted value. Those
            // keys include both names and numbers, so either form of a pasted text counts as
            // existing.
            List<String> newva = getExistMems(entity, dimNumber, result, va.toArray(new String[0]));

            // Any pasted text that matches no key means at least one new member has to be created,
            // which sends the user to the dialog.
            if (!newva.containsAll(va)) {
                hasnotexistmem = true;
            } else {
                // For user-defined dimensions, values that do exist can still fall outside the
                // float's member scope. checkNum returns those names, and it may also set entries
                // of newva to null.
                if (entity.equalsIgnoreCase("bcm_userdefinedmembertree")) {
                    hasnotexistmem = !checkNum(plugin.getModelId(), newva, inScopeMember, result, innerInfo[0]).isEmpty();
                }
            }
            if (hasnotexistmem) {
                // Serialization happens before the loop below nulls "v". The maps in values are
                // the same objects as in dataValues, so serializing later would send only nulls to
                // the dialog.
                String valuesSerial = ObjectSerialUtil.toByteSerialized(values);

                // Clears every member-line cell in the posted list and marks the sheet cell as
                // changed, so the unresolved text is not kept as if it were a member.
                for (LinkedHashMap<String, Object> map : dataValues) {
                    if ((pasterowindex != null && pasterowindex.equals(map.get("r").toString())) || (pastecolindex != null && pastecolindex.equals(map.get("c").toString()))) {
                        if (map.get("v") != null) {
                            map.put("v", null);
                            spread.getBook().getSheet(0).getCell(((Integer) map.get("r")).intValue(), ((Integer) map.get("c")).intValue()).setChangeVal(true);
                        }
                    }
                }

                // The flag is set before the dialog opens; while it stays in the page cache, later
                // paste events clear cells but show no further dialog.
                if (((plugin.getPageCache()).get("processing")) == null) {
                    (plugin.getPageCache()).put("processing", "true");
                    // The modal dialog receives the serialized spread, the original texts, the
                    // float direction, the model, the selection, the dimension details, the lookup
                    // map as JSON and the scope. Its close callback "pasteFloat" returns control
                    // to the plugin.
                    final FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setCustomParam("KEY_SPREAD_MODEL", ObjectSerialUtil.toByteSerialized(spread));
                    showParameter.setCustomParam("value", valuesSerial);
                    showParameter.setCustomParam("isDirectHoriz", isDirectHoriz(cache));
                    showParameter.setCustomParam("KEY_MODEL_ID", plugin.getModelId());
                    showParameter.setCustomParam("selectarea", selectArea);
                    showParameter.setCustomParam("dinemsionumber", innerInfo[0].getDimension().getNumber());
                    // The dimension row must exist in the model, because its name is read directly
                    // from the result.
                    DynamicObject obj = QueryServiceHelper.queryOne("bcm_dimension", "name", new QFilter[]{new QFilter("model", "=", Long.valueOf(plugin.getModelId())), new QFilter("number", "=", innerInfo[0].getDimension().getNumber())});
                    showParameter.setCustomParam("dinemsioname", obj.getString("name"));
                    showParameter.setCustomParam("dinemsionrntity", innerInfo[0].getDimension().getUqCode());
                    showParameter.setCustomParam("result", SerializationUtils.toJsonString(result));
                    showParameter.setCustomParam("scope", ObjectSerialUtil.toByteSerialized(inScopeMember));
                    showParameter.setCustomParam("innerinfo", ObjectSerialUtil.toByteSerialized(innerInfo[0]));
                    showParameter.setFormId("bcm_floatmem_paste");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setStatus(OperationStatus.ADDNEW);
                    final CloseCallBack closeCallBack = new CloseCallBack(plugin, "pasteFloat");
                    showParameter.setCloseCallBack(closeCallBack);
                    // A vertical float stores the member column index and a horizontal float
                    // stores the member row index; this mirrors how the line was chosen above.
                    if (pastecolindex != null) {
                        cache.put("pasteindex", pastecolindex);
                    } else {
                        cache.put("pasteindex", pasterowindex);
                    }
                    plugin.getView().showForm(showParameter);
                }
            }
        }
    }

    /**
     * 常量列中有在浮动成员范围内不存在的浮动成员时添加为维度成员
     *
     * @param plugin
     * @param spread
     * @param mulevt
     * @param cache
     * @param result
     * @param inScopeMember
     */
    public static void checkAndsaveMember(AbstractBaseFormPlugin plugin, String selectArea, SpreadManager spread, NotifyEvent mulevt, IPageCache cache, Map<String, Map<String, Map<String, String>>> result, Map<String, Set<String>> inScopeMember) {
        // Same unwrapping of the posted cells as pasteFloat, for the direct-save path that needs
        // no dialog.
        SpreadPostDataInfo data = (SpreadPostDataInfo) mulevt.getParam();
        List<LinkedHashMap<String, Object>> dataValues = data.getValues();
        checkAndsaveMember(plugin, selectArea, spread, dataValues, cache, result, inScopeMember);
    }

    /**
     * 常量列中有在浮动成员范围内不存在的浮动成员时添加为维度成员
     *
     * @param plugin
     * @param spread
     * @param dataValues
     * @param cache
     * @param result
     * @param inScopeMember
     */
    public static void checkAndsaveMember(AbstractBaseFormPlugin plugin, String selectArea, SpreadManager spread, List<LinkedHashMap<String, Object>> dataValues, IPageCache cache, Map<String, Map<String, Map<String, String>>> result, Map<String, Set<String>> inScopeMember) {
        // Unlike pasteFloat, this path creates the missing members at once under the float's
        // add-to member and registers them in the scope and lookup maps.
        LinkedHashMap<String, Object> first = dataValues.get(0);
        String pasterowindex = isDirectHoriz(cache) ? (first.get("r")).toString() : null;
        String pastecolindex = isDirectHoriz(cache) ? null : (first.get("c")).toString();
        if ((pasterowindex != null && pasterowindex.equals(first.get("r").toString())) || (pastecolindex != null && pastecolindex.equals(first.get("c").toString()))) {
            boolean hasvalue = false;
            List<LinkedHashMap<String, Object>> values = new ArrayList<>(dataValues.size());
            List<String> newNames = new ArrayList<>(dataValues.size());
            // newNames holds the distinct trimmed texts in first-seen order, while values keeps
            // every matching cell including duplicates. Trimming here means " A " and "A" create a
            // single member.
            for (LinkedHashMap<String, Object> map : dataValues) {
                if ((pasterowindex != null && pasterowindex.equals(map.get("r").toString())) || (pastecolindex != null && pastecolindex.equals(map.get("c").toString()))) {
                    Object v = map.get("v");
                    if (v != null) {
                        String newName = v.toString();
                        newName = newName.trim();
                        if (StringUtils.isNotEmpty(newName) && (!isBlank(newName))) {
                            if(!newNames.contains(newName)){
                                newNames.add(newName);
                            }

                            values.add(map);
                            hasvalue = true;
                        }
                    }
                }
            }
            // Stops when the member line held no usable text, before any lookup of the float
            // settings.
            if (!hasvalue || values.isEmpty()) return;

            //进行校验，判断复制的成员在不在请求参数中
            BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(spread, Integer.parseInt(dataValues.get(0).get("r").toString()), Integer.parseInt(dataValues.get(0).get("c").toString()));

            // Members can only be added when the pasted cell lies in exactly one inner line that
            // has an add-to member.
            if (innerInfo.length != 1 || innerInfo[0].getMemberAddOf() == null) return;

            String entity = innerInfo[0].getDimension().getUqCode();
            String dimNumber = innerInfo[0].getDimension().getNumber();
            List<String> newva = getExistMems(entity, dimNumber, result, newNames.toArray(new String[0]));
            // For the intercompany tree, names that already exist are dropped and only unknown
            // ones go on to creation. Other trees keep every name at this point.
            if (entity.equalsIgnoreCase("bcm_icmembertree")) {
                //内部公司已存在的成员不处理
                for(String s:newva){
                    newNames.remove(s);
                }
                if(newNames.isEmpty()){
                    return;
                }
            }

            // For user-defined trees, names that already belong to an in-scope node of this
            // dimension need no new member. The name-to-number map is kept in ThreadCache under
            // "nameToNumber" plus the dimension number, a key that checkNumberInScopeAndAddNew
            // shares.
            if (entity.equalsIgnoreCase("bcm_userdefinedmembertree")) {
                final Set<String> dimsc = inScopeMember.get(dimNumber);
                final Map<String, String> nameToNumber = (Map<String, String>) ThreadCache.get("nameToNumber" + dimNumber, () -> {
                    Map<String, String> maps = new HashMap<>(10);
                    String modelNum = MemberReader.findModelNumberById(plugin.getModelId());
                    for (IDNumberTreeNode m : MemberReader.getAllNodeFromCache(MemberReader.getEntityNumberByDim(modelNum, dimNumber), modelNum).values()) {
                        if (dimsc.contains(m.getNumber())&&m.getDimNumber().equals(dimNumber)) {
                            maps.put(m.getName(), m.getNumber());
                        }
                    }
                    return maps;
                });
                // Keeps only the names with no in-scope node. If every name resolves, nothing is
                // created.
                List<String> checkNum = newNames.stream().filter(new Predicate<String>() {
                    @Override
                    public boolean test(String s) {
                        return !nameToNumber.containsKey(s);
                    }
                }).collect(Collectors.toList());
                if (checkNum.isEmpty()) {
                    return;
                }else {
                    newNames = checkNum;
                }
            }

            if(!newNames.isEmpty()){
                // The add-to member's own name is removed, so pasting that name never creates a
                // duplicate child of it; the method stops if nothing remains.
                IDimMember memberAddOf = innerInfo[0].getMemberAddOf();
                //过滤掉加至成员
                newNames.remove(memberAddOf.getName());
                if(newNames.isEmpty()){
                    return;
                }
                // The add-to member's row is the input for the code rule that numbers the new
                // members.
                DynamicObject memberDyo = BusinessDataServiceHelper.loadSingle(memberAddOf.getId(), entity);
                // Asks the code rule for one number per new name. If any of them already exists,
                // one fresh batch is requested; saveMember still checks for duplicates inside its
                // own transaction.
                String[] numbers = CodeRuleUtil.getDimensionNumber(entity, memberDyo, newNames.size());
                if (QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("number", "in", numbers)})) {
                    numbers = CodeRuleUtil.getDimensionNumber(entity, memberDyo, newNames.size());
                }
                // Pairs numbers[i] with newNames.get(i). The LinkedHashMap keeps paste order, and
                // saveMember gives increasing dseq values in that order.
                LinkedHashMap<String,String> tempMap=new LinkedHashMap<>(numbers.length);
                for (int i = 0; i < newNames.size(); i++) {
                    tempMap.put(numbers[i],newNames.get(i));
                }
                Long parent = memberAddOf.getId();
                // By default new members hang under the add-to member. For user-defined trees
                // getRealParent decides instead: the add-to member's parent for the Brother
                // position, the add-to member itself otherwise.
                if (entity.equalsIgnoreCase("bcm_userdefinedmembertree")) {
                    //获取加至成员父节点id
                    parent = getRealParent(plugin.getModelId(), entity, dimNumber, memberAddOf.getNumber(), innerInfo[0].getAddPositionEnum());
                }
                // The parent's number is what the new lookup entries record as "parent".
                String s = MemberReader.findMemberById(plugin.getModelId(), entity, parent).getNumber();
                // The position value goes to saveMember, where 1 marks the rows with an add-sub
                // text.
                List<DynamicObject> dynamicObjects = saveMember(plugin.getModelId(), innerInfo[0].getDimension().getNumber(), tempMap, parent, innerInfo[0].getAddPositionEnum().getVal());
                if(!dynamicObjects.isEmpty()){
                    // Each saved member joins the scope set and is entered in the lookup map under
                    // both its name and its number, so later lookups on this page resolve it
                    // without another query.
                    for (DynamicObject object : dynamicObjects) {
                        String number = object.getString("number");
                        Map<String,String> e=new HashMap<>(10);
                        inScopeMember.get(dimNumber).add(number);
                        e.put("number", number);
                        e.put("parent", s);
                        e.put("name", object.getString("name"));
                        e.put("isleaf", "true");
                        result.get(dimNumber).put(object.getString("name"), e);
                        result.get(dimNumber).put(number, e);
                    }
                }
            }
        }
    }

    public static boolean isBlank(String str) {
        boolean isBlank = false;
        if (str != null) {
            isBlank = true;
            for (int i = 0; i < str.length(); ++i) {
                if ((str.charAt(i) != ' ') && (str.charAt(i) != '　')) {
                    isBlank = false;
                    break;
                }
            }
        }
        return isBlank;
    }

    /**
     * 添加成员至成员维度树中
     *
     * @param modelId
     * @param dimNum
     * @param member
     * @param parentid
     * @param position
     */
    public static List<DynamicObject> saveMember(Long modelId, String dimNum, Map<String, String> member, Long parentid, Integer position) {
        // Writes new members, given as a number-to-name map, under the tree node parentid, then
        // creates them in OLAP and returns the new tree rows.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        CharSequence cs1 = "icmembertree";

        // The member table is bcm_intercompanymember for intercompany trees; otherwise it is the
        // tree entity name minus its last four characters, so "bcm_userdefinedmembertree" becomes
        // "bcm_userdefinedmember".
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        String membertable = entity.contains(cs1) ? "bcm_intercompanymember" : entity.substring(0, entity.length() - 4);
        // 根据成员树id 查找对应parent
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentid, entity);
        //设置父节点为非叶子节点
        if (parent.getBoolean("isleaf")) {
            // A parent that was a leaf becomes a non-leaf with dynamic storage. The change is
            // saved with the new rows inside the transaction below.
            parent.set("isleaf", 0);
            parent.set("storagetype", StorageTypeEnum.DYNAMIC.index);
        }
        // New children continue after the parent's current highest dseq; with a maximum of 7 and
        // two new members they get 8 and 9.
        int seq = QueryDimensionServiceHelper.getMaxDSeq(parentid, entity);
        // Two arrays of the same length: one member-table row and one tree row per map entry,
        // stored at the same index.
        DynamicObject[] nones = new DynamicObject[member.size()];
        DynamicObject[] noneTrees = new DynamicObject[member.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : member.entrySet()) {
            String number = entry.getKey();
            String name = entry.getValue();
            // The member row copies model and dimension from the parent tree node, so it belongs
            // to the same dimension as its tree entry.
            DynamicObject none = BusinessDataServiceHelper.newDynamicObject(membertable);
            DimensionServiceHelper.initDimensionDyObjectWithOrg(none);
            none.set("number", number);
            none.set("name", name);
            none.set("model", parent.get("model"));
            none.set("dimension", parent.get("dimension"));
            nones[i] = none;

            // Each tree row sits one level under the parent (stored as a string), and its
            // longnumber is the parent's longnumber plus "!" plus its number, for example "P!N".
            DynamicObject noneTree = BusinessDataServiceHelper.newDynamicObject(entity);
            DimensionServiceHelper.initDimensionDyObject(noneTree);
            noneTree.set("model", parent.get("model"));
            noneTree.set("dimension", parent.get("dimension"));
            noneTree.set("level", String.valueOf(((Integer) parent.get("level")).intValue() + 1));
            noneTree.set("member", none);
            noneTree.set("parent", parentid);
            noneTree.set("storagetype", StorageTypeEnum.STORAGE.getOIndex());
            // Only user-defined tree rows get datatype "0".
            if ("bcm_userdefinedmembertree".equals(entity)) {
                noneTree.set("datatype", "0");
            }
            noneTree.set("aggoprt", "1");
            noneTree.set("isleaf", Boolean.valueOf(true));
            noneTree.set("longnumber", parent.get("longnumber") + "!" + number);
            noneTree.set("number", number);
            noneTree.set("name", name);
            noneTree.set("issysmember", Integer.valueOf(5));
            noneTree.set("dseq", Integer.valueOf(++seq));
            // A position of 1 sets addtext to "baritemaddsub"; any other value, or null, leaves it
            // empty.
            if (position != null && 1 == position.intValue()) {
                noneTree.set("addtext", "baritemaddsub");
            } else {
                noneTree.set("addtext", "");
            }
            noneTrees[i] = noneTree;
            i++;
        }

        // requiresNew runs the duplicate checks, the saves and the OLAP creation in a transaction
        // of their own, so they commit or roll back together. Any failure marks a rollback and is
        // rethrown as a KDBizException carrying only the message.
        try (TXHandle th = TX.requiresNew()) {
            try {
                List<String> numbers = new ArrayList<>(member.size());
                List<String> names = new ArrayList<>(member.size());
                for (Map.Entry<String, String> entry : member.entrySet()) {
                    numbers.add(entry.getKey());
                    names.add(entry.getValue());
                }

                // Refuses the whole batch if any new number already exists in this dimension of
                // the model.
                QFilter[] qFilters = {new QFilter("model", QCP.equals, modelId), new QFilter("dimension.number", QCP.equals, dimNum), new QFilter("number", QCP.in, numbers)};
                if (QueryServiceHelper.exists(entity, qFilters)) {
                    throw new KDBizException(ResManager.loadKDString("存在重复编码，请重试。", "FloatLogicImpl_1", "fi-bcm-formplugin", new Object[0]));
                }

                // Names must be unique in the whole dimension, except in user-defined trees, where
                // they only have to be unique among the children of parentid.
                QFilter nameQf = new QFilter("name", QCP.in, names);
                if ("bcm_userdefinedmembertree".equals(entity)) {
                    nameQf = nameQf.and(new QFilter("parent", QCP.equals, parentid));
                }
                QFilter[] qFilters2 = {new QFilter("model", QCP.equals, modelId), new QFilter("dimension.number", QCP.equals, dimNum), nameQf};
                if (QueryServiceHelper.exists(entity, qFilters2)) {
                    throw new KDBizException(ResManager.loadKDString("存在重复名称，请重试。", "FloatLogicImpl_2", "fi-bcm-formplugin", new Object[0]));
                }

                // Saves member rows first, then tree rows that point to them, then the parent's
                // leaf and storage change.
                BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(membertable).getDynamicObjectType(), nones);
                BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType(), noneTrees);
                BusinessDataWriter.save(parent.getDynamicObjectType(),new DynamicObject[]{parent});

                // Each OLAP member is described by its number, its aggregation operator and its
                // parent's number. An OLAP failure rolls back the database writes above.
                List<Tuple<String, Integer, String>> list = new ArrayList<>(noneTrees.length);
                for (DynamicObject treeMember : noneTrees) {
                    list.add(Tuple.create(treeMember.getString("number"), treeMember.getInt("aggoprt"),
                            DimensionServiceHelper.getMemberNumber(DimEntityNumEnum.getEntieyNumByNumber(dimNum), treeMember.get("parent"))));
                }
                OlapServiceHelper.batchCreateDimensionMembers(modelNumber, dimNum, list);
            } catch (Exception e) {
                th.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        // The operation log is written after the transaction has closed. The returned tree rows
        // carry number and name, which checkAndsaveMember reads.
        SaveDimMemberHelper.saveLog(Arrays.asList(noneTrees), DimMemberOperateTypeEnum.NEW);
        return Arrays.asList(noneTrees);
    }

    /**
     * 判断名称是否在自定义成员范围内
     * 返回不在范围内的成员名称
     *
     * @param modelId
     * @param existmember
     * @param scope
     * @param result
     * @param inner
     */
    private static List<String> checkNum(long modelId, List<String> existmember, Map<String, Set<String>> scope, Map<String, Map<String, Map<String, String>>> result, BasePointInnerLineInfo inner) {
        // Returns the names collected by buildDimMemberGroupByMap as out of scope. Entries of
        // existmember that fail validation are set to null, which changes the caller's list.
        List<String> nonmember = new ArrayList<>();
        // Without an inner line there is no add-to member to check against, so no names are
        // reported.
        if (inner == null) {
            return nonmember;
        }
        // The dimension row supplies the number passed to buildDimMemberGroupByMap for every
        // value.
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_dimension", "name,number", new QFilter[]{new QFilter("model", "=", Long.valueOf(modelId)), new QFilter("number", "=", inner.getDimension().getNumber())});
        IDimension dimension = ObjectConvertUtils.toIDimension(dimObj);
        for (int i = 0; i < existmember.size(); i++) {
            String number = existmember.get(i);
            boolean isValidate = buildDimMemberGroupByMap(result, scope, dimension.getNumber(), number, null, modelId, inner, nonmember);
            // A failed member is replaced by null rather than removed, so the list keeps its size
            // and indexes.
            if (!isValidate) {
                existmember.set(i, null);
            }
        }
        return nonmember;
    }


    /**
     * Returns null for every tree except the user-defined one; checkAndsaveMember only uses the
     * result for that tree.
     */
    public static Long getRealParent(Object modelId, String entity, String dimNumber, String memberAddOf, MembAddPositionEnum mae) {
        boolean isUserDefine = "bcm_userdefinedmembertree".equalsIgnoreCase(entity);
        if (!isUserDefine) {
            return null;
        }

        // Finds the add-to member's tree row by dimension number, member number and model.
        QFBuilder qfBuilder = new QFBuilder("dimension.number", "=", dimNumber);
        qfBuilder.add("number", "=", memberAddOf);
        qfBuilder.add("model", "=", modelId);
        
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(entity,
                qfBuilder.toArray());
        // The Brother position adds siblings, so the parent's id is returned; any other position
        // adds children under the add-to member itself.
        if (MembAddPositionEnum.Brother == mae) {
            return dy.getLong("parent.id");
        }
        return dy.getLong("id");
    }


    /**
     * 判断传入的成员在不在 result的成员范围内
     *
     * @param entity
     * @param dimnumber
     * @param result
     * @param values
     * @return
     */
    public static List<String> getExistMems(String entity, String dimnumber, Map<String, Map<String, Map<String, String>>> result, String... values) {
        // Strips each value after its first '|', then keeps the keys of result[dimnumber] that
        // appear among the stripped values. For example, ["A|x","B"] against keys {A, C} gives
        // ["A"].
        List<String> value = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            value.add(((values[i].indexOf('|') != -1) ? values[i].substring(0, values[i].indexOf('|')) : values[i]));
        }

        // The dimension must be present in result; entries in the returned list follow that map's
        // key order, not input order, and each key appears once.
        Map<String, Map<String, String>> exitmem = result.get(dimnumber);
        List<String> exitvalue = new ArrayList<>();

        exitmem.keySet().stream()
                .filter(e -> value.contains(e))
                .forEach(e -> {
                    exitvalue.add(e);
                });
        return exitvalue;
    }


    /**
     * 对浮动设置进行排序，用于设置分隔点
     *
     * @param positionInfoSet
     * @param isDirectHoriz
     * @return
     */
    public static List<PositionInfo> sortPositionInfo(Set<PositionInfo> positionInfoSet, boolean isDirectHoriz) {
        // Returns a new sorted list and leaves the input set untouched; with zero or one element
        // the copy is returned as is.
        List<PositionInfo> result = new ArrayList<>(positionInfoSet);
        if (positionInfoSet.size() <= 1) {
            return result;
        }
        result.sort(new Comparator<PositionInfo>() {
            public int compare(final PositionInfo o1, final PositionInfo o2) {
                int i = 0;
                int j = 0;
                // Horizontal floats are ordered by the start cell's column, vertical ones by its
                // row, smallest first.
                if (isDirectHoriz) {
                    i = ExcelUtils.pos2X(o1.getStartPosition());
                    j = ExcelUtils.pos2X(o2.getStartPosition());
                } else {
                    i = ExcelUtils.pos2Y(o1.getStartPosition());
                    j = ExcelUtils.pos2Y(o2.getStartPosition());
                }
                return i - j;
            }
        });
        return result;
    }

    /**
     * 对浮动设置要素进行排序，用于设置分隔点
     *
     * @param basePointInfoList
     * @return
     */
    public static List<BasePointInfo> sortBasePoint(List<BasePointInfo> basePointInfoList) {
        // Orders base points by the start cell of their dynamic range, along the column for
        // horizontal floats and along the row otherwise.
        List<BasePointInfo> result = new ArrayList<>(basePointInfoList);
        if (result.size() <= 1) {
            return result;
        }
        // The direction is read from the first element and applied to all of them.
        boolean isDirectHoriz = result.get(0).isDirectHoriz();

        result.sort(new Comparator<BasePointInfo>() {
            public int compare(kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo o1, kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo o2) {
                int i = 0;
                int j = 0;
                // The start cell is the text before ':' in the range, so "B3:D9" gives "B3".
                String o1Position = o1.getDynaRange().substring(0, o1.getDynaRange().indexOf(':'));
                String o2Position = o2.getDynaRange().substring(0, o2.getDynaRange().indexOf(':'));
                if (isDirectHoriz) {
                    i = ExcelUtils.pos2X(o1Position);
                    j = ExcelUtils.pos2X(o2Position);
                } else {
                    i = ExcelUtils.pos2Y(o1Position);
                    j = ExcelUtils.pos2Y(o2Position);
                }
                return i - j;
            }
        });
        return result;
    }

    /**
     * 对于只有EXCEL能处理的公式提示
     *
     * @param plugin
     * @param spread
     * @param cell
     * @param isShowTip
     */
    public static void showTip(AbstractBaseFormPlugin plugin, SpreadManager spread, Cell cell, List<Object> isShowTip) {
        // Decides whether to warn about a cell in a float area and adds true to isShowTip when it
        // does, so callers test that list rather than a return value. Formulas that only Excel can
        // evaluate are kept, and other formulas on fixed-member lines are removed.
        List<String> excelNotSupportFormulas = FormulaRegister.getExcelNotSupportFormulas();

        int r = cell.getRow();
        int c = cell.getCol();
        Object v = cell.getValue();
        BasePointInfo base = null;
        String position = ExcelUtils.xy2Pos(c, r);
        String startpoint = "";
        // Walks each area. An area that does not contain the cell may still lead to a tip for an
        // empty float cell; an area that contains it is searched for the base point covering it.
        for (PositionInfo positionInfo : spread.getAreaManager().getPostionInfoSet()) {
            String spreadArea = positionInfo.getAreaRange();
            //遍历所有区域，先判断当前单元格所在的区域
            if (!SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
                PositionInfo positionInfo1 = TemplateFloatUtil.getPositionInfoByRowAndCol(spread, r, c);
                BasePointInfo basePointInfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(spread, r, c);
                // Only empty cells in a float position are checked. If any other cell on the same
                // float line has a value, a tip is recorded and the method stops.
                if ((positionInfo1 != null) && positionInfo1.isFloatPosition() && ObjectUtils.isEmpty(v)) {
                    //只判断空值单元,对非数值进行提示
                    if (basePointInfo != null) {
                        spreadArea = positionInfo1.getAreaRange();
                        //判断是否有值，在浮动范围中
                        String[] area = spreadArea.split(":");
                        // A vertical float scans the cell's row across the area columns, and a
                        // horizontal float scans its column across the area rows.
                        int stindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2Y(area[0]) : ExcelUtils.pos2X(area[0]);
                        int endindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2Y(area[1]) : ExcelUtils.pos2X(area[1]);
                        if (!basePointInfo.isDirectHoriz()) {
                            for (int i = stindex; i <= endindex; i++) {
                                Cell cell1 = spread.getBook().getSheet(0).getCell(r, i);
                                if (!ObjectUtils.isEmpty(cell1.getValue())) {
                                    isShowTip.add(Boolean.valueOf(true));
                                    return;
                                }
                            }
                        } else {
                            for (int i = stindex; i <= endindex; i++) {
                                Cell cell1 = spread.getBook().getSheet(0).getCell(i, c);
                                if (!ObjectUtils.isEmpty(cell1.getValue())) {
                                    isShowTip.add(Boolean.valueOf(true));
                                    return;
                                }
                            }
                        }
                    }
                }
            } else {
                for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                    //开始点、结束点作为比较
                    spreadArea = basePointInfo.getDynaRange();
                    String[] area = spreadArea.split(":");
                    // Start and end of the base point's dynamic range along the float axis:
                    // columns for horizontal floats, rows otherwise.
                    int stindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(area[0]) : ExcelUtils.pos2Y(area[0]);
                    int endindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(area[1]) : ExcelUtils.pos2Y(area[1]);

                    int compareindex = basePointInfo.isDirectHoriz() ? c : r;
                    // The first base point whose range covers the cell's float index is kept,
                    // together with the area's start cell, and the outer loop stops.
                    if (SpreadAreaUtil.isInArea(position + ":" + position, positionInfo.getAreaRange()) &&
                            stindex <= compareindex && endindex >= compareindex) {
                        base = basePointInfo;
                        startpoint = positionInfo.getStartPosition();
                        break;
                    }
                }
                if (base != null) {
                    break;
                }
            }
        }
        // st is the area start across the float axis and local is the cell's index on that axis.
        // For a vertical float starting at column 2, a cell in column 5 gives offset 3.
        if (base != null) {
            int st = base.isDirectHoriz() ? ExcelUtils.pos2Y(startpoint) : ExcelUtils.pos2X(startpoint);
            int local = base.isDirectHoriz() ? r : c;

            // A non-null entry at that offset means the cell lies on a fixed-member line. Only
            // non-data cells with a value on such lines are handled.
            if (base.getFixMemberPosition().get(local - st) != null && !cell.isMdDataDomain() && cell.getValue() != null) {
                //非数值单元补录的数值，不提示
                //浮动所在行列存在excel特有公式，不提示
                AtomicBoolean onlyExcel = new AtomicBoolean(true);
                // Parsing lets ReportFormulaUtil clear onlyExcel when the formula uses something
                // other than Excel-only functions; a parse failure is rethrown as a
                // KDBizException.
                if (cell.hasFormula()) {
                    Expression ex = null;
                    try {
                        ex = ExcelFormulaPaserHelper.parse(cell.getFormula());
                        ReportFormulaUtil.isOnlyExcel(excelNotSupportFormulas, onlyExcel, ex);
                    } catch (Exception exception) {
                        throw new KDBizException("formula parse error: " + exception);
                    }
                }
                // When the formula is not Excel-only (or the cell had a plain value), the value is
                // cleared both in the model and on the client.
                if (!onlyExcel.get()) {
                    spread.getBook().getSheet(0).getCell(cell.getRow(), cell.getCol()).setValue(null);
                    Map<String,Object> e=new HashMap<>(3);
                    e.put("r",cell.getRow());
                    e.put("c",cell.getCol());
                    e.put("v",null);
                    SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), SPREAD_KEY, Lists.newArrayList(e));
                }
                // Formulas without "@" are also removed from the model and the client, and only
                // this path records a tip.
                if (cell.hasFormula() && (!cell.getFormula().contains("@")) && !onlyExcel.get()) {
                    Map<String,Object> formulapa=new HashMap<>(16);
                    formulapa.put(kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                    formulapa.put(kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                    formulapa.put(kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetFormulaMethod.F.k(), null);
                    spread.getBook().getSheet(0).getCell(cell.getRow(), cell.getCol()).setFormula(null);
                    SpreadClientInvoker.invokeSetFormulaMethod(plugin.getClientViewProxy(), SPREAD_KEY, Lists.newArrayList(formulapa));
                    isShowTip.add(Boolean.valueOf(true));
                }
            }
        }
    }


    /**
     * 缓存只有数值没有成员的单元行列的坐标
     *
     * @param pageCache
     * @param cells
     */
    public static void cacheClearDatas(IPageCache pageCache, List<Cell> cells) {
        // Appends to what the page cache already holds, so repeated calls build up lists;
        // duplicate indices are kept.
        String sc = pageCache.get("cleardata");
        String sccell = pageCache.get("clearcell");
        List<Integer> list = new ArrayList<>();
        List<Cell> celllist = new ArrayList<>(10);
        // The index list round-trips as JSON and the cells as byte-serialized objects, so both
        // lists survive between requests.
        if (StringUtils.isNotEmpty(sc)) {
            list = (List<Integer>) SerializationUtils.fromJsonString(sc, List.class);
        }
        if (StringUtils.isNotEmpty(sccell)) {
            celllist = (List<Cell>) ObjectSerialUtil.deSerializedBytes(sccell);
        }
        // Records the column index for horizontal floats and the row index otherwise.
        for (Cell cell : cells) {
            if (isDirectHoriz(pageCache)) {
                list.add(Integer.valueOf(cell.getCol()));
            } else {
                list.add(Integer.valueOf(cell.getRow()));
            }
            // The delrow and delcol tags are set just before serialization, so the cached copies
            // carry their original positions.
            cell.setUserObject("delrow", cell.getRow());
            cell.setUserObject("delcol", cell.getCol());
            celllist.add(cell);
        }

        pageCache.put("cleardata", SerializationUtils.toJsonString(list));
        pageCache.put("clearcell", ObjectSerialUtil.toByteSerialized(celllist));
        // The tags are removed from the live cells after serialization, so only the cached copies
        // keep them.
        for (Cell cell : cells) {
            cell.removeUserObject("delrow");
            cell.removeUserObject("delcol");
        }
    }


    /**
     * 缓存添加浮动方式
     *
     * @param pageCache
     * @param isH
     */
    public static void cacheFloatType(IPageCache pageCache, boolean isH) {
        // Horizontal is stored as "col" and vertical as "row".
        if (isH) {
            pageCache.put("floattype", "col");
        } else {
            pageCache.put("floattype", "row");
        }
    }


    /**
     * 是否是横向
     *
     * @param pageCache
     * @return
     */
    public static boolean isDirectHoriz(IPageCache pageCache) {
        // Any value other than "col", including a missing key, counts as vertical.
        String type = pageCache.get("floattype");
        return "col".equals(type);
    }

    /**
     * 将行列区域中的维度根据请求参数传入的 map 成员进行排序
     *
     * @param sp
     * @param map
     * @param ps
     * @return 按行列维度顺序排列的成员
     */
    public static List<String> sortMemByDim(SpreadManager sp, Map<String, String> map, PositionInfo ps) {
        // Lists the member numbers of map in row-dimension order, then column-dimension order; a
        // dimension missing from map contributes null.
        List<IDimension> rowColDims = new ArrayList<IDimension>(sp.getAreaManager().getRowDimDoman(ps).getDimensions());
        rowColDims.addAll(sp.getAreaManager().getColDimDomain(ps).getDimensions());
        List<String> newMems = new ArrayList<>(map.size());
        // Remembers whether the year dimension was among the row or column dimensions.
        Boolean isAddedYearDim=Boolean.FALSE;
        for(IDimension dim:rowColDims){
           newMems.add(map.get(dim.getNumber()));
            if(DimEntityNumEnum.YEAR.getNumber().equalsIgnoreCase(dim.getNumber())){
                isAddedYearDim=Boolean.TRUE;
            }
        }
        String year = map.get(DimEntityNumEnum.YEAR.getNumber());
        // The year is appended at the end only when it is not a row or column dimension, map holds
        // more entries than were listed, and the year value is non-empty. For example, map
        // {Entity, Account, Year} with row Entity and column Account gives [entity, account,
        // year].
        if(newMems.size() != map.size() && !isAddedYearDim && StringUtils.isNotEmpty(year)) {
            newMems.add(year);
        }
        return newMems;
    }


    /**
     * 构建返回值
     *
     * @param coll
     * @param dimnum
     * @param sm
     * @param modelId
     * @return
     */
    public static Map<Long, DynamicObject> getDyObjMapByid(ListSelectedRowCollection coll, String dimnum, SpreadManager sm, long modelId) {
        // Reads the primary keys of the selected rows as Long values.
        List<Long> ids = new ArrayList<>();
        coll.forEach(e -> {
            ids.add((Long) e.getPrimaryKeyValue());
        });

        //校验生效日期
        if (DimTypesEnum.ENTITY.getNumber().equals(dimnum)) {
            //组织内存在相同组织名称,通过生效日期取出正确的组织信息
            boolean isOrgInPV = sm.getFilter().isInCommonFilter(DimTypesEnum.ENTITY.getNumber());
            boolean isSceneInPV = sm.getFilter().isInCommonFilter(DimTypesEnum.SCENARIO.getNumber());
            boolean isYearInPV = sm.getFilter().isInCommonFilter(DimTypesEnum.YEAR.getNumber());
            boolean isPeriodInPV = sm.getFilter().isInCommonFilter(DimTypesEnum.PERIOD.getNumber());

            // Entity names depend on dates of validity; when the entity is not in the common
            // filter but scenario, year and period are, the member versions in force for that
            // scenario, year and period are returned.
            boolean isAnalyOrgNames = !isOrgInPV && isSceneInPV && isYearInPV && isPeriodInPV;

            if (isAnalyOrgNames) {
                String sceneNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.SCENARIO.getNumber());
                String yearNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.YEAR.getNumber());
                String periodNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.PERIOD.getNumber());
                long sceneId = MemberReader.findScenaMemberByNum(MemberReader.findModelNumberById(modelId), sceneNum).getId();
                long periodId = MemberReader.findPeriodMemberByNum(MemberReader.findModelNumberById(modelId), periodNum).getId();

                FilterOrgStructParam param = new FilterOrgStructParam(modelId, sceneId, yearNum, periodId);

                // This branch returns the versioning result directly and skips the plain id query
                // below.
                return EntityVersioningUtil.getEffectiveOrgNameByPY(Lists.newArrayList(param), ids);
            }
        }

        // Otherwise members are read by id from the dimension's member entity, keyed by id.
        Map<Long, DynamicObject> result = new HashMap<>();
        DynamicObjectCollection dynaObjs = QueryServiceHelper.query(
                DimensionUtil.getDimMembEntityNumByDimNum(dimnum),
                "id,name,number,simplename,isleaf",
                new QFilter[]{new QFilter("id", "in", ids)});
        dynaObjs.forEach(e -> {
            result.put(e.getLong("id"), e);
        });
        return result;
    }

    /**
     * 根据模板中的维度成员获取组装返回值结构
     *
     * @param values
     * @param model
     * @return map{dimnumber:{dimennumber:{number:,name:,simplename:,isleaf:} }
     */
    public static Map<String, Map<String, Map<String, String>>> getMemObjMapByCells(HashMultimap<String, String> values, TemplateModel model) {
        return getMemObjMapByCells(values, model, false);
    }

    /**
     * 根据模板中的维度成员获取组装返回值结构
     *
     * @param values
     * @param model
     * @param needId map对key使用id封装数据
     * @return
     */

    public static Map<String, Map<String, Map<String, String>>> getMemObjMapByCells(HashMultimap<String, String> values, TemplateModel model, boolean needId) {
        // Builds the lookup map for the members of values. For each dimension it holds one entry
        // keyed by the dimension number itself, plus one entry per member keyed by id, or by both
        // name and number.
        Map<String, Map<String, Map<String, String>>> result = new HashMap<>();
        // A template without area ranges yields an empty map.
        if (model.getAreaRangeEntries() == null || model.getAreaRangeEntries().isEmpty()) {
            return result;
        }
        // The ThreadCache key combines the class name and the template id. The PositionInfo
        // overload builds the same key, so within a thread whichever call runs first supplies the
        // dimension rows to both.
        String cacheKey = FloatLogicImpl.class.getName() + ".getMemObjMapByCells." + model.getId();


        Map<String, DynamicObject> dimMap;
        if (ThreadCache.exists(cacheKey)) {
            dimMap = (Map<String, DynamicObject>) ThreadCache.get(cacheKey);
        } else {
            dimMap = new LinkedHashMap<>();

            // Only the first area range entry that has row or column dimensions is read; the loop
            // breaks after caching it.
            for (int i = 0; i < model.getAreaRangeEntries().size(); i++) {

                if (!(model.getAreaRangeEntries().get(i)).getRowDimEntries().isEmpty() || !(model.getAreaRangeEntries().get(i)).getColDimEntries().isEmpty()) {

                    (model.getAreaRangeEntries().get(i)).getColDimEntries().forEach(e -> {
                        String dimNumber = ((ColDimensionEntry) e).getDimension().getNumber();
                        dimMap.put(dimNumber, BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,number,name,membertable,membermodel", new QFilter[]{new QFilter("number", "=", dimNumber), new QFilter("model", "=", Long.valueOf(model.getModelId()))}));
                    });
                    (model.getAreaRangeEntries().get(i)).getRowDimEntries().forEach(e -> {
                        String dimNumber = ((RowDimensionEntry) e).getDimension().getNumber();
                        dimMap.put(dimNumber, BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,number,name,membertable,membermodel", new QFilter[]{new QFilter("number", "=", dimNumber), new QFilter("model", "=", Long.valueOf(model.getModelId()))}));
                    });

                    ThreadCache.put(cacheKey, dimMap);
                    break;
                }
            }
        }

        // Iterates the dimensions present in values; each one must have a row in dimMap, or
        // dim.getString throws.
        for (Map.Entry<String, Collection<String>> entry : (Set<Map.Entry<String, Collection<String>>>) values.asMap().entrySet()) {

            DynamicObject dim = dimMap.get(entry.getKey());

            // Members are loaded once by name and once by number. Both loads are merged on the
            // keys of the returned maps, and number matches replace name matches with the same
            // key.
            Map<Object, DynamicObject> members = queryMembers(dim, "name", entry);
            members.putAll(queryMembers(dim, "number", entry));

            Collection<DynamicObject> coll = members.values();

            String dimNumber = entry.getKey();
            // The dimension's own entry is stored under its number with isleaf "0";
            // buildDimMemberGroupByMap reads it to get the dimension's name.
            result.computeIfAbsent(dimNumber, k -> new HashMap<>()).put(dimNumber, MapInitHelper.ofMap(new Object[]{"number", dimNumber, "name", dim.getString("name"), "isleaf", "0"}));
            for (DynamicObject m : coll) {
                String membNum = m.getString("number");
                String membName = m.getString("name");
                String simplename = m.getString("simplename");
                String isleaf = m.getString("isleaf");
                Map<String, String> msg = new HashMap<>();
                msg.put("number", membNum);
                msg.put("name", membName);
                msg.put("simplename", simplename);
                msg.put("isleaf", isleaf);
                msg.put("parent", m.getString("parent.number"));
                // With needId the member is stored under its id as text; otherwise under its name
                // and then its number, so a member whose number equals another member's name
                // replaces that entry.
                if (needId) {
                    long memId = m.getLong("id");
                    (result.get(dimNumber)).put(memId + "", msg);
                } else {
                    result.computeIfAbsent(dimNumber, k -> new HashMap<>()).put(membName, msg);
                    result.get(dimNumber).put(membNum, msg);
                }
            }
        }

        return result;
    }

    /**
     * Loads members of one dimension whose memberFieldFilter field (name or number) is among the
     * entry's values, from the dimension's member model entity.
     */
    private static Map<Object, DynamicObject> queryMembers(DynamicObject dim, String memberFieldFilter, Map.Entry<String, Collection<String>> entry) {
        QFBuilder qf = new QFBuilder();
        qf.add("dimension.id", "=", Long.valueOf(dim.getLong("id")));
        qf.add(new QFilter(memberFieldFilter, "in", entry.getValue()));
        return BusinessDataServiceHelper.loadFromCache((String) dim.getString("membermodel"), "id,name,simplename,number,parent,isleaf", qf.toArray());
    }

    /**
     * 根据浮动设置中的维度成员获取组装返回值结构
     *
     * @param values
     * @param model
     * @return map{dimnumber:{dimennumber:{number:,name:,simplename:,isleaf:} }
     */

    public static Map<String, Map<String, Map<String, String>>> getMemObjMapByCells(HashMultimap<String, String> values, PositionInfo ps, TemplateModel model, boolean needId) {
        Map<String, Map<String, Map<String, String>>> result = new HashMap<>();


        // Only positions with extend info (extended floats) are handled; any other position yields
        // an empty map.
        if (ps == null || ps.getExtendInfo() == null) {
            return result;
        }
        String cacheKey = FloatLogicImpl.class.getName() + ".getMemObjMapByCells." + model.getId();


        Map<String, DynamicObject> dimMap;
        if (ThreadCache.exists(cacheKey)) {
            dimMap = (Map<String, DynamicObject>) ThreadCache.get(cacheKey);
        } else {
            dimMap = new LinkedHashMap<>(16);

            // The dimension rows come from the float dimensions declared in the extend info.
            for (FloatDimInfo floatdim : ps.getExtendInfo().getFloatdims()) {
                String dimNumber = floatdim.getDimension().getNumber();
                dimMap.put(dimNumber, BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,number,name,membertable,membermodel", new QFilter[]{new QFilter("number", "=", dimNumber), new QFilter("model", "=", model.getModelId())}));
                ThreadCache.put(cacheKey, dimMap);
            }

            // Extension columns that map to a dimension through the multi-F7 settings add that
            // dimension too, so values keyed by those dimensions can be resolved.
            List<String> cols = ps.getExtendInfo().getCols();
            Map<String, MultiF7Results> multiF7ValueByExtMems = ExtDataUtil.getMultiF7ValueByExtMems(cols, model.getModelId());
            if( !multiF7ValueByExtMems.isEmpty()){
                for( Map.Entry<String, MultiF7Results> entry:multiF7ValueByExtMems.entrySet()){
                    if(entry.getValue().getDimDy() != null) {
                        String dimNumber = entry.getValue().getDimDy().getString("number");
                        dimMap.put(dimNumber, BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,number,name,membertable,membermodel", new QFilter[]{new QFilter("number", "=", dimNumber), new QFilter("model", "=", model.getModelId())}));
                        ThreadCache.put(cacheKey, dimMap);
                    }
                }
            }

        }

        // One builder is reused for every dimension and cleared after each query, so filters from
        // one dimension never reach the next.
        QFBuilder qf = new QFBuilder();
        for (Map.Entry<String, Collection<String>> entry : (Set<Map.Entry<String, Collection<String>>>) values.asMap().entrySet()) {

            DynamicObject dim = dimMap.get(entry.getKey());

            // Dimensions with no row are skipped instead of failing.
            if (dim == null){
                continue;
            }
            qf.add("dimension.id", "=", dim.getLong("id"));
            // Unlike the template overload, a single query matches either name or number.
            qf.add(new QFilter("name", QCP.in, entry.getValue()).or(new QFilter("number", QCP.in, entry.getValue())));
            Collection<DynamicObject> coll = BusinessDataServiceHelper.loadFromCache((String) dim.getString("membermodel"), "id,name,simplename,number,parent,isleaf", qf.toArray()).values();

            qf.clear();

            String dimNumber = entry.getKey();
            // The same dimension entry and per-member keying as in the template overload, with
            // isleaf "0" for the dimension itself.
            result.computeIfAbsent(dimNumber, k -> new HashMap<>()).put(dimNumber, MapInitHelper.ofMap(new Object[]{"number", dimNumber, "name", dim.getString("name"), "isleaf", "0"}));
            for (DynamicObject m : coll) {
                String membNum = m.getString("number");
                String membName = m.getString("name");
                String isleaf = m.getString("isleaf");
                String simplename = m.getString("simplename");
                Map<String, String> msg = new HashMap<>();
                msg.put("number", membNum);
                msg.put("name", membName);
                msg.put("simplename", simplename);
                msg.put("isleaf", isleaf);
                msg.put("parent", m.getString("parent.number"));
                if (needId) {
                    long memId = m.getLong("id");
                    (result.get(dimNumber)).put(memId + "", msg);
                } else {
                    (result.computeIfAbsent(dimNumber, k -> new HashMap<>())).put(membName, msg);
                    (result.get(dimNumber)).put(membNum, msg);
                }
            }
        }

        return result;
    }

    /**
     * 添加浮动的成员，后台浮动标志的单元格中，传入input作为name或者number
     *
     * @param result
     * @param scope
     * @param dimnum
     * @param input
     * @param cell
     * @param modelId
     */
    public static boolean buildDimMemberGroupByMap(Map<String, Map<String, Map<String, String>>> result, Map<String, Set<String>> scope, String dimnum, String input, Cell cell, long modelId, BasePointInnerLineInfo bn, List<String> nonmember) {


        // Resolves input (a name or number key) to a member of dimnum and attaches it to the cell.
        // It returns true when the member is valid, or when unresolved names are waiting in
        // nonmember to be created.
        Map<String, Map<String, String>> mems = result.get(dimnum);
        Map<String, String> member = null;
        Map<String, String> dimobj = new HashMap<>();
        if (mems != null && mems.size() > 0) {
            member = mems.get(input);
            dimobj = mems.get(dimnum);
        }
        // An unknown input becomes a temporary member when the global silent-member setting is on;
        // otherwise the cell's members are cleared and false is returned.
        if (member == null) {
            if (ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SILENTMEM.getNumber()).booleanValue()) {
                return FloatSilentMemImpl.setTempMember(bn, cell, Pair.onePair(dimobj.get("name"), dimobj.get("number")), input);
            }
            if (cell != null) {
                cell.clearMembersOfUserObject();
            }
            return false;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDimension dim = new Dimension(dimobj.get("name"), dimobj.get("number"), null);
        IDimMember memb = new DimMember(member.get("name"), member.get("number"), member.get("simplename"), dim);

        //判断是否在自定义维度成员范围内，不在时记录下来供后续新增成员
        memb = checkNumberInScopeAndAddNew(scope, memb, modelId, bn, nonmember);
        // checkNumberInScopeAndAddNew returned a member that is in scope, possibly with its number
        // replaced by the in-scope number that has the same name.
        if (memb != null) {
            // The number must also exist in the model's member tree, or the member is rejected.
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimnum, memb.getNumber());
            if ((node == null) || (node == IDNumberTreeNode.NotFoundTreeNode)) {
                return false;
            }
            // Entity members also record their parent-son number from the tree node.
            if (DimTypesEnum.ENTITY.getNumber().equals(dimnum) && (node.getParent() != null)) {
                memb.setPar_SonNum(node.getParent_SonNumber());
            }
            if (cell != null) {
                cell.addDim2UserObject(memb);
            }
            return true;
        }
        // A member outside the scope falls back to a temporary member when silent members are on.
        if (ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SILENTMEM.getNumber()).booleanValue()) {
            return FloatSilentMemImpl.setTempMember(bn, cell, Pair.onePair(dimobj.get("name"), dimobj.get("number")), input);
        }
        // nonmember is shared across calls. Once any name has been queued for creation, every
        // later out-of-scope input also returns true.
        if (!nonmember.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Lighter variant with no scope check. An unknown input clears the cell's members and still
     * returns true, while the scoped variant returns false in that case.
     */
    public static boolean buildDimMemberGroupByMap(Map<String, Map<String, Map<String, String>>> result, String dimnum, String input, Cell cell, long modelId, List<String> nonmember) {


        Map<String, Map<String, String>> mems = result.get(dimnum);
        Map<String, String> member = null;
        Map<String, String> dimobj = new HashMap<>();
        if (mems != null && mems.size() > 0) {
            member = mems.get(input);
            dimobj = mems.get(dimnum);
        }
        // With no match there is nothing to attach, and the cell is left without members.
        if (member == null) {

            if (cell != null) {
                cell.clearMembersOfUserObject();
            }
            return true;
        }
        IDimension dim = new Dimension(dimobj.get("name"), dimobj.get("number"), null);
        IDimMember memb = new DimMember(member.get("name"), member.get("number"), member.get("simplename"), dim);


        // With a cell the member is attached and true is returned. Without a cell, the result
        // depends only on whether nonmember has entries.
        if (cell != null) {
            cell.addDim2UserObject(memb);
            return true;
        }
        if (!nonmember.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 自定义维度成员检查，存储不存在的成员后续添加
     *
     * @param scope
     * @param memb
     * @param modelId
     * @param bn
     * @param nonmember 集合传值
     * @return
     */
    public static IDimMember checkNumberInScopeAndAddNew(Map<String, Set<String>> scope, IDimMember memb, long modelId, BasePointInnerLineInfo bn, List<String> nonmember) {
        // Returns memb when it is in scope, returns memb with its number replaced when its name
        // matches an in-scope node, and returns null otherwise.
        String dimNum = memb.getDimension().getNumber();
        String memNum = memb.getNumber();
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        Set<String> dimsc = scope.get(dimNum);
        // A dimension with no scope set accepts every member unchanged.
        if (dimsc != null) {
            DimMember addtomember = (DimMember) bn.getMemberAddOf();
            if (!dimsc.contains(memNum)) {

                final Set<String> dimensionGroups = dimsc;

                // The name-to-number map of in-scope nodes in this dimension is kept in
                // ThreadCache under "nameToNumber" plus the dimension number. checkAndsaveMember
                // reads the same key, so the map built by whichever method runs first serves both.
                final Map<String, String> nameToNumber = (Map<String, String>) ThreadCache.get("nameToNumber" + dimNum, () -> {
                    Map<String, String> maps = new HashMap<>();
                    String modelNum = MemberReader.findModelNumberById(modelId);
                    for (IDNumberTreeNode m : MemberReader.getAllNodeFromCache(MemberReader.getEntityNumberByDim(modelNum, dimNum), modelNum).values()) {
                        if (dimensionGroups.contains(m.getNumber())&&m.getDimNumber().equals(dimNum)) {
                            maps.put(m.getName(), m.getNumber());
                        }
                    }
                    return maps;
                });
                // A member whose name matches an in-scope node takes that node's number, so a name
                // resolves to the in-scope member.
                if (nameToNumber.containsKey(memb.getName())) {
                    memb.setNumber((String) nameToNumber.get(memb.getName()));
                    return memb;
                }
                // Without an add-to member no new member can be created, so the member is
                // rejected.
                if (addtomember == null) {
                    return null;
                }
                // Only user-defined tree members are queued in nonmember for creation; other trees
                // just reject the member.
                if ("bcm_userdefinedmembertree".equals(entity)) {
                    nonmember.add(memb.getName());
                    return null;
                }
                return null;
            }
            return memb;
        }

        return memb;
    }


    /**
     * 获取浮动的数据类叶子节点范围
     *
     * @param sheet
     * @return
     */
    public static List<Map<String, Object>> getFloatMdCell(Sheet sheet) {
        // Collects changed data cells flagged "floatmd" as {r, c, v} maps.
        List<Map<String, Object>> cellValues = new ArrayList<>();
        sheet.iteratorCells(cell -> {
            if (cell.isMdDataDomain() && cell.isChangeVal()) {
                if (cell.getUserObject("floatmd") != null && ((Boolean) cell.getUserObject("floatmd")).booleanValue()) {
                    Map<String, Object> e = new HashMap<>(3);
                    e.put("r", cell.getRow());
                    e.put("c", cell.getCol());
                    e.put("v", cell.getValue());
                    cellValues.add(e);
                    // The flag is removed once the cell is collected, so a later call does not
                    // return the same cell again.
                    cell.removeUserObject("floatmd");
                }
            }
        });
        return cellValues;
    }

    /**
     * 获取在自定义维度成员范围内的用户有权限的成员
     *
     * @param sm
     * @param modelid
     * @return
     */
    public static Map<String, Set<String>> getInScopeMember(SpreadManager sm, BasePointInfo baseP, long modelid) {
        // Builds, for each inner line of baseP, the set of member numbers within its member scope;
        // a null baseP gives an empty map.
        Map<String, Set<String>> inScopeMember = new HashMap<>();

        long sceneId = sm.getFilter().getCommonFilterId(DimTypesEnum.SCENARIO.getNumber());
        long yearId = sm.getFilter().getCommonFilterId(DimTypesEnum.YEAR.getNumber());
        long periodId = sm.getFilter().getCommonFilterId(DimTypesEnum.PERIOD.getNumber());

        String sceneNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.SCENARIO.getNumber());
        String yearNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.YEAR.getNumber());
        String periodNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.PERIOD.getNumber());

        // Scenario, year and period ids that the common filter does not hold (reported as 0) are
        // looked up by their numbers.
        if (0L == sceneId) {

            sceneId = MemberReader.findScenaMemberByNum(MemberReader.findModelNumberById(modelid), sceneNum).getId();
        }
        if (0L == yearId) {
            yearId = MemberReader.findFyMemberByNum(MemberReader.findModelNumberById(modelid), yearNum).getId();
        }

        if (0L == periodId) {

            periodId = MemberReader.findPeriodMemberByNum(MemberReader.findModelNumberById(modelid), periodNum).getId();
        }

        // Recorders hold the ids because the lambda below cannot capture locals that were
        // reassigned above.
        final Recorder<Long> sceneRecord = new Recorder(Long.valueOf(sceneId));
        final Recorder<Long> yearRecord = new Recorder(Long.valueOf(yearId));
        final Recorder<Long> periodRecord = new Recorder(Long.valueOf(periodId));

        // True when any of the three ids is still 0 after the lookups; in that case intercompany
        // scopes use the plain matching.
        boolean isSYPNotInPV = (sceneId == 0L || yearId == 0L || periodId == 0L);

        if (baseP != null) {
            baseP.getBasePointInnerLineInfo().forEach(info -> {
                String dimNum = info.getDimension().getNumber();
                List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
                Set<String> numbers = new HashSet<>();
                if (!(scope.isEmpty())) {
                    for (DynaMembScopeInfo scopinfo : scope) {
                        // Intercompany scopes are matched against the version for scenario, year
                        // and period, so only members valid in that version are collected.
                        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum) && !isSYPNotInPV) {
                            VersionParam verParam = new VersionParam(modelid, sceneRecord.getRecord().longValue(), yearRecord.getRecord().longValue(), periodRecord.getRecord().longValue());
                            MembRangeItem item = new MembRangeItem(
                                    scopinfo.getMember().getDimension().getUqCode(),
                                    Long.valueOf(((DimMember) scopinfo.getMember()).getId()),
                                    scopinfo.getMember().getNumber(),
                                    RangeEnum.getRangeByVal(scopinfo.getRangeId()),
                                    scopinfo.isCustom(),
                                    Long.valueOf(modelid));
                            item.matchItem4Ic(verParam, c -> numbers.add(c.getNumber()));
                        } else {
                            MembRangeItem item = new MembRangeItem(
                                    scopinfo.getMember().getDimension().getUqCode(),
                                    Long.valueOf(((DimMember) scopinfo.getMember()).getId()),
                                    scopinfo.getMember().getNumber(),
                                    RangeEnum.getRangeByVal(scopinfo.getRangeId()),
                                    scopinfo.isCustom(),
                                    Long.valueOf(modelid));
                            item.matchItems(c -> numbers.add(c.number));
                        }
                    }
                    inScopeMember.put(info.getDimension().getNumber(), numbers);
                } else {
                    // An inner line without scopes gets a range item rooted at the row of its
                    // uqCode entity whose number equals the dimension number, using
                    // RangeEnum.VALUE_50.
                    QFBuilder qb = new QFBuilder();
                    qb.add(new QFilter("model", "=", Long.valueOf(modelid)));
                    qb.add(new QFilter("number", "=", info.getDimension().getNumber()));
                    DynamicObject dim = QueryServiceHelper.queryOne(info.getDimension().getUqCode(), "id", qb.toArray());
                    MembRangeItem item = new MembRangeItem(
                            info.getDimension().getUqCode(),
                            Long.valueOf(dim.getLong("id")),
                            info.getDimension().getNumber(),
                            RangeEnum.VALUE_50,
                            false,
                            Long.valueOf(modelid));
                    item.matchItems(c -> numbers.add(c.number));
                    inScopeMember.put(info.getDimension().getNumber(), numbers);
                }
            });
        }

        return inScopeMember;
    }

    /**
     * 获取所有数据类维度的数值类型
     *
     * @param pageCache
     * @param spread
     * @param modelId
     * @return
     */
    public static HashMap<String, DataTypeAcctCacheInfo> getAllDataType(IPageCache pageCache, SpreadManager spread, long modelId) {
        // Returns the page's data-type info per dimension, creating entries only for dimensions
        // the page cache lacks.
        HashMap<String, DataTypeAcctCacheInfo> cachemap = CellDataTypeUtil.getDataTypeCache(pageCache);

        List<String> dims = getDataTypeDimNums(pageCache, modelId);

        // Dimensions already cached are removed, so only new ones get a DataTypeAcctCacheInfo.
        dims.removeAll(cachemap.keySet());

        dims.forEach(dim -> {
            if (!cachemap.containsKey(dim)) {
                DataTypeAcctCacheInfo acctCacheInfo
                        = new DataTypeAcctCacheInfo(modelId, DimEntityNumEnum.getEntieyNumByNumber(dim), dim);
                cachemap.put(dim, acctCacheInfo);
            }
        });

        // The page cache is rewritten only when at least one dimension was added.
        if (!dims.isEmpty()) {
            CellDataTypeUtil.cacheDataTypeInfo(pageCache, cachemap);
        }

        return cachemap;
    }

    /**
     * 获取所有数据类维度的数值类型
     *
     * @param pageCache
     * @param spread
     * @param tempModel
     * @return
     */
    public static HashMap<String, DataTypeAcctCacheInfo> getAllDataType(IPageCache pageCache, SpreadManager spread, TemplateModel tempModel) {
        return getAllDataType(pageCache, spread, tempModel.getModelId());
    }

    /**
     * 选取浮动要素范围内的行或者列，列举所有该范围内所有行或者列的浮动维度成员，用于批量查找维度成员对应
     *
     * @param cells
     * @param ps
     * @return
     */
    public static HashMultimap<String, String> getCellDynaDimValues(List<LinkedHashMap<String, Object>> cells, BasePointInfo refBasePointInfo/*如果refBasePointInfo解析的范围,不包括参数cells指定的行列，cells会干扰当前计算，所以应传入一个原始浮动要素来计算*/, PositionInfo ps) {
        HashMultimap<String, String> values = HashMultimap.create();
        if (refBasePointInfo == null || ps == null) {
            return values;
        }

        // Maps each float-axis index (start of the reference range plus the line offset) to the
        // inner lines at that index. For example, a vertical float starting at column 2 with an
        // offset of 1 puts the line at column 3.
        LinkedHashMultimap<Integer, BasePointInnerLineInfo> dynaScopeAxis = LinkedHashMultimap.create();
        Point startPoint = ExcelUtils.pos2Point(refBasePointInfo.getDynaRange().split(":")[0]);
        // Horizontal floats count offsets from the start row, vertical floats from the start
        // column.
        int baseAxis = refBasePointInfo.isDirectHoriz() ? startPoint.y : startPoint.x;
        refBasePointInfo.getBasePointInnerLineInfo().forEach(line -> {
            dynaScopeAxis.put(Integer.valueOf(line.getOffset() + baseAxis), line);
        });

        boolean split = false;
        // With the name-and-number display pattern, texts are cut at the first "|" below.
        if (PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER == refBasePointInfo.getFloatMemDisplayPattern(ps)) {
            split = true;
        }
        for (LinkedHashMap<String, Object> map : cells) {

            if (map.get("v") != null) {
                // Each cell's row (horizontal) or column (vertical) selects the inner lines it
                // belongs to.
                int compare = refBasePointInfo.isDirectHoriz() ? ((Integer) map.get("r")).intValue() : ((Integer) map.get("c")).intValue();
                List<BasePointInnerLineInfo> basePointInnerLineInfos = Lists.newArrayList(dynaScopeAxis.get(Integer.valueOf(compare)));

                int basePointInnerLineInfosSize = basePointInnerLineInfos.size();
                // The text is split on ";" into one part per inner line sharing that index, taken
                // in the set's insertion order.
                String[] dimArray = (map.get("v").toString()).split(";");
                for (int i = 0; i < basePointInnerLineInfosSize; i++) {
                    BasePointInnerLineInfo basePointInnerLineInfo = basePointInnerLineInfos.get(i);
                    // When several dimensions share one line, the text must contain "!", and each
                    // part is read as "prefix!value"; a shorter text throws on the index.
                    if (basePointInnerLineInfo == null || (basePointInnerLineInfosSize > 1 && !(map.get("v").toString()).contains("!"))) {
                        continue;
                    }

                    String value;
                    // For example, two lines with the text "p!A|x;q!B|y" and the name-and-number
                    // pattern give "A" and "B"; a single line with "A|x" gives "A".
                    if (split) {
                        if (basePointInnerLineInfosSize > 1) {
                            value = dimArray[i].split("!")[1].split("\\|")[0];
                        } else {
                            value = dimArray[i].split("\\|")[0];
                        }
                    } else {
                        if (basePointInnerLineInfosSize > 1) {
                            value = dimArray[i].split("!")[1];
                        } else {
                            value = dimArray[i];
                        }
                    }

                    // Values are grouped by dimension number, and the HashMultimap keeps each
                    // value once per dimension.
                    values.put(basePointInnerLineInfo.getDimension().getNumber(), value);
                }
            }
        }
        return values;
    }

    public static HashMultimap<String, String> getCellDynaDimValues(List<LinkedHashMap<String, Object>> cells, PositionInfo ps, SpreadManager sm, long modelId) {


        HashMultimap<String, String> values = HashMultimap.create();
        if (ps == null || ps.getExtendInfo() == null) {
            return values;
        }

        boolean split = false;

        // Records each float dimension's display pattern so a cell's dimension can decide whether
        // its text is split.
        Map<String, PositionInfo.FloatMemDisplayPattern> dim2patterns = new HashMap<>(16);
        for (FloatDimInfo floatdim : ps.getExtendInfo().getFloatdims()) {

            dim2patterns.put(floatdim.getDimension().getNumber(), floatdim.getFloatMemDisplayPattern());
        }
        for (LinkedHashMap<String, Object> map : cells) {


            if (map.get("v") != null) {
                // The dimension of a cell comes from the column's extended float dimension, and is
                // replaced by the dimension bound to the extension header column when there is
                // one.
                int index = ((Integer) map.get("c")).intValue();
                String dimKey = (String) sm.getExtFloatDimInfo(ps).get(index);
                String extCol = sm.getExtHeadCol2(((Integer) map.get("r")).intValue(), ((Integer) map.get("c")).intValue());
                DynamicObject dimDy = TemplateFloatUtil.getExtNumWithDim(Long.valueOf(modelId), extCol).getDimDy();
                if (dimDy != null) {
                    dimKey = dimDy.getString("number");
                }
                if (dimKey != null) {
                    if (!((ps.getExtendInfo().getFloatdims()).isEmpty())) {


                        // The name-and-number pattern sets split, and split is not reset for later
                        // cells in the loop.
                        if (dim2patterns.get(dimKey) == PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER) {
                            split = true;
                        }
                    }
                    String value = map.get("v").toString();
                    // Only the text before the first "|" is kept when split is set.
                    if (split) {
                        value = value.split("\\|")[0];
                    }


                    values.put(dimKey, value);
                }
            }
        }
        return values;
    }

    /**
     * 所有需要判断数值类型的维度，后续缓存起来
     *
     * @param pageCache
     * @param modelId
     * @return
     */
    public static List<String> getDataTypeDimNums(IPageCache pageCache, Object modelId) {
        return (List<String>) ThreadCache.get("dataTypeDimNums", () -> {
            String dataTypeDimNums = pageCache.get("dataTypeDimNums");
            // Order of sources: the thread cache, then the page cache JSON, then a fresh
            // computation that is stored back in the page cache.
            if (StringUtils.isNotEmpty(dataTypeDimNums)) {
                List<String> numList = (List<String>) ObjectSerialUtil.parseObject(dataTypeDimNums, List.class);
                return numList;
            }
            // The data-type dimensions of the model's settings, extended with every non-system
            // dimension of the model.
            List<String> dims = DataTypeEnum.getDataTypePerSetDims(modelId);
            // 非系统维度也加进去
            Collection<DynamicObject> coll = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number",
                    new QFilter[]{new QFilter("model.id", QCP.equals, modelId),
                            new QFilter("issysdimension", QCP.equals, "0")},
                    null).values();

            coll.forEach(dy ->
                    dims.add(dy.getString("number"))
            );
            pageCache.put("dataTypeDimNums", ObjectSerialUtil.toJson(dims));
            return dims;
        });
    }

    /**
     * 检查补录的单元是否包含非末级成员
     *
     * @param cell
     * @param result
     * @param id
     * @return
     */
    public static boolean checkCellIsUnLeaf(Cell cell, Map<String, Map<String, Map<String, String>>> result, String id) {
        boolean isleaf = false;

        // Returns true as soon as a non-temporary member of the cell resolves to an entry with
        // isleaf "0".
        if (cell.getMemberFromUserObject() != null) {
            Map<String, String> msg = new HashMap<>();

            // Temporary members and members whose dimension has no lookup entries are skipped.
            for (IDimMember mem : cell.getMemberFromUserObject()) {
                if (mem.isTemp()) {
                    continue;
                }

                Map<String, Map<String, String>> dimmap = result.get(mem.getDimension().getNumber());
                if (dimmap == null) {
                    continue;
                }

                // A non-empty id is used as the key for every member; otherwise each member's own
                // number is used.
                if (StringUtils.isNotEmpty(id)) {
                    msg = dimmap.get(id);
                } else {
                    msg = dimmap.get(mem.getNumber());
                }
                // A missing entry ends the check with false, even if a later member would be a
                // non-leaf.
                if (msg == null) {
                    return false;
                }
                String isleafStr = msg.get("isleaf");

                if ((isleafStr != null) && ("0".equals(isleafStr))) {
                    isleaf = true;
                    return isleaf;
                }
            }
        }

        return isleaf;
    }

    /**
     * Gathers display data for the float and fixed dimensions of rows: effective names for the
     * entity dimension, and short names for the others when the float shows short names.
     */
    public static Map<String, Map<String, Map<String, String>>> collectMemMsg(List<Row> rowslimitfix, BasePointInfo bs, long modelId) {


        Map<String, Map<String, Map<String, String>>> result = new HashMap<>(16);


        Map<String, Set<String>> dimnums = new HashMap<>();
        boolean isEntityInRC = false;
        // Floated lines are always collected; fixed lines only when their offset is not -1,
        // meaning they occupy a line in the range.
        for (BasePointInnerLineInfo bn : bs.getBasePointInnerLineInfo()) {
            if (bn.isFloated()) {

                // Notes whether the entity dimension is among them, which triggers the version
                // handling below.
                isEntityInRC = isEntityInRC ? isEntityInRC : DimTypesEnum.ENTITY.getNumber().equals(bn.getDimension().getNumber());
                dimnums.put(bn.getDimension().getNumber(), new HashSet());
                continue;
            }
            if (!bn.isFloated() && bn.getOffset() != -1) {

                isEntityInRC = isEntityInRC ? isEntityInRC : DimTypesEnum.ENTITY.getNumber().equals(bn.getDimension().getNumber());
                dimnums.put(bn.getDimension().getNumber(), new HashSet());
            }
        }
        List<FilterOrgStructParam> params = new ArrayList<>(16);
        String modelnumber = MemberReader.findModelNumberById(modelId);
        Set<String> paramskey = new HashSet<>();
        // Each row adds its value for every collected dimension to that dimension's set.
        for (Row r : rowslimitfix) {
            if (isEntityInRC) {

                String scnum = (String) r.getString(DimTypesEnum.SCENARIO.getNumber());
                String penum = (String) r.getString(DimTypesEnum.PERIOD.getNumber());
                String fynum = (String) r.getString(DimTypesEnum.YEAR.getNumber());
                // Only the first row with a given scenario, period and year concatenation adds a
                // version parameter.
                if (paramskey.add(scnum + penum + fynum)) {

                    long sceneId = BcmThreadCache.findMemberByNum(modelnumber, DimTypesEnum.SCENARIO.getNumber(), scnum).getId();
                    long periodId = BcmThreadCache.findMemberByNum(modelnumber, DimTypesEnum.PERIOD.getNumber(), penum).getId();
                    params.add(new FilterOrgStructParam(modelId, sceneId, fynum, periodId));
                }
            }
            for (Map.Entry<String, Set<String>> entry : dimnums.entrySet()) {
                String numbernum = (String) r.getString(entry.getKey());
                entry.getValue().add(numbernum);
            }
        }
        for (Map.Entry<String, Set<String>> entry : dimnums.entrySet()) {
            String dimnum = entry.getKey();
            Map<String, Map<String, String>> map = new HashMap<>(16);
            if (isEntityInRC && DimTypesEnum.ENTITY.getNumber().equals(dimnum)) {

                // Entity numbers with a short name that is neither empty nor a single space are
                // read from the entity tree by id.
                QFilter qf = new QFilter("number", QCP.in, entry.getValue());
                qf.and(new QFilter("simplename", QCP.not_in, Lists.newArrayList(new String[]{"", " "})));
                QFilter qfmodel = new QFilter("model", "=", Long.valueOf(modelId));
                if (DimensionUtil.isUserDefinedDim(dimnum)) {
                    qfmodel.and("dimension.number", QCP.equals, dimnum);
                }
                // User-defined dimensions are also filtered by dimension number.
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id", new QFilter[]{qf, qfmodel});
                List<Long> ids = (List<Long>) doc.stream().map(d -> Long.valueOf(d.getLong("id"))).collect(Collectors.toList());
                if (!ids.isEmpty()) {

                    // Effective versions for the collected scenario, year and period sets supply
                    // name, number and short name, keyed by number.
                    for (Map.Entry<Long, DynamicObject> objectEntry : EntityVersioningUtil.getEffectiveOrgNameByPY(params, ids).entrySet()) {
                        String name = objectEntry.getValue().getString("name");
                        String number = objectEntry.getValue().getString("number");
                        String simplename = objectEntry.getValue().getString("simplename");
                        Map<String, String> msg = new HashMap<>();
                        msg.put("name", name);
                        msg.put("number", number);
                        msg.put("simplename", simplename);
                        map.put(number, msg);
                    }
                }
            } else {
                // Non-entity dimensions are queried only for the short-name display pattern;
                // otherwise their map stays empty.
                String selectFields = "number,simplename";
                boolean isShowSimpleName = (bs != null && PositionInfo.FloatMemDisplayPattern.SIMPLENAME == bs.getFloatMemDisplayPattern());
                if (isShowSimpleName) {
                    QFilter qf = new QFilter("number", QCP.in, entry.getValue());
                    qf.and(new QFilter("simplename", QCP.not_in, Lists.newArrayList(new String[]{"", " "})));
                    QFilter qfmodel = new QFilter("model", "=", Long.valueOf(modelId));
                    if (DimensionUtil.isUserDefinedDim(dimnum)) {
                        qfmodel.and("dimension.number", QCP.equals, dimnum);
                    }
                    for (DynamicObject obj : QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimnum), selectFields, new QFilter[]{qfmodel, qf})) {
                        String number = obj.getString("number");
                        Map<String, String> msg = new HashMap<>();
                        String simplename = obj.getString("simplename");
                        msg.put("simplename", simplename);
                        map.put(number, msg);
                    }
                }
            }
            // Every collected dimension gets an entry in the result, even when its map is empty.
            result.put(dimnum, map);
        }
        return result;
    }

    /**
     * 我的组织下钻修复简称
     *
     * @param spreadManager
     * @param modelId
     * @return
     */
    public static Map<String, Map<String, Map<String, String>>> collectMemMsg(SpreadManager spreadManager, long modelId) {
        // Collects the numbers of members placed in float cells marked "numberfrom", then reads
        // their names and short names from the my-company tree under the my-company dimension.
        Map<String, Map<String, Map<String, String>>> result = new HashMap<>(16);
        Set<String> mcNumbers = new HashSet<>(16);
        Sheet sheet = spreadManager.getBook().getSheet(0);
        for (PositionInfo info : spreadManager.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo basePointInfo : info.getBasePoints()) {

                RangeModel baseRangeModel = new RangeModel(basePointInfo.getDynaRange());
                int startIndex = basePointInfo.isDirectHoriz() ? baseRangeModel.getX_start().intValue() : baseRangeModel.getY_start();
                int endIndex = basePointInfo.isDirectHoriz() ? baseRangeModel.getX_end().intValue() : baseRangeModel.getY_end().intValue();
                int rangeStartIndex = basePointInfo.isDirectHoriz() ? baseRangeModel.getY_start() : baseRangeModel.getX_start().intValue();
                // Walks the float axis of each base point, taking every inner line with a
                // non-negative offset at the range start plus that offset across the axis.
                for (int i = startIndex; i < endIndex; i++) {
                    for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInfo.getBasePointInnerLineInfo()) {
                        int offset = basePointInnerLineInfo.getOffset();
                        if (offset < 0) {
                            continue;
                        }
                        int index = rangeStartIndex + offset;
                        Cell cell;
                        if (basePointInfo.isDirectHoriz()) {
                            cell = sheet.getCell(index, i);
                        } else {
                            cell = sheet.getCell(i, index);
                        }
                        // Only cells that carry a "numberfrom" marker and a member list are
                        // collected.
                        if (cell.getUserObject("numberfrom") == null || cell.getMemberFromUserObject() == null) {
                            continue;
                        }
                        for (IDimMember member : cell.getMemberFromUserObject()) {
                            mcNumbers.add(member.getNumber());
                        }
                    }
                }

            }
        }

        // No query runs and no entry is added when no member was collected.
        if (!mcNumbers.isEmpty()) {
            QFilter qfmodel = new QFilter("model", "=", Long.valueOf(modelId));
            QFilter qf = new QFilter("number", QCP.in, mcNumbers);
            Map<String, Map<String, String>> map = new HashMap<>(16);
            for (DynamicObject obj : QueryServiceHelper.query("bcm_mycompanymembertree", "number,name,simplename", new QFilter[]{qfmodel, qf})) {
                String number = obj.getString("number");
                String simplename = obj.getString("simplename");
                String name = obj.getString("name");
                Map<String, String> msg = new HashMap<>();
                msg.put("simplename", simplename);
                msg.put("name", name);
                map.put(number, msg);
            }
            result.put(DimTypesEnum.MYCOMPANY.getNumber(), map);
        }


        return result;
    }

    public static Map<String, Map<String, Map<String, String>>> collectMemMsg(String dimNum, Collection<Long> ids, long modelId) {
        // Limits the lookup to the given ids and delegates to the filter overload.
        QFilter qf = new QFilter("id", QCP.in, ids);
        Map<String, Map<String, Map<String, String>>> result = collectMemMsg(dimNum, modelId, qf);
        return result;
    }

    /**
     * Returns dimNum mapped to a number-to-short-name map, for members matching qf whose short
     * name is neither empty nor a single space.
     */
    public static Map<String, Map<String, Map<String, String>>> collectMemMsg(String dimNum, long modelId, QFilter qf) {
        Map<String, Map<String, Map<String, String>>> result = new HashMap<>(16);
        qf.and(new QFilter("simplename", QCP.not_in, Lists.newArrayList(new String[]{"", " "})));
        QFilter qfmodel = new QFilter("model", "=", Long.valueOf(modelId));

        Map<String, Map<String, String>> map = new HashMap<>(16);
        for (DynamicObject obj : QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimNum), "number,simplename", new QFilter[]{qfmodel, qf})) {
            String number = obj.getString("number");
            String simplename = obj.getString("simplename");
            Map<String, String> msg = new HashMap<>();
            msg.put("simplename", simplename);
            map.put(number, msg);
        }
        result.put(dimNum, map);
        return result;
    }


    /**
     * 获取过程，用于获取过程中的数值单元的维度
     *
     * @param spread
     * @return
     */
    public static String getBpNumber(SpreadManager spread) {
        // Page dimensions are read before viewpoint dimensions, so a process member in the
        // viewpoint overrides one in the page.
        List<IDimension> pageAndViewDim = new ArrayList<IDimension>(spread.getFilter().getPageDomain().getDimensions());
        pageAndViewDim.addAll(spread.getFilter().getViewPointDomain().getDimensions());
        String number = null;
        // Within the process dimension the last member iterated wins; the result is null when no
        // process member exists.
        for (IDimension dim : pageAndViewDim) {
            if (DimTypesEnum.PROCESS.getNumber().equals(dim.getNumber())) {
                for (IDimMember mem : dim.getMembers()) {
                    number = mem.getNumber();
                }
            }
        }

        return number;
    }


    /**
     * 获取所有在浮动范围内并没有成员的单元格，不是属于浮动标识列中，清理其值，用于展现时在数值前不显示有成员的提示
     *
     * @param spread
     * @return
     */
    public static List<Map<String, Object>> getNoMemberCellToClear(SpreadManager spread) {
        // Builds client commands that blank cells, covering non-data text in plain areas and float
        // lines that hold no data cells.
        Sheet sheet = spread.getBook().getSheet(0);
        List<String> ranges = new ArrayList<>(16);
        // Only areas without extend info take part in the first pass.
        for (PositionInfo ps : spread.getAreaManager().getPostionInfoSet()) {
            if (ps.getExtendInfo() == null) {
                ranges.add(ps.getAreaRange());
            }
        }

        List<Map<String, Object>> cellValues = new ArrayList<>();
        for (String range : ranges) {
            String startpoint = range.split(":")[0];
            String endpoint = range.split(":")[1];
            int startx = ExcelUtils.pos2X(startpoint);
            int starty = ExcelUtils.pos2Y(startpoint);
            int endx = ExcelUtils.pos2X(endpoint);
            int endy = ExcelUtils.pos2Y(endpoint);

            for (int x = startx; x <= endx; x++) {
                for (int y = starty; y <= endy; y++) {
                    Cell cell = sheet.getCell(y, x);
                    // A cell is cleared when not_cross is absent or false; cells marked true keep
                    // their value, and so do data cells.
                    boolean isclrear_NoCrossMem = (cell.getUserObject("not_cross") != null && !((Boolean) cell.getUserObject("not_cross")).booleanValue());
                    if (cell.getValue() != null && !cell.isMdDataDomain()
                            && (isclrear_NoCrossMem || cell.getUserObject("not_cross") == null) /*不交叉的单元本身有成员，不影响*/) {
                        Map<String, Object> e = new HashMap<>(3);
                        e.put("r", cell.getRow());
                        e.put("c", cell.getCol());
                        e.put("v", null);
                        cellValues.add(e);
                    }
                }
            }
        }

        // Second pass, over every area: a float line with no data cell anywhere across the area is
        // emptied over the base point's range.
        for (PositionInfo ps : spread.getAreaManager().getPostionInfoSet()) {
            String areaRang = ps.getAreaRange();
            String areastartpoint = areaRang.split(":")[0];
            String areaendpoint = areaRang.split(":")[1];
            int areastartx = ExcelUtils.pos2X(areastartpoint);
            int areastarty = ExcelUtils.pos2Y(areastartpoint);
            int areaendx = ExcelUtils.pos2X(areaendpoint);
            int areaendy = ExcelUtils.pos2Y(areaendpoint);
            for (BasePointInfo basePointInfo : ps.getBasePoints()) {
                String range = basePointInfo.getDynaRange();
                int direct = basePointInfo.getDirect();
                String startpoint = range.split(":")[0];
                String endpoint = range.split(":")[1];
                int startx = ExcelUtils.pos2X(startpoint);
                int starty = ExcelUtils.pos2Y(startpoint);
                int endx = ExcelUtils.pos2X(endpoint);
                int endy = ExcelUtils.pos2Y(endpoint);
                // Direct value 1 walks columns and checks each column across the area's rows;
                // other values walk rows and check them across the area's columns.
                if (direct == 1) {
                    for (int x = startx; x <= endx; x++) {
                        boolean isExistFloatMember = false;
                        for (int y = areastarty; y <= areaendy; y++) {
                            Cell cell = sheet.getCell(y, x);
                            if (cell.isMdDataDomain()) {
                                isExistFloatMember = true;
                            }
                        }
                        if (isExistFloatMember) {
                            continue;
                        }
                        for (int y = starty; y <= endy; y++) {
                            clearCellValues(sheet, cellValues, y, x);
                        }
                    }
                } else {
                    for (int y = starty; y <= endy; y++) {
                        boolean isExistFloatMember = false;
                        for (int x = areastartx; x <= areaendx; x++) {
                            Cell cell = sheet.getCell(y, x);
                            if (cell.isMdDataDomain()) {
                                isExistFloatMember = true;
                            }
                        }
                        if (isExistFloatMember) {
                            continue;
                        }
                        for (int x = startx; x <= endx; x++) {
                            clearCellValues(sheet, cellValues, y, x);
                        }
                    }
                }
            }
        }
        return cellValues;
    }

    /**
     * Adds a blank command for a cell only when it has a value, and also clears the value and user
     * objects in the model, unlike the first pass of getNoMemberCellToClear.
     */
    private static void clearCellValues(Sheet sheet, List<Map<String, Object>> cellValues, int y, int x) {
        Cell cell = sheet.getCell(y, x);
        if (cell.getValue() != null) {
            Map<String, Object> e = new HashMap<>(3);
            e.put("r", cell.getRow());
            e.put("c", cell.getCol());
            e.put("v", null);
            cellValues.add(e);
            cell.setValue(null);
            cell.clearAllUserObject();
        }
    }

    /**
     * 缓存需要更新的枚举行列
     *
     * @param r
     * @param c
     * @param pageCache
     * @param updateenumindex
     * @return
     */
    public static List<Integer> addToUpdateEnumindex(int r, int c, IPageCache pageCache, List<Integer> updateenumindex) {
        // Creates the list when null, so callers must keep the returned list.
        if (updateenumindex == null) {
            updateenumindex = new ArrayList<>();
        }
        // Records the column index for horizontal floats and the row index otherwise.
        if (isDirectHoriz(pageCache)) {
            updateenumindex.add(Integer.valueOf(c));
        } else {
            updateenumindex.add(Integer.valueOf(r));
        }
        return updateenumindex;
    }

    /**
     * 对枚举的行或者列进行更新
     *
     * @param plugin
     * @param updateenumindex
     */
    public static void UpdateEnumByindex(AbstractMultiReportPlugin plugin, List<Integer> updateenumindex, String range) {

        IPageCache pageCache = plugin.getPageCache();
        if (updateenumindex != null) {
            // A null list does nothing; otherwise the indices are passed as columns for horizontal
            // floats and as rows for vertical ones.
            if (isDirectHoriz(pageCache)) {

                EnumStyleCellUtils.setEnumStyleCell(plugin, pageCache, null, updateenumindex, range);
            } else {

                EnumStyleCellUtils.setEnumStyleCell(plugin, pageCache, updateenumindex, null, range);
            }
        }
    }

    /**
     * 获取浮动的区域,因为Selector可能横跨多个浮动打点区域
     *
     * @param spmodel
     * @param index   选中范围的行列索引(浮动行或列)
     * @return
     */
    public static RangeModel getFloatEffRange(SpreadManager spmodel, List<Integer> index) {
        // index must be non-empty and sorted ascending: its first element picks the area, and its
        // first and last elements bound the range.
        int first = index.get(0).intValue();
        boolean isH = DynamicUtils.isDirectHoriz(spmodel);
        String rangeArea = "";
        // The first area containing the first index is used; if none contains it, an empty range
        // string goes to RangeModel.
        for (PositionInfo p : spmodel.getAreaManager().getPostionInfoSet()) {
            String area = p.getAreaRange();
            boolean match = isH ? SpreadAreaUtil.isColInArea(first, area) : SpreadAreaUtil.isRowInArea(first, area);
            if (match) {
                rangeArea = area;
                break;
            }
        }
        RangeModel areaRange = new RangeModel(rangeArea);
        RangeModel floatrange;
        // The range runs along the float axis from the first index to the last and spans the whole
        // area across. For example, a vertical float in "B3:F20" with indices [5,6,7] gives rows 5
        // to 7 over columns B to F.
        if (isH) {
            floatrange = new RangeModel(Integer.valueOf(index.get(0).intValue()), Integer.valueOf(index.get(index.size() - 1).intValue()), areaRange.getY_start(), areaRange.getY_end());
        } else {
            floatrange = new RangeModel(areaRange.getX_start(), areaRange.getX_end(), Integer.valueOf(index.get(0).intValue()), Integer.valueOf(index.get(index.size() - 1).intValue()));
        }
        return floatrange;
    }

    /**
     * 形成行列命令所对应的范围(方向也要根据命令中的来,因为页面浮动表有明细行命令)
     *
     * @param sp
     * @param commands
     * @return
     */
    public static List<RangeModel> getRangeByCommands(SpreadManager sp, List<Map<String, Object>> commands) {
        // Uses column indices for horizontal floats and row indices otherwise; duplicate indices
        // collapse in the set.
        String sign = DynamicUtils.isDirectHoriz(sp) ? "c" : "r";
        Set<Integer> ir = new HashSet<>();
        commands.forEach(m -> ir.add((Integer) m.get(sign)));
        HashMap<String, List<Integer>> areas = new HashMap<>();
        boolean isH = DynamicUtils.isDirectHoriz(sp);
        for (Integer integer : ir) {
            int i = integer.intValue();
            String rangeArea = "";
            for (PositionInfo p : sp.getAreaManager().getPostionInfoSet()) {
                String area = p.getAreaRange();
                boolean match = isH ? SpreadAreaUtil.isColInArea(i, area) : SpreadAreaUtil.isRowInArea(i, area);
                if (match) {
                    rangeArea = area;
                    break;
                }
            }
            // Indices outside every area are dropped; the others are grouped by the area that
            // contains them.
            if (StringUtils.isNotEmpty(rangeArea)) {
                if (!areas.containsKey(rangeArea)) {
                    areas.put(rangeArea, new ArrayList<>());
                }
                ((List) areas.get(rangeArea)).add(Integer.valueOf(i));
            }
        }

        List<RangeModel> rangeModels = new ArrayList<>(areas.size());
        for (List<Integer> area : areas.values()) {
            // Each group is sorted and turned into one range from its lowest to its highest index,
            // so [5,9] covers 5 to 9, gaps included.
            area.sort(Comparator.comparingInt(o -> o.intValue()));
            rangeModels.add(getFloatEffRange(sp, area));
        }

        return rangeModels;
    }

    /**
     * 当F7-Back事件时，因为可能会选中多个浮动行或者列(多空值单元格),需要根据这些确定True range，因为这时插入多个打点行列，故打点行列对应的单元格也是多个
     *
     * @param sp
     * @param seletor 由于可能选中多个NULL单元，导致startRow,EndRow两个参数不可靠，只能是其中的一个，故需要传入对应的结果集，供构建行列使用
     * @param result
     * @return
     */
    public static RangeModel getRangeForF7Back(SpreadManager sp, SpreadSelector seletor, Object result) {
        //控制行列index
        List<Integer> ir = new ArrayList<>(16);

        // Builds consecutive indices from the selection start, one per selected row. For example,
        // a start of 4 with 3 selected rows gives [4,5,6]; anything other than a row collection
        // counts as one.
        int startindex = DynamicUtils.isDirectHoriz(sp) ? seletor.getStartCol() : seletor.getStartRow();
        int size = 1;
        if (result instanceof ListSelectedRowCollection) {
            size = ((ListSelectedRowCollection) result).size();
        }
        for (int i = 0; i < size; i++) {
            ir.add(Integer.valueOf(startindex));
            startindex++;

        }

        RangeModel rangeModel = getFloatEffRange(sp, ir);
        return rangeModel;
    }

    /**
     * 提示
     *
     * @param plugin
     */
    public static void showTip2(AbstractMultiReportPlugin plugin) {
        // Shows the non-blocking warning that data typed without a float member is not stored.
        plugin.getView().showTipNotification(ResManager.loadKDString("请输入浮动成员，否则该数据不会存储。", "FloatLogicImpl_0", "fi-bcm-formplugin", new Object[0]));
    }


    /**
     * 隐藏区域
     *
     * @param sm
     * @param key
     * @param proxy
     * @param isHide
     */
    public static void hideArea(SpreadManager sm, String key, IClientViewProxy proxy, boolean isHide) {
        // Unknown keys leave the list empty; bar_floatarea and bar_allfloat select the same
        // indices.
        List<Integer> areas = new ArrayList<>(16);
        int[] row = new int[0];
        int[] col = new int[0];
        switch (key) {
            case "bar_txtfloat":
                areas = getHideTXTFloat(sm);
                break;
            case "bar_nullzerofloat":
                areas = getHideNullOrZeroFloat(sm);
                break;
            case "bar_floatarea":
                areas = getHideFloatArea(sm);
                break;
            case "bar_allfloat":
                areas = getHideFloatArea(sm);
                break;
            default:
                break;
        }

        // isHorizon 1 applies the indices to columns and 2 to rows; both client calls still run,
        // one of them with an empty array.
        if (sm.isHorizon() == 1) {
            col = areas.stream().mapToInt(Integer::intValue).toArray();
        } else if (sm.isHorizon() == 2) {
            row = areas.stream().mapToInt(Integer::intValue).toArray();
        }

        SpreadEasyInvoker.setRowsVisble(proxy, "report", row, isHide);
        SpreadEasyInvoker.setColumnVisble(proxy, "report", col, isHide);

    }


    /**
     * 获取文本类型的打点区域
     *
     * @param sm
     * @return
     */
    public static List<Integer> getHideTXTFloat(SpreadManager sm) {
        //匹配满足条件的区域索引
        List<Integer> matchRows = new ArrayList<>(16);
        // A data cell matches when its value is null, a String or a Character, so a line is hidden
        // when none of its data cells holds a number or other value.
        Predicate<Cell> matchTxt = c -> !(c.getValue() == null || (c.getValue() instanceof String) || (c.getValue() instanceof Character)) ? false : true;
        //含有行列打点,取打点所在的范围.
        for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
            // Areas without base points have no float lines and are skipped.
            if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
                continue;
            }
            // Vertical floats yield row indices and horizontal floats yield column indices.
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                Point start = ExcelUtils.pos2Point(basePointInfo.getDynaRange().split(":")[0]);
                Point end = ExcelUtils.pos2Point(basePointInfo.getDynaRange().split(":")[1]);
                if (!basePointInfo.isDirectHoriz()) {
                    matchRows.addAll(getMatchRowArea(sm, start.y, end.y, matchTxt));
                } else {
                    matchRows.addAll(getMatchColArea(sm, start.x, end.x, matchTxt));
                }
            }
        }
        return matchRows;
    }


    /**
     * 获取空或零的行列区域
     *
     * @param sm
     * @return
     */
    public static List<Integer> getHideNullOrZeroFloat(SpreadManager sm) {

        //匹配满足条件的区域索引
        List<Integer> matchRows = new ArrayList<>(16);
        // Matches null values and numbers equal to zero under BigDecimal comparison, so 0, 0.0 and
        // 0.00 all match; non-numeric strings do not.
        Predicate<Cell> matchNullOrZero = c -> !(c.getValue() == null || ((c.getValue() instanceof Number) && TypeConversionUtils.objToBigDecimal(c.getValue()).compareTo(BigDecimal.ZERO) == 0)) ? false : true;
        //含有行列打点,取打点所在的范围.
        for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
                continue;
            }
            // Same walk over base-point ranges as getHideTXTFloat, with the null-or-zero test.
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                Point start = ExcelUtils.pos2Point(basePointInfo.getDynaRange().split(":")[0]);
                Point end = ExcelUtils.pos2Point(basePointInfo.getDynaRange().split(":")[1]);
                if (!basePointInfo.isDirectHoriz()) {
                    matchRows.addAll(getMatchRowArea(sm, start.y, end.y, matchNullOrZero));
                } else {
                    matchRows.addAll(getMatchColArea(sm, start.x, end.x, matchNullOrZero));
                }
            }
        }
        return matchRows;
    }


    /**
     * 获取所有浮动打点的行列区域
     *
     * @param sm
     * @return
     */
    public static List<Integer> getHideFloatArea(SpreadManager sm) {

        //匹配满足条件的区域索引
        List<Integer> matchRows = new ArrayList<>(16);
        //含有行列打点,取打点所在的范围.
        for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
            // Every index of every base-point range is returned whatever the cell contents;
            // overlapping ranges give repeated indices.
            if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
                continue;
            }
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                Point start = ExcelUtils.pos2Point(basePointInfo.getDynaRange().split(":")[0]);
                Point end = ExcelUtils.pos2Point(basePointInfo.getDynaRange().split(":")[1]);
                if (!basePointInfo.isDirectHoriz()) {
                    for (int i = start.y; i <= end.y; i++) {
                        matchRows.add(Integer.valueOf(i));
                    }
                } else {
                    for (int i = start.x; i <= end.x; i++) {
                        matchRows.add(Integer.valueOf(i));
                    }
                }
            }
        }
        return matchRows;
    }


    /**
     * 通过指定范围的行里的区域所有单元格值比对的结果,获取所有比对成功的行索引.
     *
     * @param sm
     * @param startIndex 行开始索引
     * @param endIndex   行结束索引
     * @param matcher    匹配器(代表某一个单元格的判断逻辑)
     * @return 满足条件的行索引
     */
    private static List<Integer> getMatchRowArea(SpreadManager sm, int startIndex, int endIndex, Predicate<Cell> matcher) {
        // A row matches when all of its data cells pass the matcher, so a row with no data cells
        // matches too.
        List<Integer> matchRows = new ArrayList<>(16);

        for (int i = startIndex; i <= endIndex; i++) {
            // The Recorder lets the lambda report a failure; once it is false, the remaining cells
            // are skipped.
            final Recorder<Boolean> allMatch = new Recorder(true);
            if (!allMatch.getRecord()) {
                continue;
            }

            // Non-data cells are ignored, so labels and member cells on the row never stop a
            // match.
            sm.getBook().getSheet(0).iteratorRowRangeCells(i, i, false, c -> {

                if (!c.isMdDataDomain()) {
                    return;
                }
                if (!allMatch.getRecord()) {
                    return;
                }
                if (!matcher.test(c)) {
                    allMatch.setRecord(Boolean.FALSE);
                }
            });
            if (allMatch.getRecord()) {
                matchRows.add(Integer.valueOf(i));
            }
        }
        return matchRows;
    }


    /**
     * 通过指定范围的列里的区域所有单元格值比对的结果,获取所有比对成功的行列索引.
     *
     * @param sm
     * @param startIndex 列开始索引
     * @param endIndex   列结束索引
     * @param matcher    匹配器(代表某一个单元格的判断逻辑)
     * @return 满足条件的列索引
     */
    private static List<Integer> getMatchColArea(SpreadManager sm, int startIndex, int endIndex, Predicate<Cell> matcher) {
        // Column counterpart of getMatchRowArea with the same all-cells rule.
        List<Integer> matchRows = new ArrayList<>(16);

        for (int i = startIndex; i <= endIndex; i++) {
            final Recorder<Boolean> allMatch = new Recorder(true);
            if (!allMatch.getRecord()) {
                continue;
            }
            // Only data cells of the column are tested.
            sm.getBook().getSheet(0).iteratorColRangeCells(i, i, false, c -> {
                if (!c.isMdDataDomain()) {
                    return;
                }
                if (!allMatch.getRecord()) {
                    return;
                }
                if (!matcher.test(c)) {
                    allMatch.setRecord(Boolean.FALSE);
                }
            });
            if (allMatch.getRecord()) {
                matchRows.add(Integer.valueOf(i));
            }
        }
        return matchRows;
    }


    /**
     * 获取超出原浮动范围时,成员和数值是否存在差异的范围.需要一起进行隐藏处理
     *
     * @param sm
     * @param positionInfo
     * @param basePointInfo
     * @return
     */
    public static List<Integer> getHasMemNotValueRC_OutOriRange(SpreadManager sm, PositionInfo positionInfo, BasePointInfo basePointInfo) {
        //匹配满足条件的区域索引
        List<Integer> matchRows = new ArrayList<>(16);
        // Works only on the part of the dynamic range beyond its original size; the lines found
        // there are hidden together.
        boolean isRowFloat = !basePointInfo.isDirectHoriz();
        RangeModel floatRange = new RangeModel(basePointInfo.getDynaRange());
        RangeModel datarange = new RangeModel(positionInfo.getAreaRange());
        RangeModel floatAreaDataRange = new RangeModel(basePointInfo.getOriginalDynaRange());
        RangeModel floatDataRange;

        if (isRowFloat) {
            // For example, an original range of 3 rows and a current range from row 10 to row 20
            // give extra rows 13 to 20 over the area's columns; no extra row yields an empty list.
            int floatSize = floatAreaDataRange.getRowSize();
            int startFloatRow = floatRange.getY_start() + floatSize;
            int endFloatRow = floatRange.getY_end();

            int startDataRangeCol = datarange.getX_start();
            int endDataRangeCol = datarange.getX_end();
            floatDataRange = new RangeModel(startDataRangeCol, endDataRangeCol, startFloatRow, endFloatRow);
            if (floatDataRange.getRowSize().intValue() < 1) {
                return matchRows;
            }
        } else {
            // Column counterpart: extra columns beyond the original width, over the area's rows.
            int floatSize = floatAreaDataRange.getColSize();
            int startFloatCol = floatRange.getX_start() + floatSize;
            int endFloatCol = floatRange.getX_end();

            int startDataRangeRow = datarange.getY_start();
            int endDataRangeRow = datarange.getY_end();
            floatDataRange = new RangeModel(startFloatCol, endFloatCol, startDataRangeRow, endDataRangeRow);
            if (floatDataRange.getColSize().intValue() < 1) {
                return matchRows;
            }
        }

        // When float members are shown, the whole current range is checked for lines without
        // members; otherwise the extra part is checked for lines without values.
        if (basePointInfo.getShowFloatMember(positionInfo)) {
            //成员显示时,进行成员检查
            matchRows.addAll(matchNotHasMemRC(sm, floatRange, isRowFloat));
        } else {
            //成员不展示,取有成员但没有值的区域
            matchRows.addAll(matchHasMemNotValueRC(sm, floatDataRange, isRowFloat));
        }

        return matchRows;
    }

    /**
     * 获取浮动要素范围内有成员但没有值的单元自动隐藏
     *
     * @param sm
     * @param floatDataRange
     * @return
     */
    public static List<Integer> matchHasMemNotValueRC(SpreadManager sm, RangeModel floatDataRange, boolean isRow) {
        // A cell counts as empty when its value is null, or when it is a non-data cell with a
        // formula, so member or formula cells without data still allow hiding.
        Predicate<Cell> matchNullOrZero = c -> {
            if (c.getValue() == null || (!c.isMdDataDomain() && c.getFormula() != null)) {
                return true;
            } else {
                return false;
            }
        };

        List<Integer> matchRows = new ArrayList<>(16);

        // For rows the outer loop walks rows and scans each row's columns; for columns the roles
        // are swapped.
        int startIndex = isRow ? floatDataRange.getY_start() : floatDataRange.getX_start();
        int endIndex = isRow ? floatDataRange.getY_end() : floatDataRange.getX_end();
        int startLoopIndex = isRow ? floatDataRange.getX_start() : floatDataRange.getY_start();
        int endLoopindex = isRow ? floatDataRange.getX_end() : floatDataRange.getY_end();

        // A line is kept only when every cell in it is empty in that sense.
        for (int i = startIndex; i <= endIndex; i++) {
            final Recorder<Boolean> allMatch = new Recorder(true);
            Consumer<Cell> consumer = (c) -> {
                if (!allMatch.getRecord()) {
                    return;
                }
                if (!matchNullOrZero.test(c)) {
                    allMatch.setRecord(Boolean.FALSE);
                }
            };

            if (isRow) {
                sm.getBook().getSheet(0).iteratorRangeCells(i, i, startLoopIndex, endLoopindex, false, consumer);
            } else {
                sm.getBook().getSheet(0).iteratorRangeCells(startLoopIndex, endLoopindex, i, i, false, consumer);
            }

            if (allMatch.getRecord()) {
                matchRows.add(Integer.valueOf(i));
            }
        }
        return matchRows;
    }

    /**
     * 获取浮动有数值但是超出的范围并没有成员且不是底层显示的暂时不显示
     *
     * @param sm
     * @param floatRange
     * @return
     */
    public static List<Integer> matchNotHasMemRC(SpreadManager sm, RangeModel floatRange, boolean isRow) {
        // A cell matches when it has no non-null member objects, so a line is kept only when none
        // of its cells holds a member.
        Predicate<Cell> matchNull = c -> c.getNotNullMemberUserObject().isEmpty();
        //匹配满足条件的区域索引
        List<Integer> matchRows = new ArrayList<>(16);

        // Same axis mapping as matchHasMemNotValueRC, over the given range.
        int startIndex = isRow ? floatRange.getY_start() : floatRange.getX_start();
        int endIndex = isRow ? floatRange.getY_end() : floatRange.getX_end();
        int startLoopIndex = isRow ? floatRange.getX_start() : floatRange.getY_start();
        int endLoopindex = isRow ? floatRange.getX_end() : floatRange.getY_end();

        // One Recorder per line; once a cell holds a member, the rest of the line is skipped.
        for (int i = startIndex; i <= endIndex; i++) {
            final Recorder<Boolean> allMatch = new Recorder(true);
            Consumer<Cell> consumer = (c) -> {
                if (!allMatch.getRecord()) {
                    return;
                }
                if (!matchNull.test(c)) {
                    allMatch.setRecord(Boolean.FALSE);
                }
            };

            if (isRow) {
                sm.getBook().getSheet(0).iteratorRangeCells(i, i, startLoopIndex, endLoopindex, false, consumer);
            } else {
                sm.getBook().getSheet(0).iteratorRangeCells(startLoopIndex, endLoopindex, i, i, false, consumer);
            }

            if (allMatch.getRecord()) {
                matchRows.add(Integer.valueOf(i));
            }
        }

        return matchRows;
    }

    /**
     * @param sm
     * @param floatDataRange
     * @param isRow
     * @return 有数值存在的行或者列(根据是否是数据行列获取, 并不隐藏)
     */
    public static List<Integer> matchHasDataRC(SpreadManager sm, RangeModel floatDataRange, boolean isRow) {

        // Selects lines that contain at least one data cell; this is the reverse of the all-cells
        // rule used above.
        Predicate<Cell> matchHasData = c -> c.isMdDataDomain();
        //匹配满足条件的区域索引
        List<Integer> matchRows = new ArrayList<>(16);

        int startIndex = isRow ? floatDataRange.getY_start() : floatDataRange.getX_start();
        int endIndex = isRow ? floatDataRange.getY_end() : floatDataRange.getX_end();
        int startLoopIndex = isRow ? floatDataRange.getX_start() : floatDataRange.getY_start();
        int endLoopindex = isRow ? floatDataRange.getX_end() : floatDataRange.getY_end();

        for (int i = startIndex; i <= endIndex; i++) {
            // The Recorder starts false and flips to true at the first data cell, after which the
            // remaining cells are skipped.
            final Recorder<Boolean> allMatch = new Recorder(false);
            Consumer<Cell> consumer = (c) -> {
                if (allMatch.getRecord()) {
                    return;
                }
                if (matchHasData.test(c)) {
                    allMatch.setRecord(Boolean.TRUE);
                }
            };

            if (isRow) {
                sm.getBook().getSheet(0).iteratorRangeCells(i, i, startLoopIndex, endLoopindex, false, consumer);
            } else {
                sm.getBook().getSheet(0).iteratorRangeCells(startLoopIndex, endLoopindex, i, i, false, consumer);
            }

            if (allMatch.getRecord()) {
                matchRows.add(Integer.valueOf(i));
            }
        }

        return matchRows;
    }
}
