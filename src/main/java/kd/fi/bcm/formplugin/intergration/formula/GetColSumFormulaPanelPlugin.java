/*
 * Builds a dynamic panel with one text field for each dimension field of the extended model passed
 * as "extModelId". It lets the user choose a member range for each dimension. Clicking a field
 * opens a modal multi-member selector. Its close callback writes a readable summary into the field
 * and stores the selected members as JSON in the page cache, keyed by the field's sign. The
 * "dimScope" parameter can pre-fill the same fields and cache entries. The page cache is the
 * shared state: DIM_FIELDS holds the dimension fields, and each field sign holds its selection. On
 * a "getDimScope" message, dealMsg collects those cached selections by dimension number and sends
 * them back to the requesting page.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.exchangeRate.BasedataEditSingleMemberF7Ext;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

import org.apache.commons.lang.StringUtils;

/**
 * 公式编辑器获取列 sum FormPlugin.
 */
public class GetColSumFormulaPanelPlugin extends AbstractBaseFormPlugin implements DynamicPage, SubPage {

    /**
     * Used both as the area key and as the prefix of every field sign. propertyChanged relies on
     * this prefix to recognise the dimension fields.
     */
    public static final String MD_FILED_PANEL = "mdfieldpanel";
    /**
     * Page cache key for the serialised dimension field list. afterCreateNewData writes it and
     * getDimFields reads it.
     */
    private static String DIM_FIELDS = "DIM_FIELDS";

