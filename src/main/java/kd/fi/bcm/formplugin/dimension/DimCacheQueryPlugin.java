/*
 * A diagnostic form that reads values out of the application's caches and JVM system properties,
 * and lists the cached tree nodes of chosen dimension members. Choosing a model fills the
 * dimension combo, and choosing a dimension rebuilds the member picker for that dimension's member
 * entity. Both changes clear the picked members and the result grid. The query button looks up a
 * typed key in the cache picked in the cache-type combo and writes the rendered value to the text
 * area. The toolbar search matches the picked member ids against the nodes cached for the model
 * and fills the entry grid.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.MultiBaseEditElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.common.cache.ICache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

/**
 * Description: redis、cache中查询key的值
 */
public class DimCacheQueryPlugin extends AbstractBaseFormPlugin implements DynamicPage {
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(DimCacheQueryPlugin.class);

    private static final String MODEL_F7 = "model";
    private static final String DIM_COMB = "dimension";
    private static final String MEMBER_F7 = "member";
    private static final String MEMBER_FLEX = "memberflex";
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addClickListeners("btn_query");
        // The member picker is built at runtime by addMemberF7ByDim, so it can be absent here; the
        // null check keeps registration from failing before it exists.
        MulBasedataEdit base = this.getControl(MEMBER_F7);
        if (base != null)
            base.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Restricts the member lookup to the current model and selected dimension, and hides
        // temporarily saved members, so the picker only offers members that are in use.
        super.beforeF7Select(evt);
        String key = ((BasedataEdit) evt.getSource()).getKey();
        if (MEMBER_F7.equals(key)) {
            long modelId = this.getModelId();
            String dimNum = (String) this.getModel().getValue(DIM_COMB);
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("dimension", "=", MemberReader.getDimensionIdByNum(modelId, dimNum));
            qf.and("status", "!=", StatusEnum.TempSave.toString());
            evt.getCustomQFilters().add(qf);
            evt.getFormShowParameter().setCustomParam("plugin", "MemberReferListPlugin");

        }

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the cache-type combo with every cache enum except All and DimMemberCache, then
        // adds the pseudo types "redis" and "systemPros", which click handles separately.
        ComboEdit combo = (ComboEdit) this.getControl("cachetype");
        List<ComboItem> items = new ArrayList<>(10);
        for (CacheTypeEnum item : CacheTypeEnum.values()) {
            if (item != CacheTypeEnum.All && item != CacheTypeEnum.DimMemberCache) {
                items.add(new ComboItem(new LocaleString(item.name()), item.name()));
            }
        }
        items.add(new ComboItem(new LocaleString("redis"), "redis"));
        items.add(new ComboItem(new LocaleString("systemPros"), "systemPros"));
        combo.setComboItems(items);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // A model change resets everything below it (dimension list, members, grid). A dimension
        // change only swaps the member picker and clears members and grid, because old selections
        // belong to another member entity.
        switch (key) {
            case MODEL_F7:
                DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL_F7);
                if (model == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "MemberReferListPlugin_0", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                this.initDimCombValues(model.getLong("id"));

                getModel().setValue(MEMBER_F7, null);
                getModel().deleteEntryData(ENTRY_ENTITY);
                // Kept in the page cache as a string so later requests on the same page can read
                // the chosen model id.
                getPageCache().put("KEY_MODEL_ID", model.getString("id"));
                break;

            case DIM_COMB:
                addMemberF7ByDim();
                getModel().setValue(MEMBER_F7, null);
                getModel().deleteEntryData(ENTRY_ENTITY);
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The dimension id is resolved from the combo's number at click time, so it always matches
        // the dimension currently shown.
        if ("bar_search".equals(itemKey)) {
            Object model = this.getModel().getValue(MODEL_F7);
            if (model == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "MemberReferListPlugin_11", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            long modelId = ((DynamicObject) model).getLong("id");
            String dimNum = (String) this.getModel().getValue(DIM_COMB);
            Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNum);

            queryAllMemberFromCache(modelId, dimId);

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btn_query".equals(key)) {
            // Output fields are cleared first so a failed or empty lookup never leaves the
            // previous result on screen.
            getModel().setValue("textareafield", "");
            getModel().setValue("node", "");
            Object cachetype = getModel().getValue("cachetype");
            if (cachetype == null) {
                this.getView().showTipNotification("the cache type is null");
                return;
            }
            String txtKey = ((String) getModel().getValue("txt_key"));
            if (StringUtils.isEmpty(txtKey)) {
                this.getView().showTipNotification("the key is null");
                return;
            }
            // Records the address of the server node that answered, since the result grid and text
            // come from that node's caches.
            getModel().setValue("node", NetAddressUtils.getLocalIpAddress());
            // "redis" passes getCache's type check, matches no enum branch and so receives the
            // "_bcm." app cache, which is read through IAppCache rather than ICache.
            if ("redis".equals(cachetype)) {
                Object cache = this.getCache((String) cachetype);
                if (cache != null) {
                    IAppCache appCache = (IAppCache) cache;
                    Object cacheValue = appCache.get(txtKey, Object.class);
                    if (cacheValue == null) {
                        this.getView().showTipNotification("the cache value not exist");
                        return;
                    }
                    String value = ToStringHelper.deepToString(cacheValue);
                    LOG.info("cache value : " + value);
                    getModel().setValue("textareafield", value);
                }
            } else if ("systemPros".equals(cachetype)) {
                // Lists every JVM system property whose key contains the typed text, ignoring
                // case. For example "java" matches "java.version" and "JAVA_HOME". Matching is
                // case-folded with a fixed locale so results don't depend on the server's default
                // locale. No matches give an empty text area rather than a tip.
                Properties properties = System.getProperties();
                StringBuilder sb = new StringBuilder();
                String lowTxtKey = txtKey.toLowerCase(Locale.ENGLISH);
                properties.forEach((k, v) -> {
                    if (k.toString().toLowerCase(Locale.ENGLISH).contains(lowTxtKey)) {
                        sb.append(k).append("：").append(v).append("\n");
                    }
                });
                LOG.info("cache value : " + sb);
                getModel().setValue("textareafield", sb.toString());
            } else {
                // Any other type goes through getCache. A null result for an unrecognised type
                // shows nothing, and a key with no entry shows the "not exist" tip.
                Object cache = this.getCache((String) cachetype);
                if (cache != null) {
                    ICache iCache = (ICache) cache;
                    Object obj = iCache.getIfPresent(txtKey);
                    if (obj == null) {
                        this.getView().showTipNotification("the cache value not exist");
                        return;
                    }
                    String value = ToStringHelper.deepToString(obj);
                    LOG.info("cache value : " + value);
                    getModel().setValue("textareafield", value);
                }
            }
        }


    }

