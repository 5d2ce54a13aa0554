package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.util.CheckedFormulaUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExpressionServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormulaServiceHelper;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.AdjustCatalogUtil;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * 对账模板编辑页面
 */
public class CheckTmplEditPlugin extends AbstractBaseFormPlugin implements EntryGridBindDataListener {
    /**
     * Operation and toolbar keys: "save" and "copy" match the operate keys switched on in
     * afterDoOperation, as do the new, move and delete entry keys below.
     */
    private static final String btn_save = "save";// 保存
    private static final String btn_copy = "copy";// 复制
    private static final String btn_addline = "newentry";// 新增行
    private static final String ctl__moveup = "moveentryup";// 向上移动
    private static final String ctl_movedomn = "moveentrydown";// 向下移动
    private static final String ctl_deleteentry = "deleteentry";// 删除行
    /**
     * Entry-grid field keys. Where a check-side key has an elimination counterpart, that
     * counterpart usually begins with "elim", which lets clearSignData, getSignCollection,
     * setDetailScope and click tell the two sides apart by prefix.
     */
    private static final String ctl_account = "account";// 科目
    private static final String ctl_accounttree = "accounttree";// 科目
    private static final String ctl_changetype = "changetype";// 变动类型
    private static final String ctl_datasort = "datasort";// 数据分类
    private static final String ctl_multigaap = "multigaap";// 准则
    private static final String ctl_elim_changetype = "elim_changetype";// 变动类型
    private static final String ctl_elim_datasort = "elim_datasort";// 数据分类
    private static final String ctl_elim_multigaap = "elim_multigaap";// 准则
    private static final String ctl_company = "company";// 往来组织
    private static final String ctl_elim_company = "elimcompany";// 往来组织
    private static final String ctl_entryentity = "entryentity";// 对账分录
    private static final String ctl_elim_account = "elim_account";// 科目
    private static final String ctl_elim_accounttree = "elimaccounttree";// 科目
    /**
     * dc and elimdc hold the two sides' direction; beforeDoSave overwrites elimdc with dc on every
     * row unless the header flag "issingledc" is set.
     */
    private static final String ctl_dc = "dc";
    private static final String ctL_elimdc = "elimdc";// 方向
    private static final String ctl_diffitem = "diffitem";
    private static final String ctl_mycompany = "mycompany";
    private static final String ctl_elim_mycompany = "elim_mycompany";
    private static final String ctl_audittrail = "audittrail";
    private static final String ctl_elim_audittrail = "elimaudittrail";
    /**
     * Page-cache keys filled only by initDim: define_dim holds a JSON list of maps with id, name,
     * number and ctl_number (the grid column a user-defined dimension maps to), and the three
     * flags hold the strings "true" or "false" read by refreshPageByDim.
     */
    private static final String pagecache_definedim = "define_dim";// 缓存自定义维属性
    private static final String pagecache_isspptdatasort = "isspptdatasort";// 缓存是否启用按数据分类对账
    private static final String pagecache_isspptmultrule = "isspptmultrule";// 缓存是否启用按准则对账
    private static final String pagecache_isspptmycompany = "isspptmycompany";// 缓存是否启用按我方往来单位对账
    /**
     * Used both as the header field key and as a page-cache key: beforeDoOperation stores the
     * permission-class id there before a copy and afterDoOperation writes it back to the field
     * after the copy.
     */
    private static final String prmcalss = "permclass";
    private static final String diffmode = "diffmode";
    private static final String diffmodeformula = "diffmodeformula";
    private static final String FORMULA_SETTING_TXT = "cvtformulasettingtext";
    private static final String DIFFFORMULACV = "cvtdiffformulacv";
    private static final String elim_accounttree = "elim";
    /**
     * Page-cache flag set by handelFormulasave; when present, the "getText" custom event parses
     * and stores the formula, otherwise the event only rebuilds the editor's display text. The
     * flag is removed once a formula has been stored.
     */
    private static final String handleformularesolve = "handleformularesolve";
    private static final String ctr_effectivetext = "effectivetext";
    private static final String ctr_entryentity_effective = "effective";
    private static final String ctr_mulscenariotext = "mulscenariotext";
    private static final String ctr_entryentity_scenarios = "scenarios";
    /**
     * Passed to packUpdateTextWithHide when the formula editor is loaded; the same string arrives
     * as a custom event name that customEvent ignores.
     */
    private static final String HIDEBTNS = "f(x)";
    /**
     * Maps a grid column to the code it has in the "checkconfig" combo; initCheckConfig offers "7"
     * for audit trail and the list position plus one for user dimensions. A column whose code
     * occurs in the checkconfig string is shaded by refreshTmplEntryBackColor, and a selection in
     * it is copied to the other non-difference rows of the same group in closedCallBack. Example:
     * checkconfig containing "1" and "7" shades dim1 and audittrail.
     */
    private static final Map<String, String> checkconfigs = new ImmutableMap.Builder<String, String>()
            .put("dim1", "1")
            .put("dim2", "2")
            .put("dim3", "3")
            .put("dim4", "4")
            .put("dim5", "5")
            .put("dim6", "6")
            .put("audittrail", "7").build();
    /**
     * Operation names for the operation log: the "newSave" variant is used whenever the form was
     * opened with the custom parameter "isNew", plain "save" otherwise.
     */
    private static OpNameMultiLangEnumBridge getOperationSaveNew() {
        return new OpNameMultiLangEnumBridge("新增保存", "CheckTmplEditPlugin_0", "fi-bcm-formplugin", "newSave");
    }
    private static OpNameMultiLangEnumBridge getOperationSave() {
        return new OpNameMultiLangEnumBridge("保存", "CheckTmplEditPlugin_1", "fi-bcm-formplugin", "save");
    }
    private static OpNameMultiLangEnumBridge getOperationCopy() {
        return new OpNameMultiLangEnumBridge("复制", "CheckTmplEditPlugin_2", "fi-bcm-formplugin", "copy");
    }
    /**
     * Status words inserted as the third argument of the logged save/copy description, after the
     * template number and name.
     */
    private static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "CheckTmplEditPlugin_3", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getOperationStstusFail() {
        return  ResManager.loadKDString("失败", "CheckTmplEditPlugin_4", "fi-bcm-formplugin", new Object[0]);
    }

 
    // 对账维
    private static final List<String> PRESET_DIMFIELDS = Collections.unmodifiableList(Arrays.asList(ctl_accounttree, ctl_elim_accounttree,
            ctl_audittrail, ctl_elim_audittrail, ctl_company, ctl_elim_company));

    // 往来合并范围需要更新的维度
    private static final List<String> ELIM_SCOPR_DIM = Arrays.asList(ctl_elim_accounttree, ctl_elim_audittrail, ctl_elim_company,
            "elimdim1", "elimdim2", "elimdim3", "elimdim4", "elimdim5", "elimdim6");
    
    /**
     * Fields opened as single-member F7s; initialize registers them with SingleF7TypeEnum.LEAF,
     * and getCustomFilter adds the account restrictions for this key.
     */
    private final List<String> SINGLE_CTL_KEY = Collections.singletonList("mappingaccount");
    /**
     * Order matters: single-member F7s and base-data filters are set up before initDim, which
     * queries the model's dimensions only when the page cache has no "define_dim" yet, so it runs
     * once per page. The "islinkage" field is hidden when the blacklist feature "CMLink" is
     * present, and the plugin registers itself as the grid's bind listener so entryGridBindData
     * runs on every bind.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(SINGLE_CTL_KEY, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
        initF7Filters();
        initDim();
        if (BlackListUtils.hasFeatureInCm("CMLink")) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "islinkage" });
        }
        EntryGrid entryGrid = this.getControl(ctl_entryentity);
        entryGrid.addDataBindListener(this);
    }

    /**
     * Scope columns that are locked on difference-item rows; entryGridBindData, the copy and
     * newentry branches of afterDoOperation and updateEntryDetailConfig all toggle exactly this
     * set.
     */
    private String[] diffItemCheckColumns = new String[] { "accounttree", "audittrail", "dim1", "dim2", "dim3", "dim4", "dim5", "dim6",
            "datasort", "multigaap", "changetype", "company", "mycompany" };

