/*
 * Traces where a cell's value came from and shows the result on a detail panel while a progress
 * bar runs. When the form is created with a "dimMap" parameter, the bar starts. Each progress tick
 * calls onProgress. The first tick starts a background query of the multidimensional-database
 * transaction trace. That query writes its final message to the page cache, and later ticks
 * advance the bar until the message appears. The message then goes into the sourceinfo field. For
 * R1-sourced data, a business rule number label is also shown, and clicking it opens the rule's
 * script preview. The page-cache keys START_CACHE, FINISH_CACHE, PROGRESSBARAP and BIZ_NUM carry
 * all state between calls.
 */
package kd.fi.bcm.formplugin.linkdata;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.epm.epbs.business.log.olap.OlapOpLogHelper;
import kd.epm.epbs.business.log.olap.OlapTraceResult;
import kd.epm.epbs.business.log.olap.TransactionTraceInfo;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.trace.OlapComTraceUtil;
import kd.fi.bcm.common.util.BatchProcessHelper;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.logmanage.BcmTraceOpLogService;
import kd.fi.bcm.formplugin.olap.OlapOpTraceUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * @Desc 详细数据界面-前台源数据插件
 */
public class DataDetailPanelPlugin extends AbstractFormPlugin implements RowClickEventListener, ProgresssListener {

    /**
     * Model field that receives the final trace message once loading finishes.
     */
    public static final String SOURCE_INFO = "sourceinfo";
    /**
     * Serves both as the key of the label control and as the page-cache key that holds the rule
     * number found by showRuleInfo.
     */
    public static final String BIZ_NUM = "biznum";
    /**
     * Serves both as the progress bar control key and as the page-cache key that stores the last
     * percent shown, as a string.
     */
    public static final String PROGRESSBARAP = "progressbarap";

    /**
     * Page-cache key for the finished message; onProgress treats any non-empty value here as
     * "loading done".
     */
    public static final String FINISH_CACHE="finish_cache";
    /**
     * Page-cache key set once the background query has been launched, so later ticks do not launch
     * it again.
     */
    public static final String START_CACHE="start_cache";

