/*
 * Backs the edit form of an integration-scheme basedata record: it links the record to the scheme
 * passed in by the parent view, narrows the entity-form lookup by the scheme's source product, and
 * validates and logs saves. For middle-table, extend-table and cross-tenant or cross-data-center
 * model sources, one of the init methods fills the "middlelibfield" combo and writes a lookup map
 * into the page cache. propertyChanged later reads that map to fill name, number, entitynumber and
 * entityform when a combo value is picked. afterDoOperation must put "modelid" into the page cache
 * before writeMultiLangLog runs, because that method reads it and skips logging without it.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.encrypt.impl.KAESEncrypter;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.util.DimMappingHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * “我的集成”实体插件
 */
public class ISBasedataPlugin  extends AbstractBasePlugIn implements BeforeF7SelectListener, IOperationLog {

    /**
     * Operate key that afterDoOperation matches before it writes the save log.
     */
    private static final String SAVE = "save";

    /**
     * Localized operation and status labels, loaded from the fi-bcm-formplugin resource bundle by
     * key.
     */
    public static String getOperationMaintainBasicData() {
        return ResManager.loadKDString("保存","ISBasedataPlugin_0","fi-bcm-formplugin",new Object[0]);
    }

    public static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功","ISBasedataPlugin_1","fi-bcm-formplugin",new Object[0]);
    }

    public static String getOperationStstusFail() {
        return ResManager.loadKDString("失败","ISBasedataPlugin_2","fi-bcm-formplugin",new Object[0]);
    }

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(ISBasedataPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The entityform control may be absent from the form layout, so the F7 listener is
        // attached only when the control exists.
        BasedataEdit basedataEdit = this.getControl("entityform");
        if(basedataEdit != null){
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The scheme's source product number picks the filter: NGACC allows numbers starting with
        // bd_, NGBGMODEL allows the dataset's member models, NGCMMODEL and NGFRMODEL allow the
        // member models of the bcm_dimension rows, and any other product allows numbers starting
        // with ds_. For example, an unknown source such as "X" falls through to the ds_% filter.
        String srcNum=((DynamicObject) getModel().getValue ( "scheme" )).getString ("issrc.number");
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        QFilter filter ;
        if(IntegrateProductEnum.NGACCProduct.getNumber().equals(srcNum)){
            filter = new QFilter("number", "like", "bd_%");
        }
        else if(IntegrateProductEnum.NGBGMODELProduct.getNumber().equals(srcNum)){
            filter = new QFilter("number", "in",getNGACCNumber());
        }else if(IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(srcNum)||IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(srcNum)) {
            filter = new QFilter("number", "in", NGCMAndFRMODELNumber());
        }else {
            filter=new QFilter("number", "like", "ds_%");
        }
        // The filter is added to the list's existing QFilters, so it narrows the lookup and leaves
        // the other filters in place.
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }
    /**
     * Resolves the scheme's source model to bcm_isngmodel, whose modelsource is used as an
     * eb_dataset id. It then collects the member model of every dataset dimension entry, plus the
     * member model of the Account dimension. The HashSet keeps each member model once, even if the
     * Account dimension is also a dataset dimension.
     */
    private  Set<String> getNGACCNumber(){
        Set<String> dims = new HashSet<>(16);
        Long ngModelId = ((DynamicObject) getModel().getValue("scheme")).getLong("issrcmodel.id");
        DynamicObject model = QueryServiceHelper.queryOne("bcm_isngmodel", "id,modelsource,tdpdatacenterid", new QFilter("id", "=", ngModelId).toArray());
        //ng数据集的业务模型ID
        Long modelSourceId = model.getLong("modelsource");
        QFilter modelId = new QFilter("id","=",modelSourceId);
        QFilter [] filterModel = {modelId};
        DynamicObjectCollection dimDyns = QueryServiceHelper.query("eb_dataset","model,entryentity.datasetdim.number,entryentity.datasetdim.name,entryentity.datasetdim.membermodel",filterModel);
        // The query returns one row per dataset dimension entry, with the header field model
        // repeated on each row, so the first row gives the dataset's model.
        long srcModelId = dimDyns.get(0).getLong ( "model" );
        // 查找科目维度的成员模型
        DynamicObject AccountDyn = QueryServiceHelper.queryOne ("epm_dimension", "membermodel", new QFilter ( "model", "=", srcModelId ).and ( "number", "=", "Account" ).toArray () );
        dims.add(AccountDyn.getString ( "membermodel" ));
        for (DynamicObject obj : dimDyns) {
            String memberModel = obj.getString("entryentity.datasetdim.membermodel");
            dims.add(memberModel);
        }
        return  dims;
    }
    /**
     * Unlike getNGACCNumber, this treats modelsource as a model id and reads the member model of
     * every bcm_dimension row of that model, with no dataset step.
     */
    private  Set<String> NGCMAndFRMODELNumber(){
        Set<String> dims = new HashSet<>(16);
        Long ngModelId = ((DynamicObject) getModel().getValue("scheme")).getLong("issrcmodel.id");
        DynamicObject model = QueryServiceHelper.queryOne("bcm_isngmodel", "id,modelsource,tdpdatacenterid", new QFilter("id", "=", ngModelId).toArray());
        //ng数据集的业务模型ID
        Long modelSourceId = model.getLong("modelsource");
        QFilter modelId = new QFilter("model","=",modelSourceId);
        DynamicObjectCollection dimDyns = QueryServiceHelper.query("bcm_dimension","membermodel",modelId.toArray());
        for (DynamicObject obj : dimDyns) {
            String memberModel = obj.getString("membermodel");
            dims.add(memberModel);
        }
        return  dims;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView parentView = this.getView().getParentView();
        // The parent view passes the scheme through the custom parameter "scheme". Without it, the
        // record is left unlinked and only the filter field is hidden.
        Object customParam = parentView.getFormShowParameter().getCustomParam("scheme");
        if (customParam != null){
            this.getModel().setValue("scheme",customParam);
            // The source number is read after the scheme is set, so it comes from the scheme just
            // assigned.
            String srcNum=((DynamicObject) getModel().getValue("scheme")).getDynamicObject("issrc").getString("number");
            // For NGACC, asstacttype stays visible and number, name and entityform are locked,
            // because propertyChanged fills them from the chosen asstacttype.
            if(!"NGACC".equals(srcNum)){
                this.getView().setVisible(Boolean.FALSE,"asstacttype");
            }else {
                this.getView().setEnable(Boolean.FALSE,"number","name","entityform");
            }
            // MIDLIB and the extend-table product both hide entityform and filter, because the
            // entity comes from a field picked in the middlelibfield combo.
            if("MIDLIB".equals(srcNum)){//用户库
                this.getView().setVisible(Boolean.FALSE,"entityform","filter");
                this.initMiddlelibField(customParam);
            }
            if(IntegrateProductEnum.XExtendProduct.getNumber().equalsIgnoreCase(srcNum)) {//拓展表
                this.getView().setVisible(Boolean.FALSE,"entityform","filter");
                this.initXExtendField(customParam);
            }
            if(IntegrateProductEnum.NGCMMODELProduct.getNumber().equalsIgnoreCase(srcNum)
                    ||IntegrateProductEnum.NGFRMODELProduct.getNumber().equalsIgnoreCase(srcNum)
                    ||IntegrateProductEnum.NGBGMODELProduct.getNumber().equalsIgnoreCase(srcNum)){
                // The model lookup also reads the login fields phonenumber, password and
                // tdpdatacenterid, which initCrossTenantAndDataCenter needs.
                Long ngModelId = ((DynamicObject) getModel().getValue("scheme")).getLong("issrcmodel.id");
                DynamicObject model = QueryServiceHelper.queryOne("bcm_isngmodel", "id,modelsource,usertype,datasource,number,apptype,phonenumber,userurl,password,modelsourcenum,tdpdatacenterid", new QFilter("id", "=", ngModelId).toArray());

                // 跨数据中心或者跨租户
                if (null!=model&&(!"1".equalsIgnoreCase(model.getString("usertype"))||!RequestContext.get().getAccountId().equalsIgnoreCase(model.getString("datasource")))){
                    this.getView().setVisible(Boolean.FALSE,"entityform","filter");
                    this.initCrossTenantAndDataCenter(model,srcNum);
                }
            }
        }
        // The filter field is hidden whatever the branch above, and afterLoadData does the same
        // for existing records.
        this.getView().setVisible(Boolean.FALSE,"filter");
    }

    /**
     * 处理跨租户，跨数据中心情况
     */
    private void initCrossTenantAndDataCenter(DynamicObject model,String srcNum) {
        // The stored password is decoded with KAESEncrypter. The phone number, decoded password
        // and data-center record then yield a login token, which is sent as the accessToken
        // request header.
        String phoneNumber = model.getString("phonenumber");
        KAESEncrypter ken = new KAESEncrypter();
        String password = ken.decode(model.getString("password"));
        Long tdpdatacenterId = null;
        // tdpdatacenterid may be loaded as a reference object or as a bare Long. Both are reduced
        // to an id; any other type leaves the id null.
        Object tdpdatacenterObj = model.get("tdpdatacenterid");
        if (tdpdatacenterObj instanceof DynamicObject) {
            tdpdatacenterId = ((DynamicObject) tdpdatacenterObj).getLong("id");
        } else if (tdpdatacenterObj instanceof Long) {
            tdpdatacenterId = (Long) tdpdatacenterObj;
        }
        DynamicObject tdpdatacenter = QueryServiceHelper.queryOne("bcm_tdp_datacenter", "appid, password, address, datasource", new QFilter[]{new QFilter("id", "=", tdpdatacenterId)});
        String userUrl = tdpdatacenter.getString("address");
        String loginToken = DimMappingHelper.getLoginTokenWithPass(phoneNumber,password, tdpdatacenter);
        Map<String, String> requestHeader = new HashMap<>(4);
        requestHeader.put("accessToken", loginToken);
        Map<String, Object> params = new HashMap<>();
        // The consolidation and report products send the model number plus their application type
        // index. The budget product sends the source model number and the dataset number under
        // different keys.
        if(IntegrateProductEnum.NGCMMODELProduct.getNumber().equalsIgnoreCase(srcNum)) {
            params.put("number",model.getString("number"));
            params.put("reportType", ApplicationTypeEnum.CM.index);
        }else if(IntegrateProductEnum.NGFRMODELProduct.getNumber().equalsIgnoreCase(srcNum)) {
            params.put("number",model.getString("number"));
            params.put("reportType", ApplicationTypeEnum.RPT.index);
        }else if(IntegrateProductEnum.NGBGMODELProduct.getNumber().equalsIgnoreCase(srcNum)){
            params.put("modelNumber", model.getString("modelsourcenum"));
            params.put("dataSetNumber", model.getString("number"));
        }

        try {
            String fullUrl;
            // The budget product asks the remote bgm endpoint for model members, and the other two
            // ask the cm dimensionInfo endpoint. Both URLs are built on the data center's address.
            if(IntegrateProductEnum.NGBGMODELProduct.getNumber().equalsIgnoreCase(srcNum)) {
                fullUrl = userUrl + "/kapi/app/bgm/modelMemberQuery";
            }else{
                fullUrl = userUrl + "/kapi/app/cm/dimensionInfo";
            }
            String paramStr = JSONObject.toJSONString(params);
            String response = HttpClientUtils.postjson(fullUrl, requestHeader, paramStr,1000,1800000);
            ApiResult res = (ApiResult) JSONObject.parseObject(response, ApiResult.class);
            //判断是否成功
            if (!res.getSuccess()) {
                log.error(String.format("errorCode=%s,errorMessage=%s", res.getErrorCode(), res.getMessage()));
                String error = String.format(ResManager.loadKDString("调用微服务接口%1$s异常，异常信息:%2$s,请联系管理员。", "ISBasedataPlugin_12", "fi-bcm-formplugin", new Object[0]), fullUrl, res.getMessage());
                this.getView().showErrorNotification(error);
                return;
            }
            // Each element must carry number, name and membermodel. The loop builds one combo item
            // per number, caches number to name for propertyChanged, and collects number to member
            // model.
            List<Map<String, Object>> data = (List<Map<String, Object>>) res.getData();
            Map<String, String> itemMapCache = new HashMap<>();
            List<ComboItem> itemList = new ArrayList<>();
            Map<String, String> mapData = new HashMap<>();
            if (data != null && !data.isEmpty()){
                for (Map<String, Object> datum : data) {
                    mapData.put(datum.get("number").toString(),datum.get("membermodel").toString());
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(datum.get("name").toString()));
                    item.setValue(datum.get("number").toString());
                    itemMapCache.put(datum.get("number").toString(), datum.get("name").toString());
                    itemList.add(item);
                }
            }

            ComboEdit combo = this.getControl("middlelibfield");
            combo.setComboItems(itemList);
            // The number to member model map is stored as JSON under "entityform4Model", and no
            // "entityform4Middle" key is written. propertyChanged uses that missing key to choose
            // this path. Example: an element {number:"A", name:"Alpha", membermodel:"m1"} gives
            // the combo value A, the cache entry A→Alpha and entityform4Model {"A":"m1"}.
            itemMapCache.put("entityform4Model", JSONObject.toJSONString(mapData));
            this.getPageCache().put(itemMapCache);
        } catch (Exception e) {
            log.error("get dimensionInfo error", e);
            throw new KDBizException(e, BosErrorCode.systemError,"get dimensionInfo error");
        }

    }


    private void initXExtendField(Object schemeId) {
        // The custom parameter is used as the scheme id to load the scheme's extend table name. An
        // empty name shows a tip and stops before the combo is filled.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "extendstable",new QFilter[]{new QFilter("id", "=", schemeId)});
        String tableName = scheme.getString("extendstable");
        if (StringUtils.isEmpty(tableName)){
            this.getView().showTipNotification(ResManager.loadKDString("当前集成方案未设置拓展表，请维护后重试。","ISBasedataPlugin_11","fi-bcm-formplugin",new Object[0]));
            return;
        }
        //遍历当前表的字段
        getTableFiled( tableName);
        // Each column name of the extend table becomes a combo item whose caption and value are
        // both the column name.
        List<ComboItem> itemlist = new ArrayList();
        Map<String, String> itemMapCache = new HashMap<>();
        getTableFiled( tableName).forEach(k -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(k));
            item.setValue(k);
            itemlist.add(item);
        });
        ComboEdit combo = (ComboEdit)this.getControl("middlelibfield");
        combo.setComboItems(itemlist);
        // The bcm_structofextend form id and the table name are cached as the middle-table keys,
        // so propertyChanged takes its entityform4Middle branch. The XExtendField marker makes the
        // "number" case of propertyChanged lock the number field.
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "id", QFilter.of("number=?","bcm_structofextend").toArray());
        itemMapCache.put("entityform4Middle", form.getString("id"));
        itemMapCache.put("entitynumber4Middle",tableName);
        itemMapCache.put("XExtendField",IntegrateProductEnum.XExtendProduct.getNumber());
        this.getPageCache().put(itemMapCache);
    }

    private List<String> getTableFiled(String tableName) {
        // Column names are read from information_schema.COLUMNS on the BCM route, with the table
        // name lowercased before binding. The try-with-resources closes the DataSet, and a table
        // with no matching rows gives an empty list.
        List<String> tableFiled = new ArrayList<>(16);
        //查询字段
        String sql="select COLUMN_NAME from information_schema.COLUMNS where table_name = ?";
        try (DataSet dataSet = DB.queryDataSet("getTableFiled", BCMConstant.DBROUTE, sql, new Object[]{tableName.toLowerCase()})) {
            while (dataSet.hasNext()){
                Row next = dataSet.next();
                String name = next.getString("COLUMN_NAME");
                tableFiled.add(name);
            }
        }
        return tableFiled;
    }

    private void initMiddlelibField(Object schemeid) {
        // Loads the scheme's middlelib reference. Without it, a tip is shown and the combo stays
        // empty.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "middlelib",new QFilter[]{new QFilter("id", "=", schemeid)});
        DynamicObject metadata = scheme.getDynamicObject("middlelib");
        if(metadata == null){
            this.getView().showTipNotification(ResManager.loadKDString("当前集成方案没有选择中间表，请维护后重试。","ISBasedataPlugin_3","fi-bcm-formplugin",new Object[0]));
            return;
        }
        String middle = metadata.getString("number");

        Map<String, String> itemMapCache = new HashMap<>();
        List<ComboItem> itemlist = new ArrayList();
        // Every field of the middle table's entity type becomes a combo item keyed by the field
        // key with the display name as caption. The page cache maps each key to its display name,
        // and propertyChanged copies that name into "name".
        EntityMetadataCache.getDataEntityType(middle).getAllFields().forEach((k,v) -> {
            ComboItem item = new ComboItem();
            item.setCaption(v.getDisplayName());
            item.setValue(k);
            itemMapCache.put(k, v.getDisplayName().toString());
            itemlist.add(item);
        });

        ComboEdit combo = (ComboEdit)this.getControl("middlelibfield");
        combo.setComboItems(itemlist);
        // Storing the middle table's id under entityform4Middle selects the middle-table branch in
        // propertyChanged, which copies these two values onto the record.
        itemMapCache.put("entityform4Middle", metadata.getString("id"));
        itemMapCache.put("entitynumber4Middle", metadata.getString("number"));
        this.getPageCache().put(itemMapCache);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Runs for an existing record. Non-system records have entityform rebuilt from
        // entitynumber through bos_formmeta. setDataChanged(false) keeps that rebuild from marking
        // the record as edited.
        IDataModel model = this.getModel();
        Object isSys = model.getValue("issys");
        String srcNum=((DynamicObject) getModel().getValue("scheme")).getString("issrc.number");
        // The value of issys is cast straight to Boolean, so the field is expected to be filled.
        if(!((Boolean) isSys)){
            String entityNumber = (String)model.getValue("entitynumber");
            DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "id", QFilter.of("number=?",entityNumber).toArray());
            if(form != null){
                model.setValue("entityform",form.getString("id"));
                model.setDataChanged(false);
            }
            // Extend-table records always lock entityform, number and name and hide the combo and
            // save. Other sources lock them and hide save only when another record references this
            // one.
            if ("XEXTEND".equals(srcNum)) {
                this.getView().setEnable(false, "entityform","number","name");
                this.getView().setVisible(false, "middlelibfield", "save");
            }else {
                boolean isRefrence = BaseDataRefrenceHelper
                        .isRefrenced((BasedataEntityType) model.getDataEntityType(), model.getValue("id"));
                this.getView().setEnable(!isRefrence, "entityform","number","name");
                this.getView().setVisible(!isRefrence, "save");
            }
            // MIDLIB records also hide the combo and lock entityform, so the middle-table field
            // chosen at creation cannot change.
            if ("MIDLIB".equals(srcNum)){
                this.getView().setVisible(false, "middlelibfield");
                this.getView().setEnable(false, "entityform");
            }
        }
        // Same NGACC visibility rule as afterCreateNewData, applied again because the
        // creation-time settings do not carry over to a loaded record.
        if(!"NGACC".equals(srcNum)){
            this.getView().setVisible(Boolean.FALSE,"asstacttype");
        }else {
            this.getView().setEnable(Boolean.FALSE,"number","name","entityform");
        }
        this.getView().setVisible(Boolean.FALSE,"filter");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the Save operation is checked. Each empty required field appends its label, which
        // ends in "、", and cancels the operation. All missing fields are reported in one message.
        Object source = args.getSource();
        if(source instanceof Save) {
            IDataModel model = this.getModel();

            String filter = (String)model.getValue("filter");
            String number = (String)model.getValue("number");
            String name = ((OrmLocaleValue)model.getValue("name")).getLocaleValue();
            String entityNumber = (String)model.getValue("entitynumber");
            StringBuilder errMsg = new StringBuilder(ResManager.loadKDString("请填写","ISBasedataPlugin_7","fi-bcm-formplugin",new Object[0]));
            if (number == null || number.isEmpty()){
                errMsg.append(ResManager.loadKDString("“编码”、","ISBasedataPlugin_8","fi-bcm-formplugin",new Object[0]));
                args.setCancel(true);
            }
            if (name == null || name.isEmpty()){
                errMsg.append(ResManager.loadKDString("“名称”、","ISBasedataPlugin_9","fi-bcm-formplugin",new Object[0]));
                args.setCancel(true);
            }
            if (entityNumber == null || entityNumber.isEmpty()){
                errMsg.append(ResManager.loadKDString("“实体标识”、","ISBasedataPlugin_10","fi-bcm-formplugin",new Object[0]));
                args.setCancel(true);
            }
            if(args.isCancel()){
                // The trailing "、" is replaced with "。". For example, with number and name empty
                // the message becomes "请填写“编码”、“名称”。".
                errMsg.replace(errMsg.length()-1,errMsg.length(),"。");
                this.getView().showTipNotification(errMsg.toString());
                return;
            }
            // The number format is checked only after all required fields are present, so the
            // number is non-null and non-empty here.
            if (!this.doNumberCheck(number).booleanValue()) {
                this.getView().showTipNotification(ResManager.loadKDString("编码不可包含数字，字母，中划线和下划线以外的字符，请修改后重试。","ISBasedataPlugin_6","fi-bcm-formplugin",new Object[0]));
                args.setCancel(true);
                return;
            }
            // A filter is checked by running it as a one-row query against the entity. Any
            // exception, such as a parse or field error, cancels the save and shows the exception
            // message.
            if(!kd.fi.bcm.fel.common.StringUtils.isEmpty(filter) && !kd.fi.bcm.fel.common.StringUtils.isEmpty(entityNumber)){
                try {
                    QueryServiceHelper.queryOne(entityNumber,"id, number", QFilter.of(filter).toArray());
                }catch (Exception e){
                    args.setCancel(true);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("过滤条件设置错误，原因：%s。","ISBasedataPlugin_4","fi-bcm-formplugin",new Object[0]),e.getMessage()));
                }

            }
        }
    }

    private Boolean doNumberCheck(String number) {
        // Without UNICODE_CHARACTER_CLASS, \w is [a-zA-Z0-9_], so "acct_01-A" matches and
        // "acct.01" or a Chinese number does not. The + quantifier rejects an empty string.
        String regEx = "^[\\w-]+$"; // 字母、数字和下划线，中划线
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            return false;
        }else {
            return true;
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only the save key is handled. The log text combines the model's shownumber, the scheme
        // number and the record number.
        String operateKey = afterDoOperationEventArgs.getOperateKey ();
        if ( operateKey.equals(SAVE) ) {
            DynamicObject scheme = (DynamicObject)this.getModel().getValue("scheme");
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            String entityNumber = (String)this.getModel().getValue("number");
            String result = "model: " + scheme.getString("model.shownumber") + ", scheme: " + scheme.getString("number") + ", number: "+entityNumber;
            // The model id is cached here because writeMultiLangLog reads "modelid" from the page
            // cache and logs nothing without it.
            this.getPageCache ().put ( "modelid",  String.valueOf(scheme.getLong("model.id")));
            if (operationResult.isSuccess()) {
                this.writeMultiLangLog(new OpNameMultiLangEnumBridge("保存","ISBasedataPlugin_0","fi-bcm-formplugin","Save"), new OPDescMultiLangEnumBridge("%s保存成功。","ISBasedataPlugin_13","fi-bcm-formplugin",new String[]{result}));
            }else{
                this.writeMultiLangLog(new OpNameMultiLangEnumBridge("保存","ISBasedataPlugin_0","fi-bcm-formplugin","Save"), new OPDescMultiLangEnumBridge("%s保存失败。","ISBasedataPlugin_14","fi-bcm-formplugin",new String[]{result}));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key){
            case "asstacttype":
                // Choosing an auxiliary type copies its name and number and points entityform at
                // the form whose number is the type's valuesource number. Clearing the type clears
                // all three fields.
                Object newValue = this.getModel().getValue("asstacttype");
                if(newValue == null) {
                    this.getModel().setValue("name", null);
                    this.getModel().setValue("number", null);
                    this.getModel().setValue("entityform", null);
                    break;
                }
                this.getModel().setValue("name", ((DynamicObject)newValue).getString("name"));
                this.getModel().setValue("number", ((DynamicObject)newValue).getString("number"));
                String entityForm=((DynamicObject)newValue).getString("valuesource.number");
                QFilter filter=new QFilter("number", "=", entityForm);
                // The form id is read through the cache-backed loader. If no form matches,
                // entityform keeps its previous value.
                DynamicObject entity=BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta","id",new QFilter[]{filter});
                if (entity!=null){
                    this.getModel().setValue("entityform", entity.get("id"));
                }
                break;
            case "middlelibfield":
                // The combo value is a field key or number. The name comes from the page-cache
                // caption stored under that key, and the number is the key itself. Clearing the
                // combo clears name, number, entitynumber and entityform.
                Object fieldValue = this.getModel().getValue("middlelibfield");
                if(fieldValue == null) {
                    this.getModel().setValue("name", null);
                    this.getModel().setValue("number", null);
                    this.getModel().setValue("entitynumber", null);
                    this.getModel().setValue("entityform", null);
                    break;
                }
                this.getModel().setValue("name", this.getPageCache().get((String)fieldValue));
                this.getModel().setValue("number", fieldValue);
                // With no entityform4Middle in the cache, the remote-model path applies.
                // entitynumber is the member model looked up in the entityform4Model JSON, and
                // entityform is the bcm_model form. beginInit and endInit keep that assignment
                // from firing another property-changed event.
                if (this.getPageCache().get("entityform4Middle") == null){
                    this.getModel().setValue("entitynumber", ((HashMap)JSON.parseObject(this.getPageCache().get("entityform4Model"),HashMap.class)).get(fieldValue));
                    DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "id", QFilter.of("number=?","bcm_model").toArray());
                    this.getModel().beginInit();
                    this.getModel().setValue("entityform", form.getString("id"));
                    this.getModel().endInit();
                }else {
                    // Middle-table and extend-table paths copy the cached table number and form id
                    // directly.
                    this.getModel().setValue("entitynumber", this.getPageCache().get("entitynumber4Middle"));
                    this.getModel().setValue("entityform", this.getPageCache().get("entityform4Middle"));
                }
                break;
            case "number":
                // When the extend-table marker is cached, the number field is locked once a number
                // has been set, so it stays equal to the chosen column.
                if (this.getPageCache().get("XExtendField")!=null&& this.getPageCache().get("XExtendField").equals(IntegrateProductEnum.XExtendProduct.getNumber())){
                    this.getView().setEnable(Boolean.FALSE, "number");
                }
            default:break;
        }
    }

    @Override
    public String getBizEntityNumber() {
        // The data entity type name identifies the business entity for the operation log.
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }


    @Override
    public void writeLog(String opName, String opDescriotion) {

    }

    @Override
    public void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
        // Logging needs a model id in the page cache. A missing key or the value 0 skips the log,
        // and a non-numeric value would make Long.parseLong throw.
        String modelIdStr = this.getPageCache().get ( "modelid" );
        if (modelIdStr==null){
            return ;
        }
        long modelId = Long.parseLong(modelIdStr);
        if (modelId == 0){
            return ;
        }
        // The log entry is built from the two language bridges, the model id and this entity's
        // name, then handed to the platform log service.
        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo ( opNameBridge, opDescBridge, modelId, getBizEntityNumber ());
        logService.addLog(logInfo);
    }
}