    /**
     * Enable state is applied per row in the view, so every bind re-locks the scope columns of
     * rows whose "diffitem" is ticked and unlocks them on the others.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        EntryGridBindDataListener.super.entryGridBindData(e);
        for (RowDataEntity row : e.getRows()) {
            boolean isDiff = row.getDataEntity().getBoolean(ctl_diffitem);
            this.getView().setEnable(!isDiff, row.getRowIndex(), diffItemCheckColumns);
        }
    }

    /**
     * The dimension text fields are plain fields, so click listeners are what make click() open
     * the custom multi-member pickers; the permission-class and adjust-catalog lookups are
     * filtered by the model id passed in the show parameter "KEY_MODEL_ID".
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap", "advcontoolbarap");
        this.addClickListeners(CheckConstant.PRESET_DIMFIELDS.toArray(new String[0]));
        this.addClickListeners(CheckConstant.PRESET_ELIM_DIMFIELDS.toArray(new String[0]));
        this.addClickListeners(ctl_company, ctl_elim_company, ctr_effectivetext, ctr_mulscenariotext);
        this.addClickListeners(ctl_audittrail, ctl_elim_audittrail);
        this.addClickListeners(ctl_accounttree, ctl_elim_accounttree);
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"),
                this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        AdjustCatalogUtil.setAdjustCatalogFilter((BasedataEdit) this.getControl("adjustcatalog"),
                this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    /**
     * Handles three concerns in turn: clearing a scope field wipes its stored selection, a change
     * on one side of a paired field is mirrored to the other side, and picks in the "check",
     * "diffmodetype" and "formulatmpl" combos are turned into tokens in the formula editor.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (StringUtils.isEmpty(key)) {
            return;
        }
        // 处理维度被删除
        ChangeData changeData = e.getChangeSet()[0];
        changeData.getRowIndex();
        // An empty value in a scope field means the user erased the text, so the row's cached
        // JSON, the field and the matching sub-entry rows are all removed; otherwise the stored
        // scope would outlive its text. Keys starting with "elim", such as "elimcompany", clear
        // elimdetailscope; others, such as "company" or "dim3", clear detailscope.
        if ((changeData.getNewValue() == null || StringUtils.isEmpty(changeData.getNewValue().toString()))
                && (key.startsWith("dim") || key.startsWith("elimdim") || ctl_company.equals(key) || ctl_audittrail.equals(key)
                        || ctl_accounttree.equals(key) || ctl_elim_company.equals(key) || ctl_elim_audittrail.equals(key)
                        || ctl_elim_accounttree.equals(key))) {
            int selRowIndex = changeData.getRowIndex();
            // 清除缓存
            this.getPageCache().remove(getMulF7Sign(selRowIndex, key));
            this.getModel().setValue(key, null, selRowIndex);
            // 清除分录值
            DynamicObject entry = this.getModel().getEntryRowEntity(ctl_entryentity, selRowIndex);
            if (!key.startsWith("elim")) {
                DynamicObjectCollection details = entry.getDynamicObjectCollection("detailscope");
                clearSignData(key, details);
            } else {
                DynamicObjectCollection elimdetails = entry.getDynamicObjectCollection("elimdetailscope");
                clearSignData(key, elimdetails);
            }
        }
        // 预置对账方和往来方，如果对账方值变化 那么往来的值也需要同步变化
        if (ctl_datasort.equals(key)) {
            updateElimWhenPropertyChange(e, ctl_datasort, ctl_elim_datasort);
        } else if (ctl_multigaap.equals(key)) {
            updateElimWhenPropertyChange(e, ctl_multigaap, ctl_elim_multigaap);
        } else if (ctl_changetype.equals(key)) {
            updateElimWhenPropertyChange(e, ctl_changetype, ctl_elim_changetype);
        } else if (ctl_elim_changetype.equals(key)) {
            updateElimWhenPropertyChange(e, ctl_elim_changetype, ctl_changetype);
        } else if (ctl_elim_datasort.equals(key)) {
            updateElimWhenPropertyChange(e, ctl_elim_datasort, ctl_datasort);
        } else if (ctl_elim_multigaap.equals(key)) {
            updateElimWhenPropertyChange(e, ctl_elim_multigaap, ctl_multigaap);
        } else  if(ctl_elim_mycompany.equals(key)){
            updateElimWhenPropertyChange(e, ctl_elim_mycompany, ctl_mycompany);
        }else if (diffmode.equalsIgnoreCase(key)) {
            updateTmplViewAfterDiffModeChange();
        } else if (ctl_diffitem.equals(key)) {
            // Ticking or unticking the difference flag changes which columns are editable and
            // whether the row takes part in the checkconfig shading, so both are refreshed.
            updateEntryDetailConfig(changeData);
            // 对账配置行颜色
            refreshTmplEntryBackColor();
        } else if ("checkconfig".equals(key)) {
            refreshTmplEntryBackColor();
        } else if ("diffmethod".equals(key)) {
            // The mapping-account column is only shown when the chosen difference method equals
            // the MAXMAPPING enum value; validateCheckTmpl then requires it on non-difference
            // rows.
            this.getView().setVisible((DiffMethodEnum.MAXMAPPING.getValue() + "").equals(changeData.getNewValue()), "mappingaccount");
        } else if (ctr_effectivetext.equals(key)) {
            // 处理有效期间清空的情况
            if (changeData.getNewValue() == null || StringUtils.isEmpty(changeData.getNewValue().toString())) {
                this.getModel().beginInit();
                this.getModel().setDataChanged(false);
                this.getModel().setValue(ctr_effectivetext, null);
                this.getModel().deleteEntryData(ctr_entryentity_effective);
                this.getModel().endInit();
            }
        }else if(ctr_mulscenariotext.equals(key)) {
            // 处理适用情景清空的情况
            if (changeData.getNewValue() == null || StringUtils.isEmpty(changeData.getNewValue().toString())) {
                this.getModel().beginInit();
                this.getModel().setDataChanged(false);
                this.getModel().setValue(ctr_mulscenariotext, null);
                this.getModel().deleteEntryData(ctr_entryentity_scenarios);
                this.getModel().endInit();
            }
        }
        // 处理自定义差异公式
        if (key.equals("check") || key.equals("diffmodetype") || key.equals("formulatmpl")) {
            String newValue = (String) this.getModel().getValue(key);
            if (StringUtils.isEmpty(newValue)) {
                return;
            }
            String name = "";
            // For "check" the token is CVT("check@<value>") labelled with the matching caption; a
            // value not listed leaves the label empty.
            if (key.equals("check")) {
                if ("diff".equals(newValue)) {
                    name = ResManager.loadKDString("对账差异","CheckTmplEditPlugin_34", "fi-bcm-formplugin", new Object[0]);
                } else if ("myoc".equals(newValue)) {
                    name = ResManager.loadKDString("本方原币","CheckTmplEditPlugin_35", "fi-bcm-formplugin", new Object[0]);
                } else if ("opoc".equals(newValue)) {
                    name = ResManager.loadKDString("对方原币","CheckTmplEditPlugin_36", "fi-bcm-formplugin", new Object[0]);
                } else if ("diffitem1".equals(newValue)) {
                    name = ResManager.loadKDString("差额项一","CheckTmplEditPlugin_25", "fi-bcm-formplugin", new Object[0]);
                } else if ("diffitem2".equals(newValue)) {
                    name = ResManager.loadKDString("差额项二","CheckTmplEditPlugin_26", "fi-bcm-formplugin", new Object[0]);
                } else if ("absum".equals(newValue)) {
                    name = ResManager.loadKDString("本方对账金额","CheckTmplEditPlugin_81", "fi-bcm-formplugin", new Object[0]);
                } else if ("basum".equals(newValue)) {
                    name = ResManager.loadKDString("对方对账金额","CheckTmplEditPlugin_82", "fi-bcm-formplugin", new Object[0]);
                }
                addFactor(key, name, newValue);
                // Blanked straight on the data entity rather than through the model, so the same
                // value can be picked again for another token.
                this.getModel().getDataEntity().set(key, null);
            } else if (key.equals("diffmodetype")) {
                // dc0 and dc1 use the value as both token key and number, giving CVT("dc0@dc0") or
                // CVT("dc1@dc1"), the form that default_formula_2 ends with.
                if ("dc0".equals(newValue) || "dc1".equals(newValue)) {
                    name = "dc0".equals(newValue) ? ResManager.loadKDString("差异处理：抵销金额放科目贷方",
                            "CheckTmplEditPlugin_28", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("差异处理：抵销金额放科目借方",
                            "CheckTmplEditPlugin_29", "fi-bcm-formplugin", new Object[0]);
                    addFactor(newValue, name, newValue);
                } else {
                    // Value "3" is labelled with DiffModeEnum.MANUAL's name; any other value is
                    // looked up in the model's difference items from CheckUtil, and the token is
                    // CVT("diffmodetype@<value>").
                    if ("3".equals(newValue)) {
                        name = DiffModeEnum.MANUAL.getName();
                    } else {
                        Map<String, String> diffItems = CheckUtil.getDiffItems(getModelId());
                        name = diffItems.get(newValue);
                    }
                    addFactor(key, String.format(ResManager.loadKDString("差异处理：%s",
                            "CheckTmplEditPlugin_27", "fi-bcm-formplugin", new Object[0]), name), newValue);
                }
                this.getModel().getDataEntity().set(key, null);
            } else if (key.equals("formulatmpl")) {
                // "1" loads default_formula_1 and any other value default_formula_2; packFormula
                // converts the formula text into the editor's token display.
                CustomControl custom = this.getView().getControl(FORMULA_SETTING_TXT);
                custom.setData(packFormula("1".equals(newValue) ? default_formula_1 : default_formula_2));
                this.getModel().getDataEntity().set(key, null);
            }
        }
    }

    /**
     * Clears the grid selection, collects the zero-based index (seq minus one) of each
     * non-difference row, and builds one CellStyle per checkconfigs column per such row: "#e5e5e5"
     * when the column's code occurs in checkconfig, white otherwise. Example: rows 0 and 2 not
     * difference items and checkconfig containing "1" gives 7 × 2 = 14 styles, with dim1 shaded on
     * both rows. Difference rows get no style from here.
     */
    private void refreshTmplEntryBackColor(){
        EntryGrid eg = this.getControl("entryentity");
        eg.selectRows(-1);
        String checkConfigValue = (String) this.getModel().getValue("checkconfig");
        if(checkConfigValue == null){
            checkConfigValue = "";
        }

        List<Integer> unDiffRows = new ArrayList<>(16);
        // seq is one-based, so seq 3 becomes row index 2 for the cell style.
        Arrays.stream(eg.getEntryData().getDataEntitys()).forEach(d->{
            if(!d.getBoolean(ctl_diffitem)){
                unDiffRows.add(d.getInt("seq") - 1);
            }
        });
        List<CellStyle> cellStyles = new ArrayList<>(16);
        String finalCheckConfigValue = checkConfigValue;
        checkconfigs.forEach((field, v)->{
            String color = finalCheckConfigValue.contains(v) ? "#e5e5e5" : "white";
            unDiffRows.forEach(row->{
                CellStyle cellStyle = new CellStyle();
                cellStyle.setRow(row);
                cellStyle.setBackColor(color);
                cellStyle.setFieldKey(field);
                cellStyles.add(cellStyle);
            });
        });
        eg.setCellStyle(cellStyles);
    }
    /**
     * diffmode is parsed as an integer, so it must hold a numeric string. Modes 8, 3, 5 and 4
     * blank and lock the difference method; any other mode unlocks it and fills DIFFITEM if it is
     * empty. Only mode 4 shows the formula panel "flexpanelap2" and refills the "diffmodetype"
     * picker with the model's difference items, then the manual mode, then the dc0 and dc1
     * entries.
     */
    private void updateTmplViewAfterDiffModeChange() {
        int diffmodeValue = Integer.parseInt((String) this.getModel().getValue(diffmode));
        String diffmethod = this.getModel().getValue("diffmethod") == null ? "" : this.getModel().getValue("diffmethod").toString();
        boolean isClearDiffMethod = diffmodeValue == 8 || diffmodeValue == 3 || diffmodeValue == 5 || diffmodeValue == 4;
        if (isClearDiffMethod) {
            this.getModel().setValue("diffmethod", "");
        } else {
            if(StringUtils.isEmpty(diffmethod)){
                this.getModel().setValue("diffmethod", DiffMethodEnum.DIFFITEM.getValue());
            }
        }
        this.getView().setEnable(!isClearDiffMethod, "diffmethod");
        // Re-reads diffmode rather than reusing the earlier value; mode 4 is the custom-formula
        // mode that doSaveCheckTmpl and validateCheckTmpl also test for.
        boolean isCustomDiff = Integer.parseInt((String) this.getModel().getValue(diffmode)) == 4;
        this.getView().setVisible(isCustomDiff, "flexpanelap2");
        if (isCustomDiff) {
            ComboEdit comboEdit = (ComboEdit) this.getControl("diffmodetype");
            List<ComboItem> comboItems = new ArrayList<>(10);
            Map<String, String> diffItems = CheckUtil.getDiffItems(getModelId());
            diffItems.forEach((key, name) -> {
                comboItems.add(new ComboItem(new LocaleString(name), key));
            });
            comboItems.add(new ComboItem(new LocaleString(DiffModeEnum.MANUAL.getName()), DiffModeEnum.MANUAL.getValue() + ""));
            comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("抵销金额放科目贷方", "CheckTmplEditPlugin_93", "fi-bcm-formplugin", new Object[0])), "dc0"));
            comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("抵销金额放科目借方", "CheckTmplEditPlugin_94", "fi-bcm-formplugin", new Object[0])), "dc1"));
            comboEdit.setComboItems(comboItems);
        }
        this.getView().updateView("flexpanelap2");
    }

    /**
     * 还原对账方式视图
     */
    private void updateDiffModeView() {
        // Rebuilds both combos on load: difference modes from the visible DiffModeEnum values, and
        // difference methods from every DiffMethodEnum value except EMPTY. The MAXMAPPING item is
        // built with the model's "isCheckMaxLineReplace" parameter as its extra flag. It ends with
        // updateTmplViewAfterDiffModeChange, so the method field and formula panel match the
        // loaded mode.
        ComboEdit comboEdit = (ComboEdit) this.getControl("diffmode");
        List<ComboItem> comboItems = new ArrayList<>(10);
        Arrays.stream(DiffModeEnum.values()).filter(DiffModeEnum::isVisible).forEach(e -> {
            comboItems.add(new ComboItem(new LocaleString(e.getName()), e.getValue() + ""));
        });
        comboEdit.setComboItems(comboItems);
        this.getView().updateView(diffmode);
        
        ComboEdit diffMethodCombo = (ComboEdit) this.getControl("diffmethod");
        List<ComboItem> diffMethodComboItems = new ArrayList<>(10);
        Arrays.stream(DiffMethodEnum.values()).filter(e->e != DiffMethodEnum.EMPTY).forEach(e -> {
            if(e == DiffMethodEnum.MAXMAPPING){
                diffMethodComboItems.add(new ComboItem("",new LocaleString(e.getName()), e.getValue() + "", ConfigServiceHelper.getBoolParam(getModelId(),"isCheckMaxLineReplace")));
            }else{
                diffMethodComboItems.add(new ComboItem(new LocaleString(e.getName()), e.getValue() + ""));
            }
        });
        diffMethodCombo.setComboItems(diffMethodComboItems);
        this.getView().updateView("diffmethod");
        String diffMethod = (String) this.getModel().getValue("diffMethod");
        this.getView().setVisible((DiffMethodEnum.MAXMAPPING.getValue() + "").equals(diffMethod), "mappingaccount");
        updateTmplViewAfterDiffModeChange();
    }

    /**
     * 对账模型对账项和往来项变化时，如果对账方数据发生改变 需要同步更改往来方
     * 
     * @param ctlCheck 对账方
     * @param ctlElim 往来方
     */
    private void updateElimWhenPropertyChange(PropertyChangedArgs e, String ctlCheck, String ctlElim) {
        // Copies the check-side reference to the other side of the same row by id, or clears the
        // other side when the source is empty. The write happens in init mode, which matters
        // because each pair is wired in both directions in propertyChanged.
        this.getModel().beginInit();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object value = this.getModel().getValue(ctlCheck, rowIndex);
        DynamicObject obj = (DynamicObject) value;
        if (obj != null) {
            this.getModel().setValue(ctlElim, obj.getLong("id"), rowIndex);
        } else {
            this.getModel().setValue(ctlElim, null, rowIndex);
        }
        this.getModel().endInit();
        this.getView().updateView(ctlElim, rowIndex);
    }

    /**
     * Copies one scope column from the elim side to the check side of a row: the text, the cached
     * JSON, and every elimdetailscope row whose elimsign is "elim"+targetSign becomes a
     * detailscope row with sign targetSign. Example: targetSign "dim1" reads "elimdim1" and
     * rewrites the row's "dim1" detail rows.
     */
    private void updateScopeFieldValueFromElim(String targetSign, int rowIndex) {

        String elimSign = "elim" + targetSign;

        this.getModel().beginInit();
        this.getModel().setValue(targetSign, this.getModel().getValue(elimSign, rowIndex), rowIndex);
        this.getModel().endInit();

        // The cache key follows the row, e.g. row 2 and "dim1" gives "row2dim1" copied from
        // "row2elimdim1".
        this.getPageCache().remove(getMulF7Sign(rowIndex, targetSign));
        this.getPageCache().put(getMulF7Sign(rowIndex, targetSign), this.getPageCache().get(getMulF7Sign(rowIndex, elimSign)));

        DynamicObjectCollection entities = this.getModel().getEntryEntity(ctl_entryentity);
        DynamicObject entry = (DynamicObject) entities.get(rowIndex);
        DynamicObjectCollection elimDetails = entry.getDynamicObjectCollection("elimdetailscope");
        DynamicObjectCollection tarDetails = entry.getDynamicObjectCollection("detailscope");

        if (tarDetails != null) {
            // Existing target rows of this sign are dropped first, so repeated copies do not pile
            // up.
            clearSignData(targetSign, tarDetails);
            if (elimDetails != null) {
                elimDetails.stream().filter(elimDetail -> elimDetail.getString("elimsign").equalsIgnoreCase(elimSign)).forEach(elimDetail -> {
                    DynamicObject tarDetail = tarDetails.addNew();
                    tarDetail.set("dimension", elimDetail.get("elimdimension"));
                    tarDetail.set("memberid", elimDetail.get("elimmemberid"));
                    // seq is the collection size after addNew, so appended rows are numbered after
                    // those already present.
                    tarDetail.set("seq", tarDetails.size());
                    tarDetail.set("scope", elimDetail.get("elimscope"));
                    tarDetail.set("sign", targetSign);
                });
            }
        }

        this.getView().updateView(targetSign, rowIndex);
    }

    /**
     * "btn_formulasave" only parses and stores the custom formula; "btn_confirm" runs the full
     * permission check, validation and save.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_formulasave".equals(evt.getItemKey())) {
            handelFormulasave();
        } else if ("btn_confirm".equals(evt.getItemKey())) {
            // 执行保存
            doSaveCheckTmpl();
        }
    }

    /**
     * beforeDoSave runs first (permission check and the dc copy). In mode 4 the formula text lives
     * in the client control, so the save is deferred: the flag "isSaveItemClick" is set and the
     * control is asked for its text, and the "getText" branch of customEvent then validates and
     * saves. Other modes validate and save right away.
     */
    private void doSaveCheckTmpl() {
        beforeDoSave();
        if (Integer.parseInt((String) this.getModel().getValue(diffmode)) == 4) {
            // 自定义公式，需要先确定公式按钮，然后执行保存
            this.getPageCache().put("isSaveItemClick", "true");
            handelFormulasave();
        } else {
            if (validateCheckTmpl()) {
                doSaveCheckTmplData();
            }
        }
    }

    /**
     * Runs inside a required transaction: stamps modifier and modify time, gives a new template
     * (custom parameter "isNew" present) the sequence count+1, saves, stores the permission class
     * and writes a success log. Any exception shows its message, marks the transaction for
     * rollback and logs a failure. The bcm_checktmpl entity cache is cleared after the transaction
     * either way.
     */
    private void doSaveCheckTmplData() {
        Object isNew = getFormCustomParam("isNew");
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        try(TXHandle tx = TX.required()){
            try {
                dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
                dynamicObject.set("modifytime", TimeServiceHelper.now());
                // Example: four templates already in the model give the new one sequence 5.
                if(null != isNew){
                    dynamicObject.set("sequence",getTmplCount(this.getModelId())+1);
                }
                SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CheckTmplEditPlugin_37", "fi-bcm-formplugin", new Object[0]));
                // 保存时处理数据权限
                PermClassEntityHelper.savePermClassAndLog(this.getModel().getDataEntity(), this.getModelId(),this.getBizAppId() ,
                        DataPermLogMultiLangEnum.DistributeObject_CHECK_TEMPLATE);

                writeMultiLangLog(null != isNew ? getOperationSaveNew() : getOperationSave(),
                        new OPDescMultiLangEnumBridge("对账模板%1$s %2$s保存%3$s", "CheckTmplEditPlugin_95", "fi-bcm-formplugin",
                                OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { dynamicObject.getString("number"),
                                        dynamicObject.getString("name"), getOperationStstusSuccess() })));
            } catch (Exception e) {
                this.getView().showErrorNotification(e.getMessage());
                tx.markRollback();
                writeMultiLangLog(null != isNew ? getOperationSaveNew() : getOperationSave(),
                        new OPDescMultiLangEnumBridge("对账模板%1$s %2$s保存%3$s", "CheckTmplEditPlugin_95", "fi-bcm-formplugin",
                                OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { dynamicObject.getString("number"),
                                        dynamicObject.getString("name"), getOperationStstusFail() })));
            }
        }

        SaveServiceHelper.clearDataEntityCache("bcm_checktmpl");
    }

    /**
     * Counts templates of the model with a single count(*) row, read back as "num".
     */
    private Integer getTmplCount(long modelId){
        DynamicObject count = QueryServiceHelper.queryOne("bcm_checktmpl", "count(*) as num", new QFilter[] {
                new QFilter("model", "=", modelId) });
        return count.getInt("num");
    }

    /**
     * The button permission is checked before anything else. Unless "issingledc" is ticked, every
     * row's elimdc is set to its dc, so both sides share one direction; this also runs from
     * beforeDoOperation for the platform Save operation.
     */
    private void beforeDoSave() {
        checkPerm("btn_confirm");
        // 自动切换单边模式
        if (!isissingledc()) {
            DynamicObjectCollection dcs = this.getModel().getEntryEntity(ctl_entryentity);
            dcs.forEach(dc -> dc.set(ctL_elimdc, dc.get(ctl_dc)));
        }
    }

    /**
     * 提交校验
     */
    private boolean validateCheckTmpl() {
        // Runs every rule in a fixed order and stops at the first failure, showing its message and
        // returning false: header fields and uniqueness, difference settings, per-row required
        // fields, groups, user dimensions, duplicate combinations, difference-item rules, then the
        // assignment check.
        DynamicObject dyObj = this.getModel().getDataEntity(true);

        /*** 处理单据头相关 */
        //编码
        String number = dyObj.get("number").toString();
        // Number must be non-empty, at most 30 characters and pass CheckHelper.isLetterDigit.
        if(kd.bos.dataentity.utils.StringUtils.isEmpty(number)){
            this.getView().showErrorNotification(ResManager.loadKDString("“编码”不能为空。", "CheckTmplEditPlugin_66", "fi-bcm-formplugin", new Object[0]) );
            return false;
        }
        if (number.length() > 30
        ) {
            this.getView().showErrorNotification( ResManager.loadKDString("“编码”长度不能超过30个字符。", "CheckTmplEditPlugin_67", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if(!CheckHelper.isLetterDigit(number)) {
            this.getView().showErrorNotification(ResManager.loadKDString("“编码”只能输入字母跟数字。", "CheckTmplEditPlugin_68", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // 名称
        String name = dyObj.get("name").toString();
        if (StringUtils.isEmpty(name)) {
            this.getView().showErrorNotification( ResManager.loadKDString("“名称”不能为空。", "CheckTmplEditPlugin_69", "fi-bcm-formplugin", new Object[0]) );
            return false;
        }

        // 校验编码名称重复
        long id = (long) dyObj.getLong("id");
        // An id of 0 means the template was never saved. A non-zero id that no longer exists in
        // bcm_checktmpl means the stored template is gone, and the user is asked to refresh
        // instead of re-creating it.
        long modelId = (long) dyObj.getDynamicObject("model").getLong("id");
        QFilter filter1 = new QFilter("number", "=", number);
        QFilter filter2 = new QFilter("name","=",name);
        QFilter filter3 = new QFilter("model", "=", modelId);
        QFilter filter4 = new QFilter("id", "!=", id);
        boolean isEdit = QueryServiceHelper.exists(getEntityKey(), id);
        if (0 != id && !isEdit) {
            this.getView().showTipNotification(ResManager.loadKDString("模板已被删除，请先刷新数据后再操作。", "CheckTmplListPlugin_42",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // A new template clashes with any same number in the model; an existing one only with rows
        // of another id. The name check always excludes the current id, which for a new template
        // (id 0) excludes nothing real.
        if(!isEdit) {
            QFilter[] qFilters1 = new QFilter[] { filter1, filter3 };
            boolean numberFlag = QueryServiceHelper.exists(getEntityKey(), qFilters1);
            if(numberFlag) {
                this.getView().showErrorNotification( ResManager.loadKDString("“编码”重复。", "CheckTmplEditPlugin_70", "fi-bcm-formplugin", new Object[0]) );
                return  false;
            }
        }else {
            QFilter[] qFiltersEdit = new QFilter[] { filter1, filter3, filter4 };
            DynamicObjectCollection collection = QueryServiceHelper.query(getEntityKey(),"id", qFiltersEdit);
            if(collection.size() > 0) {
                this.getView().showErrorNotification( ResManager.loadKDString("“编码”重复。", "CheckTmplEditPlugin_70", "fi-bcm-formplugin", new Object[0]) );
                return  false;
            }
        }
        QFilter[] qFilters2 = new QFilter[] { filter2, filter3 ,filter4};
        boolean nameFlag = QueryServiceHelper.exists(getEntityKey(), qFilters2);
        if(nameFlag) {
            this.getView().showErrorNotification(ResManager.loadKDString("“名称”重复。", "CheckTmplEditPlugin_71", "fi-bcm-formplugin", new Object[0]) );
            return false;
        }
        //差异方式 自定义公式校验
        if (dyObj.getInt(diffmode) == 4) {
            // In mode 4 the custom formula must have been stored by the "getText" event before
            // saving.
            String formula = dyObj.getString("diffmodeformula");
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(formula)) {
                this.getView().showErrorNotification(ResManager.loadKDString("“自定义公式”未填写。", "CheckTmplEditPlugin_72", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }
        // MAXMAPPING may only be saved while the model parameter "isCheckMaxLineReplace" is on;
        // the same parameter is passed into the combo item in updateDiffModeView.
        boolean isMappingReplace = (DiffMethodEnum.MAXMAPPING.getValue() + "").equals(dyObj.getString("diffmethod"));
        if (!ConfigServiceHelper.getBoolParam(modelId,"isCheckMaxLineReplace") && isMappingReplace) {
            this.getView().showErrorNotification( ResManager.loadKDString("当前差额方式不可用，请开启参数isCheckMaxLineReplace后重新保存。", "CheckTmplEditPlugin_92", "fi-bcm-formplugin", new Object[0]) );
            return false;
        }
        // Modes 1, 2, 9 and 10 require a difference method; the modes that blank it in
        // updateTmplViewAfterDiffModeChange are not in this list.
        if(StringUtils.isEmpty(dyObj.getString("diffmethod")) ){
             if(dyObj.getInt(diffmode) == 1 || dyObj.getInt(diffmode) == 2 || dyObj.getInt(diffmode) == 9 || dyObj.getInt(diffmode) == 10){
                this.getView().showErrorNotification(ResManager.loadKDString("“差额方式”未填写。", "CheckTmplEditPlugin_90", "fi-bcm-formplugin", new Object[0]) );
                return false;
             }
        }

        /**
         * 处理表体数据合理性
         */
        boolean isEnableDatasort = false;
        // Both flags are filled from the model further down, before the per-row datasort and GAAP
        // checks and the duplicate-combination key use them.
        boolean isEnableMultRule = false;

        // At least one applicable scenario and at least one entry row are required.
        if(dyObj.getDynamicObjectCollection("scenarios").isEmpty()){
            this.getView().showErrorNotification( ResManager.loadKDString("“适用情景”不能为空。", "CheckTmplEditPlugin_88", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        DynamicObjectCollection col = (DynamicObjectCollection)dyObj.get("entryentity");
        if(col.size() == 0){
            this.getView().showErrorNotification( ResManager.loadKDString("请填充分录数据。", "CheckTmplEditPlugin_73", "fi-bcm-formplugin", new Object[0]) );
            return false;
        }

        // Change type and audit trail are only required on rows when the model has those
        // dimensions.
        boolean existAT = MemberReader.isExistAuditTrailDimension(modelId);
        boolean existCT = MemberReader.isExistChangeTypeDimension(modelId);

        // 验证必录项
        for (int i = 0; i < col.size(); i++) {
            // An account text made only of commas, e.g. ",", splits into an empty array, so it
            // counts as missing just like an empty string.
            if(kd.bos.dataentity.utils.StringUtils.isEmpty(((DynamicObject) col.get(i)).getString(ctl_accounttree)) || ((DynamicObject) col.get(i)).getString(ctl_accounttree).split(",").length == 0){
                this.getView().showErrorNotification( String.format( ResManager.loadKDString("第 %s 行请录入对账“科目”。", "CheckTmplEditPlugin_41", "fi-bcm-formplugin", new Object[0]),(i + 1)) );
                return false;
            }
            if(existCT){
                if(kd.bos.dataentity.utils.StringUtils.isEmpty(((DynamicObject) col.get(i)).getString(ctl_changetype))){
                    this.getView().showErrorNotification( String.format( ResManager.loadKDString("第 %s 行请录入对账“变动类型”。", "CheckTmplEditPlugin_42", "fi-bcm-formplugin", new Object[0]),(i + 1)) );
                    return false;
                }
            }
            if(kd.bos.dataentity.utils.StringUtils.isEmpty(((DynamicObject) col.get(i)).getString(ctl_elim_accounttree)) || ((DynamicObject) col.get(i)).getString(ctl_elim_accounttree).split(",").length == 0){
                this.getView().showErrorNotification( String.format( ResManager.loadKDString("第 %s 行请录入抵销“科目”。", "CheckTmplEditPlugin_43", "fi-bcm-formplugin", new Object[0]),(i + 1)) );
                return false;
            }
            if(existCT){
                if(kd.bos.dataentity.utils.StringUtils.isEmpty(((DynamicObject) col.get(i)).getString(ctl_elim_changetype))){
                    this.getView().showErrorNotification( String.format( ResManager.loadKDString("第 %s 行请录入抵销“变动类型”。", "CheckTmplEditPlugin_44", "fi-bcm-formplugin", new Object[0]),(i + 1)) );
                    return false;
                }
            }
            if(existAT){
                if(kd.bos.dataentity.utils.StringUtils.isEmpty(((DynamicObject) col.get(i)).getString(ctl_audittrail))){
                    this.getView().showErrorNotification( String.format( ResManager.loadKDString("第 %s 行请录入对账“审计线索”。", "CheckTmplEditPlugin_45", "fi-bcm-formplugin", new Object[0]),(i + 1)) );
                    return false;
                }
            }
            if(existAT){
                if(kd.bos.dataentity.utils.StringUtils.isEmpty(((DynamicObject) col.get(i)).getString(ctl_elim_audittrail))){
                    this.getView().showErrorNotification( String.format( ResManager.loadKDString("第 %s 行请录入抵销“审计线索”。", "CheckTmplEditPlugin_46", "fi-bcm-formplugin", new Object[0]),(i + 1)) );
                    return false;
                }
            }

            // Company fields are checked for null and for the empty string; a non-string value
            // passes.
            if (((DynamicObject) col.get(i)).get(ctl_company) == null || "".equals(((DynamicObject) col.get(i)).get(ctl_company))) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入对账“往来组织”。", "CheckTmplEditPlugin_52", "fi-bcm-formplugin", new Object[0]), (i + 1)));
                return false;
            }
            if (((DynamicObject) col.get(i)).get(ctl_elim_company) == null || "".equals(((DynamicObject) col.get(i)).get(ctl_elim_company))) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入抵销“往来组织”。", "CheckTmplEditPlugin_47", "fi-bcm-formplugin", new Object[0]), (i + 1)));
                return false;
            }

            // Under MAXMAPPING each non-difference row needs a mapping account; difference rows
            // have it cleared and locked elsewhere.
            if (isMappingReplace && !((DynamicObject) col.get(i)).getBoolean(ctl_diffitem) && kd.bos.dataentity.utils.StringUtils.isEmpty(((DynamicObject) col.get(i)).getString("mappingaccount"))) {
                this.getView().showErrorNotification( String.format( ResManager.loadKDString("第 %s 行请录入需进行“差额替换”的科目。", "CheckTmplEditPlugin_91", "fi-bcm-formplugin", new Object[0]),(i + 1)) );
                return false;
            }
        }
        /**
         * 分录分组否选择校验
         */
        List<String> num = new ArrayList<>(16);
        // Collects every offending one-based row number first, so the message lists them all
        // joined by "、", e.g. "2、5".
        for(int i = 0; i < col.size(); i++){
            DynamicObject dy = (DynamicObject) col.get(i);
            if (!dy.getBoolean(ctl_diffitem) && "0".equals(dy.get("entrygroup"))) {
                num.add(i + 1 + "");
            }
        }
        if(num.size()>0){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行非差额项“分组”不可选择“不区分”。", "CheckTmplEditPlugin_76", "fi-bcm-formplugin", new Object[0]),String.join("、",num)));
            return false;
        }

        // Among non-difference rows, "entrymyop" must be "0" on all of them or on none; a mix
        // fails.
        List<DynamicObject> list1 = (List<DynamicObject>) col.stream().filter(e -> !e.getBoolean(ctl_diffitem)).filter(e -> "0".equals(e.getString("entrymyop"))).collect(Collectors.toList());
        List<DynamicObject> list2 = (List<DynamicObject>) col.stream().filter(e -> !e.getBoolean(ctl_diffitem)).filter(e -> !"0".equals(e.getString("entrymyop"))).collect(Collectors.toList());
        if(list1.size() > 0 && list2.size() > 0){
            this.getView().showErrorNotification( ResManager.loadKDString("模板设置为“本方”或“对方”后，其他非差额行不可再设置为“本方&对方”。", "CheckTmplEditPlugin_77", "fi-bcm-formplugin", new Object[0]) );
            return false;
        }

        // 判断行里是否启用了数据分类和准则
        QFilter modelFilter = new QFilter("id", "=", modelId);
        // The model's data-sort and GAAP flags decide whether those fields are required on each
        // row.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "isspptdatasort, isspptmultrule", new QFilter[] { modelFilter });
        isEnableDatasort = model.getBoolean("isspptdatasort");
        isEnableMultRule = model.getBoolean("isspptmultrule");
        for (int i = 0; i < col.size(); i++) {
            if (isEnableDatasort) {
                if (((DynamicObject) col.get(i)).get(ctl_datasort) == null) {
                    this.getView().showErrorNotification( String.format(ResManager.loadKDString("第 %s 行请录入“数据分类”。", "CheckTmplEditPlugin_48","fi-bcm-formplugin", new Object[0]),(i + 1)) );
                    return false;
                }
            }
            if (isEnableMultRule) {
                if (((DynamicObject) col.get(i)).get(ctl_multigaap) == null) {
                    this.getView().showErrorNotification( String.format(ResManager.loadKDString("第 %s 行请录入“准则”。", "CheckTmplEditPlugin_49", "fi-bcm-formplugin", new Object[0]),(i + 1)) );
                    return false;
                }
            }
        }

        // 验证自定义用户数据维
        QFilter mFilter = new QFilter("model", "=", modelId);
        // User-defined dimensions are read in "dseq" order and named by position: the i-th becomes
        // "dim<i+1>", so name lookups for messages use those keys.
        QFilter isSys = new QFilter("issysdimension", "=", false);
        QFilter[] filters = new QFilter[] { mFilter, isSys };
        DynamicObjectCollection allUserDefines = QueryServiceHelper.query("bcm_dimension", "id,name,shortnumber", filters, "dseq");

        int size = 0;
        HashMap<String, String> dimNameCache = new HashMap<>(16);
        if (allUserDefines != null && allUserDefines.size() > 0) {
            size = allUserDefines.size();
            for (int i = 0; i < allUserDefines.size(); i++) {
                DynamicObject dy = (DynamicObject) allUserDefines.get(i);
                String key = "dim" + (i + 1);
                dimNameCache.put(key, dy.getString("name"));
                dimNameCache.put(key + "sNum", dy.getString("shortnumber"));
            }
        }

        // Every row must hold at least one detail of each user dimension on both sides. Example:
        // two user dimensions and a row whose elim side has no "elimdim2" member fails with the
        // second dimension's name.
        if (size > 0) {
            for (int i = 0; i < col.size(); i++) {
                DynamicObjectCollection userDefines = ((DynamicObject) col.get(i)).getDynamicObjectCollection("detailscope");
                if (userDefines == null || userDefines.size() == 0) {
                    this.getView().showErrorNotification( String.format(ResManager.loadKDString("第 %1$s 行请录入对账“%2$s”。", "CheckTmplEditPlugin_53", "fi-bcm-formplugin", new Object[0]), (i + 1), dimNameCache.get("dim1")));
                    return false;
                }
                DynamicObjectCollection elimUserDefine = ((DynamicObject) col.get(i)).getDynamicObjectCollection("elimdetailscope");
                if (elimUserDefine == null || elimUserDefine.size() == 0) {
                    this.getView().showErrorNotification( String.format(ResManager.loadKDString("第 %1$s 行请录入抵销“%2$s”。", "CheckTmplEditPlugin_54", "fi-bcm-formplugin", new Object[0]), (i + 1), dimNameCache.get("dim1")));
                    return false;
                }
                // The maps group detail rows by sign into distinct (member id, scope) pairs; a
                // sign whose rows only have member id 0 maps to an empty list and fails here as
                // missing.
                HashMap<String, List<Pair<Long, Integer>>> mapCache = getStringListHashMap(size, userDefines, "");
                HashMap<String, List<Pair<Long, Integer>>> elimMapCache = getStringListHashMap(size, elimUserDefine, "elim");

                for (int index = 1; index <= size; index++) {
                    String currentDimKey = "dim" + index;
                    String currentDimName = dimNameCache.get(currentDimKey);
                    List<Pair<Long, Integer>> ids = mapCache.get(currentDimKey);
                    if (ids == null || ids.size() == 0) {
                        this.getView().showErrorNotification( String.format(ResManager.loadKDString("第 %1$s 行请录入对账“%2$s”。", "CheckTmplEditPlugin_53", "fi-bcm-formplugin", new Object[0]), (i + 1), currentDimName));
                        return false;
                    }
                    List<Pair<Long, Integer>> elimIds = elimMapCache.get("elim" + currentDimKey);
                    if (elimIds == null || elimIds.size() == 0) {
                        this.getView().showErrorNotification( String.format(ResManager.loadKDString("第 %1$s 行请录入抵销“%2$s”。", "CheckTmplEditPlugin_54", "fi-bcm-formplugin", new Object[0]), (i + 1), currentDimName));
                        return false;
                    }
                }
            }
        }

        // 单据头 科目和变动类型 维度成员唯一性
        List<String> combIds = new ArrayList<>(10);

        // Builds a key per non-difference row that has both account and change type: change-type
        // id, then getRowDimIds, then data-sort and GAAP ids when enabled. Two rows with the same
        // key fail. Example: change type 100 and identical sorted detail scopes on two rows give
        // equal strings.
        if (col.size() != 0) {
            for (DynamicObject obj : col) {
                if (obj.get(ctl_account) != null && obj.get(ctl_changetype) != null && !Boolean.parseBoolean(obj.get(ctl_diffitem).toString())) {
                    StringBuilder idComb = new StringBuilder();
                    idComb.append(((DynamicObject) obj.get(ctl_changetype)).getLong("id"));
                    idComb.append(getRowDimIds(obj));
                    if (isEnableDatasort && obj.get(ctl_datasort) != null) {
                        idComb.append(((DynamicObject) obj.get(ctl_datasort)).getLong("id"));
                    }
                    if (isEnableMultRule && obj.get(ctl_multigaap) != null) {
                        idComb.append(((DynamicObject) obj.get(ctl_multigaap)).getLong("id"));
                    }

                    combIds.add(idComb.toString());
                }
            }
        }
        // isRepeat returns true when the list has no duplicates, so false here means a duplicate
        // key.
        if (!isRepeat(combIds)) {
            this.getView().showErrorNotification( ResManager.loadKDString("科目与变动类型（与自定义维度）组合数据重复。", "CheckTmplEditPlugin_57", "fi-bcm-formplugin", new Object[0]) );
            return false;
        }
        //分录行中全为差额项，则报错提示
        if(col.stream().filter(e -> e.getBoolean(ctl_diffitem)).count() == col.size()) {
            this.getView().showErrorNotification( ResManager.loadKDString("至少存在一行为非“差额项”行。", "CheckTmplEditPlugin_58", "fi-bcm-formplugin", new Object[0]) );
            return false;
        }
        // Gathers the groups used by non-difference rows and, per group, the elim accounts of
        // difference rows; a missing group is read as "1". The HashMultimap keeps one entry per
        // distinct account id within a group.
        Set<String> entryGroup = new HashSet<>(16);
        Multimap<String, Long> diffEntryGroup = HashMultimap.create();
        for (int i = 0; i < col.size(); i++) {
            // 差额项的对账科目和往来科目都是单选
            DynamicObject dynamicObject = (DynamicObject) col.get(i);
            // Both lists hold member ids of the account-tree sign rows, in sub-entry order.
            List<Long> elimAccountList = getAccount(dynamicObject, false);
            List<Long> accountList = getAccount(dynamicObject, true);
            // Difference rows must name a single elim audit trail and a single elim account (no
            // comma in the text).
            if (dynamicObject.getBoolean(ctl_diffitem)) {
                if (dynamicObject.getString(ctl_elim_audittrail).contains(",")) {
                    this.getView().showErrorNotification( ResManager.loadKDString("“差额项”抵销“审计线索”只能为一个明细。", "CheckTmplEditPlugin_59", "fi-bcm-formplugin", new Object[0]) );
                    return false;
                }
                if (dynamicObject.getString(ctl_elim_accounttree).contains(",")) {
                    this.getView().showErrorNotification( ResManager.loadKDString("“差额项”“科目”只能为一个明细。", "CheckTmplEditPlugin_60", "fi-bcm-formplugin", new Object[0]) );
                    return false;
                }
                // 收集差额项分组的抵销科目
                diffEntryGroup.put(dynamicObject.getString("entrygroup") == null ? "1" : dynamicObject.getString("entrygroup"), elimAccountList.get(0));
                // The check-side accounts are appended only after the elim account was recorded,
                // so the property-value query below covers both sides.
                elimAccountList.addAll(accountList);

                // 差额项科目不能是自定义属性
                DynamicObjectCollection query = QueryServiceHelper.query("bcm_definedpropertyvalue", "id", new QFilter("id", "in", elimAccountList).toArray());
                // No account on a difference row may be a defined property value from
                // bcm_definedpropertyvalue.
                if (query != null && query.size() != 0) {
                    this.getView().showErrorNotification( ResManager.loadKDString("“差额项”“科目”不能是自定义属性。", "CheckTmplEditPlugin_61", "fi-bcm-formplugin", new Object[0]) );
                    return false;
                }
                // 差额项抵销科目必须是明细
                IDNumberTreeNode acct = MemberReader.findMemberById(dyObj.getLong("model_id"), "bcm_accountmembertree", elimAccountList.get(0));
                // The elim account of a difference row must be a leaf of the account tree.
                if (!acct.isLeaf()) {
                    this.getView().showErrorNotification( ResManager.loadKDString("“差额项”抵销“科目”只能为一个明细。", "CheckTmplEditPlugin_62", "fi-bcm-formplugin", new Object[0]) );
                    return false;
                }
            }else {
                //非差额项 科目 如果只有一项 不管是多选还是单选都行
                if(elimAccountList.size() > 1 && (!elimAccountList.containsAll(accountList) || !accountList.containsAll(elimAccountList))){
                    // Example: elim accounts {A, B} and check accounts {A, B} pass, while elim {A,
                    // B} against check {A} fails; a single elim account always passes.
                    this.getView().showErrorNotification( String.format(ResManager.loadKDString("第%s行抵销科目配置应为单选或与对账科目配置范围一致。", "CheckTmplEditPlugin_83", "fi-bcm-formplugin", new Object[0]),(i+1)) );
                    return false;
                }
                entryGroup.add(dynamicObject.getString("entrygroup") == null ? "1" : dynamicObject.getString("entrygroup"));
            }
        }

        /********************************************差额项 规则校验*************************************/
        // 判断差额项是否勾选两项时 是一借一贷的情况
        //校验分组是否存在差额项数据
        for (String group:entryGroup) {
            // Each non-difference group needs its own difference items, unless group "0" has some,
            // which then serve every group.
            Collection<Long> accounts = diffEntryGroup.get(group);
            if(accounts == null || accounts.size() <= 0 ){
                if(!diffEntryGroup.containsKey("0")){
                    this.getView().showErrorNotification( String.format(ResManager.loadKDString("分组%s未配置差额项。", "CheckTmplEditPlugin_86", "fi-bcm-formplugin", new Object[0]), group) );
                    return false;
                }
                continue;
            }
            if (accounts.size() > 2) {
                String groupName = "0".equals(group) ? ResManager.loadKDString("不区分","CheckTmplEditPlugin_85", "fi-bcm-formplugin", new Object[0]):group;
                this.getView().showErrorNotification( String.format(ResManager.loadKDString("分组%s的“差额项”最多设置2项。", "CheckTmplEditPlugin_65", "fi-bcm-formplugin", new Object[0]), groupName) );
                return false;
            }
            // 校验差额项的勾选 一借一贷
            if (accounts.size() == 2 && !(dyObj.getInt(diffmode) == 4)) {
                // With two accounts, "some debit" differs from "some non-debit" only when both are
                // on the same side: two debit accounts give true versus false and fail, one of
                // each gives true versus true and passes. Mode 4 skips this rule.
                if (accounts.stream().anyMatch(p -> isDc(modelId, p)) != accounts.stream().anyMatch(p -> !isDc(modelId, p))) {
                    String groupName = "0".equals(group) ? ResManager.loadKDString("不区分","CheckTmplEditPlugin_85", "fi-bcm-formplugin", new Object[0]):group;
                    this.getView().showErrorNotification( String.format(ResManager.loadKDString("分组%s的“差额项”勾选2项时，必须是一借一贷。", "CheckTmplEditPlugin_63", "fi-bcm-formplugin", new Object[0]), groupName) );
                    return false;
                }
            }
        }
        // Looks for difference groups with no non-difference rows. If every non-difference group
        // is already covered, any extra fails, and an extra "0" gets its own message; otherwise
        // "0" is allowed and only named extras fail. Example: non-difference {1, 2} with
        // difference {1, 2, 0} fails, with difference {1, 0} passes.
        Set<String> diffGroupKeys = new HashSet<>(diffEntryGroup.keySet());
        boolean containAllEntryGroup = diffGroupKeys.containsAll(entryGroup);
        diffGroupKeys.removeAll(entryGroup);
        if(diffGroupKeys.size() > 0){
            if(containAllEntryGroup){
                if(diffGroupKeys.contains("0")){
                    this.getView().showErrorNotification( ResManager.loadKDString("所有分组都已配置差额项，无需配置不区分分组差额项。", "CheckTmplEditPlugin_87", "fi-bcm-formplugin", new Object[0]) );
                    return false;
                }else{
                    this.getView().showErrorNotification( String.format(ResManager.loadKDString("差额项配置的分组%s不存在对应分组的非差额项行。", "CheckTmplEditPlugin_89", "fi-bcm-formplugin", new Object[0]),String.join("、",diffGroupKeys)) );
                    return false;
                }
            }else{
                diffGroupKeys.remove("0");
                if(diffGroupKeys.size() > 0){
                    this.getView().showErrorNotification( String.format(ResManager.loadKDString("差额项配置的分组%s不存在对应分组的非差额项行。", "CheckTmplEditPlugin_89", "fi-bcm-formplugin", new Object[0]),String.join("、",diffGroupKeys)) );
                    return false;
                }
            }
        }

        // Group "0" never appears in entryGroup (rows in "0" were rejected earlier), so its item
        // count and debit/credit rule are checked here. HashMultimap.get returns an empty
        // collection for a missing key, which passes both checks.
        if(diffEntryGroup.get("0") != null){
            Collection<Long> accounts = diffEntryGroup.get("0");
            if (accounts.size() > 2) {
                String groupName = ResManager.loadKDString("不区分","CheckTmplEditPlugin_85", "fi-bcm-formplugin", new Object[0]);
                this.getView().showErrorNotification( String.format(ResManager.loadKDString("分组%s的“差额项”最多设置2项。", "CheckTmplEditPlugin_65", "fi-bcm-formplugin", new Object[0]), groupName) );
                return false;
            }
            // 校验差额项的勾选 一借一贷
            if (accounts.size() == 2 && !(dyObj.getInt(diffmode) == 4)) {
                if (accounts.stream().anyMatch(p -> isDc(modelId, p)) != accounts.stream().anyMatch(p -> !isDc(modelId, p))) {
                    String groupName = ResManager.loadKDString("不区分","CheckTmplEditPlugin_85", "fi-bcm-formplugin", new Object[0]);
                    this.getView().showErrorNotification( String.format(ResManager.loadKDString("分组%s的“差额项”勾选2项时，必须是一借一贷。", "CheckTmplEditPlugin_63", "fi-bcm-formplugin", new Object[0]), groupName) );
                    return false;
                }
            }
        }

        // 校验分配
        Pair<Boolean, String> checkAssignRes = CheckHelper.checkAssign(modelId, dyObj);
        // A failed assignment check with a message shows it as a tip; a failure without a message
        // still blocks the save silently.
        if (!checkAssignRes.p1 && StringUtils.isNotEmpty(checkAssignRes.p2)) {
            this.getView().showTipNotification(checkAssignRes.p2);
        }
        return checkAssignRes.p1;
    }

    /**
     * Whatever the outcome, "success" is returned to the parent when the form closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getView().returnDataToParent("success");
    }
    /**
     * 获取实体key
     */
    public String getEntityKey(){
        // Entity used by the duplicate and existence queries in validateCheckTmpl.
        return "bcm_checktmpl";
    }

    /**
     * 获取对账模板科目
     * @param obj 分录
     * @param accountBolean boolean值 true：对账科目；false：往来科目
     * @return propertyid 科目
     */
    private List<Long> getAccount(DynamicObject obj, boolean accountBolean) {
        // true reads detailscope rows signed "accounttree"; false reads elimdetailscope rows
        // signed "elimaccounttree", taking the matching memberid field.
        String account = accountBolean ? "" : "elim";
        List<Long> dpropertyid = new ArrayList<Long>(10);
        DynamicObjectCollection dn = obj.getDynamicObjectCollection(account + "detailscope");
        dn.stream().filter(p -> (account + ctl_accounttree).equals(p.getString(account + "sign")))
        .forEach(p -> dpropertyid.add(p.getLong(account + "memberid")));
        return dpropertyid;
    }

    /**
     * True when the account member's "drcrdirect" property equals the BORROW_PLUS_lOAN_MINUS
     * index; validateCheckTmpl uses it to tell the two sides of a difference pair apart.
     */
    private static boolean isDc (Long modelId,Long accountId){
        return DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(MemberReader.findMemberById(modelId.longValue(), "bcm_accountmembertree", accountId).getProperty("drcrdirect"));
    }

    /**
     * Result: sign → distinct (member id, scope) pairs, with prefix "elim" selecting the elim
     * field names. Rows with member id 0 add nothing but still create the key with an empty list.
     * The inner loop repeats the same row, and the contains test keeps the list free of repeats.
     */
    private HashMap<String, List<Pair<Long, Integer>>> getStringListHashMap(int size, DynamicObjectCollection userDefines, String preKey) {
        HashMap<String, List<Pair<Long, Integer>>> mapCache = new HashMap<>(16);
        for (DynamicObject userDefine : userDefines) {
            String sign = userDefine.getString(preKey + "sign");
            for (int index = 1; index <= size; index++) {
                List<Pair<Long, Integer>> list = mapCache.get(sign);
                if (list == null) {
                    list = new ArrayList<Pair<Long, Integer>>(10);
                }
                long memberId = userDefine.getLong(preKey + "memberid");
                int scope = userDefine.getInt(preKey + "scope");
                if (memberId != 0) {
                    Pair<Long, Integer> p = Pair.onePair(memberId, scope);
                    if (!list.contains(p)) {
                        list.add(p);
                    }
                }
                mapCache.put(sign, list);
            }
        }
        return mapCache;
    }

    /**
     * Sorts the row's detailscope entries by sign and concatenates member id and scope of each, so
     * the key does not depend on the order members were picked. Example: (dim2, 7, 10) and
     * (accounttree, 5, 10) sort as accounttree first and give "510710".
     */
    private String getRowDimIds(DynamicObject dyObj) {
        StringBuilder rowDimIds = new StringBuilder();
        DynamicObjectCollection dynamicObjects = dyObj.getDynamicObjectCollection("detailscope");

        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            List<DynamicObject> sortecDymic = dynamicObjects.stream().sorted(Comparator.comparing(e -> e.getString("sign"))).collect(Collectors.toList());
            for (DynamicObject detail : sortecDymic) {
                if (detail != null) {
                    Object memberId = detail.get("memberid");
                    if (memberId != null) {
                        rowDimIds.append(memberId).append(detail.get("scope"));
                    }
                }

            }
        }
        return rowDimIds.toString();
    }

    /**
     * 校验集合里元素是否有重复
     * @return true：未重复；false：重复
     */
    private static boolean isRepeat(List<?> list) {
        // Returns true when all elements are distinct and false for null or any duplicate.
        if (null == list)
            return false;
        return list.size() == new HashSet<>(list).size();
    }


    /**
     * Does nothing without a model id. Caches the F7-key-to-dimension map, then for a new template
     * fills model, scenario, the catalog id parsed from the JSON custom parameter "catalog",
     * create time, elimination type EICA and method DIFFITEM, disables copy and expands the first
     * panel. In edit mode a read-only permission disables the confirm button. Finally the change
     * flag is reset so these defaults do not count as user edits.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (this.getModelId() == 0) {
            return;
        }
        // Tells the single-member F7 code which dimension each single-select field uses;
        // afterBindData writes the same map.
        Map<String, String> f7Key2Dim = new HashMap<>();
        f7Key2Dim.put("mappingaccount", DimTypesEnum.ACCOUNT.getNumber());
        f7Key2Dim.put(ctl_elim_mycompany, DimTypesEnum.MYCOMPANY.getNumber());
        this.getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));
        OperationStatus status = getView().getFormShowParameter().getStatus();
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();

        if (OperationStatus.ADDNEW.equals(status)) { // 新增
            this.getModel().setValue("model", map.get("KEY_MODEL_ID")); // 系统默认带出模型
            // 情景
            this.getModel().setValue("scenario", map.get("KEY_SCENARIO_ID"));
            // 目录
            JSONObject obj = JSONObjectUtil.parseObjectOrder(map.get("catalog").toString());
            String catalogId = obj.getString("id");
            this.getModel().setValue("templatecatalog", catalogId);

            this.getModel().setValue("createtime", TimeServiceHelper.now()); // 设置默认时间
            // 默认抵销类型
            this.getModel().setValue("elimtype", ElimTypeEnum.EICA.getValue());

            //默认差额方式
            this.getModel().setValue("diffMethod",DiffMethodEnum.DIFFITEM.getValue());
            this.getView().setEnable(Boolean.FALSE, new String[] { "copy" });

            Container container = (Container)this.getControl("flexpanelap1");
            container.setCollapse(false);

        } else if(OperationStatus.EDIT.equals(status)){
            if (PermClassEntityHelper.PermClassEnum.READONLY.getValue().equals(map.get("checkTmplPerm"))) {
                this.getView().showTipNotification(ResManager.loadKDString("当前模板为只读状态，修改后不可保存。", "CheckTmplEditPlugin_9", "fi-bcm-formplugin", new Object[0]));
                this.getView().setEnable(Boolean.FALSE, "btn_confirm");
            }
        }
        // Both the period and scenario texts are rebuilt from their sub-entries; initShowScenarios
        // also seeds the page's scenario on a new template.
        this.getView().setVisible(Boolean.FALSE, "flexpanelscope");
        initShowEffective(true);
        initShowScenarios(true);
        getModel().setDataChanged(false);
    }

    /**
     * The operation source's string form is split on "@", and the first part is compared with the
     * platform operation class names. A Save runs beforeDoSave; a Copy checks the copy permission
     * and stashes the number and permission-class id in the page cache for afterDoOperation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeArg) {
        super.beforeDoOperation(beforeArg);
        String key = beforeArg.getSource().toString();
        if (StringUtils.isEmpty(key)) {
            return;
        }
        String[] split = key.split(String.valueOf('@'));
        if (split.length > 0) {
            if ("kd.bos.entity.operate.Save".equals(split[0])) {
                beforeDoSave();
            }
            if ("kd.bos.form.operate.Copy".equals(split[0])) {
                checkPerm("btn_copy");
                String tmplNum = this.getModel().getValue("number").toString();
                this.getPageCache().put("copy_tmplnumber", tmplNum);
                if (null != this.getModel().getValue(prmcalss)) {
                    String value = ((DynamicObject) this.getModel().getValue(prmcalss)).getString("id");
                    this.getPageCache().put(prmcalss, value);
                }
            }
        }
    }

    /**
     * Only in mode 4: sets the resolve flag and asks the formula control for its text; the answer
     * arrives later as the "getText" custom event.
     */
    private void handelFormulasave() {
        if (Integer.parseInt((String) this.getModel().getValue(diffmode)) == 4) {
            this.getPageCache().put(handleformularesolve, "true");
            CustomControl custom = this.getView().getControl(FORMULA_SETTING_TXT);
            custom.setData(CheckedFormulaUtil.packGetText());
        }
    }

    /**
     * Reacts by operate key after the platform operation ran; number and name are read first for
     * the log entries.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String number = this.getModel().getValue("number").toString();
        String name = this.getModel().getValue("name").toString();
        switch (e.getOperateKey()) {
            case "save":
                // A save counts as successful only when both the validation result and the
                // operation result succeed; on failure each error or validation message is shown
                // and a failure is logged.
                boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess() && e.getOperationResult().isSuccess();
                Object isNew = getFormCustomParam("isNew");
                if(!isSuccess){
                    List<IOperateInfo> error = e.getOperationResult().getAllErrorOrValidateInfo();
                    for (IOperateInfo iOperateInfo : error) {
                        this.getView().showErrorNotification(iOperateInfo.getMessage());
                    }
                    writeMultiLangLog(null != isNew ? getOperationSaveNew() : getOperationSave(),
                            new OPDescMultiLangEnumBridge("对账模板%1$s %2$s保存%3$s", "CheckTmplEditPlugin_95", "fi-bcm-formplugin",
                                    OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { number, name, getOperationStstusFail() })));
                    break;
                }

                // 保存时处理数据权限
                PermClassEntityHelper.savePermClassAndLog(this.getModel().getDataEntity(), this.getModelId(),this.getBizAppId() ,
                        DataPermLogMultiLangEnum.DistributeObject_CHECK_TEMPLATE);
                writeMultiLangLog(null != isNew ? getOperationSaveNew() : getOperationSave(),
                        new OPDescMultiLangEnumBridge("对账模板%1$s %2$s保存%3$s", "CheckTmplEditPlugin_95", "fi-bcm-formplugin",
                                OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { number, name, getOperationStstusSuccess() })));
                break;
            case "copy":
                // 拷贝分录
                DynamicObjectCollection entryColl = this.getModel().getEntryEntity(ctl_entryentity);
                // Copies all rows, then removes the first row as many times as there were
                // originals, leaving only the copies. Example: 3 rows become 6, and three
                // deletions at index 0 leave rows 0–2 holding the copies.
                int[] rows = new int[entryColl.size()];
                for (int i = 0; i < entryColl.size(); i++) {
                    rows[i] = i;
                }
                this.getModel().copyEntryRow(ctl_entryentity, rows, true);
                for (int j = 0; j < rows.length; j++) {
                    this.getModel().deleteEntryRow(ctl_entryentity, 0);
                }

                // The copied rows come back without the view's enable state, so the difference-row
                // lock is applied again.
                int lineNum = 0;
                for (DynamicObject dyn : this.getModel().getEntryEntity(ctl_entryentity)) {
                    boolean isDiff = dyn.getBoolean(ctl_diffitem);
                    this.getView().setEnable(!isDiff, lineNum++, diffItemCheckColumns);
                }
                // Restores the permission class stashed by beforeDoOperation; header dimension
                // visibility is refreshed next, and the copy gets fresh times, the current user
                // and isenable "0".
                this.getModel().setValue(prmcalss, this.getPageCache().get(prmcalss));
                // 刷新单据头维度
                refreshPageByDim();
                Date nowDate = TimeServiceHelper.now();
                this.getModel().setValue("createtime", nowDate);
                this.getModel().setValue("modifytime", nowDate);
                this.getModel().setValue("modifier", Long.valueOf(RequestContext.get().getUserId()));
                this.getModel().setValue("isenable", "0");
                // Rebuilds the display text of each copied row from its page-cache JSON; one
                // buffer is shared and emptied by loadUserDefineShowText after each field.
                // Audit-trail fields are only rebuilt when the model has that dimension.
                StringBuilder tmpSb = new StringBuilder();
                for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
                    loadUserDefineShowText(ctl_elim_company, rowIndex, tmpSb);
                    if(isExistAuditTrailDimension()){
                        loadUserDefineShowText(ctl_audittrail, rowIndex, tmpSb);
                        loadUserDefineShowText(ctl_elim_audittrail, rowIndex, tmpSb);
                    }
                    // 科目
                    loadUserDefineShowText(ctl_accounttree, rowIndex, tmpSb);
                    loadUserDefineShowText(ctl_elim_accounttree, rowIndex, tmpSb);
                }
                EntryGrid entryGrid = this.getView().getControl(ctl_entryentity);
                List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils
                        .fromJsonString(this.getPageCache().get(pagecache_definedim), List.class);
                // For each entry in define_dim, the user-dimension column at that position on both
                // sides gets its text rebuilt and is made visible.
                if (list != null && list.size() > 0) {
                    for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
                        for (int dimIndex = 1; dimIndex <= list.size(); dimIndex++) {
                            // 对账 用户自定义维
                            String key = CheckConstant.PRESET_DIMFIELDS.get(dimIndex - 1);
                            loadUserDefineShowText(key, rowIndex, tmpSb);
                            entryGrid.setColumnProperty(key, "visible", Boolean.TRUE);
                            // 往来 用户自定义维
                            String elimKey = CheckConstant.PRESET_ELIM_DIMFIELDS.get(dimIndex - 1);
                            loadUserDefineShowText(elimKey, rowIndex, tmpSb);
                            entryGrid.setColumnProperty(elimKey, "visible", Boolean.TRUE);
                        }
                    }
                }
                //复制后颜色处理
                refreshTmplEntryBackColor();
                writeMultiLangLog(getOperationCopy(),
                        new OPDescMultiLangEnumBridge("对账模板%1$s %2$s复制%3$s", "CheckTmplEditPlugin_96", "fi-bcm-formplugin",
                                OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { number, name, getOperationStstusSuccess() })));
                break;
            // A new row is turned into a copy of the row above it. With only one row there is
            // nothing to copy from, so the blank row is kept.
            case "newentry":
                DynamicObjectCollection dyObjColl = this.getModel().getEntryEntity(ctl_entryentity);
                if (dyObjColl.size() <= 1) {
                    return;
                }
                // 删除新增的空行，复制上一行
                this.getModel().deleteEntryRow(ctl_entryentity, dyObjColl.size() - 1);
                // The account fields and their caches are cleared on the copy, while company,
                // audit-trail and user-dimension caches are carried over from the previous row so
                // the copied texts keep a matching selection.
                this.getModel().copyEntryRow(ctl_entryentity, new int[] { dyObjColl.size() - 1 }, true);

                // row is the index of the copy at the end of the grid, and row − 1 the row it was
                // copied from; e.g. copy at 3 takes "row2company" as "row3company".
                int row = dyObjColl.size() - 1;
                this.getModel().setValue(ctl_accounttree, null, row);
                this.getModel().setValue(ctl_elim_accounttree, null, row);
                this.getPageCache().remove(getMulF7Sign(row, ctl_accounttree));
                this.getPageCache().remove(getMulF7Sign(row, ctl_elim_accounttree));

                String preCompanyKey = getMulF7Sign(row - 1, ctl_company);
                String companyKey = getMulF7Sign(row, ctl_company);
                String companyCache = this.getPageCache().get(preCompanyKey);
                if (companyCache != null) {
                    this.getPageCache().put(companyKey, companyCache);
                }

                String preElimCompanyKey = getMulF7Sign(row - 1, ctl_elim_company);
                String elimCompanyKey = getMulF7Sign(row, ctl_elim_company);
                String elimCompanyCache = this.getPageCache().get(preElimCompanyKey);
                if (elimCompanyCache != null) {
                    this.getPageCache().put(elimCompanyKey, elimCompanyCache);
                }

                String preAudittrailKey = getMulF7Sign(row - 1, ctl_audittrail);
                String audittrailKey = getMulF7Sign(row, ctl_audittrail);
                String audittrailCache = this.getPageCache().get(preAudittrailKey);
                if (audittrailCache != null) {
                    this.getPageCache().put(audittrailKey, audittrailCache);
                }

                String preElimAudittrailKey = getMulF7Sign(row - 1, ctl_elim_audittrail);
                String elimAudittrailKey = getMulF7Sign(row, ctl_elim_audittrail);
                String elimAudittrailCache = this.getPageCache().get(preElimAudittrailKey);
                if (elimAudittrailCache != null) {
                    this.getPageCache().put(elimAudittrailKey, elimAudittrailCache);
                }

                // User-dimension caches are copied for the first N entries of the CheckConstant
                // lists, where N is the number of dimensions in define_dim.
                List<Map<String, Object>> listDimInfo = (List<Map<String, Object>>) SerializationUtils
                        .fromJsonString(this.getPageCache().get(pagecache_definedim), List.class);
                if (listDimInfo != null && listDimInfo.size() > 0) {
                    for (int dimIndex = 1; dimIndex <= listDimInfo.size(); dimIndex++) {
                        // 对账 用户自定义维
                        String preKey = getMulF7Sign(row - 1, CheckConstant.PRESET_DIMFIELDS.get(dimIndex - 1));
                        String key = getMulF7Sign(row, CheckConstant.PRESET_DIMFIELDS.get(dimIndex - 1));
                        String cache = this.getPageCache().get(preKey);
                        if (cache != null) {
                            this.getPageCache().put(key, cache);
                        }
                        // 往来 用户自定义维
                        String elimPreKey = getMulF7Sign(row - 1, CheckConstant.PRESET_ELIM_DIMFIELDS.get(dimIndex - 1));
                        String elimkey = getMulF7Sign(row, CheckConstant.PRESET_ELIM_DIMFIELDS.get(dimIndex - 1));
                        String elimCache = this.getPageCache().get(elimPreKey);
                        if (elimCache != null) {
                            this.getPageCache().put(elimkey, elimCache);
                        }
                    }
                }

                // A copy of a difference row keeps the difference behaviour: "entrymyop" forced to
                // "0" and it, the mapping account and the scope columns locked.
                DynamicObjectCollection dyObjCollNew = this.getModel().getEntryEntity(ctl_entryentity);
                DynamicObject dy = (DynamicObject)dyObjCollNew.get(dyObjCollNew.size() - 1);
                if(dy != null && dy.getBoolean("diffitem")){
                    this.getModel().setValue("entrymyop", "0",dyObjCollNew.size() - 1);
                    this.getView().setEnable(false,dyObjCollNew.size() - 1,"entrymyop", "mappingaccount");
                    this.getView().setEnable(false,dyObjCollNew.size() - 1,diffItemCheckColumns);
                }
                // 加减行颜色处理
                refreshTmplEntryBackColor();
                break;
            // The grid moves rows but the page-cache JSON is keyed by index, so caches are swapped
            // alongside. Selected rows are handled in ascending order, each swapped with the row
            // below it, for the local preset fields and the user dimensions.
            case "moveentryup":// 上移
                int[] selectRows = ((EntryGrid) this.getControl(ctl_entryentity)).getSelectRows();
                Arrays.sort(selectRows); // 排序
                Arrays.stream(selectRows).forEach(moveup -> {
                    PRESET_DIMFIELDS.stream().forEach(dim -> {
                        setDimMulF7(moveup, moveup + 1, dim);
                    });
                    // 自定义维
                    listDimDomn(moveup, moveup + 1);
                });
                break;
            // Moving down mirrors this: indexes are sorted and reversed so the bottom-most
            // selection is handled first, and each is swapped with the row above.
            case "moveentrydown": // 下移
                int[] selectDomnRows = ((EntryGrid) this.getControl(ctl_entryentity)).getSelectRows();
                Arrays.sort(selectDomnRows);
                ArrayUtils.reverse(selectDomnRows);
                Arrays.stream(selectDomnRows).forEach(domn -> {
                    PRESET_DIMFIELDS.forEach(dim -> {
                        setDimMulF7(domn, domn - 1, dim);
                    });
                    listDimDomn(domn, domn - 1);
                });

                break;
            case "deleteentry": // 删除
                int[] deleteRows = ((EntryGrid) this.getControl(ctl_entryentity)).getSelectRows();
                // Cache entries from the first deleted row onward are shifted up one row. A
                // single deleted row is assumed.
                int deleteRow = deleteRows.length > 0 ? deleteRows[0] : 0;
                // Example: delete row 1 of 4 leaves 3 rows; swapping 1↔2 and then 2↔3 moves the
                // old caches to 0, 2, 3 at indexes 0–2 and parks the deleted row's cache at index
                // 3.
                DynamicObjectCollection dyColl = this.getModel().getEntryEntity(ctl_entryentity);
                if (dyColl.size() <= 0) {
                    return;
                }
                for (int i = deleteRow; dyColl.size() > i; i++) {
                    for (String account : PRESET_DIMFIELDS) {
                        setDimMulF7(i, i + 1, account);
                    }
                    listDimDomn(i, i + 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the row's JSON selection from the page cache and writes it as text: "name," for scope
     * VALUE_10, otherwise "name,<range name>,", with the last comma trimmed. The buffer is emptied
     * afterwards so the caller can reuse it for the next field.
     */
    private void loadUserDefineShowText(String key, int rowIndex, StringBuilder sb) {
        List<Map<String, Object>> userDefines = SerializationUtils
                .fromJsonString(this.getPageCache().get(getMulF7Sign(rowIndex, key)), List.class);
        for (Map<String, Object> map : userDefines) {
            Object name = map.get("name");
            Object scope = map.get("scope");
            if (name != null && scope != null) {
                if (RangeEnum.getRangeByVal(Integer.parseInt(scope.toString())) == RangeEnum.VALUE_10) {
                    sb.append(name).append(',');
                } else {
                    sb.append(name).append(',')
                            .append(RangeEnum.getRangeByVal(Integer.parseInt(scope.toString())).getName())
                            .append(',');
                }
            }
        }
        String showText = sb.substring(0, sb.length() - 1);
        sb.setLength(0);
        this.getModel().setValue(key, showText, rowIndex);
    }

    /**
     * Header flag; when false, beforeDoSave copies dc into elimdc on every row.
     */
    private boolean isissingledc() {
        return this.getModel().getDataEntity().getBoolean("issingledc");
    }

    /**
     * Does nothing without a model id. Otherwise it caches the F7 map, refreshes dimension
     * visibility and, when editing or copying, rebuilds every row's scope text and page-cache JSON
     * from the stored sub-entries. It then rebuilds the mode, group and checkconfig combos, loads
     * the permission class, sets up the formula editor and the period and scenario texts, mirrors
     * the paired fields and shades the grid. The change flag is reset at the end.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (getModelId() == 0) {
            return;
        }
        Map<String, String> f7Key2Dim = new HashMap<>();
        f7Key2Dim.put("mappingaccount", DimTypesEnum.ACCOUNT.getNumber());
        f7Key2Dim.put(ctl_elim_mycompany, DimTypesEnum.MYCOMPANY.getNumber());
        this.getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));
        // define_dim is expected to exist because initialize ran initDim; its size tells
        // initUserDefinedScopeForMulF7 how many user-dimension columns to fill.
        List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get("define_dim"), List.class);
        this.refreshPageByDim();

        // A copy gets a new create time and isenable "0".
        boolean iscopy = getFormCustomParam("iscopy") == null?false:(boolean) getFormCustomParam("iscopy");
        if (iscopy) {
            this.getModel().setValue("createtime", TimeServiceHelper.now());
            this.getModel().setValue("isenable", "0");
        }
        if (isEditStatus() ||iscopy) {
            // 编辑加载时子分录搜索条件赋值
            initUserDefinedScopeForMulF7(list.size());
            // 回写情景
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            // An empty scenario on a loaded template is filled from the show parameter
            // "KEY_SCENARIO_ID".
            if(this.getModel().getValue("scenario") == null || "".equals(this.getModel().getValue("scenario").toString())){
                this.getModel().setValue("scenario", map.get("KEY_SCENARIO_ID"));
            }
        }
        this.getView().setVisible(Boolean.FALSE, "flexpanelscope");
        this.updateDiffModeView();

        //更新分录分组视图
        updateEntryGroupView();

        initCheckConfig();

        // When "pageId" is passed, the entity id is set to it just long enough for loadPermClass
        // to read that template's permission class, then set back to null.
        Long pageId = (Long) getFormCustomParam("pageId");
        this.getModel().getDataEntity().set("id", pageId != null ? pageId : this.getModel().getDataEntity().get("id"));
        PermClassEntityHelper.loadPermClass(this.getModel(),getModelId(), false);
        if(pageId != null){
            this.getModel().getDataEntity().set("id", null);
        }

        // Mode 4 shows the formula panel and expands the advanced container.
        this.getView().setVisible(Integer.parseInt((String) this.getModel().getValue(diffmode)) == 4, "flexpanelap2");
        if (4 == Integer.parseInt((String) this.getModel().getValue(diffmode))) {
            Container container = (Container)this.getControl("advconap");
            container.setCollapse(false);
        }
        // Copies are never treated as read-only; otherwise a read-only permission disables the
        // confirm button and anything else enables it.
        if (!iscopy && PermClassEntityHelper.PermClassEnum.READONLY.getValue().equals(this.getFormCustomParam("checkTmplPerm"))) {
            this.getView().showTipNotification(ResManager.loadKDString("当前模板为只读状态，修改后不可保存。", "CheckTmplEditPlugin_9", "fi-bcm-formplugin", new Object[0]));
            this.getView().setEnable(Boolean.FALSE, "btn_confirm");
        }else {
            this.getView().setEnable(Boolean.TRUE, "btn_confirm");
        }

        // 取单据头自定义公式
        String formula = (String) this.getModel().getValue("diffmodeformula");
        // The stored formula is converted into editor tokens with packFormula; an empty formula
        // still initialises the editor with an empty object, both with the "f(x)" buttons hidden.
        CustomControl custom = this.getView().getControl(FORMULA_SETTING_TXT);
        if (StringUtils.isNotEmpty(formula)) {
            custom.setData(FormulaServiceHelper.packUpdateTextWithHide((JSONObject) packFormula(formula), HIDEBTNS));
        } else {
            custom.setData(FormulaServiceHelper.packUpdateTextWithHide(new JSONObject(), HIDEBTNS));
        }
        initEntryDetailConfig();
        initShowEffective(true);
        initShowScenarios(true);
        DynamicObjectCollection col = this.getModel().getEntryEntity(ctl_entryentity);
        // Each row's datasort, multigaap and mycompany are copied to the elim side on load, as
        // propertyChanged does on edits.
        for (int row = 0; row < col.size(); row++) {
            presetValueWhenLoadData(row, ctl_datasort, ctl_elim_datasort);
            presetValueWhenLoadData(row, ctl_multigaap, ctl_elim_multigaap);
            presetValueWhenLoadData(row, ctl_mycompany, ctl_elim_mycompany);
        }
        //加载分录后颜色处理
        refreshTmplEntryBackColor();
        this.getModel().setDataChanged(false);
    }

    /**
     *  更新分录分组视图
     */
    private void updateEntryGroupView() {
        // The group picker offers "0" plus groups 1..N. N is 5 unless the model parameter
        // "checkTmplEntryGroupSize" is numeric and between 5 and 20, and it is raised to the
        // highest group already on a row so saved values stay selectable. Example: parameter "8"
        // and a row in group 12 give items 0 and 1–12. Errors reading the parameter are logged and
        // keep the default.
        int entryGroupSize = 5;
        try {
            String batchSizStr = ConfigServiceHelper.getStringParam(this.getModelId(), "checkTmplEntryGroupSize");
            if (StringUtils.isNotEmpty(batchSizStr) && NumberUtils.isNumber(batchSizStr)) {
                int i = new BigDecimal(batchSizStr).intValue();
                if (i >= 5 && i <= 20) {
                    entryGroupSize = i;
                }
            }
        } catch (Exception e) {
            log.error("init config checkTmplEntryGroupSize  error" + e.getCause());
        }
        DynamicObjectCollection doc = this.getModel().getEntryEntity(ctl_entryentity);
        if(doc != null && doc.size() >0){
            Optional<Integer> max = doc.stream().map((e)->e.getInt("entrygroup")).max(Integer::compareTo);
            if(max.isPresent() &&  max.get()>entryGroupSize){
                entryGroupSize = max.get();
            }
        }
        ComboEdit entrygroup = (ComboEdit) this.getView().getControl("entrygroup");
        List<ComboItem> items = new ArrayList<>(10);
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("不区分","CheckTmplEditPlugin_85", "fi-bcm-formplugin", new Object[0])), "0"));
        for (int i = 1;i<=entryGroupSize;i++){
            ComboItem item = new ComboItem(new LocaleString(String.format(ResManager.loadKDString("分组%s","CheckTmplEditPlugin_84", "fi-bcm-formplugin", new Object[0]),i)), i + "");
            items.add(item);
        }
        entrygroup.setComboItems(items);
    }

    /**
     * 处理有效期间 生成显示文本和已选数据
     *
     * @param isUpdateValue 是否需要更新文本框
     */
    private String initShowEffective(boolean isUpdateValue) {
        // Groups effective rows by applytype#year number#yearscope, with a TreeMap fixing the
        // group order. For each group it builds a JSON entry "<group>@<year id or
        // null>@<applytype>@<yearscope>" → period ids, and display text: applicable or exception
        // label, year name, year-scope name, then the periods' names or "all periods", ending with
        // ";". The JSON is what openExpiredDateF7 passes to the picker; with no rows it returns ""
        // and leaves the text alone.
        DynamicObjectCollection effectives = this.getModel().getEntryEntity(ctr_entryentity_effective);
        Map<String, List<DynamicObject>> eMap;
        Map<String, Set<Long>> effectivedata;
        StringBuilder str;
        if (effectives.size() > 0) {
            eMap = effectives.stream().collect(Collectors.groupingBy(this::groupBySeq));
            TreeMap<String, List<DynamicObject>> treeMap = new TreeMap<>(eMap);
            effectivedata = new TreeMap<>();
            str = new StringBuilder();
            for (Map.Entry<String, List<DynamicObject>> effectiveEntry : treeMap.entrySet()) {
                List<DynamicObject> es = effectiveEntry.getValue();
                // Rows without a period, or with period id 0, add no id, so an empty set stands
                // for all periods.
                Set<Long> periodIds = es.stream()
                        .filter(ef -> null != ef.getDynamicObject("effectiveperiod")
                                && 0 != ef.getDynamicObject("effectiveperiod").getLong("id"))
                        .map(e -> e.getDynamicObject("effectiveperiod").getLong("id"))
                        .collect(Collectors.toSet());
                DynamicObject effective = es.get(0);
                // This key format is what the "ExpiredDate" branch of closedCallBack splits on "@"
                // when it writes the rows back.
                effectivedata.put(
                        effectiveEntry.getKey()+"@"+Optional.ofNullable(effective.getDynamicObject("effectiveyear"))
                                .map(year -> year.getString("id")).orElse("null")+"@"+effective.getString("applytype")+"@"+effective.getString("yearscope"),
                        periodIds);
                str.append("1".equals(effective.getString("applytype"))
                        ? ResManager.loadKDString("适用", "CheckTmplEditPlugin_78", "fi-bcm-formplugin", new Object[0])
                        : ResManager.loadKDString("例外", "CheckTmplEditPlugin_79", "fi-bcm-formplugin", new Object[0]));
                str.append(Optional.ofNullable(effective.getDynamicObject("effectiveyear"))
                        .map(year -> year.getString("name")).orElse(""));
                str.append(YearScopeEnum.getEnumByType(effective.getString("yearscope")).getName());
                if (!periodIds.isEmpty()) {
                    for (DynamicObject esp : es) {
                        DynamicObject effectiveperiod = esp.getDynamicObject("effectiveperiod");
                        str.append(effectiveperiod.getString("name"));
                    }
                }else{
                    str.append(ResManager.loadKDString("所有期间", "CheckTmplEditPlugin_80", "fi-bcm-formplugin", new Object[0]));
                }
                str.append(';');
            }
            if (isUpdateValue){
                this.getModel().setValue(ctr_effectivetext, str.toString());
            }
            return JSON.toJSONString(effectivedata);
        }
        return "";

    }

    /**
     * 处理适用情景 显示
     * @param isUpdateText 是否需要更新文本框
     */
    private String initShowScenarios(boolean isUpdateText) {
        // Returns the scenario selection serialized for the picker's "selecteditems". With stored
        // scenarios the helper supplies both label and items. With none, and only on a new
        // template, the page's scenario is used with scope "10" and isexcept "0" and also added as
        // the first sub-entry row; if it is not found in the model, the text stays empty.
        String name = "";
        List<Map<String, Object>> items = new ArrayList<>(16);
        DynamicObjectCollection scenarios = this.getModel().getEntryEntity(ctr_entryentity_scenarios);
        if(scenarios!=null && scenarios.size()>0){
            Pair<String, List<Map<String, Object>>> p = PaperTemplateSceneSettingHelper.getItemAndNameByDyn(scenarios);
            name = p.p1;
            items = p.p2;
        }else {
            // 新增时默认带出当前页面所在情景
            if(isAddNewStatus()){
                Long sceneId = LongUtil.toLong(getFormCustomParam("KEY_SCENARIO_ID"));
                IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(this.getModelId(),sceneId);
                if(sceneNode != IDNumberTreeNode.NotFoundTreeNode){
                    name = PaperTemplateSceneSettingHelper.formateDisplay(
                            sceneNode.getNumber(),
                            sceneNode.getName(),
                            RangeEnum.VALUE_10.getValue()+"",
                            PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode());
                    items.add(MapInitHelper.ofMap("id",sceneNode.getId(),"scope","10","isexcept","0"));
                    if (scenarios!=null){
                        DynamicObject addNew = scenarios.addNew();
                        addNew.set("seq",1);
                        addNew.set("isexcept","0");
                        DynamicObject member = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
                        member.set("id",sceneNode.getId());
                        addNew.set("scenariomeb",member);
                        addNew.set("scenarioscope","10");
                    }
                }
            }
        }
        if(isUpdateText){
            this.getView().getModel().setValue(ctr_mulscenariotext,name);
        }
        return toByteSerialized(items);
    }

    /**
     * Grouping key used by initShowEffective, e.g. applytype "1", year number and yearscope joined
     * as "1#<year>#<scope>".
     */
    private String groupBySeq(DynamicObject o) {
        return String.join("#", o.getString("applytype"), o.getString("effectiveyear.number"), o.getString("yearscope"));
    }

    /**
     * 初始化分录配置行
     */
    private void initEntryDetailConfig() {
        //设置历史数据 entrygroup 和 entrymyop 默认值
        DynamicObjectCollection doc = this.getModel().getEntryEntity(ctl_entryentity);
        // Normalises loaded rows: difference rows get "entrymyop" "0" and a cleared, locked
        // mapping account; other rows get group "1" and "entrymyop" "0" when those are empty, and
        // an unlocked mapping account.
        int row = 0;
        for (DynamicObject dy : doc){
            if(dy.getBoolean("diffitem")){
                this.getModel().setValue("entrymyop","0",row);
                this.getView().setEnable(false,row,"entrymyop");
                this.getModel().setValue("mappingaccount",null,row);
                this.getView().setEnable(false,row,"mappingaccount");
            }else{
                if(dy.get("entrygroup") == null || StringUtils.isEmpty(dy.getString("entrygroup"))){
                    this.getModel().setValue("entrygroup","1",row);
                }
                if(dy.get("entrymyop") == null || StringUtils.isEmpty(dy.getString("entrymyop"))){
                    this.getModel().setValue("entrymyop","0",row);
                }
                this.getView().setEnable(true,row,"mappingaccount");
            }
            row ++;
        }
    }

    /**
     * 勾选差额项 处理本方对方和分组
     */
    private void updateEntryDetailConfig(ChangeData changeData) {
        // The new value is cast to Boolean. Ticking copies the elim side's change type and scope
        // columns onto the check side, then locks them with "entrymyop" and the mapping account;
        // unticking resets "entrymyop" to "0" and unlocks.
        if ((Boolean)changeData.getNewValue()){
            copyCheckEntryDataFromElim(changeData.getRowIndex());
            this.getModel().setValue("entrymyop","0",changeData.getRowIndex());
            this.getView().setEnable(false,changeData.getRowIndex(),"entrymyop");
            this.getModel().setValue("mappingaccount",null,changeData.getRowIndex());
            this.getView().setEnable(false,changeData.getRowIndex(),"mappingaccount");
            this.getView().setEnable(false,changeData.getRowIndex(),diffItemCheckColumns);
        }else {
            this.getModel().setValue("entrymyop","0",changeData.getRowIndex());
            this.getView().setEnable(true,changeData.getRowIndex(),"entrymyop");
            this.getView().setEnable(true,changeData.getRowIndex(),"mappingaccount");
            this.getView().setEnable(true,changeData.getRowIndex(),diffItemCheckColumns);
        }
        getView().updateView("entryentity");
    }

    /**
     * Scope columns copied from the elim side when a row becomes a difference item; each is paired
     * with "elim" plus the same key.
     */
    private List<String> checkEntryColumnSign = Arrays.asList("accounttree", "audittrail", "dim1", "dim2", "dim3", "dim4", "dim5", "dim6");

    /**
     * Runs in init mode so the copied change type and scope texts do not trigger the clearing and
     * mirroring in propertyChanged.
     */
    private void copyCheckEntryDataFromElim(int rowIndex) {
        this.getModel().beginInit();
        this.getModel().setValue("changetype", this.getModel().getValue("elim_changetype", rowIndex), rowIndex);
        checkEntryColumnSign.forEach(sign -> {
            updateScopeFieldValueFromElim(sign, rowIndex);
        });
        this.getModel().endInit();
    }

    /**
     * Collects every non-zero member id from both sub-entries of all rows once, then resolves
     * names per member tree and rebuilds text and cache for user dimensions (the first size keys),
     * company, audit trail and account. Ids from other trees are simply not found in a given
     * lookup, and the rows that hold them produce no entries there.
     */
    private void initUserDefinedScopeForMulF7(int size) {
        DynamicObjectCollection doc = this.getModel().getEntryEntity(ctl_entryentity);
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject entry : doc) {
            DynamicObjectCollection details = entry.getDynamicObjectCollection("detailscope");
            if (details != null) {
                for (DynamicObject dy : details) {
                    Long id = dy.getLong("memberid");
                    if(id != null && id != 0L){
                        ids.add(id);
                    }
                }
            }
            DynamicObjectCollection elimdetails = entry.getDynamicObjectCollection("elimdetailscope");
            if (elimdetails != null) {
                for (DynamicObject dy : elimdetails) {
                    Long id = dy.getLong("elimmemberid");
                    if(id != null && id != 0L){
                        ids.add(id);
                    }
                }
            }
        }

        initUserDefinedScopeForMulF7(doc, ids, CheckConstant.PRESET_DIMFIELDS, size, "bcm_userdefinedmembertree");
        initUserDefinedScopeForMulF7(doc, ids, ctl_company, "bcm_icmembertree");
        initUserDefinedScopeForMulF7(doc, ids, ctl_audittrail, "bcm_audittrialmembertree");
        initUserDefinedScopeForMulF7(doc, ids, ctl_accounttree, "bcm_accountmembertree");
    }

    /**
     * Applies cacheScopeString to the first signSize keys of signs on the check side and to
     * "elim"+key on the elim side of every row.
     */
    private void initUserDefinedScopeForMulF7(DynamicObjectCollection doc, Set<Long> ids, List<String> signs, int signSize,
            String signEntity) {
        Map<Long, Tuple<String, String, Boolean>> maps = fillIdToInfoMap(signEntity, ids);

        for (int i = 0; i < doc.size(); i++) {
            DynamicObject entry = (DynamicObject) doc.get(i);
            if (entry != null) {
                DynamicObjectCollection details = entry.getDynamicObjectCollection("detailscope");
                if (details != null) {
                    for (int j = 0; j < signSize; j++) {
                        String sign = signs.get(j);
                        DynamicObjectCollection result = getSignCollection(sign, details);
                        cacheScopeString(i, sign, result, false, maps);
                    }
                }
                DynamicObjectCollection elimdetails = entry.getDynamicObjectCollection("elimdetailscope");
                if (elimdetails != null) {
                    for (int j = 0; j < signSize; j++) {
                        String elimSign = "elim" + signs.get(j);
                        DynamicObjectCollection result = getSignCollection(elimSign, elimdetails);
                        cacheScopeString(i, elimSign, result, true, maps);
                    }
                }
            }
        }
    }

    /**
     * Single-key variant; the elim key is "elim"+sign, e.g. "company" → "elimcompany".
     */
    private void initUserDefinedScopeForMulF7(DynamicObjectCollection doc, Set<Long> ids, String sign, String signEntity) {
        Map<Long, Tuple<String, String, Boolean>> maps = fillIdToInfoMap(signEntity, ids);

        for (int i = 0; i < doc.size(); i++) {
            DynamicObject entry = (DynamicObject) doc.get(i);
            if (entry != null) {
                DynamicObjectCollection details = entry.getDynamicObjectCollection("detailscope");
                if (details != null) {
                    DynamicObjectCollection result = getSignCollection(sign, details);
                    cacheScopeString(i, sign, result, false, maps);
                }
                DynamicObjectCollection elimdetails = entry.getDynamicObjectCollection("elimdetailscope");
                if (elimdetails != null) {
                    String elimSign = "elim" + sign;
                    DynamicObjectCollection result = getSignCollection(elimSign, elimdetails);
                    cacheScopeString(i, elimSign, result, true, maps);
                }
            }
        }
    }

    /**
     * Maps member id → (number, name, is property value). Members of the given tree give their own
     * number and name; property values give "property:value" for both, e.g. property "P" and value
     * "V" show "P:V". Both lookups are limited to the current model and the given ids.
     */
    private Map<Long, Tuple<String, String, Boolean>> fillIdToInfoMap(String entity,Set<Long> ids) {
        Map<Long, Tuple<String, String, Boolean>> maps = new HashMap<>(16);
        String selectFields = "id,name,number";
        QFilter f1 = new QFilter("model", "=", getModelId());
        QFilter f2 = new QFilter("id", "in", ids);
        QFilter[] filters = { f1, f2 };

        BusinessDataServiceHelper.loadFromCache(entity, selectFields, filters).forEach((k, po) -> {
            maps.put(po.getLong("id"), Tuple.create(po.getString("number"), po.getString("name"), false));
        });
        BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", selectFields + ",propertyid.number, propertyid.name", filters).forEach((k, po) -> {
            maps.put(po.getLong("id"), Tuple.create(po.getString("propertyid.number") + ":" + po.getString("number"),
                    po.getString("propertyid.name") + ":" + po.getString("name"), true));
        });
        return maps;
    }

    /**
     * Filters a sub-entry by sign, case-insensitively, reading "elimsign" for keys starting with
     * "elim" and "sign" otherwise.
     */
    private DynamicObjectCollection getSignCollection(String sign, DynamicObjectCollection collection) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject dy : collection) {
            if (sign.startsWith("elim")) {
                if (dy.getString("elimsign").equalsIgnoreCase(sign)) {
                    result.add(dy);
                }
            } else {
                if (dy.getString("sign").equalsIgnoreCase(sign)) {
                    result.add(dy);
                }
            }
        }
        return result;
    }

    /**
     * Buffer shared by cacheScopeString calls; each call empties it at the end.
     */
    private StringBuilder scopeTextSb = new StringBuilder();

    /**
     * Preset for "formulatmpl" value "1": nested ifs on abs of the check difference with
     * thresholds 100, 50 and 10, each branch yielding a "diffmodetype" token.
     */
    public static final String default_formula_1 = "if(abs(CVT(\"check@diff\"))>100,CVT(\"diffmodetype@2.1\"),"
            + "if(abs(CVT(\"check@diff\"))>50,CVT(\"diffmodetype@1.1\"),"
            + "if(abs(CVT(\"check@diff\"))>10,CVT(\"diffmodetype@2.1\"),CVT(\"diffmodetype@5\"))))";

    /**
     * Preset for other "formulatmpl" values: compares the two original-currency tokens to choose
     * between the two difference items; the part after "&&" is the dc0 token, which customEvent
     * parses as a second formula.
     */
    public static final String default_formula_2 = "if(CVT(\"check@myoc\")=CVT(\"check@opoc\"),CVT(\"check@diffitem1\"),"
            + "CVT(\"check@diffitem2\"))&&(CVT(\"dc0@dc0\"))";

    /**
     * For each detail row whose member id is known in maps, adds a map of id, number, name and
     * scope and appends "name," or "name,<range name>," to the shared buffer. Only when at least
     * one member matched does it set the field text (last comma trimmed) in init mode and store
     * the JSON under "row<row><sign>". Example: A with scope VALUE_10 and B with another range
     * give "A,B,<range>".
     */
    private void cacheScopeString(int row, String sign, DynamicObjectCollection dynamicObjects, boolean isElim,
            Map<Long, Tuple<String, String, Boolean>> maps) {
        List<Map<String, String>> list = new ArrayList<>(10);
        for (DynamicObject dy : dynamicObjects) {
            Map<String, String> map = new HashMap<>(16);
            if (isElim) {
                long id = dy.getLong("elimmemberid");

                Tuple<String, String, Boolean> tuple = maps.get(id);
                if (id > 0 && tuple != null) {
                    String number = tuple.p1;
                    String name = tuple.p2;
                    map.put("id", Long.toString(id));
                    map.put("number", number);
                    map.put("name", name);

                    int scope = dy.getInt("elimscope");
                    map.put("scope", Integer.toString(scope));
                    if (RangeEnum.getRangeByVal(scope) == RangeEnum.VALUE_10) {
                        scopeTextSb.append(name).append(',');
                    } else {
                        scopeTextSb.append(name).append(',').append(RangeEnum.getRangeByVal(scope).getName()).append(',');
                    }
                }
            } else {
                long id = dy.getLong("memberid");

                Tuple<String, String, Boolean> tuple = maps.get(id);
                if (id > 0 && tuple != null) {
                    String number = tuple.p1;
                    String name = tuple.p2;
                    map.put("id", Long.toString(id));
                    map.put("number", number);
                    map.put("name", name);

                    int scope = dy.getInt("scope");
                    map.put("scope", Integer.toString(scope));
                    if (RangeEnum.getRangeByVal(scope) == RangeEnum.VALUE_10) {
                        scopeTextSb.append(name).append(',');
                    } else {
                        scopeTextSb.append(name).append(',').append(RangeEnum.getRangeByVal(scope).getName()).append(',');
                    }
                }
            }
            if (map.size() > 0) {
                list.add(map);
            }
        }
        if (list.size() > 0) {
            String result = scopeTextSb.toString();

            this.getModel().beginInit();
            this.getModel().setValue(sign, result.substring(0, result.length() - 1), row);
            this.getModel().endInit();

            this.getView().updateView(sign, row);

            String scope = SerializationUtils.toJsonString(list);
            this.getPageCache().put(getMulF7Sign(row, sign), scope);
        }
        // The buffer is emptied even when nothing matched, so leftovers never reach the next
        // field.
        scopeTextSb.setLength(0);
    }

    /**
     * Copies a check-side reference to the elim side by id in init mode; an empty check side
     * leaves the elim side untouched.
     */
    private void presetValueWhenLoadData(int rowIndex, String ctlCheck, String ctlElim) {
        DynamicObject obj = (DynamicObject) this.getModel().getValue(ctlCheck, rowIndex);
        if (obj != null) {
            this.getModel().beginInit();
            this.getModel().setValue(ctlElim, obj.getLong("id"), rowIndex);
            this.getModel().endInit();
            this.getView().updateView(ctlElim, rowIndex);
        }
    }

    /**
     * Gives the form a clone of the original main entity type instead of the original instance; a
     * clone failure is rethrown unchecked.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            MainEntityType mainType = (MainEntityType)e.getOriginalEntityType().clone();
            e.setNewEntityType(mainType);
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Change type, data sort, GAAP and my-company pickers on both sides only list leaf members of
     * the current model; without a model id no filter is set.
     */
    private void initF7Filters() {
        long modelid = getModelId();
        if (modelid == 0) {
            return;
        }
        QFBuilder qf2 = new QFBuilder();
        qf2.add("model", "=", modelid);
        qf2.add("isleaf", "=", true);
        ((BasedataEdit) this.getControl(ctl_changetype)).setQFilters(qf2.toList());
        ((BasedataEdit) this.getControl(ctl_elim_changetype)).setQFilters(qf2.toList());
        ((BasedataEdit) this.getControl(ctl_datasort)).setQFilters(qf2.toList());
        ((BasedataEdit) this.getControl(ctl_elim_datasort)).setQFilters(qf2.toList());
        ((BasedataEdit) this.getControl(ctl_multigaap)).setQFilters(qf2.toList());
        ((BasedataEdit) this.getControl(ctl_elim_multigaap)).setQFilters(qf2.toList());
        ((BasedataEdit) this.getControl(ctl_elim_multigaap)).setQFilters(qf2.toList());
        ((BasedataEdit) this.getControl(ctl_mycompany)).setQFilters(qf2.toList());
        ((BasedataEdit) this.getControl(ctl_elim_mycompany)).setQFilters(qf2.toList());
    }

    /**
     * The single-member F7 keyed "Account" gets the mapping-account filter from getCustomFilter.
     */
    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        if ("Account".equals(f7Key)) {
            f7.setCustomFilter(getCustomFilter("mappingaccount"));
        }
    }

    /**
     * Any single-member F7 on the account dimension gets the mapping-account filter appended to
     * its existing filters, creating the list when there is none.
     */
    @Override
    public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit) {
        super.setSingleF7Filter(bdEdit);
        if (DimTypesEnum.ACCOUNT.getNumber().equalsIgnoreCase(bdEdit.getDimNumber())) {
            List<QFilter> qFilters = bdEdit.getQFilters();
            if (qFilters == null) {
                qFilters = new ArrayList<>(16);
            }
            qFilters.add(getCustomFilter("mappingaccount"));
            bdEdit.setQFilters(qFilters);
        }
    }
    /**
     * 初始化自定义维单据头
     */
    private void initDim() {
        // Runs once per page: an existing define_dim entry or a missing model id skips it.
        // Non-system dimensions go into define_dim in "dseq" order with their mapped field; system
        // dimensions only set the my-company, data-sort and GAAP support flags, matched by their
        // preset numbers.
        if (this.getPageCache().get(pagecache_definedim) != null) {
            return;
        }
        long modelId = getModelId();
        if (modelId == 0) {
            return;
        }
        String selectFields = "id,name,number,issysdimension,fieldmapped";
        QFilter[] qfilter = new QFilter[] { new QFilter("model", "=", modelId) };
        DynamicObjectCollection userDefines = QueryServiceHelper.query("bcm_dimension", selectFields, qfilter, "dseq");

        List<Map<String, String>> list = new ArrayList<>(10);
        boolean isSpptMyCompany = false;
        boolean isSpptDataSort = false;
        boolean isSpptMultRule = false;
        for (DynamicObject dim : userDefines) {
            if (!dim.getBoolean("issysdimension")) {
                Map<String, String> dimdMap = new HashMap<>(16);
                dimdMap.put("id", dim.getString("id"));
                dimdMap.put("name", dim.getString("name"));
                dimdMap.put("number", dim.getString("number"));
                dimdMap.put("ctl_number", dim.getString("fieldmapped"));
                list.add(dimdMap);
            }else{
                if(PresetConstant.MYCOMPANY_DIM.equals(dim.getString("number"))){
                    isSpptMyCompany = true;
                }else if(PresetConstant.DATASORT_DIM.equals(dim.getString("number"))){
                    isSpptDataSort = true;
                }else if(PresetConstant.RULE_DIM.equals(dim.getString("number"))){
                    isSpptMultRule = true;
                }
            }
        }
        this.getPageCache().put(pagecache_isspptmycompany,String.valueOf(isSpptMyCompany));
        this.getPageCache().put(pagecache_isspptdatasort,String.valueOf(isSpptDataSort));
        this.getPageCache().put(pagecache_isspptmultrule,String.valueOf(isSpptMultRule));
        this.getPageCache().put(pagecache_definedim, SerializationUtils.toJsonString(list));

    }

    /**
     * 按启用的维度配置界面
     */
    private void refreshPageByDim() {
        // mycompany is hidden in every case, while elim_mycompany, data sort and GAAP follow the
        // cached flags.
        getView().setVisible("true".equals( getPageCache().get(pagecache_isspptdatasort)) , "datasort");    // 数据分类
        getView().setVisible("true".equals( getPageCache().get(pagecache_isspptdatasort)) , "elim_datasort");
        getView().setVisible("true".equals( getPageCache().get(pagecache_isspptmultrule)) , "multigaap");   // 准则
        getView().setVisible("true".equals( getPageCache().get(pagecache_isspptmultrule)) , "elim_multigaap");
        getView().setVisible(false , "mycompany"); // 不展现
        getView().setVisible("true".equals( getPageCache().get(pagecache_isspptmycompany)) , "elim_mycompany");
        // Preset user-dimension columns not mapped by any dimension are hidden on both sides;
        // mapped ones are shown and their grid headers renamed to the dimension's name.
        List<Map<String, String>> dims = SerializationUtils.fromJsonString(getPageCache().get(pagecache_definedim), List.class);
        Set<String> debar = dims.stream().map(e->e.get("ctl_number")).collect(Collectors.toSet());
        CheckConstant.PRESET_DIMFIELDS.forEach( e -> {
            if(!debar.contains(e)){
                getView().setVisible(Boolean.FALSE,e);
                getView().setVisible(Boolean.FALSE,"elim" + e);
            }
        });
        for (Map<String, String> dim : dims) {
            String number = dim.get("ctl_number");
            getView().setVisible(Boolean.TRUE,number);
            getView().setVisible(Boolean.TRUE,"elim" + number);
            ((EntryGrid) this.getControl(ctl_entryentity)).setColumnProperty(number, "header", new LocaleString(dim.get("name")));
            ((EntryGrid) this.getControl(ctl_entryentity)).setColumnProperty("elim" + number, "header", new LocaleString(dim.get("name")));
        }
    }

    /**
     * Prefers the model id cached by showMulTiF7, then the form parameter "KEY_MODEL_ID". When
     * neither exists it shows a tip and returns 0, which initialize, initDim and the load handlers
     * treat as "no model". A non-numeric value makes parseLong throw.
     */
    @Override
    public long getModelId() {
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelId)) {
            modelId = this.getFormCustomParam("KEY_MODEL_ID") == null ? ""
                    : this.getFormCustomParam("KEY_MODEL_ID").toString();
        }
        if (StringUtils.isEmpty(modelId)) {
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return 0L;
        }
        return Long.parseLong(modelId);
    }

    /**
     * User-dimension columns open the generic member picker of the dimension whose ctl_number
     * equals the key, or the key with its first "elim" removed (e.g. "elimdim3" → "dim3").
     * Company, audit trail and account open their own pickers, and the period and scenario texts
     * open their setting pages.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (isUserDefinedColumn(key)) {
            if (this.getPageCache().get(pagecache_definedim) == null) {
                return;
            }
            List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils
                    .fromJsonString(this.getPageCache().get(pagecache_definedim), List.class);
            if (list == null || list.size() == 0) {
                return;
            }
            for (Map<String, String> map : list) {
                String dim = map.get("ctl_number");
                if (key.equals(dim) || key.replaceFirst("elim", "").equals(dim)) {
                    this.showMulTiF7(key, map.get("number"),
                            ResManager.loadKDString("自定义维度", "CheckTmplEditPlugin_10", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
        } else {
            if (ctl_company.equals(key) || ctl_elim_company.equals(key)) {
                this.showMulTiF7(key, "InternalCompany",
                        ResManager.loadKDString("往来组织", "CheckTmplEditPlugin_11", "fi-bcm-formplugin", new Object[0]));
            } else if (ctl_audittrail.equals(key) || ctl_elim_audittrail.equals(key)) {
                this.showMulTiF7(key, "AuditTrail",
                        ResManager.loadKDString("审计线索", "CheckTmplEditPlugin_12", "fi-bcm-formplugin", new Object[0]));
            } else if (ctl_accounttree.equals(key) || ctl_elim_accounttree.equals(key)) {
                showAccountMulTiF7(key);
            } else if (ctr_effectivetext.equals(key)) {
                this.openExpiredDateF7(ctr_effectivetext);
            }else if(ctr_mulscenariotext.equals(key)) {
                this.openMulSecenarioPage();
            }
        }
    }

    /**
     * 打开多选情景项F7
     */
    private void openMulSecenarioPage(){
        // Opens the scenario setting page modally with the current selection; its result is
        // handled by the "mulscenariotext" branch of closedCallBack.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_templatemutiscenceset");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("model",this.getModelId());
        formShowParameter.setCustomParam("selecteditems",initShowScenarios(false));
        formShowParameter.setCloseCallBack(new CloseCallBack(this,ctr_mulscenariotext));
        getView().showForm(formShowParameter);
    }

    /**
     * 打开有效期间页面
     * @param key ctr_effectivetext控件
     */
    private void openExpiredDateF7(String key) {
        // Needs a model id; the current periods, serialized by initShowEffective, are passed only
        // when there are any, and the result returns under the action id "ExpiredDate".
        final long modelIdl = this.getModelId();
        if(0 == modelIdl) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ConvertSettingPlugin_9", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_expire_date_f7");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("有效期间", "ConvertSettingPlugin_28",
                "fi-bcm-formplugin", new Object[0]));
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelIdl);
        formShowParameter.setCustomParam("entryId",key);
        String data = initShowEffective(false);
        if(!org.apache.commons.lang3.StringUtils.isEmpty(data)){
            formShowParameter.setCustomParam("effective", data);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "ExpiredDate");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the account picker for the first selected grid row. The callback id "<dimension
     * id>,<key>" is what closedCallBack splits to find the dimension and field, and "sign" is that
     * row's cache key.
     */
    private void showAccountMulTiF7(String key) {
        DynamicObject account = QueryDimensionServiceHelper.getMsgByNumber(this.getModelId(), "Account");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_checktmpl_accountf7");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(account.getString("name"));
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        parameter.setCustomParam("dimensionId", account.getLong("id"));
        EntryGrid entryentity = (EntryGrid) this.getControl(ctl_entryentity);
        int selRowIndex = entryentity.getSelectRows()[0];
        parameter.setCustomParam("sign", getMulF7Sign(selRowIndex, key));
        CloseCallBack closeCallBack = new CloseCallBack(this, account.getString("id") + "," + key);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * The intercompany dimension uses its own picker form, others the generic one. The model id is
     * put into the page cache here, where getModelId looks first.
     */
    private void showMulTiF7(String key, String number, String title) {
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(this.getModelId(), number);
        if (dim == null) {
            return;
        }
        FormShowParameter para = new FormShowParameter();
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number"))) {
            para.setFormId("bcm_mulmemberf7_tem_ic");
        } else {
            para.setFormId("bcm_mulmemberf7base_tem");
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
        EntryGrid entryentity = (EntryGrid) this.getControl(ctl_entryentity);
        int selRowIndex = entryentity.getSelectRows()[0];
        Map<String, Object> params = new HashMap<>(16);
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("sign", getMulF7Sign(selRowIndex, key));
        params.put("resourceKey", key);
        QFilter customFilter = getCustomFilter(key);
        if (customFilter != null) {
            params.put("customFilter", customFilter.toSerializedString());
        }
        // The check audit trail offers scopes 10 and 90, the elim audit trail only 10;
        // closedCallBack enforces the matching rules on the result.
        if ("audittrail".equals(key)) {
            params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[] { 10, 90 }));
        } else if ("elimaudittrail".equals(key)) {
            params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[] { 10 }));
        }
        para.setCustomParams(params);
        para.setCaption(dim.getString("name"));
        // Action id "<dimension id>,<key>", split on the comma in closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, dim.getString("id") + "," + key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }


    /**
     * Audit-trail pickers list members from the ENTRYADJUSTMENT data source plus all non-leaf
     * members. The mapping account lists model leaf accounts flagged as offset accounts with a
     * real storage type. Any other key gets null, meaning no extra filter.
     */
    private QFilter getCustomFilter(String key) {
        if ("audittrail".equals(key) || "elimaudittrail".equals(key)) {
            return new QFilter("datasource", "=", DataSourceEnum.ENTRYADJUSTMENT.getOIndex()).or("isleaf", "=", false);
        } else if ("mappingaccount".equals(key)) {
            QFilter qf3 = new QFilter("model", "=", this.getModelId());
            qf3.and("accountpart.isaccountoffset", "=", true);
            qf3.and("isleaf", "=", true);
            qf3.and("storagetype", "in", StorageTypeEnum.getRealStorageEnumIndexs());
            return qf3;
        }
        return null;
    }

    /**
     * Page-cache key of a row's selection, e.g. row 2 and "dim1" give "row2dim1"; row moves and
     * deletes swap these keys rather than the rows' data.
     */
    private String getMulF7Sign(int row, String key) {
        return String.format("row%d%s", row, key);
    }

    /**
     * Ignores closed pages that return nothing. Action ids without a comma come from the period
     * and scenario pages; "<dimension id>,<key>" ids come from the member pickers.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        if (actionId == null || actionId.indexOf(',') <= 0) {
                if("ExpiredDate".equals(actionId)) {
                    // The result is a serialized JSON with "text" and "effective"; the text is
                    // applied and the old period rows dropped before the new ones are built.
                    String data = (String)deSerializedBytes(String.valueOf(closedCallBackEvent.getReturnData()));
                    JSONObject obj = JSON.parseObject(data);
                    getModel().setDataChanged(false);
                    this.getModel().setValue(ctr_effectivetext, obj.get("text"));
                    this.getModel().deleteEntryData(ctr_entryentity_effective);
                    if(StringUtils.isNotEmpty(obj.getString("effective"))){
                        // effective maps keys "<group>@<year id or null>@<applytype>@<yearscope>"
                        // to period ids; an empty map leaves the text with no period rows.
                        Map<String, Set<Long>> effective = JSON.parseObject(obj.getString("effective"), new TypeReference<Map<String, Set<Long>>>() {});
                        if (effective==null || effective.size() == 0){
                            return;
                        }
                        // One row per period, or a single row when a key has no periods. Example:
                        // key K1 with two periods and K2 with none give 3 rows. The TreeMap makes
                        // the rows follow key order.
                        Map<String, Set<Long>> effectiveMap = new TreeMap<>();
                        AtomicInteger lineCount = new AtomicInteger();
                        effective.forEach((key, value) -> {
                            Set<Long> set = new HashSet<>(value);
                            effectiveMap.put(key, set);
                            lineCount.addAndGet(value.size() == 0 ? 1 : value.size());
                        });
                        // Year ids are loaded in one query; "null" marks a key without a year and
                        // is skipped.
                        Set<String> yearIds = new HashSet<>();
                        effectiveMap.keySet().forEach(k -> {
                            yearIds.add(k.split("@")[1]);
                        });
                        Map<Object, DynamicObject> years = new HashMap<>();
                        yearIds.remove("null");
                        if (yearIds.size() > 0) {
                            years = BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", "name, number", new QFBuilder("id", "in", LongUtil.toLongList(yearIds)).toArray());
                        }
                        this.getModel().batchCreateNewEntryRow(ctr_entryentity_effective, lineCount.get());
                        int row = 0;
                        for (Map.Entry<String, Set<Long>> entry : effectiveMap.entrySet()) {
                            String[] split = entry.getKey().split("@");
                            Set<Long> periodIds = entry.getValue();
                            // Periods of one key are loaded ordered by number and each fills the
                            // next pre-created row with the same group, year, applytype and
                            // yearscope.
                            if (periodIds.size() > 0) {
                                Collection<DynamicObject> periodDys = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree", "id, name, number"
                                        , new QFBuilder("id", "in", periodIds).toArray(), "number").values();
                                for (DynamicObject p : periodDys) {
                                    DynamicObject rowObj = this.getModel().getEntryRowEntity(ctr_entryentity_effective, row);
                                    rowObj.set("seq", split[0]);
                                    rowObj.set("effectiveyear", split[1].equals("null")?null:years.get(Long.valueOf(split[1])));
                                    rowObj.set("applytype", split[2]);
                                    rowObj.set("yearscope", split[3]);
                                    rowObj.set("effectiveperiod", p);
                                    row++;
                                }
                                periodDys.clear();
                            } else {
                                DynamicObject rowObj = this.getModel().getEntryRowEntity(ctr_entryentity_effective, row);
                                rowObj.set("seq", split[0]);
                                rowObj.set("effectiveyear", split[1].equals("null")?null:years.get(Long.valueOf(split[1])));
                                rowObj.set("applytype", split[2]);
                                rowObj.set("yearscope", split[3]);
                                row++;
                            }
                        }
                    }
               }else if("mulscenariotext".equals(actionId)) {
                    // The result map has "name" and "items"; the scenario rows are rebuilt from
                    // items with seq starting at 0, each referencing a scenario member by id.
                    Map<String,Object> tmplScene = (Map<String, Object>) deSerializedBytes(String.valueOf(closedCallBackEvent.getReturnData()));
                    getModel().setDataChanged(false);
                    this.getModel().setValue(ctr_mulscenariotext, tmplScene.get("name"));
                    Object items = tmplScene.get("items");
                    this.getModel().deleteEntryData(ctr_entryentity_scenarios);
                    if (items instanceof List){
                        List<Map<String, Object>> datas = (List<Map<String, Object>>) items;
                        if (datas.size()>0){
                            this.getModel().batchCreateNewEntryRow(ctr_entryentity_scenarios, datas.size());
                            int row = 0;
                            for (Map<String, Object> m : datas) {
                                DynamicObject rowObj = this.getModel().getEntryRowEntity(ctr_entryentity_scenarios, row);
                                rowObj.set("seq", row);
                                rowObj.set("isexcept", m.get("isexcept"));
                                DynamicObject member = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
                                member.set("id",m.get("id"));
                                rowObj.set("scenariomeb", member);
                                rowObj.set("scenarioscope", m.get("scope"));
                                row++;
                            }
                        }
                    }
                }
            return;
        }
        // Applies the picker result to the first selected row. Result rows are read by position: 2
        // number, 3 name, 4 member id, 5 scope, 6 parent id.
        String dimId = actionId.split(",")[0];
        String key = actionId.split(",")[1];
        EntryGrid entryentity = (EntryGrid) this.getControl(ctl_entryentity);
        int selRowIndex = entryentity.getSelectRows()[0];
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle(dimId, "bcm_dimension");
        // 选中的数据
        DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();

        if(doc != null && doc.size() > 0 ){
            //取下范围 并校验；如果是有审计线索的话 需要校验 并给提示语
            String scope = ((DynamicObject) doc.get(0)).get(5).toString();
            // Audit-trail rules on the first selected member: a leaf must use scope "10"; on the
            // elim side scope "10" needs a leaf. Throwing here stops before anything is stored.
            if( (ctl_audittrail.equals(key) || ctl_elim_audittrail.equals(key))){
                Long atId = LongUtil.toLong(((DynamicObject) doc.get(0)).get(4)) ;
                IDNumberTreeNode atMember = MemberReader.findMemberById(this.getModelId(), "bcm_audittrialmembertree", atId);
                if (atMember.isLeaf() && !"10".equals(scope)) {
                    throw new KDBizException(ResManager.loadKDString("明细请选择仅自己。", "CheckTmplEditPlugin_14", "fi-bcm-formplugin", new Object[0]));
                }
                if (ctl_elim_audittrail.equals(key) && "10".equals(scope) && !atMember.isLeaf()){
                    throw new KDBizException(ResManager.loadKDString("仅自己，只能选择明细。", "CheckTmplEditPlugin_15", "fi-bcm-formplugin", new Object[0]));
                }
            }

            // Builds the JSON list and display text together; a VALUE_10 scope shows only the
            // name, any other adds the range name.
            StringBuilder sb = new StringBuilder();
            List<Map<String, String>> list = new ArrayList<>(doc.size());
            Object[] ids = new Object[doc.size()];
            for (int i = 0; i < doc.size(); i++) {
                ids[i] = ((DynamicObject) doc.get(i)).get(4);
                Map<String, String> map = new HashMap<>(16);
                map.put("id", ((DynamicObject) doc.get(i)).get(4).toString());
                map.put("scope", ((DynamicObject) doc.get(i)).get(5).toString());
                map.put("number", ((DynamicObject) doc.get(i)).get(2).toString());
                map.put("name", ((DynamicObject) doc.get(i)).get(3).toString());
                map.put("pid", ((DynamicObject) doc.get(i)).getString(6));
                if (RangeEnum.getRangeByVal(((DynamicObject) doc.get(i)).getInt(5)) == RangeEnum.VALUE_10) {
                    sb.append(((DynamicObject) doc.get(i)).get(3)).append(',');
                } else {
                    sb.append(((DynamicObject) doc.get(i)).get(3)).append(',')
                            .append(RangeEnum.getRangeByVal(((DynamicObject) doc.get(i)).getInt(5)).getName()).append(',');
                }
                list.add(map);
            }
            String scopeValue = SerializationUtils.toJsonString(list);

            // A non-"10" elim audit trail must be exactly the same JSON as the row's check audit
            // trail. Example: check {A, scope 90} and elim {A, scope 90} pass, elim {B, scope 90}
            // throws.
            if (ctl_elim_audittrail.equals(key) && !"10".equals(scope)){
                String audittrailValue = this.getPageCache().get(getMulF7Sign(selRowIndex, ctl_audittrail));
                if (!scopeValue.equals(audittrailValue)) {
                    throw new KDBizException(ResManager.loadKDString("选择非明细时，必须与对账审计线索相同。", "CheckTmplEditPlugin_16", "fi-bcm-formplugin", new Object[0]));
                }
            }

            // Cache, text and sub-entry are written for the same row so all three stay aligned.
            this.getPageCache().put(getMulF7Sign(selRowIndex, key), scopeValue);

            String sbStr = "";
            if (sb.length() > 0) {
                sbStr = sb.substring(0, sb.length() - 1);
            }
            this.getModel().setValue(key, sbStr, selRowIndex);

            DynamicObjectCollection entities = this.getModel().getEntryEntity(ctl_entryentity);
            DynamicObject entry = (DynamicObject) entities.get(selRowIndex);
            // Keys starting with "dim", plus company, audit trail and account tree, go to
            // detailscope; other "elim" keys go to elimdetailscope.
            if (key.startsWith("dim") || ctl_company.equals(key) || ctl_audittrail.equals(key) || ctl_accounttree.equals(key)) {
                setDetailScope("detailscope", key, entry, dimObj, doc);
            } else if (key.startsWith("elim")) {
                setDetailScope("elimdetailscope", key, entry, dimObj, doc);
            }
            //差异项 设置往来范围
            if(ELIM_SCOPR_DIM.contains(key) && entry.getBoolean("diffitem")){
                // On a difference row, an elim pick in ELIM_SCOPR_DIM is copied to the check field
                // named without "elim", e.g. "elimdim2" → "dim2", since those columns are locked
                // there.
                String tarKey = key.replace("elim","");
                this.getModel().setValue(tarKey, sbStr, selRowIndex);
                setDetailScope("detailscope", tarKey, entry, dimObj, doc);
            }
            // When the key's checkconfig code is selected, the pick is copied to every other
            // non-difference row of the same group. Example: checkconfig containing "1" and a dim1
            // pick on row 0 in group "2" also fills dim1 on the other group-"2" rows. A pick on a
            // difference row is not spread.
            String checkConfigValue = (String) this.getModel().getValue("checkconfig");
            if(checkConfigValue == null){
                checkConfigValue = "";
            }
            if(checkconfigs.containsKey(key) &&  checkConfigValue.contains(checkconfigs.get(key))){
                if(entry.getBoolean(ctl_diffitem)){
                    return;
                }
                String finalSbStr = sbStr;
                String entrygroup = entry.getString("entrygroup") == null ? "":entry.getString("entrygroup");
                // seq − 1 gives each grid row's index, used both for the cache key and for
                // skipping the row that was just edited.
                Arrays.stream(entryentity.getEntryData().getDataEntitys()).filter(d->entrygroup.equals(d.getString("entrygroup"))).forEach(d->{
                    if(d.getBoolean(ctl_diffitem) || selRowIndex == (d.getInt("seq") - 1)){
                        return;
                    }
                    int index = d.getInt("seq") - 1;
                    getPageCache().put(getMulF7Sign(index, key), scopeValue);
                    this.getModel().setValue(key, finalSbStr, index);
                    setDetailScope("detailscope", key, d, dimObj, doc);
                });
            }
        }

        // An empty result for a check-side field or an "elimdim" field clears the row's cache,
        // text and sub-entry rows for that key.
        if (doc != null && doc.size() == 0 && (key.startsWith("dim") || key.startsWith("elimdim") || ctl_company.equals(key) || ctl_audittrail.equals(key) || ctl_accounttree.equals(key))) {
            this.getPageCache().remove(getMulF7Sign(selRowIndex, key));
            this.getModel().setValue(key, null, selRowIndex);
            DynamicObject entry = this.getModel().getEntryRowEntity(ctl_entryentity, selRowIndex);

            if (!key.startsWith("elim")) {
                DynamicObjectCollection details = entry.getDynamicObjectCollection("detailscope");
                clearSignData(key, details);
            } else {
                DynamicObjectCollection elimdetails = entry.getDynamicObjectCollection("elimdetailscope");
                clearSignData(key, elimdetails);
            }
        }
    }

    /**
     * Replaces one sign's rows in the given sub-entry: old rows for the sign are removed, then one
     * row per selected member is added with dimension, member id (position 4) and scope (position
     * 5). Keys starting with "elim" use the elim field names.
     */
    private void setDetailScope(String key, String sign, DynamicObject entry, DynamicObject dimObj, DynamicObjectCollection doc) {
        DynamicObjectCollection details = entry.getDynamicObjectCollection(key);
        if (details != null) {
            clearSignData(sign, details);
            int size = details.size();
            for (int i = 0; i < doc.size(); i++) {
                DynamicObject dynamicObject = details.addNew();
                if (key.startsWith("elim")) {
                    dynamicObject.set("elimdimension", dimObj);
                    dynamicObject.set("elimmemberid", ((DynamicObject) doc.get(i)).get(4));
                    dynamicObject.set("elimscope", ((DynamicObject) doc.get(i)).get(5));
                    dynamicObject.set("elimsign", sign);
                } else {
                    dynamicObject.set("dimension", dimObj);
                    dynamicObject.set("memberid", ((DynamicObject) doc.get(i)).get(4));
                    dynamicObject.set("seq", details.size());
                    dynamicObject.set("scope", ((DynamicObject) doc.get(i)).get(5));
                    dynamicObject.set("sign", sign);
                }
                // seq is the collection size after addNew, so the added rows are numbered after
                // the existing ones.
                dynamicObject.set("seq", details.size());
                // Writes the new row back into the last position, which is where addNew placed it.
                details.set(size + i, dynamicObject);
            }
        }
    }

    /**
     * Removes every row whose sign matches, case-insensitively, using "elimsign" for elim keys.
     * The index is stepped back after each removal so the row shifted into that slot is checked
     * too.
     */
    private void clearSignData(String sign, DynamicObjectCollection details) {
        for (int i = 0; i < details.size(); i++) {
            DynamicObject dy = (DynamicObject) details.get(i);
            if (sign.startsWith("elim")) {
                if (dy.getString("elimsign").equalsIgnoreCase(sign)) {
                    details.remove(i);
                    i -= 1;
                }
            } else {
                if (dy.getString("sign").equalsIgnoreCase(sign)) {
                    details.remove(i);
                    i -= 1;
                }
            }
        }
    }

    /**
     * 校验配置
     */
    private void initCheckConfig() {
        // Fills the checkconfig combo: "7" for audit trail when the model has it, then each
        // define_dim entry mapped to a "dim" column with its list position plus one. These values
        // are what checkconfigs and refreshTmplEntryBackColor look for.
        if(this.getPageCache().get(pagecache_definedim) == null){
            return;
        }
        List<Map<String, Object>> userDefinedDims = (List<Map<String, Object>>) SerializationUtils
                .fromJsonString(this.getPageCache().get(pagecache_definedim), List.class);
        ComboEdit checkConfig = (ComboEdit) this.getControl("checkconfig");
        List<ComboItem> items = new ArrayList<>(10);

        if(isExistAuditTrailDimension()){
            ComboItem audittrailItem = new ComboItem(new LocaleString(ResManager.loadKDString("审计线索", "CheckTmplEditPlugin_12", "fi-bcm-formplugin", new Object[0])),  "7");
            items.add(audittrailItem);
        }

        if (userDefinedDims != null) {
            for (int i = 0; i < userDefinedDims.size(); i++) {
                Map<String, Object> map = userDefinedDims.get(i);
                if (map.get("ctl_number") != null && map.get("ctl_number").toString().startsWith("dim")) {
                    ComboItem userDefinedDimItem = new ComboItem(new LocaleString(map.get("name").toString()), "" + (i+1));
                    items.add(userDefinedDimItem);
                }
            }
        }
        checkConfig.setComboItems(items);
        this.getView().updateView("checkconfig");
    }

    /**
     * Maps account id → "drcrdirect" for the given ids; the DataSet is closed by
     * try-with-resources.
     */
    private Map<Long, String> queryDc(Set<Long> ids) {
        Map<Long, String> dcMap = new HashMap<>(16);
        try (DataSet obj = QueryServiceHelper.queryDataSet("",
                "bcm_accountmembertree", "id, drcrdirect",
                new QFilter[] { new QFilter("id", "in", ids) }, null)) {
            obj.forEachRemaining(e -> {
                dcMap.put(e.getLong("id"), e.getString("drcrdirect"));
            });
        }
        return dcMap;
    }

    /**
     * Single-id form of queryDc.
     */
    private Map<Long, String> getDc(Long id) {
        Set<Long> ids = new HashSet<>(16);
        ids.add(id);
        return queryDc(ids);
    }

    /**
     * True for any check or elim user-dimension column listed in CheckConstant; such keys open the
     * generic member picker in click.
     */
    private boolean isUserDefinedColumn(String key) {
        return key != null
                && (CheckConstant.PRESET_DIMFIELDS.contains(key) || CheckConstant.PRESET_ELIM_DIMFIELDS.contains(key));
    }

    /**
     * 交换两行的维度缓存
     *
     * @param selectRows   当前行
     * @param selectIndex 要设置的行
     * @param dim 当前维度
     */
    private void setDimMulF7(int selectRows, int selectIndex, String dim) {
        // 当前行维度缓存
        String moveDownDim = getMulF7Sign(selectRows, dim);
        // Swaps two rows' cached selections for one field. Example: rows 2 and 3 and "company"
        // exchange "row2company" and "row3company"; a side with no entry hands a null value to the
        // other row.
        String moveDownCache = this.getPageCache().get(moveDownDim);

        // 目标行维度缓存
        String preaDim = getMulF7Sign(selectIndex, dim);
        String dimKey = getMulF7Sign(selectRows, dim);
        String dimCache = this.getPageCache().get(preaDim);

        this.getPageCache().put(dimKey, dimCache);

        String moveDownDimKey = getMulF7Sign(selectIndex, dim);
        this.getPageCache().put(moveDownDimKey, moveDownCache);
    }

    /**
     * 自定义维度移动
     */
    private void listDimDomn(int selectRow, int selectDomnRow) {
        // Swaps both sides' user-dimension caches for the first N CheckConstant keys, where N is
        // the number of dimensions in define_dim.
        List<Map<String, Object>> listDimDomnInfos = (List<Map<String, Object>>) SerializationUtils
                .fromJsonString(this.getPageCache().get(pagecache_definedim), List.class);
        if (listDimDomnInfos != null && listDimDomnInfos.size() > 0) {
            for (int dimIndex = 1; dimIndex <= listDimDomnInfos.size(); dimIndex++) {
                setDimMulF7(selectRow, selectDomnRow, CheckConstant.PRESET_DIMFIELDS.get(dimIndex - 1));
                setDimMulF7(selectRow, selectDomnRow, CheckConstant.PRESET_ELIM_DIMFIELDS.get(dimIndex - 1));
            }
        }
    }

    /**
     * Adds a read-only token to the formula editor: a random sign is cached as pointing to
     * CVT("<key>@<number>"), and the control shows only the label. Example: key "check" and number
     * "diff" cache CVT("check@diff").
     */
    private void addFactor(String key, String value, String number) {
        CustomControl custom = this.getView().getControl(FORMULA_SETTING_TXT);
        String sign = getComboSign(DIFFFORMULACV);
        number = "CVT(\"" + key + "@" + number + "\")";
        this.getPageCache().put(sign, number);
        custom.setData(CheckedFormulaUtil.packAddTextNoEdit(sign, value));
    }

    /**
     * Sign = type plus five random lowercase letters or digits, so each inserted token gets its
     * own cache entry.
     */
    private static String getComboSign(String type) {
        return type + RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Wraps the converted token text in an "updateText" command for the formula control.
     */
    private Object packFormula(String formula) {
        JSONObject data = new JSONObject();
        data.put("data", buildDatabyFormulaJudge(formula, this.getPageCache(), this.getModelId()));
        data.put("operate", "updateText");
        return data;
    }

    /**
     * Repeats buildJudgeFormulaDisplay until no text is left, so a formula is handled piece by
     * piece: plain text before each CVT( is copied, and each CVT call is turned into a token.
     */
    private String buildDatabyFormulaJudge(String formula, IPageCache pageCache, long modelid) {
        StringBuffer sb = new StringBuffer();
        String tempData = buildJudgeFormulaDisplay(formula, sb, pageCache, modelid);
        while (tempData.length() > 0) {
            tempData = buildJudgeFormulaDisplay(tempData, sb, pageCache, modelid);
        }
        return sb.toString();
    }

    /**
     * Returns the text still to process. Text before the first "CVT(" is appended and the rest
     * returned; with no "CVT(" the rest is appended and "" ends the loop.
     */
    private String buildJudgeFormulaDisplay(String data, StringBuffer sb, IPageCache pageCache, long modelid) {
        int beginPosition = data.indexOf("CVT(");
        if (beginPosition > 0) {
            sb.append(data.substring(0, beginPosition));
            return data.substring(beginPosition);
        } else if (beginPosition == -1) {
            sb.append(data);
            return "";
        }
        try {
            // With data starting at "CVT(", the first ')' closes the call, since its quoted
            // parameter has no parenthesis. Example: CVT("check@diff"))>100 turns
            // CVT("check@diff") into a token and returns ")>100". Any failure returns "" and stops
            // the loop.
            String item = data.substring(beginPosition, data.indexOf(41) + 1);
            sb.append(analyFullFormula(item,pageCache, modelid));
            return data.substring(data.indexOf(41) + 1);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * "getText" carries the editor text. With the resolve flag set, the text is parsed, checked
     * and stored as "diffmodeformula", and a pending save is finished. Without the flag, the text
     * is only rebuilt for display.
     */
    @Override
    public void customEvent(CustomEventArgs eventArgs) {
        switch (eventArgs.getEventName()) {
            case "getText":
                String text = eventArgs.getEventArgs();
                CheckedFormulaUtil.FormulaBuilder formulas = null;
                CheckedFormulaUtil.FormulaBuilder formulas2 = null;
                if (this.getPageCache().get(handleformularesolve) != null) {
                    // Line breaks and all Unicode control characters are removed before parsing;
                    // what remains must not be empty.
                    text = text.replaceAll("\n", "");
                    text = text.replaceAll("\\p{C}", "");
                    if (StringUtils.isEmpty(text)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请填写公式。", "CheckTmplEditPlugin_30", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }

                    String text2 = "";
                    String formula2 = "";
                    if (StringUtils.isNotEmpty(text)) {
                        // A second formula may follow "&&"; only the part before it gets the
                        // leading-"=" removal, the Chinese-character check, the pool parse check
                        // and the executability check, while the second part is only converted.
                        if (text.contains("&&")) {
                            String[] split = text.split("&&");
                            text = split[0];
                            text2 = split[1];
                        }
                        if (text.startsWith("=")) {
                            text = text.replaceFirst("=", "");
                        }
                        if (ChkCheckServiceHelper.isChinese(text)) {
                            throw new KDBizException(ResManager.loadKDString("公式中不应包含中文或中文字符，请检查公式。", "CheckTmplEditPlugin_31", "fi-bcm-formplugin", new Object[0]));
                        }
                        // Tokens are converted back through the page cache; an empty formula pool
                        // afterwards means the expression did not parse.
                        Object[] resultList = CheckedFormulaUtil.changeVFuntionToNumber(text, this.getPageCache());
                        String exepr = CheckedFormulaUtil.getFormulaFromObjectResult(resultList);
                        FormulaPoolManager poolMng = ChkCheckServiceHelper.getPoolMng(exepr);
                        if (!poolMng.iterator().hasNext()) {
                            throw new KDBizException(ResManager.loadKDString("公式解析失败，请检查公式。", "CheckTmplEditPlugin_32", "fi-bcm-formplugin", new Object[0]));
                        }

                        formulas = (CheckedFormulaUtil.FormulaBuilder) resultList[0];
                        CheckedFormulaUtil.checkCanExcecuteDiff((String) resultList[1], formulas.getCompsb().toString(), true);
                    }
                    if (StringUtils.isNotEmpty(text2)) {
                        Object[] resultList = CheckedFormulaUtil.changeVFuntionToNumber(text2, this.getPageCache());
                        formulas2 = (CheckedFormulaUtil.FormulaBuilder) resultList[0];
                    }

                    // The pending save started by doSaveCheckTmpl runs only once the formula is
                    // stored, and the flag is removed afterwards.
                    String result = getFormula(formulas, formulas2);
                    this.getModel().setValue("diffmodeformula", result);
                    this.getPageCache().remove(handleformularesolve);
                    if (this.getPageCache().get("isSaveItemClick") != null) {
                        // 执行提交操作
                        if (validateCheckTmpl()) {
                            doSaveCheckTmplData();
                        }
                        this.getPageCache().remove("isSaveItemClick");
                    }
                } else {
                    // 编辑时 数据预处理
                    CustomControl custom = this.getView().getControl(FORMULA_SETTING_TXT);
                    // Display-only path: the text is rebuilt with the page cache and pushed back
                    // with "updateText".
                    String newtext = FormulaServiceHelper.rebuildFormula(text, this.getPageCache());
                    JSONObject data = new JSONObject();
                    data.put("operate", "updateText");
                    data.put("data", newtext);
                    custom.setData(data);
                }
                break;
            case "f(x)":
                break;
            default:
                break;
        }
    }

    /**
     * Joins left, comparison and right parts of the first formula and, when present, "&&" plus the
     * second formula's parts; null when the first is missing.
     */
    private String getFormula(CheckedFormulaUtil.FormulaBuilder formulas, CheckedFormulaUtil.FormulaBuilder formulas2) {
        if (formulas == null) {
            return null;
        }
        String formula = formulas.getLeftsb().toString() + formulas.getCompsb().toString() + formulas.getRigntsb().toString();

        if (formulas2 != null) {
            formula = formula + "&&" + formulas2.getLeftsb().toString() + formulas2.getCompsb().toString() + formulas2.getRigntsb().toString();
        }

        return formula;
    }

    /**
     * Parses the formula into an encoded string and an ordered factor list. Characters A–Z mark
     * factors: at a complete marker the next factor becomes a {"sign","label "} fragment, while
     * other A–Z characters add nothing, and every other character is copied. For CVT factors the
     * sign is a fresh random key, and the page cache gets sign → factor text and sign+"name" →
     * label. Any error is rethrown as KDBizException.
     */
    public static String analyFullFormula(String formula, IPageCache pageCache, long modelId) {
        ExpressParser parser = new ExpressParser();
        EncoderService encoder = new EncoderService();
        StringBuilder sb = new StringBuilder();
        Map<String, String> cache = Maps.newHashMap();
        try {
            Pair<String,List<IFormula>> pair = parser.parse(formula, encoder);
            int flag = 0;
            for (int i = 0; i < pair.p1.length(); i++) {
                if (pair.p1.charAt(i) >= 'A' && pair.p1.charAt(i) <= 'Z') {
                    if (ExpressionServiceHelper.checkFactorComplete(i, pair.p1)) {
                        IFormula iFormula = pair.p2.get(flag);
                        sb.append("{\"");
                        StringBuffer chinaName = new StringBuffer();
                        String sign = "";
                        // Only CVT factors get a sign and label; other factor names produce a
                        // fragment with empty sign and label.
                        if ("CVT".equals(iFormula.getName())) {
                            sign = getComboSign(CheckTmplEditPlugin.DIFFFORMULACV);
                            sb.append(sign);                            
                            String[] number = iFormula.getParamList().get(0).toString().split("@");
                            if (number[0].equals("check")) {
                                if ("diff".equals(number[1])) {
                                    chinaName.append(ResManager.loadKDString("对账差异","CheckTmplEditPlugin_34", "fi-bcm-formplugin", new Object[0]));
                                } else if ("myoc".equals(number[1])) {
                                    chinaName.append(ResManager.loadKDString("本方原币","CheckTmplEditPlugin_35", "fi-bcm-formplugin", new Object[0]));
                                } else if ("opoc".equals(number[1])) {
                                    chinaName.append(ResManager.loadKDString("对方原币","CheckTmplEditPlugin_36", "fi-bcm-formplugin", new Object[0]));
                                } else if ("diffitem1".equals(number[1])) {
                                    chinaName.append(ResManager.loadKDString("差额项一","CheckTmplEditPlugin_25", "fi-bcm-formplugin", new Object[0]));
                                } else if ("diffitem2".equals(number[1])) {
                                    chinaName.append(ResManager.loadKDString("差额项二","CheckTmplEditPlugin_26", "fi-bcm-formplugin", new Object[0]));
                                } else if ("absum".equals(number[1])) {
                                    chinaName.append(ResManager.loadKDString("本方对账金额","CheckTmplEditPlugin_81", "fi-bcm-formplugin", new Object[0]));
                                } else if ("basum".equals(number[1])) {
                                    chinaName.append(ResManager.loadKDString("对方对账金额","CheckTmplEditPlugin_82", "fi-bcm-formplugin", new Object[0]));
                                }
                            } else if (number[0].equals("diffmodetype")) {
                                // A "diffmodetype" number without "." is read as a DiffModeEnum
                                // value; one with "." is looked up in the model's difference
                                // items.
                                if (!number[1].contains(".")) {
                                    chinaName.append(String.format(ResManager.loadKDString("差异处理：%s","CheckTmplEditPlugin_27", "fi-bcm-formplugin", new Object[0]),
                                            DiffModeEnum.getEnumName(Integer.parseInt(number[1]))));
                                } else {
                                    Map<String, String> diffItems = CheckUtil.getDiffItems(modelId);
                                    chinaName.append(String.format(ResManager.loadKDString("差异处理：%s","CheckTmplEditPlugin_27", "fi-bcm-formplugin", new Object[0]),
                                            diffItems.get(number[1])));
                                }
                            } else if (number[0].equals("dc0")) {
                                chinaName.append(ResManager.loadKDString("差异处理：抵销金额放科目贷方","CheckTmplEditPlugin_28", "fi-bcm-formplugin", new Object[0]));
                            } else if (number[0].equals("dc1")) {
                                chinaName.append(ResManager.loadKDString("差异处理：抵销金额放科目借方","CheckTmplEditPlugin_29", "fi-bcm-formplugin", new Object[0]));
                            }
                        }

                        cache.put(sign, iFormula.toString());
                        cache.put(sign + "name", chinaName.toString());

                        sb.append("\",\"");
                        sb.append(chinaName);
                        sb.append(" \"}");
                        flag++;
                    }
                } else {
                    String oper = String.valueOf(pair.p1.charAt(i));
                    sb.append(oper);
                }
            }
            // The cache is written only when at least one factor was found.
            if (!cache.isEmpty()) {
                pageCache.put(cache);
            }
        } catch (Exception e1) {
            throw new KDBizException(ThrowableHelper.toString(e1));
        }

        return sb.toString();
    }
}