    @Override
    public void registerListener(EventObject e) {
        // Registering as progress listener is what makes onProgress run on each tick of the bar.
        this.addClickListeners(BIZ_NUM);
        ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        progressBar.addProgressListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Acts only after showRuleInfo has cached a rule number; before that, or for non-R1
        // sources, the click does nothing.
        if (BIZ_NUM.equals(key) && getPageCache().get(BIZ_NUM)!=null){
            // Looks up the rule entity by model and number; if no row matches, no form opens.
            QFBuilder qf = new QFBuilder("model", "=", Long.valueOf(getModelId()));
            qf.add("number", "=", getPageCache().get(BIZ_NUM));
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_bizruleentity", "id", qf.toArray());
            if (!query.isEmpty()){
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
                // Only the first matching row's id is passed to the preview form.
                showParameter.setCustomParam("bizRuleId", ((DynamicObject)query.get(0)).getLong("id"));
                showParameter.setFormId("bcm_configruleview");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCaption(ResManager.loadKDString("脚本预览", "DataDetailPlugin_4", "fi-bcm-formplugin", new Object[0]));
                getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Map from dimension number to member number that identifies the traced cell.
        Map<String, String> dimMap = getFormCustomParam("dimMap");
        // 隐藏 业务规则编码
        getView().setVisible(false,BIZ_NUM);
        // Without dimMap the bar is not started and no loading mask is shown, so the panel stays
        // empty.
        if ( dimMap == null ) {
            return;
        }
        //初始化进度条样式
        ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        //进度条控件开始工作
        progressBar.start();
        //设置进度条初始值为0
        progressBar.setPercent(0);
        // Loading mask at 0 percent; it is closed by hideLoading in the finish branch of
        // onProgress.
        getView().showProgressLoading(new LocaleString(
                ResManager.loadKDString("数据加载中，请稍后...", "DataDetailPlugin_12", "fi-bcm-formplugin", new Object[0])), 0);
    }

    /**
     * 查询数据追溯记录，缓存查询结果及业务规则编码（供脚本预览跳转）
     */
    private void showRuleInfo(Map<String, String> dimMap) {
        // Only the first entry of the returned trace list is used below.
        OlapTraceResult res = OlapOpLogHelper.queryTransactionTraceInfo(getModelId(), getModelNumber(), dimMap,getDateString(dimMap),1,"");
        String msg = "";
        if (res.getError() != null) {
            // An error containing this marker is replaced by an upgrade hint; any other error text
            // is shown unchanged.
            if (res.getError().contains("FuntionManager_200")) {
                msg = ResManager.loadKDString("请升级多维库到8.8.4以上，才支持追溯功能。", "OlapOpTracePlugin_3", "fi-bcm-formplugin", new Object[0]);
            } else {
                msg = res.getError();
            }
        } else if (!res.getInfoList().isEmpty()) {
            // Fills trace messages on the list before the first entry is read.
            BcmTraceOpLogService.getInstance().fillTracemsg(res.getInfoList(), null, null);
            TransactionTraceInfo traceInfo = res.getInfoList().get(0);
            if (traceInfo.getOpLog() != null) {
                // The op-log rows matter here only for being non-empty; when they are, the rule
                // number is derived from the trace id and cached for the label and the click
                // handler.
                DynamicObjectCollection objects =BcmTraceOpLogService.getInstance().queryTraceOpLogByTraceid(TraceIdUtil.idToHex(traceInfo.getTraceId()));
                msg = String.format(ResManager.loadKDString("操作人：%s", "DataDetailPlugin_0", "fi-bcm-formplugin", new Object[0]),traceInfo.getOpLog().getUsername())
                		+ System.lineSeparator()
                		+ String.format(ResManager.loadKDString("操作日期：%s", "DataDetailPlugin_1", "fi-bcm-formplugin", new Object[0]),traceInfo.getTime());
                if(!objects.isEmpty()){
                    String num = OlapOpTraceUtil.queryRule(getModelId(), OlapComTraceUtil.subRuleIdFromOlap(traceInfo.getTraceId().toString()));
                    getPageCache().put(BIZ_NUM, num);
                }

            }
        }
        // Guarantees FINISH_CACHE becomes non-empty, which is what ends the onProgress polling.
        if (msg.isEmpty()) {
            getPageCache().put(FINISH_CACHE, ResManager.loadKDString("未找到相关数据日志记录。", "DataDetailPlugin_8", "fi-bcm-formplugin", new Object[0]));
        } else {
            getPageCache().put(FINISH_CACHE, msg);
        }
    }

    /**
     * 获取查询的 日期参数
     */
    private String getDateString(Map<String, String> dimMap){
        String year = dimMap.get(SysDimensionEnum.Year.getNumber());
        String p = dimMap.get(SysDimensionEnum.Period.getNumber());
        // dates[0] is the start date of the given year and period.
        Date[] dates = PeriodUtils.calcStartAndEndDate(getModelId(), year, p);
        // 开始日期晚于今天的话，改为查询今年1月1日
        String queryDate = DateTimeUtils.format(dates[0]) ;
        Date now = new Date();
        // If the period starts after now, the query date falls back to January 1 of the current
        // year. Calendar month 0 is January, and the time of day is kept from the current instant.
        if (dates[0].compareTo(now)>0){
            int queryYear = DateTimeUtils.getYear(now);
            Calendar calendar = Calendar.getInstance();
            calendar.set(queryYear,0,1);
            queryDate =  DateTimeUtils.format(calendar.getTime());
        }
        return queryDate;
    }
    public long getModelId() {
        // Unboxing cast; it requires the "model" custom parameter to be a Long.
        return (long)this.getFormCustomParam("model");
    }

    public String getModelNumber() {
        return MemberReader.findModelNumberById(getFormCustomParam("model"));
    }

    //获取表单自定义参数
    private <T> T getFormCustomParam(final String key) {
        // Unchecked cast; a type mismatch surfaces as a ClassCastException at the caller's
        // assignment, not here.
        return (T)this.getView().getFormShowParameter().getCustomParam(key);
    }

    /**
     * Works as a state machine over the page cache. With no finished message and no start flag, it
     * launches the query. With no finished message after launch, it advances the bar. Once a
     * message exists, it shows the result.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // 获取 查询日志结果  数据筛选 缓存
        String showMsg = getPageCache().get(FINISH_CACHE);
        // 空 表示 程序没执行完成，
        if (StringUtils.isEmpty(showMsg)){
            // 开始执行程序
            if (StringUtils.isEmpty(getPageCache().get(START_CACHE))){
                // The flag is set before the async hand-off, so a tick that arrives while the job
                // runs takes the percent branch instead of starting a second query.
                getPageCache().put(START_CACHE,Boolean.toString(true));
                // Runs off the request thread; its only way of reporting back is writing
                // FINISH_CACHE (and BIZ_NUM) to the page cache.
                BatchProcessHelper.handleAsync(()-> {
                    Map<String, String> dimMap = getFormCustomParam("dimMap");
                    // Maps the process member before querying: EIRpt becomes IRpt and ERAdj
                    // becomes RAdj. It modifies the map taken from the show parameter in place.
                    if (dimMap.containsKey(SysDimensionEnum.Process.getNumber()) ) {
                        if ("EIRpt".equals(dimMap.get(SysDimensionEnum.Process.getNumber()))) {
                            dimMap.put(SysDimensionEnum.Process.getNumber(), "IRpt");
                        } else if ("ERAdj".equals(dimMap.get(SysDimensionEnum.Process.getNumber()))) {
                            dimMap.put(SysDimensionEnum.Process.getNumber(), "RAdj");
                        }
                    }
                    // 获取数据来源
                    String sourceType = getFormCustomParam("sourceType");
                    // Integer.parseInt throws if sourceType is not numeric; a null sourceType
                    // takes the else branch.
                    if (sourceType!=null && OlapSourceEnum.getSourceEnumByType(Integer.parseInt(sourceType)) ==OlapSourceEnum.R1){
                        // 业务规则下钻。 显示业务规则编码
                        showRuleInfo(dimMap);
                    }else {

                        // Same trace query as showRuleInfo, but this branch builds a fuller
                        // message that includes the op-log details.
                        OlapTraceResult res = OlapOpLogHelper.queryTransactionTraceInfo(getModelId(), getModelNumber(), dimMap, getDateString(dimMap),1,"");


                        String msg = "";
                        if (res.getError() != null) {
                            if (res.getError().contains("FuntionManager_200")) {
                                msg = ResManager.loadKDString("请升级多维库到8.8.4以上，才支持追溯功能。", "OlapOpTracePlugin_3", "fi-bcm-formplugin", new Object[0]);
                            } else {
                                msg = res.getError();
                            }
                        } else if (!res.getInfoList().isEmpty()) {
                            BcmTraceOpLogService.getInstance().fillTracemsg(res.getInfoList(), null, null);
                            TransactionTraceInfo traceInfo = res.getInfoList().get(0);
                            if (traceInfo.getOpLog() != null) {
                                DynamicObjectCollection objects = null;
                                // The trace id is checked for null before hex conversion; when it
                                // is null, objects stays null and only operator and date are
                                // shown.
                                if (traceInfo.getTraceId() != null) {
                                    objects = BcmTraceOpLogService.getInstance().queryTraceOpLogByTraceid(TraceIdUtil.idToHex(traceInfo.getTraceId()));
                                }
                                msg = String.format(ResManager.loadKDString("操作人：%s", "DataDetailPlugin_0", "fi-bcm-formplugin", new Object[0]),traceInfo.getOpLog().getUsername())
                                		+ System.lineSeparator() + String.format(ResManager.loadKDString("操作日期：%s", "DataDetailPlugin_1", "fi-bcm-formplugin", new Object[0]),traceInfo.getTime());
                                // Only the first op-log row is appended, with name, date, traceid,
                                // description and detail.
                                if (objects != null && !objects.isEmpty()) {
                                    DynamicObject dyn = (DynamicObject) objects.get(0);
                                    msg += System.lineSeparator()+  String.format(ResManager.loadKDString("操作名称：%1$s \n上机操作时间：%2$s \ntraceid：%3$s \n操作描述：%4$s \n操作细节：%5$s",
                                                    "DataDetailPlugin_9", "fi-bcm-formplugin", new Object[0]),
                                            dyn.get("opname"), dyn.get("opdate"), dyn.get("traceid"), dyn.get("opdesc"), dyn.get("detail"));
                                }
                            }
                        }

                        // Same fallback as in showRuleInfo, so polling always ends after the query
                        // returns.
                        if (msg.isEmpty()) {
                            getPageCache().put(FINISH_CACHE, ResManager.loadKDString("未找到相关数据日志记录。", "DataDetailPlugin_8", "fi-bcm-formplugin", new Object[0]));
                        } else {
                            getPageCache().put(FINISH_CACHE, msg);
                        }
                    }

                });
            }else {
                // 程序执行中， 进度条显示 （每次 百分之十进度）
                String percent = getPageCache().get(PROGRESSBARAP);
                // First tick after launch shows 10 percent.
                if (StringUtils.isEmpty(percent)){
                    getPageCache().put(PROGRESSBARAP, "10");
                    progressEvent.setProgress(10);
                    getView().showProgressLoading(new LocaleString(
                            ResManager.loadKDString("数据加载中，请稍后...", "DataDetailPlugin_12", "fi-bcm-formplugin", new Object[0])), 10);
                }else {
                    // 进度条 累加（每次 百分之十进度）
                    int per = Integer.parseInt(percent);
                    // Steps by 10 but stays below 100. For example, 80 becomes 90, then at 90 the
                    // sum 100 fails the test and the bar holds at 90 until the result arrives.
                    if ((per+10)<100){
                        progressEvent.setProgress(per+10);
                        getPageCache().put(PROGRESSBARAP, String.valueOf(per+10));
                        getView().showProgressLoading(new LocaleString(
                                ResManager.loadKDString("数据加载中，请稍后...", "DataDetailPlugin_12", "fi-bcm-formplugin", new Object[0])), per+10);
                    }
                }
            }

        }else {
            // 程序执行完成
            // 进度条显示为 100
            progressEvent.setProgress(100);
            // Hides the bar once the result is ready.
            getView().setVisible(false,PROGRESSBARAP);
            String sourceType = getFormCustomParam("sourceType");
            // Repeats the R1 test from the background job, so the label appears only when
            // showRuleInfo was the path taken.
            if (sourceType!=null && OlapSourceEnum.getSourceEnumByType(Integer.parseInt(sourceType)) ==OlapSourceEnum.R1) {
                getView().setVisible(true, BIZ_NUM);
                // 业务规则编码可点击，打开脚本预览
                Label label = this.getControl(BIZ_NUM);
                label.setText(String.format(ResManager.loadKDString("业务规则编码： %s", "DataDetailPlugin_6", "fi-bcm-formplugin", new Object[0]), getPageCache().get(BIZ_NUM)));
            }
            // 显示 查询日志结果
            this.getModel().setValue(SOURCE_INFO,showMsg);
            // Closes the loading mask opened in afterCreateNewData.
            this.getView().hideLoading();
        }
    }
}
