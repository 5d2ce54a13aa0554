/*
 * Turns the adjustment-bill list into an entry-level list, where each bill row on the page is
 * replaced by one row per adjustment entry, showing dimension members, summary and debit/credit.
 * The data provider turns every "adjustdata." list field into a bare dynamic property and collects
 * it in newListFields. beforePackageData adds those properties to the page's row type, loads the
 * page bills' entries from bcm_rptadjustdata under the grid's translated column filters, and
 * expands the rows. The "display_flag" page-cache value, written on form creation and by the two
 * detail buttons, decides whether linked-source entries are loaded. packageData formats the debit
 * and credit cells.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 分录列表插件
 */
public class RptAdjustDetailListPlugin extends RptAdjustdListPlugin{
	
	/**
	 * Works in both directions: a filter property such as "adjustdata.org" is looked up by value
	 * to get the entry field key "entity", and a dimension's mapped field such as "account" is
	 * looked up by key to get the list column "adjustdata.account" to fill.
	 */
	public static final Map<String, String> fieldLinkMap=new HashMap<String, String>() { {
		put("id","id");
		put("description","adjustdata.sumary");
		put("entity","adjustdata.org");
		put("account","adjustdata.account");
		put("audittrail","adjustdata.entryaudittrail");
		put("multigaap","adjustdata.multigaap");
		put("internalcompany","adjustdata.icorg");
		put("mycompany","adjustdata.mycompany");
		put("changetype","adjustdata.changetype");
		put("currency","adjustdata.entrycurrency");
		put("datasort","adjustdata.entrydatasort");
        put("dim1","adjustdata.dim1");
        put("dim2","adjustdata.dim2");
        put("dim3","adjustdata.dim3");
        put("dim4","adjustdata.dim4");
        put("dim5","adjustdata.dim5");
        put("dim6","adjustdata.dim6");
	}};
	
	/**
	 * Filled in the data provider's setListFields and read in beforePackageData, so the provider
	 * must have set the list fields before page data is packaged.
	 */
	protected List<ListField> newListFields = new ArrayList<>(10);
	
	public String getBillFormId(){
	    return "bcm_rptadjust_dt";
	}
	
	@Override
    public void afterCreateNewData(EventObject e) {
        // Any key other than "btn_detailed", null included, stores "detail_link".
        setDisplay_Flag((String)getFormCustomParam("key"));
        setIsInitF7BySelected(false);
        super.afterCreateNewData(e);
    }
	
	@Override
	public void initF7Value() {
	    
	    getModel().beginInit();

        // The setValue calls sit between beginInit and endInit, so endInit must still run when no
        // org id is passed.
        getModel().setValue("model", LongUtil.toLong(getFormCustomParam("KEY_MODEL_ID")));
        getModel().setValue("cslscheme", LongUtil.toLong(getFormCustomParam("cslscheme")));
        getModel().setValue("scenario", LongUtil.toLong(getFormCustomParam("scenario")));
        getModel().setValue("year", LongUtil.toLong(getFormCustomParam("year")));
        getModel().setValue("period", LongUtil.toLong(getFormCustomParam("period")));
        long orgId = LongUtil.toLong(getFormCustomParam("orgId"));
        // A zero org id leaves the entity selection unchanged.
        if(orgId!=0){
            setSelectId("entity",String.valueOf(orgId));
        }
        getModel().endInit();
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
	    final String itemKey = evt.getItemKey();
	    
	    // Both detail buttons store their flag and reload the list, then relabel the data handle;
	    // every other item goes to the parent plugin.
	    switch (itemKey) {
            case "btn_detailed":
            case "btn_detail_link":
                setDisplay_Flag(itemKey);
                refreshBillList();
                setDataHandleName("btn_detailed".equals(itemKey)?ResManager.loadKDString("明细式", "RptAdjustDetailListPlugin_1", "fi-bcm-formplugin", new Object[0]):ResManager.loadKDString("明细式（含联动）", "RptAdjustDetailListPlugin_2", "fi-bcm-formplugin", new Object[0]));
                break;
            default:
                super.itemClick(evt);
        }
	}
	