    @Override
    public void initialize() {
        super.initialize();
        // Rebinds the control mapping of the page stored for this view, so the dynamically added
        // fields are recognised again on each request.
        if (getPage(getView()) != null)
            getPage(getView()).bindCtrlMapping(getView());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (getPage(getView()) != null) {
            Element c = getPage(getView()).findElementBySign(key);
            // Only clicks whose key matches an element sign on the dynamic page open the member
            // selector. Other controls pass through to the base handler.
            if (c != null) {
                if (TextEditElement.class.isAssignableFrom(c.getClass())) {
                    showMulTiF7(key, (TextEditElement) c);
                }
            }
        }


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 用户可能对维度范围进行清空,要对缓存做更新或清空处理
        String name = e.getProperty().getName();
        if (name.startsWith(MD_FILED_PANEL)) {
            // Only the first change in the change set is inspected. When the field is emptied, the
            // cached member list for that sign is cleared so dealMsg stops reporting it.
            if (StringUtils.isEmpty((String) e.getChangeSet()[0].getNewValue()))
                this.getPageCache().put(name, null);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parameter is cast to Long, so the caller must pass a Long id here.
        Object extModelId = this.getView().getFormShowParameter().getCustomParam("extModelId");
        if (extModelId != null) {

            ExtendsModel extendsModel = new ExtendsModel((Long) extModelId);
            List<DimFieldEntry> dimFieldEntry = extendsModel.getDimFieldEntry();
            //缓存取数维度字段，用于获取所属模型维度的范围定义
            this.getPageCache().put(DIM_FIELDS, toByteSerialized(dimFieldEntry));
            Page page = new Page();
            Area area = new Area(MD_FILED_PANEL);
            int i = 0;
            for (DimFieldEntry dimField : dimFieldEntry) {
                String number = dimField.getDimension().getNumber();
                // The dimension number is resolved to an id within the current model. That id
                // becomes the element's entity, and showMulTiF7 later passes it as "dimensionid".
                Long dimId = MemberReader.getDimensionIdByNum(getModelId(), number);
                String name = MemberReader.getDimensionNameById(dimId);
                //左对齐
                Margin margin = new Margin();
                margin.setLeft("30px");
                margin.setRight("10px");
                margin.setBottom("22px");
                Style style = new Style();
                style.setMargin(margin);
                // The element sign doubles as the control key, the close callback action id and
                // the page cache key for that dimension's selection.
                TextEditElement element = new TextEditElement(name, buildF7Sign(MD_FILED_PANEL, number), String.valueOf(dimId));
                element.setNumber(number);
                element.setStyle(style);
                //标签字体调整12px
                element.setFontSize(12);
                area.addElement(element);
                i++;
            }
            page.addArea(area);
            // The page is stored for the view before it is rendered. initialize, click,
            // onGetControl and closedCallBack all look elements up through it.
            setPage(getView(), page);
            page.updatePage(getView());
        }
        // 加载维度过滤列表信息
        Object dimScopeStr = this.getView().getFormShowParameter().getCustomParam("dimScope");
        if (dimScopeStr != null) {
            // The parameter maps a dimension number to a list of member maps. Each member map
            // carries at least "scope" and "name", the same shape that closedCallBack caches.
            Map<String, List<Map<String, String>>> dimScope = (Map<String, List<Map<String, String>>>) deSerializedBytes(dimScopeStr.toString());
            for (Map.Entry<String, List<Map<String, String>>> entry : dimScope.entrySet()) {
                //缓存列表信息
                this.getPageCache().put(buildF7Sign(MD_FILED_PANEL, entry.getKey()), SerializationUtils.toJsonString(entry.getValue()));
                //显示列表名称，下拉框
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < entry.getValue().size(); i++) {
                    // A VALUE_10 scope shows just the member name. Any other scope appends the
                    // localised connector and the range name, so two members render as
                    // "name1,name2<connector><range>".
                    RangeEnum rangeEnum = RangeEnum.getRangeByVal(Integer.parseInt(entry.getValue().get(i).get("scope")));
                    if (rangeEnum == RangeEnum.VALUE_10) {
                        sb.append(entry.getValue().get(i).get("name")).append(',');
                    } else {
                        sb.append(entry.getValue().get(i).get("name")).append(ResManager.loadKDString("的", "ChechedBasicInfoPlugin_5", "fi-bcm-formplugin", new Object[0])).append(rangeEnum.getName()).append(',');
                    }
                }
                setValue(buildF7Sign(MD_FILED_PANEL, entry.getKey()), sb.substring(0, sb.length() - 1));
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (getPage(getView()) != null) {
            Element c = getPage(getView()).findElementBySign(e.getKey());
            if (c != null) {
                // A TextEdit is created for each dynamic element, with this plugin as its click
                // listener. This is what routes clicks on the generated fields to click().
                if (TextEditElement.class.isAssignableFrom(c.getClass())) {
                    TextEdit edit = new TextEdit();
                    edit.setKey(e.getKey());
                    edit.setModel(getModel());
                    edit.setView(getView());
                    edit.addClickListener(this);
                    e.setControl(edit);
                }

            }
        }
        String ctrlKey = e.getKey();
        // The currency field excludes members numbered EC, PC and DC. The filter is set if none
        // exists, and otherwise combined with the existing one.
        if ("currency".equals(ctrlKey)) {
            Control control = cacheControls.get(ctrlKey);
            if (control instanceof BasedataEdit) {
                QFilter customFilter = ((BasedataEditSingleMemberF7Ext) control).getCustomFilter();
                QFilter numFilter = new QFilter("number", "not in", new String[]{"EC", "PC", "DC"});
                if (customFilter == null) {
                    ((BasedataEditSingleMemberF7Ext) control).setCustomFilter(numFilter);
                } else {
                    ((BasedataEditSingleMemberF7Ext) control).getCustomFilter().and(new QFilter("number", "not in", new String[]{"EC", "PC", "DC"}));
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        // The action id is the field sign given to the CloseCallBack in showMulTiF7, so it
        // identifies which field the selection belongs to.
        String key = cb.getActionId();
        Element c = getPage(getView()).findElementBySign(key);
        if (c != null) {
            if (TextEditElement.class.isAssignableFrom(c.getClass())) {
                DynamicObjectCollection doc = (DynamicObjectCollection) cb.getReturnData();
                if (doc != null) {
                    StringBuilder sb = new StringBuilder();
                    List<Map<String, String>> list = new ArrayList<>(doc.size());
                    Object[] ids = new Object[doc.size()];
                    // Each returned row is read by column position: 2 is number, 3 is name, 4 is
                    // id, 5 is scope and 6 is pid.
                    for (int i = 0; i < doc.size(); i++) {
                        ids[i] = doc.get(i).get(4);
                        Map<String, String> map = new HashMap<>();
                        String id = doc.get(i).get(4).toString();
                        String name = doc.get(i).get(3).toString();
                        map.put("id", id);
                        map.put("scope", ((DynamicObject) doc.get(i)).get(5).toString());
                        map.put("number", ((DynamicObject) doc.get(i)).get(2).toString());
                        map.put("name", name);
                        // 维度成员上的pid字段
                        map.put("pid", ((DynamicObject) doc.get(i)).get(6).toString());
                        if (RangeEnum.getRangeByVal(doc.get(i).getInt(5)) == RangeEnum.VALUE_10) {
                            sb.append(doc.get(i).get(3).toString()).append(',');
                        } else {
                            sb.append(doc.get(i).get(3).toString()).append(ResManager.loadKDString("的", "ChechedBasicInfoPlugin_5", "fi-bcm-formplugin", new Object[0]))
                                    .append(RangeEnum.getRangeByVal(doc.get(i).getInt(5)).getName()).append(',');
                        }
                        list.add(map);
                    }
                    // An empty selection clears both the field and its cache entry. Otherwise the
                    // summary is shown without its trailing comma, and the list is cached as JSON.
                    if (StringUtils.isEmpty(sb.toString())) {
                        getModel().setValue(key, "");
                        getPageCache().put(key, null);
                    } else {
                        setValue(key, sb.substring(0, sb.length() - 1));
                        // The JSON list has the same shape as a "dimScope" entry, so dealMsg can
                        // return it in either case.
                        getPageCache().put(key, SerializationUtils.toJsonString(list));
                    }
                }
            }
        }
    }

    private void showMulTiF7(String key, TextEditElement c) {
        FormShowParameter para = new FormShowParameter();
        // The intercompany dimension opens its own selector form. Every other dimension uses the
        // base multi-member selector.
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(c.getNumber())) {
            para.setFormId("bcm_mulmemberf7_tem_ic");
        } else {
            para.setFormId("bcm_mulmemberf7base_tem");
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        // The model id is placed in the page cache before the selector opens.
        getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("dimensionid", c.getEntity());
        params.put("sign", key);
        // Only these five range values are offered in the selector.
        int[] scopes = new int[5];
        scopes[0] = RangeEnum.VALUE_10.getValue();
        scopes[1] = RangeEnum.VALUE_20.getValue();
        scopes[2] = RangeEnum.VALUE_40.getValue();
        scopes[3] = RangeEnum.VALUE_50.getValue();
        scopes[4] = RangeEnum.VALUE_90.getValue();
        params.put("showScopes", ObjectSerialUtil.toByteSerialized(scopes));
        para.setCustomParams(params);
        para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "ChechedBasicInfoPlugin_6",
                "fi-bcm-formplugin", new Object[0]), c.getName()));
        // The field sign is used as the action id, so closedCallBack can find the element that
        // opened the selector.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);
    }


    private String buildF7Sign(String type, String number) {
        // Lower-casing with a fixed locale keeps signs the same on every server locale. For
        // example, "mdfieldpanel" plus "AB" gives "mdfieldpanelab".
        return (type + number).toLowerCase(Locale.ENGLISH);
    }

    @Override
    public void dealMsg(CommandParam com) {
        String operation = com.getOperation();
        if ("getDimScope".equals(operation)) {
            // 构建维度范围
            List<DimFieldEntry> dimFields = getDimFields();
            // 处理后返回
            Map<String, List<Map<String, String>>> res = new HashMap(16);
            dimFields.forEach(mdField -> {
                // 维度面板筛选面板
                String key = buildF7Sign(MD_FILED_PANEL, mdField.getDimension().getNumber());
                String json = getPageCache().get(key);
                // Returning from the lambda skips dimensions that have no cached selection. Only
                // dimensions with a range are included in the reply.
                if (StringUtils.isEmpty(json)) {
                    return;
                }
                List<Map<String, String>> list = SerializationUtils.fromJsonString(json, List.class);
                res.put(mdField.getDimension().getNumber(), list);
            });
            // The reply carries the collected map under the "sendDimScope" operation.
            CommandParam backCommand = new CommandParam("bcm_getcolsumpanel", "bcm_getcolsumformula", "sendDimScope", res);
            sendMsg(getView(), backCommand);
        }
    }

    public List<DimFieldEntry> getDimFields() {
        // If no "extModelId" was given, nothing was cached under DIM_FIELDS, and an empty list is
        // returned.
        if (StringUtils.isEmpty(getPageCache().get(DIM_FIELDS))) {
            return Collections.emptyList();
        }
        return (List<DimFieldEntry>) deSerializedBytes(getPageCache().get(DIM_FIELDS));
    }
}