    /**
     * 从缓存中查询所选成员
     *
     * @param dimId 维度ID
     */
    private void queryAllMemberFromCache(long modelId, Long dimId) {
        DynamicObjectCollection selectMembers = (DynamicObjectCollection) getModel().getValue(MEMBER_F7);
        // The multi-select value is a collection and is treated as never null; an empty selection
        // only shows a tip.
        if (selectMembers.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择成员", "MemberReferListPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // Each row of the multi-basedata collection holds the picked member's id in
        // "fbasedataid_id".
        Set<Long> selectMemIds = selectMembers.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
        DynamicObject dimObj = MemberReader.getDimensionDynById(dimId);
        String entityName = dimObj.getString("membermodel");
        // Loads every cached node of the dimension's member entity for the model, keyed by member
        // id, and keeps those whose id was picked. Picked members missing from the cache get no
        // row, and row order follows the map, not the pick order.
        Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(entityName, modelId);
        List<IDNumberTreeNode> list = new ArrayList<>(10);
        allNodeFromCache.forEach((k, v) -> {
            if (selectMemIds.contains(k)) {
                list.add(v);
            }
        });
        //清空原有数据
        getModel().deleteEntryData(ENTRY_ENTITY);
        //赋值查询出的数据
        if (list.size() > 0) {
            String loginIP = NetAddressUtils.getLocalIpAddress();  //获取Ip地址

            // Rows are created in one batch and filled from the first returned index upward. For
            // example, three nodes give rows i, i+1 and i+2.
            int i = getModel().batchCreateNewEntryRow(ENTRY_ENTITY, list.size())[0];
            for (IDNumberTreeNode idNumberTreeNode : list) {
                getModel().setValue("id", idNumberTreeNode.getId(), i);
                getModel().setValue("number", idNumberTreeNode.getNumber(), i);
                getModel().setValue("longnumber", idNumberTreeNode.getLongNumber(), i);
                getModel().setValue("nodeip", loginIP, i);
                getModel().setValue("parentid",
                        idNumberTreeNode.getParent() == null ? Long.valueOf(0L) : idNumberTreeNode.getParent().getId(), i);
                getModel().setValue("name", idNumberTreeNode.getName(), i);
                getModel().setValue("storagetype", idNumberTreeNode.getStorageType().getName(), i);
                getModel().setValue("aggoprt", idNumberTreeNode.getAggOprt(), i);
                getModel().setValue("copyfromid", idNumberTreeNode.getCopyfromId(), i);
                getModel().setValue("dseq", idNumberTreeNode.getdSeq(), i);
                i++;
            }
        }
        //设置页面从第一页开始
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // Resets paging so new results are not hidden behind a page index left over from an
        // earlier, longer result.
        entryGrid.setPageIndex(1);
    }


    /**
     * 维度改变，切换成员的过滤条件
     */
    private void addMemberF7ByDim() {
        // The flex container holds the single generated picker, and its first item is removed so
        // each dimension change replaces it rather than adding another one.
        List<Control> items = ((Container) this.getControl(MEMBER_FLEX)).getItems();
        if (items.size() > 0) {
            items.remove(0);
        }

        // With no dimension chosen, the picker falls back to the Entity dimension's member tree
        // entity.
        String entityName = SysDimensionEnum.Entity.getMemberTreemodel();
        Object value = this.getModel().getValue(DIM_COMB);

        if (value != null)
            entityName = SysDimensionEnum.getMemberTreemodelByNumber(value.toString());
        MultiBaseEditElement beEle = new MultiBaseEditElement(ResManager.loadKDString("成员", "MemberReferListPlugin_2", "fi-bcm-formplugin", new Object[0]), "member", entityName);
        beEle.setMustInput(true);
        beEle.setLabelDirection("v");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("30px");
        style.setMargin(margin);
        beEle.setStyle(style);

        Page page = new Page();
        Area area = new Area(MEMBER_FLEX);
        area.addElement(beEle);
        page.addArea(area);

        // The page model has to be registered on the view before updatePage pushes the new element
        // to the client.
        setPage(this.getView(), page);
        page.updatePage(getView());
    }

    /**
     * 维度初始值
     *
     * @param modelId 体系ID
     */
    private void initDimCombValues(long modelId) {
        QFilter qf = new QFilter("model", "=", modelId);
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id, name, number", qf.toArray(), "dseq");
        if (dims.size() > 0) {
            ComboEdit comboEdit = this.getControl(DIM_COMB);
            List<ComboItem> items = new ArrayList<>(dims.size());
            for (DynamicObject dynamicObject : dims) {
                String name = dynamicObject.getString("name");
                String number = dynamicObject.getString("number");
                ComboItem comboItem = new ComboItem(new LocaleString(name), number);
                items.add(comboItem);
            }
            comboEdit.setComboItems(items);
            this.getModel().setValue(DIM_COMB, dims.get(0).getString("number"));
        }
    }

    /**
     * Maps a cache-type name to its cache object, or returns null for empty or unknown names.
     * Names are compared with each CacheTypeEnum constant's toString. Accepted names without their
     * own branch, including "redis", fall through to the "_bcm." app cache.
     */
    private Object getCache(String cacheType) {
        if (StringUtils.isEmpty(cacheType))
            return null;
        Set<String> cacheEnums = Arrays.stream(CacheTypeEnum.values()).map(x -> x.toString()).collect(Collectors.toSet());
        if (!cacheEnums.contains(cacheType)&&!"redis".equals(cacheType)) {
            return null;
        }

        if (CacheTypeEnum.DimMemberCache.toString().equals(cacheType))
            return CacheGenFactory.getDimMemberCacheCache();

        if (CacheTypeEnum.CommonCache.toString().equals(cacheType))
            return CacheGenFactory.getCommonCache();

        if (CacheTypeEnum.TemporaryCache.toString().equals(cacheType))
            return CacheGenFactory.getTemporaryCache();

        if (CacheTypeEnum.TemplateModelReadCache.toString().equals(cacheType))
            return CacheGenFactory.getTemplateModelReadCache();

        if (CacheTypeEnum.TemplateAlternateFloatCache.toString().equals(cacheType))
            return CacheGenFactory.getTemplateAlternateFloatCache();

        if (CacheTypeEnum.BizStatusCache.toString().equals(cacheType))
            return CacheGenFactory.getBizStatusCache();

        return AppCache.get("_bcm.");
    }

}
