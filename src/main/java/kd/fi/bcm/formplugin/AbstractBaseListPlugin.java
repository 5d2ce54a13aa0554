/*
 * Base list plugin for consolidation list pages that wires up permissions, single-member F7
 * pickers, user-selection memory, operation logs and page-cache proxying for its subclasses.
 * Framework callbacks drive it. registerListener hooks toolbar clicks and the model and currency
 * F7s, and afterBindData adjusts scheme visibility and buttons. Clicks are turned into permission
 * checks through the shared permission-item table. The page-cache key "KEY_MODEL_ID" holds the
 * current model id, which refreshBillByUserSelect, propertyChangedModelUse and validator all read
 * or write. When the proxy switch is on, setView and getPageCache route the page cache through a
 * shared proxy, and destory pushes it back and restores the original.
 */
package kd.fi.bcm.formplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.IWatchableClickPlugin;
import kd.fi.bcm.common.oplog.IWatchableItemClickPlugin;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.proxy.ITransationHandle;
import kd.fi.bcm.common.proxy.Interceptor;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThreadCacheUtil;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.model.ModelList;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.template.model.IPageCacheProxy;
import kd.fi.bcm.formplugin.template.model.ISupportPageCacheProxy;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 *
 * <h1> 列表基础插件  </h1>
 * bcm 普通列表基类，用于声明通用的 方法/api </br>
 */
@SDKMark