	public void setDisplay_Flag(String itemKey) {
        getPageCache().put("display_flag", "btn_detailed".equals(itemKey) ? "detail" : "detail_link");
    }
    
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
        SchemeContext sctx = SchemeContext.getInstance(getModelId());
        
        // Every column except "merge" is made sortable and filterable, including on blank values;
        // each column then gets a visibility value of 0 or 63 from the branches below.
        for (IListColumn listColumn :e.getListColumns()) {
            if(!"merge".equals(listColumn.getListFieldKey())){
                listColumn.setColumnOrderAndFilter(true);
                listColumn.setBlankFieldCanOrderAndFilter( true);
            }
            if("cancelsubmitter.name".equals(listColumn.getListFieldKey()) 
                ||"cancelsubmittime".equals(listColumn.getListFieldKey())
                ||"ratifier.name".equals(listColumn.getListFieldKey())
                ||"ratifytime".equals(listColumn.getListFieldKey())
                ||"cancelratifier.name".equals(listColumn.getListFieldKey())
                ||"cancelratifytime".equals(listColumn.getListFieldKey())
                ||"process".equals(listColumn.getListFieldKey())
                ||"currencytext".equals(listColumn.getListFieldKey())
                ||"entrysource".equals(listColumn.getListFieldKey())
                ||"extendfrom".equals(listColumn.getListFieldKey())){
                 
                listColumn.setVisible(0);
            } else if ("mycompany".equals(listColumn.getListFieldKey())) {
                    //预置不显示MyCompany维度
                    listColumn.setVisible(DimensionServiceHelper.existsMyCompanyDim(getModelId())?63:0);
            } else if ("multigaap".equals(listColumn.getListFieldKey())) {  
                    // Follows the same rule as "mycompany", keyed on whether the model has the
                    // multi-GAAP dimension.
                    listColumn.setVisible(DimensionServiceHelper.existsMGMultiGAAPDim(getModelId())?63:0);
             } else if("debit".equals(listColumn.getListFieldKey())
                    ||"credit".equals(listColumn.getListFieldKey())){
                // The cast assumes the debit and credit columns are decimal columns; any other
                // column type would throw ClassCastException here.
                listColumn.setVisible(63);
                ((DecimalListColumn) listColumn).setNoDisplayScaleZero(false);
                ((DecimalListColumn) listColumn).setZeroShow(false);
            } else if("dim1".equals(listColumn.getListFieldKey())||"dim2".equals(listColumn.getListFieldKey())
                    ||"dim3".equals(listColumn.getListFieldKey())||"dim4".equals(listColumn.getListFieldKey())
                    ||"dim5".equals(listColumn.getListFieldKey())||"dim6".equals(listColumn.getListFieldKey())) {
                // A generic dimN column gets 63 only when the scheme maps a dimension onto that
                // field key, so unused dimension slots get 0.
                listColumn.setVisible(sctx.getFieldMap().containsKey(listColumn.getListFieldKey())?63:0);
            } else if ("multiplecurrency".equals(listColumn.getListFieldKey())) {
                // The test is reversed here: the column gets 0 when the feature is present.
                listColumn.setVisible(BlackListUtils.hasFeatureInCm("CMTraJur")?0:63);
            } else if ("belongorg.cslscheme.name".equals(listColumn.getListFieldKey())) {
                listColumn.setVisible(0);
            } else {
                listColumn.setVisible(63);
            }
        }
    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider(){
            public void setListFields(java.util.List<kd.bos.entity.datamodel.ListField> listFields) {
                
                for (ListField listField : listFields) {
                    // Fields under "adjustdata." are not properties of the bill entity, so each
                    // gets a bare DynamicProperty under its full path; the column survives, and
                    // its value is written later in beforePackageData.
                    if(listField.getFieldName().contains("adjustdata.")) {
                        
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName(listField.getFieldName());
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    
                    // Replaces the business-type combo items with the model's own list, working on
                    // a clone of the source property rather than changing the original.
                    if("bussnesstype".equals(listField.getFieldName())) {
                        try {
                            ComboProp comboProp = (ComboProp)listField.getSrcFieldProp().clone();
                            List<Pair<LocaleString, String>> bussinessType = AdjustModelUtil.getBussinessType(RptAdjustDetailListPlugin.this.getModelId(), false);
                            List<ValueMapItem> comboItems = new ArrayList<>(bussinessType.size());
                            for (Pair<LocaleString, String> pair : bussinessType) {
                                comboItems.add(new ValueMapItem(null,pair.p2,pair.p1));
                            }
                            comboProp.setComboItems(comboItems);
                            listField.setSrcFieldProp(comboProp);
                        }
                        catch (Exception e) {
                            // Any failure here, clone failure included, is rethrown as a
                            // KDBizException carrying the stack text.
                            throw new KDBizException(ThrowableHelper.toString(e));
                        }
                    }
                    
                }
                
                super.setListFields(listFields);
            }
        });
    }
    
    
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        
        // Adding the registered properties to the page's row type is what allows entryClone.set on
        // "adjustdata." names further down.
        DynamicObjectType entityType = e.getPageData().getDynamicObjectType();
        for(ListField listField : newListFields) {
            entityType.addProperty((DynamicProperty)listField.getFieldProp());
        }
        
        // An empty page, or a page without an entry id column, keeps its bill rows unchanged.
        if(CollectionUtil.isEmpty(e.getPageData())||!entityType.getProperties().containsKey("adjustdata.id")) return;
        
        SchemeContext sctx = new SchemeContext(getModelId());
        
        // The query runs only when this key is missing from the thread cache; on a hit the cached
        // map is reused as is, built from the bill ids of the page that first filled it.
        Map<Long, List<IDynamicObjectModel>> adjust2EntriesMap = (Map)ThreadCache.get("beforePackageData_adjust2EntriesMap", () -> {
            List<QFilter> entryColumnQFilterList = new ArrayList<>();
            BillList billList = getView().getControl("billlistap");
            AbstractGrid.GridState state = billList.getEntryState();
            if(state.getColumnQFilter()!=null) {
                // Column filters are kept as a Base64-serialized list of QFilter; recombine breaks
                // each one into its individual conditions.
                List<QFilter> qfilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(state.getColumnQFilter());
                for(QFilter childQf:qfilters) {
                    for(QFilter qf:childQf.recombine()) {
                        String property= qf.getProperty();
                        if(StringUtil.isEmptyString(property)) continue;
                        if(!property.contains("adjustdata.")) continue;
                        // Example: "adjustdata.org" finds key "entity" in fieldLinkMap;
                        // "adjustdata.remark", which has no entry, falls back to "remark" by
                        // removing the prefix.
                        String fieldKey =fieldLinkMap.entrySet().stream().filter(entry -> property.equalsIgnoreCase(entry.getValue())).map(Map.Entry::getKey).findFirst().orElseGet(() -> property.replaceAll("adjustdata.", ""));
                        if(StringUtil.isEmptyString(fieldKey)) continue;
                        // Conditions on keys that the entry entity does not have are dropped.
                        IDataEntityProperty property2 = EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getProperty(fieldKey);
                        if(property2==null) continue;// 过滤掉没有的属性
                        // Dimension-like fields hold base data, so one condition on the column
                        // becomes two, one on the member number and one on the member name.
                        if(sctx.getFieldMap().containsKey(fieldKey)||fieldKey.equalsIgnoreCase("mycompany")
                                ||fieldKey.equalsIgnoreCase("internalcompany")||fieldKey.equalsIgnoreCase("multigaap")
                                ||fieldKey.equalsIgnoreCase("datasort")||fieldKey.startsWith("dim")) {// 维度
                            
                            QFilter numberFilter = qf.copy();
                            QFilter nameFilter = qf.copy();
                            numberFilter.__setProperty(fieldKey+".number");
                            nameFilter.__setProperty(fieldKey+".name");
                            // For negative comparisons, "!= X" becomes number != X AND name != X,
                            // so a row is excluded if either matches; positive comparisons accept
                            // a match on either.
                            if("not like".equalsIgnoreCase(qf.getCP())||"!=".equalsIgnoreCase(qf.getCP())||"<>".equalsIgnoreCase(qf.getCP())) {
                                qf = numberFilter.and(nameFilter);//不等于的需要取交集
                            } else {
                                qf = numberFilter.or(nameFilter);//其他情况取并集
                            }
                            
                        } else {
                            qf.__setProperty(fieldKey);
                        }
                        //嵌套条件中仍引用adjustdata的改为恒真/恒假条件
                        qf.getNests(true).forEach(cq -> {
                            QFilter _qFilter = cq.getFilter();
                            if(_qFilter.getProperty().contains("adjustdata")) {
                                _qFilter.__setProperty("1");
                                _qFilter.__setCP(cq.isAnd()?"=":"!=");
                                _qFilter.__setValue(1);
                            }
                        });
                        
                        entryColumnQFilterList.add(qf);
                    }
                }
            }
            // Entries are loaded only for the bills on the current page.
            Set<Long> adjustIds = e.getPageData().stream().map(pageDatum -> pageDatum.getLong("id")).collect(Collectors.toSet());
            entryColumnQFilterList.add(new QFilter("model", "=",getModelId()));
            entryColumnQFilterList.add(new QFilter("adjust", "in",adjustIds));
            // Only default-currency entry rows are loaded.
            entryColumnQFilterList.add(new QFilter("isdefaultcurrency", "=", "1"));
            // Unless the linked view is chosen, entries whose source is a linkage source are
            // excluded.
            if(!"detail_link".equals(getPageCache().get("display_flag"))) { //不是明细式（含联动）
                entryColumnQFilterList.add(new QFilter("entrysource","not in",EntrySourceEnum.getLinkListToString()));//分录列表非联动内容显示
            }
            
            //查询调整单分录
           return AdjustQueryServiceHelper.loadDataFromDB(AdjustLoadTypeEnum.DataSetRow,"bcm_rptadjustdata", getSelectProperties(sctx),entryColumnQFilterList.toArray(new QFilter[0]),"showseq,groupnum,dseq,currency.number asc")
                                                   .stream()
                                                   .collect(Collectors.groupingBy(row -> (row.getBaseDataId("adjust"))));
        });
        
        // A bill id that appears twice on the page is expanded only once.
        Set<Long> pkSet = new HashSet<>();
        PermissionService permImpl = PermissionServiceImpl.getInstance(getModelId());
        DynamicObjectCollection pageDataClone = new DynamicObjectCollection();
        for (DynamicObject adjustBill : e.getPageData()) {
            if(!pkSet.add(adjustBill.getLong("id"))) continue;
            List<IDynamicObjectModel> entries = adjust2EntriesMap.get(adjustBill.getLong("id"));
            // Bills with no entry left after filtering drop out of the list.
            if(entries==null||entries.isEmpty()) continue;
            boolean isOrgRela=OrgRelaProcessMembPool.isRelaProcess(adjustBill.getString("process"));
            for (IDynamicObjectModel adjustData : entries) {
                // Each entry row starts as a copy of its bill row, so bill columns repeat on every
                // entry row of that bill.
                DynamicObject entryClone = (DynamicObject) OrmUtils.clone(adjustBill,false, false);
                boolean hasPerm = true;
                if(entityType.getProperties().containsKey("adjustdata.dseq")) {
                    entryClone.set("adjustdata.dseq", adjustData.get("dseq"));
                }
                if(entityType.getProperties().containsKey("adjustdata.sumary")) {
                    entryClone.set("adjustdata.sumary", adjustData.get("description"));
                }
                // The merge column is filled only for bills whose process is an org-relation
                // process, showing the entity of the bill header.
                if(entityType.getProperties().containsKey("adjustdata.merge")&&isOrgRela) {
                      //合并动因/参与方式/个性化合并单元
                    entryClone.set("adjustdata.merge",superDimShowValue("Entity", adjustData.getLong("adjust.entity")));
                }
                for (Dimension dim : sctx.getDimensions()) {
                    long memeId = adjustData.getBaseDataId(dim.getFieldmapped());
                    // Permission is checked only for non-admins and stops at the first failing
                    // dimension; for org-relation bills the Entity dimension is skipped. Example:
                    // with account denied and entity denied, an org-relation bill still sets
                    // hasPerm to false because of the account dimension.
                    if(!permImpl.isAdmin()&&hasPerm&&(!isOrgRela||!"Entity".equalsIgnoreCase(dim.getNumber()))){
                        hasPerm = !permImpl.hasNoPerm(dim.getId(), memeId);
                    }
                    //维度字段映射到分录列表字段
                    if(fieldLinkMap.containsKey(dim.getFieldmapped())) {
                        // Example: a dimension mapped to "account" fills "adjustdata.account" with
                        // "number|name" of that entry's member, provided the column exists on the
                        // page.
                        String linkFieldStr = fieldLinkMap.get(dim.getFieldmapped());
                        if (!StringUtil.isEmptyString(linkFieldStr)
                            && entityType.getProperties().containsKey(linkFieldStr)) {
                            entryClone.set(linkFieldStr, superDimShowValue(dim.getNumber(),memeId));
                        }
                    }
                }
                // Without permission on any of the row's dimension members, both amounts are
                // blanked; zero amounts are blanked too.
                if(entityType.getProperties().containsKey("adjustdata.debit")) {
                    //借方金额
                    entryClone.set("adjustdata.debit", hasPerm?superBigDecimalShowValue(adjustData.getBigDecimal("debit")):null);
                }
                if(entityType.getProperties().containsKey("adjustdata.credit")) {
                    //贷方金额
                    entryClone.set("adjustdata.credit", hasPerm?superBigDecimalShowValue(adjustData.getBigDecimal("credit")):null);
                }
                pageDataClone.add(entryClone);
            }
        }
        // The page rows are replaced in place, so the grid shows entry rows instead of bill rows.
        e.getPageData().clear();
        e.getPageData().addAll(pageDataClone);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // Only column cells are handled; debit and credit go through DynUtils.formatNumber before
        // the parent plugin runs.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            
            switch (key) {
            case "debit":
            case "credit":
                DynUtils.formatNumber(e);
                break;
    
            default:
                break;
            }
        }
        
        super.packageData(e);
    }
    
    /**
     * Adds every scheme-mapped field key, which beforePackageData reads per dimension through
     * getBaseDataId, plus "adjust.entity" for the merge column.
     */
    private String getSelectProperties(SchemeContext sctx) {
        return "adjust"+","+"dseq"+","+"debit"+","+"credit" + "," +
                 "description" + "," + "adjust" + "." + "entity" 
                 + ","
                 + String.join(",",sctx.getFieldMap().keySet());
    }
    
    /**
     * Returns "number|name" of the member in the model's thread-cached dimension tree, or null
     * when the id is not found there, e.g. for id 0.
     */
    private String superDimShowValue(String dimNum,long memId) {
        IDNumberTreeNode memeNode =  BcmThreadCache.findNodeById(getCtx().getModelNum(), dimNum, memId);
        if(memeNode==IDNumberTreeNode.NotFoundTreeNode) return null;
        return memeNode.getNumber() + "|" + memeNode.getName();
    }
    
    /**
     * Null and any zero, such as 0.00, give null; 5.20 is returned unchanged.
     */
    private BigDecimal superBigDecimalShowValue(BigDecimal value) {
        return ((value==null)||BigDecimal.ZERO.compareTo(value)==0)?null:value; 
    }
    
}
