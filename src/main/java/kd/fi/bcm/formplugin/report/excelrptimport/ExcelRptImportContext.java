/*
 * Holds the state of one Excel report import: the model, entity, scene, year, period, currency,
 * scheme, file url, workbook, user, data unit and row/column settings. The constructor looks
 * things up as well as storing them. It reloads the entity member and, for a shared-storage
 * member, swaps in the storage member with the same number in the model. It also resolves the
 * model's currency member from the entity's currency for the given year and period. cell2cell,
 * customParam and extendData start empty, and their getters hand out the live maps for callers to
 * fill. book, floatConfig, extendConfig, templateModelMap, defaultMembers, userId and dataUnit
 * stay null until their setters run.
 */
package kd.fi.bcm.formplugin.report.excelrptimport;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.ImportDataUnitEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.poi.ss.usermodel.Workbook;

public class ExcelRptImportContext {

    private Pair<Long, String> model;
    /**
     * Entity as id, number and leaf flag, taken from the member the constructor resolved rather
     * than from the pair passed in.
     */
    private Tuple<Long, String,Boolean> org;
    private Pair<Long, String> scene;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    /**
     * Currency member of the model worked out by handleCurrency, which may differ from the one the
     * caller selected.
     */
    private Pair<Long, String> currency;
    /**
     * The currency pair exactly as passed to the constructor.
     */
    private Pair<Long, String> selectCurrecny;

    private Long scheme;
    private Map<String, Map<String, String>> defaultMembers;
    private Map<String, Map<Integer, Pair<Integer, Integer>>> floatConfig;
    private Map<String, Map<Integer, Pair<Integer, Integer>>> extendConfig; //扩展维度的行列配置
    private Map<String,String> cell2cell=new HashMap<>(16);
    private Map<String, TemplateModel> templateModelMap;
    private Map<String, Object> customParam=new HashMap<>(16);

    private String url;
    private Workbook book;
    /**
     * Epoch milliseconds taken when the context is built.
     */
    private Long startTime;
    private Map<Long, String> all4Import;
    private Long userId;
    private ImportDataUnitEnum dataUnit;

    //存储扩展数据(number,Pair<List<Pair<维度,成员>>,数据>)
    private Map<String, Pair<List<Pair<String,List<Long>>>, List<EDSaveComInfo>>> extendData =new HashMap<>(16);

    public ExcelRptImportContext(Pair<Long, String> model, Pair<Long, String> org,
                                 Pair<Long, String> scene,
                                 Pair<Long, String> year, Pair<Long, String> period,
                                 Pair<Long, String> currency, Long scheme, String url,
                                 Map<Long, String> all4Import) {
        this.model = model;
        // Precondition: org.p1 must be an existing member id, because the returned row is used
        // without a null check.
        DynamicObject orgDyn=QueryServiceHelper.queryOne("bcm_entitymembertree","id,number,isleaf,storagetype,currency.id,currency.number",
                                                 new QFilter[]{new QFilter("id","=",org.p1)});
        //共享口径，取数据池口径，切换至基准口径
        if (StorageTypeEnum.SHARE.index.equals(orgDyn.getString("storagetype"))) {
            // A shared-storage member is replaced by the member with the same number, storage type
            // STORAGE and the same model. It is loaded with the same fields, so the id, number and
            // leaf flag below belong to that member.
            QFBuilder qfBuilder1 = new QFBuilder("model","=",model.p1);
            qfBuilder1.add("number","=", orgDyn.getString("number"));
            qfBuilder1.add("storagetype", "in", StorageTypeEnum.STORAGE.index);
            orgDyn=BusinessDataServiceHelper.loadSingle("bcm_entitymembertree",
                                                             "id,number,isleaf,storagetype,currency.id,currency.number",qfBuilder1.toArray());
        }
        this.org=Tuple.create(orgDyn.getLong("id"),orgDyn.getString("number"),orgDyn.getBoolean("isleaf"));
        this.scene = scene;
        this.year = year;
        this.period = period;
        // The chosen currency is kept apart from this.currency, which handleCurrency derives from
        // the entity instead.
        selectCurrecny = currency;
        QFilter modelQFilter = new QFilter("model", "=", model.p1);
        // This passes the id from the org parameter, not the possibly swapped member in this.org.
        handleCurrency(org.p1, year.p1, period.p1,modelQFilter);
        this.scheme = scheme;
        this.url = url;
        this.startTime = new Date().getTime();
        this.all4Import = all4Import;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Tuple<Long, String,Boolean> getOrg() {
        return org;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public Long getScheme() {
        return scheme;
    }

    public Workbook getBook() {
        return book;
    }

    public Map<String, Map<Integer, Pair<Integer, Integer>>> getFloatConfig() {
        return floatConfig;
    }

    public void setFloatConfig(Map<String, Map<Integer, Pair<Integer, Integer>>> floatConfig) {
        this.floatConfig = floatConfig;
    }

    public Map<String, TemplateModel> getTemplateModelMap() {
        return templateModelMap;
    }

    public void setTemplateModelMap(Map<String, TemplateModel> templateModelMap) {
        this.templateModelMap = templateModelMap;
    }

    public void setBook(Workbook book) {
        this.book = book;
    }

    public Map<String, Map<String, String>> getDefaultMembers() {
        return defaultMembers;
    }

    public void setDefaultMembers(Map<String, Map<String, String>> defaultMembers) {
        this.defaultMembers = defaultMembers;
    }

    public Long getStartTime() {
        return startTime;
    }


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Pair<Long, String> getSelectCurrecny() {
        return selectCurrecny;
    }

    /**
     * Gets the entity's currency number for the year and period from OrgCurrencyServiceHelper. It
     * then finds the bcm_currencymembertree row with that number under the model filter and stores
     * its id and number. The initial 0L and empty values are always overwritten, and a missing row
     * in either lookup stops with an exception instead of falling back.
     */
    private void handleCurrency(Long org, Long year, Long period,QFilter modelQFilter) {
        Long curId = 0L;
        String curNum = "";

        DynamicObject orgCurrency = OrgCurrencyServiceHelper.getOrgById(org, year, period);
        curNum = orgCurrency.getString("currency.number");

        //找体系下的币别
        DynamicObject currency = QueryServiceHelper.queryOne("bcm_currencymembertree", "id, number",
                new QFilter[]{modelQFilter,new QFilter("number","=",curNum)});
        curId = currency.getLong("id");
        curNum = currency.getString("number");


        this.currency =  Pair.onePair(curId, curNum);
    }



    public Map<Long, String> getAll4Import() {
        return all4Import;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public ImportDataUnitEnum getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(ImportDataUnitEnum dataUnit) {
        this.dataUnit = dataUnit;
    }


    public Map<String, Map<Integer, Pair<Integer, Integer>>> getExtendConfig() {
        return extendConfig;
    }

    public void setExtendConfig(Map<String, Map<Integer, Pair<Integer, Integer>>> extendConfig) {
        this.extendConfig = extendConfig;
    }

    /**
     * Returns the field itself, so entries callers put into it stay in this context.
     */
    public Map<String, String> getCell2cell() {
        return cell2cell;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    /**
     * Replaces the whole map; earlier entries added through getCustomParam are dropped.
     */
    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    /**
     * Returns the live map, so callers add extended data directly into this context.
     */
    public Map<String, Pair<List<Pair<String,List<Long>>>, List<EDSaveComInfo>>> getExtendData() {
        return extendData;
    }
}