public abstract class AbstractBaseListPlugin extends AbstractListPlugin implements IOperationLog, BeforeF7SelectListener,
        BCMBaseFunction, IWatchableClickPlugin, IWatchableItemClickPlugin, ISupportPageCacheProxy {

    /**
     * 页面缓存中 f7 控件 key 与维度映射的缓存键
     */
    protected static final String F7KEY2DIM = "f7Key2Dim";
    /**
     * Shared static watch logger; refreshBillByUserSelect logs per-dimension failures through it,
     * and destory logs the page-cache monitor output.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractBaseListPlugin.class);
    /**
     * Keys are matched without regard to case, so "Entity" and "entity" reach the same cached F7
     * control that onGetControl hands back on later lookups.
     */
    protected Map<String, Control> cacheControls = new CaseInsensitiveMap();
    /**
     * When false, refreshBillByUserSelect stops before setting the model or any dimension value;
     * setIsInitF7BySelected is the only writer shown here.
     */
    protected boolean isInitF7BySelected = true;
    /**
     * Page-cache key under which cacheTree stores the serialized number-to-name map of root nodes.
     */
    protected static final String TREE_CACHE_MAP = "treeCacheMap";
    /**
     * Built lazily by getPageCache only when isOpenPageCacheProxy is true, then registered on the
     * view as its IPageCache service.
     */
    private IPageCache pageCacheProxy = null;
    /**
     * Holder of pageCacheProxy, non-null only after a proxied getPageCache call; forcePushCache
     * and destory do nothing proxy-related while it is null.
     */
    private IPageCacheProxy.PageCacheProxy proxy;
    /**
     * Entity ids for which beforeF7Select does not narrow the cslscheme picker by the chosen
     * scenario.
     */
    private static Set<String> excludeView = Sets.newHashSet("bcm_invrelation_set");
    /**
     * Memoized result of getDimKeysFromCache; it stays null until the first read, and later
     * changes to the "dimKeyMap2Type" page-cache entry are not seen by this instance.
     */
    private Map<String, SingleF7TypeEnum> map;
    /**
     * Field keys compared against changed property names in propertyChangedDimUse and
     * beforeF7Select.
     */
    protected static final String scenario = "scenario";
    protected static final String year = "year";
    protected static final String period = "period";
    protected static final String model = "model";
    protected static final String cslscheme = "cslscheme";
    protected static final String entity = "entity";

    /**
     * List data provider subclass with no added behavior; beforeCreateListDataProvider installs a
     * fresh one for every list this plugin builds.
     */
    public static class LangListDataProvider extends ListDataProvider {
        public LangListDataProvider() {
            super();
        }

    }

    /**
     * super.initialize runs first, then bcmInit, then the current app id is recorded in the thread
     * cache before the page-cache flag is written.
     */
    @Override
    public void initialize() {
        super.initialize();

        bcmInit();
        ThreadCacheUtil.putCurrentAppId(getView());
        // 禁用按编码设置行数据
        Optional.ofNullable(this.getView()).map(IFormView::getPageCache)
                .ifPresent(pageCache -> pageCache.put("BOS.setRowDataByNumberDisable", "true"));
    }

    /**
     * Replaces whatever provider the framework prepared with a new LangListDataProvider after
     * super has run.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new LangListDataProvider());
    }

    /**
     * Routes "toolbarap" item clicks through addItemClickListeners and registers this plugin as
     * the before-F7 listener of the model field, so beforeF7Select can add the model filter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(getModelSign());
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        // The currency F7 gets the listener only when isSingleF7 is true and the control really is
        // a BasedataEdit.
        if (this.isSingleF7() && this.getControl("currency") instanceof BasedataEdit) {
            basedataEdit = (BasedataEdit) this.getControl("currency");
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * Returns one id per page: the thread cache memoizes it for the current thread, and the page
     * cache keeps it across requests for the same page.
     */
    protected String gainGroupId() {
        return (String) ThreadCache.get("groupid", () -> {
            String groupId = getPageCache().get("groupId");
            if (StringUtil.isEmptyString(groupId)) {
                // A random UUID has 36 characters including four dashes; stripping the dashes
                // leaves a 32-character hex id.
                groupId = UUID.randomUUID().toString().replaceAll("-","");
                getPageCache().put("groupId",groupId);
            }
            return groupId;
        });
    }

    /**
     * 是否依赖 体系 但是只选择一笔数据
     *
     * @return
     */
    public boolean isSingleF7() {

        return false;
    }

    /**
     * Field key of the model F7, used by registerListener, beforeF7Select and
     * beforeCreateListColumns; subclasses with a differently named model field override it.
     */
    public String getModelSign() {

        return "model";
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
    }

    /**
     * Runs after super: scheme visibility first, then the audit-trail and change-type trees only
     * when a model is chosen (id not 0), then F7 disabling, then button hiding.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置方案是否显示
        setCSLScheme(e);
        if (this.getModelId() != 0L ) {
            hideATAndCT(this.getView(), "bcm_audittrialmembertree", isExistAuditTrailDimension());
            hideATAndCT(this.getView(), "bcm_changetypemembertree", isExistChangeTypeDimension());
        }
        setF7Disable();
        // 隐藏无权限体系按钮
        hideNoModelPermButton();
    }

    /**
     *
     * 根据页面和实体设置流程字段是否显示
     *
     * @param e
     */
    public void setCSLScheme(EventObject e) {
        String entity = "";
        // Named boolean constants passed to setVisible; they never change.
        boolean isTrue = true, isFalse =false;
        // 根据实体获取表信息
        if (e.getSource() instanceof BillList ) {
            entity = ((BillList ) e.getSource()).getEntityId();
        } else if (e.getSource() instanceof IListView ) {
            entity = ((IListView ) e.getSource()).getBillFormId();
        } else if (e.getSource() instanceof IFormView) {
            entity = ((IFormView) e.getSource()).getEntityId();
        }
        if ((isCM() || isRPT()) && getView().getControl("cslscheme") != null) {
            String formId = this.getView().getFormShowParameter().getFormId();
            if (formId.equals("bcm_singlemember") || formId.equals("bcm_singlemember_root") || formId.equals("bcm_singlemember_rate")) {
                if (!"bcm_cslscheme".equals(entity) && !"bcm_entitymembertree".equals(entity)) {
                    getView().setVisible(isFalse, "cslscheme");
                } else if (GuidePageUtils.isFromGuide(getView()) || isCMModel()) {
                    //从新手引导页面打开，显示流程
                    getView().setVisible(isTrue, "cslscheme");
                } else {
                    getView().setVisible(isFalse, "cslscheme");
                }
            } else {
                if (GuidePageUtils.isFromGuide(getView()) || isCMModel()) {
                    //从新手引导页面打开，显示流程
                    getView().setVisible(isTrue, "cslscheme");
                } else {
                    getView().setVisible(isFalse, "cslscheme");
                }
            }
        }
    }

    /**
     * super.itemClick runs before the permission check, so a subclass that overrides and calls
     * super gets the check after the base handling.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        String opKey = evt.getItemKey();
        checkPerm(opKey);
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        // The event source is assumed to be a Control; its key is the op key looked up in the
        // permission table.
        String opkey = ((Control) evt.getSource()).getKey();
        checkPerm(opkey);
    }

    /**
     * A null result from getPerm means the op has no permission mapping, so the click is allowed
     * without any check; otherwise element 0 is the entity number and element 1 the permission
     * item id.
     */
    public void checkPerm(String opkey) {
        String[] perm = getPerm(opkey);
        if (perm == null) {
            return;
        }

        // 按钮权限校验
        doCheckPermission(perm[0], perm[1]);

        // 多维权限
        doCheckUnionPerm(perm);
    }

    /**
     * The op key first passes through getPermOpKey, then is looked up in the permission map of the
     * page's entity. Pages opened from a list try the list's bill form id first and fall back to
     * the view's entity id passed through getPermEntity. A value such as "e1@p1" splits into
     * {"e1", "p1"}, and a value without "@" gives one part, so null is returned.
     */
    protected String[] getPerm(String opkey) {
        opkey = getPermOpKey(opkey);
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> map;
        // 来自主页列表
        if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
            map = permitem.get(parameter.getBillFormId());
            if (map == null) {
                map = permitem.get(getPermEntity(this.getView().getEntityId()));
            }
        } else {
            map = permitem.get(getPermEntity(this.getView().getEntityId()));
        }
        if (map == null || map.get(opkey) == null) {
            return null;
        }
        String[] perm = map.get(opkey).split("@");
        if (perm.length < 2) {
            return null;
        }
        return perm;
    }

    /**
     * 权限校验
     *
     * @param entityNum
     * @param permItemId
     */
    protected void doCheckPermission(String entityNum, String permItemId) {

        long modelId = getModelId();
        if (Objects.equals(modelId, 0L) && !(this instanceof ModelList)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
        doCheckPermission(entityNum, permItemId, modelId, getBizAppId());
    }

    /**
     * Row double-click applies a fixed permission item against the view's entity id after super
     * has handled the event.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        // 行双击 生效浏览权限
        doCheckPermission(getView().getEntityId(), "4715a0df000000ac");
    }

    /**
     * Same check as the row double-click but with a different fixed permission item id, applied to
     * hyperlink clicks in the list.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // 列表超链接 生效浏览权限
        String entityId = this.getView().getEntityId();
        doCheckPermission(entityId, "47150e89000000ac");
    }

    /**
     * Identity hook letting a subclass map a click key to the op key stored in the permission
     * table.
     */
    public String getPermOpKey(String opKey) {

        return opKey;
    }

    /**
     * Identity hook letting a subclass map the view's entity id to the entity under which
     * permissions are registered.
     */
    public String getPermEntity(String entityId) {

        return entityId;
    }

    /**
     * Empty hook for tree-node permission handling; subclasses override it.
     */
    protected void delPerm4TreeNode(TreeNodeEvent event) {
    }

    /**
     * Maps every key to the same F7 type, so duplicate keys collapse into one entry; a null list
     * is treated as empty and the overload receives an empty map.
     */
    protected void initSingleMemberF7(List<String> dimkeys, SingleF7TypeEnum f7type) {
        Map<String, SingleF7TypeEnum> f7map = Maps.newHashMapWithExpectedSize(16);
        if (dimkeys == null) {
            dimkeys = Lists.newArrayListWithExpectedSize(16);
        }
        dimkeys.forEach(dimkey -> f7map.put(dimkey, f7type));
        initSingleMemberF7(f7map);
    }

    /**
     * 监听单据控件加载，对单成员树控件类型的F7添加控制
     */
    public void onGetControl(OnGetControlArgs e) {
        getBcmControl(e);
        String f7Key = e.getKey();
        String pagekey = e.getKey();

        if (getDimKeysFromCache().containsKey(f7Key)) {
            SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);

            Map<String, String> f7Key2Dim = null;
            // 按页面缓存中的 f7Key 与维度映射转换 f7Key
            if (StringUtils.isNotEmpty(getPageCache().get(F7KEY2DIM))) {
                f7Key2Dim = (Map) deSerializedBytes(getPageCache().get(F7KEY2DIM));
                // Keeps the original key when the mapping is missing or maps it to an empty
                // string; for example, {"org": "entity"} turns "org" into "entity".
                f7Key = f7Key2Dim != null && StringUtils.isNotEmpty(f7Key2Dim.get(f7Key)) ? f7Key2Dim.get(f7Key) : f7Key;
            }

            // 查看缓存中是否有已经存在的f7 控件，有则直接还原
            Control ctrl = cacheControls.get(f7Key);
            if (ctrl != null) {
                e.setControl(ctrl);
            } else {
                String dimKey = f7Key;
                // The F7's select handler is built from every key in the dimension map, so each
                // picker sees the full set of dimensions on the page.
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), f7Key, pagekey,
                        ev -> this.getSingleMemberF7Handle(Lists.newArrayList(getDimKeysFromCache().keySet())).beforeSingleMemberF7Select(ev), false, type);

                // 附加参数和设置公司权限
                f7.setDisplayProp("name");
                f7.setCustomData(getF7CustomData(f7Key));
                // Filters fuzzy-search results. For every key except "account", when the user
                // lacks root permission on the model, rows whose member id is denied are dropped.
                // Entity results are reshaped by OrgUtils, and the remaining rows are sorted by
                // their second column.
                f7.addBasedataFuzzySearchListener(new BasedataFuzzySearchListener() {
                    @Override
                    public void handleData(BasedataFuzzySearchEvent event) {
                        List<Object> queryData = event.getQueryData();
                        // The root-permission check is repeated on every search, using the current
                        // user id and model id.
                        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
                        if (!e.getKey().equals("account") && !isAdmin) {
                            SysDimensionEnum entityEnum = SysDimensionEnum.getEnumByLowerCaseNumber(dimKey);
                            // Each row is a List whose element 0 holds the member id; the ids are
                            // converted to Long so they can be compared with the denied-id set.
                            List<Long> ids = queryData.stream().map(data -> ConvertUtil.convertObjToLong(((List) data).get(0))).collect(Collectors.toList());
                            Set<Long> noPermIds = getPermService(getModelId()).matchNoPermMembers(getDimId(entityEnum.getNumber()), entityEnum.getMemberTreemodel(), ids);
                            queryData = queryData.stream().filter(data -> !(noPermIds.contains(ConvertUtil.convertObjToLong(((List) data).get(0))))).collect(Collectors.toList());
                        }

                        // Uses the original page key rather than the remapped dimension key.
                        if (e.getKey().equals("entity")) {
                            queryData = OrgUtils.resetBasedataFuzzySearchResult2Org(getModelId(), ((BasedataEditSingleMemberF7) event.getSource()).getCustomData(), queryData);
                        }
                        event.setQueryData(queryData);
                        if (queryData != null && queryData.size() > 0) {
                            queryData.sort(new Comparator<Object>() {

                                @Override
                                public int compare(Object o1, Object o2) {
                                    // Compares the second element of each row as strings,
                                    // case-sensitively, so "B" sorts before "a"; rows that are not
                                    // AbstractList instances compare as equal and keep their
                                    // relative order.
                                    if (o1 instanceof AbstractList && o2 instanceof AbstractList) {
                                        AbstractList<String> o1temp = (AbstractList) o1;
                                        AbstractList<String> o2temp = (AbstractList) o2;
                                        return o1temp.get(1).compareTo(o2temp.get(1));
                                    }
                                    return 0;
                                }

                            });
                        }
                    }
                });
                e.setControl(f7);
                // Stored under the page key that the framework requested.
                cacheControls.put(pagekey, f7);
            }
        }
    }

    /**
     * 存放f7 附加信息，子类可重写此方法
     *
     * @param f7Key
     * @return
     */
    protected Map<String, Object> getF7CustomData(String f7Key) {
        return null;
    }

    /**
     * Deserializes the "dimKeyMap2Type" page-cache entry on the first call only. A missing or
     * empty entry gives an empty map, so onGetControl then treats no control as a single-member
     * F7.
     */
    protected Map<String, SingleF7TypeEnum> getDimKeysFromCache() {
        if (map == null) {
            String serialDimKeys = getPageCache().get("dimKeyMap2Type");
            map = StringUtils.isNotEmpty(serialDimKeys) ? (Map) deSerializedBytes(serialDimKeys) : new HashMap<>(0);
        }
        return map;
    }

    /**
     * 根据userSelect表中的数据来刷新f7
     *
     * @param dimKeys 维度的key
     */
    protected void refreshBillByUserSelect(List<String> dimKeys, Boolean isOnlyLeaf) {
        if (GuidePageUtils.refreshBillByUserSelect4List(dimKeys, this.getView())) {
            return;
        }
        if (!isInitF7BySelected) {
            return;
        }
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
        if (StringUtils.isEmpty(modelId)) {
            // Clears the cached model id so validator later reports that no model exists.
            getPageCache().put("KEY_MODEL_ID", null);
            getView().showTipNotification(ResManager.loadKDString("没有体系可以使用。", "AbstractBaseListPlugin_5", "fi-bcm-formplugin", new Object[0]));
        } else {
            this.getModel().setValue("model", modelId);
            getPageCache().put("KEY_MODEL_ID", modelId);
            // 缓存超级管理员权限和体系参与权限
            SingleMemberF7Util.cacheModelPrem(getPageCache(), Long.valueOf(modelId), getApplicationType());
            // 获取用户选择
            List<String> dimensions = new ArrayList<>(10);
            for (String key : dimKeys) {
                dimensions.add(UserSelectUtil.getDimensionByKey(key));
                // 同时查询维度的 membermodel 以及成员是否叶子节点
                dimensions.add(UserSelectUtil.getDimensionByKey(key) + ".membermodel");
                dimensions.add(key + ".isleaf");
            }
            String selectFields = UserSelectUtil.buildOtherSelectFileds(dimensions);
            ApplicationTypeEnum application = ModelUtil.queryApp(getView());
            DynamicObject userSelect = UserSelectUtil.getUserSelectDynamicObject(selectFields, application);
            // A missing selection record, or one saved for a different model, leaves the dimension
            // fields untouched.
            if (userSelect == null || !modelId.equals(userSelect.getString("model"))) {
                return;
            }
            this.getModel().beginInit();
            PermissionService permSerivce = PermissionServiceImpl.getInstance(LongUtil.toLong(modelId));
            for (String key : dimKeys) {
                try {
                    Long memberId = userSelect.getLong(key);
                    // 0 in the selection means nothing was chosen for that dimension.
                    if (memberId.longValue() == 0L) {
                        continue;
                    }
                    SysDimensionEnum dim = SysDimensionEnum.getEnumByLowerCaseNumber(key);
                    // Skips members that no longer exist under this model, for example ones
                    // deleted after the selection was saved.
                    if (!QueryServiceHelper.exists(dim.getMemberTreefrom(), QFilter.of("model = ? and id = ?", new Object[]{Long.valueOf(modelId), memberId}).toArray())) {
                        continue;
                    }
                    boolean isNoPerm = permSerivce.isAllNoPerm(userSelect.getLong(UserSelectUtil.getDimensionByKey(key)),
                            userSelect.getString(UserSelectUtil.getDimensionByKey(key) + ".membermodel"), Lists.newArrayList(memberId));
                    // With isOnlyLeaf false every permitted member is restored; with it true, only
                    // members flagged as leaves are.
                    if (!isNoPerm && (!isOnlyLeaf || userSelect.getBoolean((key + ".isleaf")))) {
                        this.getModel().setValue(key, memberId);
                        // 缓存维度成员id
                        getPageCache().put(key, String.valueOf(memberId));
                    }
                } catch (Exception e) {
                    // Errors are caught per dimension, so one bad key is logged and the remaining
                    // keys are still restored before endInit.
                    log.error(String.format("Model %1$s userSelect get dim %2$s error", modelId, key));
                }
            }
            this.getModel().endInit();
        }
    }

    /**
     * 设置是否需要初始化单成员树控件
     *
     * @param flag
     */
    public void setIsInitF7BySelected(boolean flag) {
        isInitF7BySelected = flag;
    }

    /**
     * 当体系值发生变化时，将体系更新到model及缓存中
     *
     * @param dimKeys 维度的key
     */
    protected void propertyChangedModelUse(List<String> dimKeys) {
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        if (modelId == null) {
            this.getPageCache().put("chooseBackModel", "true");
            this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
        } else {
            //体系没有切换时
            if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                return;
            }
            this.getPageCache().put("KEY_MODEL_ID", modelId);
            // 缓存体系及维度权限
            SingleMemberF7Util.cacheModelPrem(this.getPageCache(), Long.valueOf(modelId), getApplicationType());
            SingleMemberF7Util.cacheDimPrem(this.getPageCache(), Long.valueOf(modelId), dimKeys);
            Map<String, String> userselectMap = UserSelectUtil.getUserSelectMapById(modelId,
                    "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
                    getApplicationType(), dimKeys);
            this.getModel().beginInit();
            for (String key : dimKeys) {
                // An empty map means no saved selection exists for the new model, so every
                // dimension is cleared instead of keeping members from the old model.
                if (userselectMap.isEmpty()) {
                    this.getModel().setValue(key, null);
                    continue;
                }
                // "0" is stored for "no member" and becomes null; any other value, such as "123",
                // is written as the member id.
                this.getModel().setValue(key, "0".equals(userselectMap.get(key)) ? null : userselectMap.get(key));
            }
            this.getModel().endInit();
            for (String key : dimKeys) {
                this.getView().updateView(key);
            }
        }
        UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
    }

    /**
     * 维度信息切换
     *
     * @param key
     * @param newValue
     * @return
     */
    protected Boolean propertyChangedDimUse(String key, DynamicObject newValue, Boolean isOnlyLeaf, Boolean hasCurrency) {
        Boolean isSureReturn = Boolean.TRUE;
        if (scenario.equals(key) || year.equals(key)
                || period.equals(key)
                || hasCurrency && "currency".equals(key)
                || entity.equals(key)
                || "version".equals(key)) {
            isSureReturn = SingleMemberF7Util.isSureReturn(this.getPageCache(), key, newValue, isOnlyLeaf);
            if (!isSureReturn) {
                this.getModel().beginInit();
                this.getModel().setValue(key, null);
                this.getModel().endInit();
                this.getView().updateView();
            }
            UserSelectModel userSelectModel = new UserSelectModel();

            if (scenario.equals(key)) {
                // 检查场景的期间配置
                boolean hasSPConfig = DimensionServiceHelper.checkSPConfig(false, newValue, getModelId(), this.getModel(), period);
                userSelectModel.setSPConfig(hasSPConfig);
            }

            this.savetUserSelectWhenOtherChange(key, userSelectModel);
        }
        return isSureReturn;
    }

    /**
     * 校验缓存中的体系是否有效
     *
     * @return 校验通过返回true
     */
    protected boolean validator() {
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if ((StringUtils.isEmpty(modelId) || !LongUtil.isvalidLong(Long.parseLong(modelId)))) {
            if (ThreadCache.get("modelchange") == null) {
                getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            }
            return false;
        }
        return true;
    }

    /**
     * application reg need
     *
     * @return
     */
    @Override
    public String getBizEntityNumber() {
        return getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    /**
     * 写入操作日志
     */
    @Override
    @Deprecated
    public void writeLog(String opName, String opDescription) {
        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, this.getModelId(), this.getBizEntityNumber());
        logService.addLog(logInfo);
    }

    /**
     *
     * 带国际化的操作日志
     *
     * @param opNameBridge
     * @param opDescBridge
     */
    @Override
    public void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
        long modelId = this.getModelId();
        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, modelId, this.getBizEntityNumber());
        logService.addLog(logInfo);
    }

    /**
     * write success log
     */
    @Deprecated
    public void writeSuccessLog(String opName, String objNumber) {
        String prefix = ResManager.loadKDString("编号", "AbstractBaseListPlugin_6", "fi-bcm-formplugin", new Object[0]);
        String opDescription = String.format("%s%s，%s%s", prefix, objNumber, opName, ResultStatusEnum.SUCCESS.getName());
        writeLog(opName, opDescription);
    }

    /**
     * Resource arguments are, in order, the object number, the op name's description and the
     * success text.
     */
    public void writeSuccessLog(OpNameMultiLangEnumBridge opName, String objNumber) {
        OPDescMultiLangEnumBridge opDesc = new OPDescMultiLangEnumBridge("编号%1$s，%2$s%3$s", "AbstractBaseListPlugin_20", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{objNumber, opName.getDescription(), ResultStatusEnum.SUCCESS.getName()}));
        writeMultiLangLog(opName, opDesc);
    }

    @Deprecated
    public void writeFailLog(String opName, String objNumber) {
        String prefix = ResManager.loadKDString("编号", "AbstractBaseListPlugin_6", "fi-bcm-formplugin", new Object[0]);
        String opDescription = String.format("%s%s，%s%s", prefix, objNumber, opName, ResultStatusEnum.FAIL.getName());
        writeLog(opName, opDescription);
    }

    /**
     * Same as the success variant, but the description template carries the failure wording itself
     * and takes only two arguments.
     */
    public void writeFailLog(OpNameMultiLangEnumBridge opNameBridge, String objNumber) {
        writeMultiLangLog(opNameBridge, new OPDescMultiLangEnumBridge("编号%1$s,%2$s失败", "AbstractBaseListPlugin_19", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{objNumber, opNameBridge.getDescription()})));
    }

    /**
     * Like writeLog, but logs against the entity number passed in rather than getBizEntityNumber.
     */
    @Deprecated
    public void writeLogWithEntityNumber(String entityNumber, String opName, String opDescription) {
        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, this.getModelId(), entityNumber);
        logService.addLog(logInfo);
    }

    public void writeLogWithEntityNumber(String entityNumber, OpNameMultiLangEnumBridge opNameBridge,
                                         OPDescMultiLangEnumBridge opDescBridge) {
        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, this.getModelId(), entityNumber);
        logService.addLog(logInfo);
    }

    /**
     * write operation log
     */
    public void writeOperationLog(String opName, String objNumber, String objName, String result) {
        writeLog(opName, String.format(ResManager.loadKDString("%1$s %2$s,%3$s%4$s", "AbstractBaseListPlugin_15",
                "fi-bcm-formplugin", new Object[0]), objNumber, objName, opName, result));
    }

    /**
     * write operation log
     */
    public void writeOperationLog(String opName, String result) {
        writeLog(opName, String.format(ResManager.loadKDString("%1$s%2$s", "AbstractBaseListPlugin_16",
                "fi-bcm-formplugin", new Object[0]), opName, result));
    }

    /**
     * write success operation log
     */
    public void writeSuccessLogWithEntityNumber(String entityNumber, String opName, String objNumber) {
        OpNameMultiLangEnumBridge opNameMultiLangEnumBridge = new OpNameMultiLangEnumBridge("编号", "AbstractBaseListPlugin_6", "fi-bcm-formplugin", "number");
        OPDescMultiLangEnumBridge opDescMultiLangEnumBridge = new OPDescMultiLangEnumBridge("编号%1$s,%2$s成功", "AbstractBaseListPlugin_18", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{objNumber, opName}));
        writeLogWithEntityNumber(entityNumber, opNameMultiLangEnumBridge, opDescMultiLangEnumBridge);
    }

    /**
     * Three independent blocks can each narrow the picker. The model F7 gets the model filter from
     * ModelUtil appended to the control's filters. The currency F7, on single-F7 pages, is
     * cancelled when no model is set and is otherwise limited to that model, excluding numbers PC
     * and Currency. On CM pages the cslscheme F7 is limited to schemes valid for the chosen
     * scenario.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 体系
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(getModelSign())) {
            // Guards a subclass returning an empty model sign or a page without the model control.
            if (StringUtils.isNotEmpty(getModelSign()) && (this.getControl(getModelSign())
                    != null)) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getModelSign())).getQFilters();

                if (qFilterList == null) {
                    qFilterList = Lists.newArrayListWithExpectedSize(16);
                }

                qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));

                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        }

        // 单币种 币别
        if (this.isSingleF7() && ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey()
                .equals("currency")) {
            Object modelDyn = this.getModel().getValue(getModelSign());
            if (modelDyn == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_8", "fi-bcm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getModelSign())).getQFilters();

                // Copies the model control's filters before adding the currency conditions,
                // starting from an empty list when there are none.
                qFilterList = qFilterList == null ? Lists.newArrayListWithExpectedSize(16) : Lists.newArrayList(qFilterList);
                qFilterList.add(new QFilter("number", "not in", new Object[]{"PC", "Currency"}));
                qFilterList.add(new QFilter("model", "=", ((DynamicObject) modelDyn).get("id")));

                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        }
        // Applies only outside excluded views, only when scenario is one of the page's
        // single-member dimensions, and only for list-style pickers.
        if (isCM() && ! excludeView.contains(this.getView().getEntityId())
                && ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("cslscheme") && getDimKeysFromCache().containsKey("scenario")
                && beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
            Object sceneDy = this.getModel().getValue("scenario");
            // Without a chosen scenario the picker opens unfiltered.
            if (sceneDy == null) {
                return;
            }

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("cslscheme")).getQFilters();

            if (qFilterList == null) {
                qFilterList = Lists.newArrayListWithExpectedSize(10);
            }

            // The model id is taken from the scenario itself, so the scheme list follows the
            // scenario's model.
            long modelId = ((DynamicObject)sceneDy).getLong("model.id");
            qFilterList.add(new QFilter("model", "=", modelId));
            qFilterList.add(new QFilter("id", "in", DimensionServiceHelper.buildCslschemeFilter(modelId, ((DynamicObject)sceneDy).getLong("id"))));

            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        bcmPreOpen(e);
    }

    /**
     * bcmProChange runs for every property first; a model change then refreshes the hidden buttons
     * and checks for a default scheme, and a scenario change revalidates the scheme.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        bcmProChange(e);
        String name = e.getProperty().getName();
        if ("model".equals(name)) {
            hideNoModelPermButton();
            //校验由总部管理的组织是否有默认方案
            checkGradeOrgScheme();
        } else if ("scenario".equals(name)) {
            setCslValueOfByScene(name);
        }
    }

    /**
     * Works from form metadata. It finds the first basedata property pointing at the scenario tree
     * and proceeds only if that property is the changed key. It then finds the first one pointing
     * at bcm_cslscheme and clears the scheme when its id is not allowed for the scenario. For
     * example, allowed ids [10, 11] with current 12 clear the field.
     */
    protected void setCslValueOfByScene(String key) {
        // 场景切换时，流程不在该场景可用范围内则清空
        String formId = this.getView().getFormShowParameter().getFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        DataEntityPropertyCollection properties = entityType.getProperties();
        List<IDataEntityProperty> propertyScene = properties.stream()
                .filter(x -> (x instanceof BasedataProp) && "bcm_scenemembertree".equals(((BasedataProp) x).getBaseEntityId()))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(propertyScene) || !key.equals(propertyScene.get(0).getName())) {
            return;
        }
        List<IDataEntityProperty> propertyCsl = properties.stream()
                .filter(x -> (x instanceof BasedataProp) &&
                        "bcm_cslscheme".equals(((BasedataProp) x).getBaseEntityId()))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(propertyCsl)) {
            return;
        }

        String name = propertyCsl.get(0).getName();
        Object csl = this.getModel().getValue(name);
        Object scene = this.getModel().getValue(key);
        // Either field being empty leaves the scheme unchanged.
        if (!(csl instanceof DynamicObject) || !(scene instanceof DynamicObject)) {
            return;
        }
        long sceId = ((DynamicObject)scene).getLong("id");
        long modelId = ((DynamicObject)scene).getLong("model.id");
        List<Long> cslIds = DimensionServiceHelper.buildCslschemeFilter(modelId, sceId);
        if (!cslIds.contains(((DynamicObject)csl).getLong("id"))) {
            this.getModel().setValue(name, null);
        }
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    /**
     * Pages implementing DynamicPage build their entity type through getBcmEntityType; all others
     * keep the framework's.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        if (this instanceof DynamicPage) {
            getBcmEntityType(e);
        } else {
            super.getEntityType(e);
        }
    }

    /**
     * Opens the import start form modally: the enum import entity gets its own start form, and
     * everything else gets the generic one. The plugin descriptor carries pluginPath as the class
     * to load and the current model id. The close callback uses closeCallBackKey so the caller can
     * recognize the import window when it closes.
     */
    protected void invokeOperation(String entityName, String pluginPath, String name, String closeCallBackKey) {
        FormShowParameter showParameter = new FormShowParameter();
        if ("bcm_enum_import".equals(entityName)) {
            showParameter.setFormId("bcm_importstart_enum");
        } else {
            showParameter.setFormId("bos_importstart");
        }

        Map<String, Object> parameter = Maps.newHashMapWithExpectedSize(16);
        List plugins = Lists.newArrayListWithExpectedSize(1);
        Map<String, Object> plugin = Maps.newLinkedHashMapWithExpectedSize(6);
        plugin.put("Type", 0);
        plugin.put("_Type_", "Plugin");
        plugin.put("ClassName", pluginPath);
        plugin.put("Enabled", true);
        plugin.put("rowKey", null);
        plugin.put("modelid", this.getModelId());
        plugins.add(plugin);
        parameter.put("plugins", plugins);
        // Added after "plugins", so a subclass map containing a "plugins" key replaces the
        // descriptor list.
        parameter.putAll(getCustomParam2Import());
        showParameter.setCustomParams(parameter);
        showParameter.setCustomParam("BillFormId", entityName);
        showParameter.setCustomParam("ListName", name);
        showParameter.setCustomParam("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
        showParameter.setCustomParam("modelid", this.getModelId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("RealPermissionEntityId", "bcm_permissionclass");
        showParameter.setCloseCallBack(new CloseCallBack(this, closeCallBackKey));
        this.getView().showForm(showParameter);
    }

    /**
     * 其他导入传入参数，子类可重写此方法
     *
     * @return
     */
    protected Map<String, Object> getCustomParam2Import() {
        Map<String, Object> map = new HashMap<>(16);
        return map;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * 获取页面跳转代理对象
     */
    public IClientViewProxy getClientViewProxy() {
        return (IClientViewProxy) getView().getService(IClientViewProxy.class);
    }

    /**
     * 初始化流程字段值
     */
    protected void initCslschemeValue(String modelId, boolean forceCover) {
        // 设置默认流程
        CslSchemeUtils.setDefaultCslSchemeValue(modelId, forceCover, this.getView());
        // 当页面有标识excludeRate 说明不可以选择默认汇率方案
        if (this.getPageCache().get("excludeRate") != null && this.getPageCache().get("excludeRate").equals("true")) {
            IDataModel dataModel = getView().getModel();
            if (dataModel.getValue("cslscheme") == null) {
                return;
            }
            Long cslSchemeId = ((DynamicObject) dataModel.getValue("cslscheme")).getLong("id");
            DynamicObject dynamicObjectRate = QueryServiceHelper.queryOne("bcm_cslscheme", "number", new QFilter[]{new QFilter("id", "=", cslSchemeId)});
            if ("DefaultRateScheme".equals(dynamicObjectRate.getString("number"))) {
                getView().getModel().setValue("cslscheme", null);
            }
        }

        getView().updateView("cslscheme");
    }

    /**
     *
     * 方案切换保存
     *
     * @param newValue 方案
     */
    protected void saveUserChangedCslscheme(DynamicObject newValue) {
        if (null != newValue) {
            savetUserSelectWhenOtherChange("cslscheme", new UserSelectModel());
        }
    }

    /**
     * 从新手引导打开的页面关闭时，同时关闭引导主窗口
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (!GuidePageUtils.isFromGuide(this.getView()) || !this.getView().getPageId().startsWith("&guidemain")) {
            return;
        }
        Tab tab = (Tab) this.getView().getMainView().getControl("_submaintab_");
        if (tab == null || !"tabpageap".equals(tab.getCurrentTab())) {
            return;
        }
        IFormView mainView = this.getView().getMainView();
        if (mainView == null || mainView.getFormShowParameter().getCustomParam("from_guide_page") == null) {
            return;
        }
        Map<String, Object> arg = new HashMap<>(16);
        arg.put("pageId",mainView.getPageId());
        ((IClientViewProxy) mainView.getService(IClientViewProxy.class)).addAction("closeWindow",arg);
    }

    /**
     * Skipped for EPM and FIDM apps and when no model is chosen. The result is cached per model id
     * in the common cache, whose loader also consults the app cache. Non-RPT models with level-2
     * organizations need at least one scheme. For example, a non-RPT model with three level-2 orgs
     * and no scheme stores "false" and shows the upgrade error. RPT models, models with no level-2
     * orgs, or an app-cache "true" count as passing.
     */
    protected void checkGradeOrgScheme() {
        //当Model变化的处理提示
        if (isEPM() || isFIDM()) {
            return;
        }
        Object modelObj = this.getModel().getValue("model");
        if (modelObj instanceof DynamicObject) {
            DynamicObject modelDyn = (DynamicObject) modelObj;
            final long modelId = modelDyn.getLong("id");
            final String cacheKey = "checkGradeOrgScheme" + modelId;
            boolean existsScheme = (Boolean) GlobalCacheServiceHelper.getOrLoadFromCommonCache(cacheKey, () -> {
                Object exists = AppCacheServiceHelper.get(cacheKey);
                if (exists == null || "false".equals(exists)) {
                    DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
                    // The model's report type decides whether the org-level check applies at all.
                    String type = model.getString("reporttype");
                    if (!ApplicationTypeEnum.RPT.getOIndex().equals(type)) {
                        DynamicObject[] orgs = UpgradeServiceHelper.getOrgLevel2List(modelId);
                        if (orgs.length > 0) {
                            QFilter filters = QFilter.of("model = ?", modelId);
                            if (QueryServiceHelper.exists("bcm_cslscheme", filters.toArray())) {
                                AppCacheServiceHelper.put(cacheKey, "true");
                                return true;
                            } else {
                                AppCacheServiceHelper.put(cacheKey, "false");
                                return false;
                            }
                        }
                    }
                }

                return true;
            });
            if (!existsScheme) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先进入【应用体系列表】升级组织视图。", "AbstractBaseListPlugin_11", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 校验期间状态
     *
     * @param model
     * @param orgNumber
     * @param scenario
     * @param year
     * @param period
     * @param statusField
     * @return
     */
    protected boolean checkPeriodStatus(long model, String orgNumber, long scenario, long year, long period, String statusField) {
        return PeriodSettingHelper.checkPeriodStatus(model, orgNumber, scenario, year, period, statusField);
    }

    /**
     * Duplicate numbers keep the last name seen; a null collection stores an empty map, so later
     * readers still find an entry.
     */
    protected void cacheTree(DynamicObjectCollection rootNodecollection) {
        Map<String, String> treeCacheMap = Maps.newHashMapWithExpectedSize(16);
        if (rootNodecollection != null) {
            for (DynamicObject dyn : rootNodecollection) {
                treeCacheMap.put(dyn.getString("number"), dyn.getString("name"));
            }
        }
        getPageCache().put(TREE_CACHE_MAP, ObjectSerialUtil.toByteSerialized(treeCacheMap));
    }

    /**
     * 按编码查询当前体系下的维度 id
     *
     * @param number 维度编码
     * @return 维度 id，不存在时返回 0
     */
    private long getDimId(String number) {
        QFBuilder range = new QFBuilder("number", "=", number);
        range.and("model", "=", getModelId());
        DynamicObject cache = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id", range.toArray());
        if (cache != null) {
            return cache.getLong("id");
        }
        return 0L;
    }

    @Override
    public String getCurModelNumber() {
        long modelId = this.getModelId();
        if (modelId == 0L) {
            return "";
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        return (StringUtils.isNull(modelNumber) ? "" : modelNumber);
    }

    @Override
    public String getSourceKey() {
        return getBizEntityNumber();
    }

    /**
     * Each clickable control receives a PluginClickProxy wrapping this plugin instead of the
     * plugin itself; missing or non-clickable keys are skipped.
     */
    @Override
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control c = this.getControl(key);
            if (c instanceof ISuportClick) {
                ((ISuportClick) c).addClickListener(new PluginClickProxy(this));
            }
        }
    }

    /**
     * Same as addClickListeners, but registers item-click proxies; registerListener uses it for
     * the toolbar.
     */
    @Override
    public void addItemClickListeners(String... keys) {
        for (final String key : keys) {
            Control c = this.getControl(key);
            if (c instanceof ISuportClick) {
                ((ISuportClick) c).addItemClickListener(new PluginItemClickProxy(this));
            }
        }
    }

    /**
     * Works only when the model field exists and holds a value. Columns whose keys start with
     * "audittrial" or "audittrail" follow whether the model has an audit-trail dimension, and
     * "changetype" columns follow the change-type dimension. The constant 63 is passed when the
     * dimension exists and 0 otherwise.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        if (this.getControl(getModelSign()) == null) return;
        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(getModelSign());
        if (Objects.isNull(modelDyn)) return;
        long modelId = modelDyn.getLong("id");
        List<IListColumn> columns = args.getListColumns();

        for (IListColumn column : columns) {
            if (column.getListFieldKey().startsWith("audittrial") || column.getListFieldKey().startsWith("audittrail")) {
                if (isExistAuditTrailDimension(modelId)) {
                    column.setVisible(Boolean.TRUE.booleanValue() ? 63 : 0);
                } else {
                    column.setVisible(Boolean.FALSE.booleanValue() ? 63 : 0);
                }
            }
            if (column.getListFieldKey().startsWith("changetype")) {
                if (isExistChangeTypeDimension(modelId)) {
                    column.setVisible(Boolean.TRUE.booleanValue() ? 63 : 0);
                } else {
                    column.setVisible(Boolean.FALSE.booleanValue() ? 63 : 0);
                }
            }
        }
    }

    /**
     * After the default filter, entity pickers get the current scenario id in their custom data,
     * with a map created when missing; a null or 0 scenario adds nothing.
     */
    @Override
    public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit) {
        BCMBaseFunction.super.setSingleF7Filter(bdEdit);
        //公司F7下拉，将筛选公司需要依赖当前的场景
        if (DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(bdEdit.getDimNumber())) {
            Long sceneId = OrgUtils.getF7Id(this.getModel(), "scenario");
            if (sceneId != null && sceneId != 0L) {
                if (bdEdit.getCustomData() == null) {
                    bdEdit.setCustomData(new HashMap<>(1));
                }
                bdEdit.getCustomData().put("scenarioId", sceneId);
            }
        }
    }

    /**
     * Contains the selected entity id when the page's "entity" property is basedata and has a
     * value; otherwise the set is empty.
     */
    @Override
    public Set<Long> unionPermEntityIds() {
        // 非父类属性权限， 多维权限的字段
        String id = null;
        Set<Long> entityIds = new HashSet<>(16);
        IDataEntityProperty entityProperty = (IDataEntityProperty) this.getView().getModel().getDataEntityType().getProperties().get("entity");
        if (entityProperty instanceof BasedataProp) {
            id = UserSelectUtil.getF7SelectId(this.getView(), "entity");
        }
        if (!StringUtils.isEmpty(id)) {
            entityIds.add(Long.valueOf(id));
        }
        return entityIds;
    }

    /**
     * Overload without a node filter.
     */
    protected OrgTreeNode initOrgTree(long modelId, String showType, boolean isShowRate, boolean isOpened) {
        return this.initOrgTree(modelId, showType, isShowRate, isOpened, null);
    }

    /**
     * getOrgNodes fills need2RemoveNodes as a side effect, and that map is then passed on to tree
     * building.
     */
    protected OrgTreeNode initOrgTree(long modelId, String showType, boolean isShowRate, boolean isOpened, Predicate<IDNumberTreeNode> filterCondition) {
        Map<String, List<Long>> need2RemoveNodes = Maps.newHashMapWithExpectedSize(16);
        List<IDNumberTreeNode> orgNodes = getOrgNodes(modelId, filterCondition, need2RemoveNodes);
        return createRootOrgTreeNode(modelId, need2RemoveNodes, orgNodes, showType, isShowRate, isOpened);
    }

    /**
     * The root is the first node without a parent; with none found, no tree is built and null is
     * returned. The chosen scheme and the model's CM030 setting shape the tree.
     */
    protected OrgTreeNode createRootOrgTreeNode(long modelId, Map<String, List<Long>> need2RemoveNodes,
        List<IDNumberTreeNode> orgNodes, String showType, boolean isShowRate, boolean isOpened) {
        IDNumberTreeNode root = null;
        for (IDNumberTreeNode node : orgNodes) {
            if (node.getParent() == null) {
                root = node;
                break;
            }
        }
        if (root == null) {
            return null;
        }
        Long cslShemeId = OrgUtils.getF7Id(this.getModel(), "cslscheme");
        boolean showNoMergeOrg = ConfigServiceHelper.getBoolParam(modelId, "CM030");
        return TreeBuilder.createOrgTreeNode(modelId, showNoMergeOrg, need2RemoveNodes, root, showType, cslShemeId, isShowRate, isOpened);
    }

    /**
     * While the switch is on, the first call reuses the view's shared PageCacheProxy service or
     * creates one around the original cache. That way every plugin on the view shares one proxy,
     * and its proxy is registered as the view's IPageCache. Later calls return the stored field
     * without looking the switch up again in the proxy branch.
     */
    @Override
    public IPageCache getPageCache() {
        if (isOpenPageCacheProxy()) {
            if (pageCacheProxy == null) {
                IPageCacheProxy.PageCacheProxy proxy2 = (IPageCacheProxy.PageCacheProxy) getView().getService(IPageCacheProxy.class);
                if (proxy2 == null) {
                    proxy2 = new IPageCacheProxy.PageCacheProxy(super.getPageCache());
                    getView().addService(IPageCacheProxy.class, proxy2);
                }
                pageCacheProxy = proxy2.getProxy();
                proxy = proxy2;
                getView().addService(IPageCache.class, pageCacheProxy);
            }
            return pageCacheProxy;
        } else {
            return super.getPageCache();
        }

    }

    /**
     * beforeDestroy runs before the push, so a subclass can write last values into the proxy that
     * are then pushed with the rest.
     */
    protected void forcePushCache() {
        if (proxy != null) {
            beforeDestroy();
            proxy.pushCache();
        }
    }

    /**
     * Empty hook called just before the proxied cache is pushed.
     */
    protected void beforeDestroy() {
    }


    /**
     * Ensures the plugin-proxy interceptor is installed at most once per plugin instance.
     */
    private boolean isInitFormViewInterceptor = false;

    /**
     * For RPT views with the global hide-no-permission-button switch on, and whose class name does
     * not contain "CGLIB", the view is wrapped so setVisible calls are tracked. When the
     * page-cache proxy is on, the view's plugin proxy is also wrapped, once, so closed or
     * confirmed callbacks destroy every plugin implementing ISupportPageCacheProxy.
     */
    @Override
    public void setView(IFormView formView) {
        IFormView bcmFormView = formView;
        if (formView!=null && !formView.getClass().getName().contains("CGLIB") && ApplicationTypeEnum.RPT.getAppnum().equals(formView.getFormShowParameter().getAppId())
                && ConfigServiceHelper.getGlobalBoolParam("isHideNoPermButton")) {
            bcmFormView = (IFormView) new Interceptor( formView, new ITransationHandle() {
                @Override public void beforeTransation(Method method, Object[] args) {
                    // Records every requested visibility in the page cache, and on show removes
                    // buttons the user lacks model permission for; for example, setVisible(true,
                    // ["a","b"]) with no-permission set {"b"} becomes ["a"].
                    if ("setVisible".equals(method.getName()) && !isHidingNoModelPermButton()) {
                        Map<String, Boolean> bizVisibleFromPageCache = getBizVisibleFromPageCache();
                        Boolean isShow = (Boolean)args[0];
                        String[] buttonArray = (String[])args[1];
                        for (String buttonKey : buttonArray) {
                            bizVisibleFromPageCache.put(buttonKey, isShow);
                        }
                        updateBizVisibleFromPageCache(bizVisibleFromPageCache);
                        if (isShow) {
                            Set<String> noModelPermButtonKey = getNoModelPermButtonKeyFromPageCache();
                            Set<String> showButton = new HashSet<>(16);
                            for (String key : buttonArray) {
                                if (!noModelPermButtonKey.contains(key)) {
                                    showButton.add(key);
                                }
                            }
                            // If every requested key lacks permission the arguments stay
                            // unchanged, and afterTransation hides them again right after.
                            if (!showButton.isEmpty()) {
                                args[1] = showButton.toArray(new String[1]);
                            }
                        }
                    }
                }

                @Override public void afterTransation(Method method, Object[] args) {
                    // After any show, re-hides all no-permission buttons on the unwrapped view, so
                    // a show can never leave them visible.
                    if ("setVisible".equals(method.getName()) && !isHidingNoModelPermButton()) {
                        Boolean isShow = (Boolean) args[0];
                        if (isShow) {
                            Set<String> noModelPermButtonKey = getNoModelPermButtonKeyFromPageCache();
                            if (!noModelPermButtonKey.isEmpty()) {
                                formView.setVisible(Boolean.FALSE, noModelPermButtonKey.toArray(new String[1]));
                            }
                        }
                    }
                }
            }).createProxy();
        }
        super.setView(bcmFormView);
        if (isOpenPageCacheProxy()) {
            if(isInitFormViewInterceptor) {
                return;
            }
            // Forces the proxied page cache to be built before the plugin interceptor is
            // installed.
            getPageCache();
            // 代理插件回调，关闭/确认回调结束后销毁支持页面缓存代理的插件
            if (formView != null) {
                FormViewPluginProxy viewProxy = (FormViewPluginProxy) formView.getService(FormViewPluginProxy.class);
                if (viewProxy!=null && !viewProxy.getClass().getName().contains("CGLIB")) {
                    FormViewPluginProxy proxyService = (FormViewPluginProxy) new Interceptor(viewProxy,
                            new ITransationHandle() {
                                @Override public void beforeTransation(Method method, Object[] args) {

                                }

                                @Override public void afterTransation(Method method, Object[] args) {
                                    if ("fireClosedCallBack".equals(method.getName()) || "fireConfirmedCallBack".equals(
                                            method.getName())) {
                                        for (IFormPlugin pl : viewProxy.getPlugIns()) {
                                            if (ISupportPageCacheProxy.class.isAssignableFrom(pl.getClass())) {
                                                ((AbstractFormPlugin) AbstractFormPlugin.class.cast(pl)).destory();
                                            }
                                        }
                                    }
                                }
                            }).createProxy();
                    // The wrapper receives the same plugin list and replaces the original service,
                    // so later callbacks pass through it.
                    proxyService.registerPlugins(viewProxy.getPlugIns());
                    formView.addService(FormViewPluginProxy.class, proxyService);
                }
                // Set only when a view was supplied; a null view leaves the flag false so a later
                // setView can still install the interceptor.
                isInitFormViewInterceptor =true;
            }
        }
    }

    /**
     * Delegates to forcePushCache, which does nothing without a proxy.
     */
    @Override public void pushCache() {
        this.forcePushCache();
    }

    /**
     * Makes super.destory run only once, although the proxy push above it runs on every call.
     */
    private boolean isPrint =false;

    /**
     * Pushes the proxied cache, puts the original IPageCache back on the view and logs the proxy
     * monitor JSON, then calls super.destory on the first call only.
     */
    @Override public void destory() {
        if (proxy != null) {
            forcePushCache();
            getView().addService(IPageCache.class,proxy.getOriginalPageCache());
            log.info(String.format("class[%s],bcm-pageCache-monitor-->%s", this.getClass().getSimpleName(), proxy.toJsonMonitor()));
        }
        if(this.isPrint) {
            return;
        }
        super.destory();
        isPrint =true;
    }

    /**
     * On when either the global parameter is true or the configuration value
     * "bcm.isOpenPageCacheProxy" is exactly "1"; it is re-read on every call.
     */
    @Override public boolean isOpenPageCacheProxy() {
        return ConfigServiceHelper.getGlobalBoolParam("isOpenPageCacheProxy") || "1".equals(ConfigurationUtil.getString("bcm.isOpenPageCacheProxy"));
    }

}
