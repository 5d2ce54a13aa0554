/*
 * A background task that imports several report files one after another. Each entry of the "ctx"
 * parameter is a serialized import context. buildExcelRptImportContext rebuilds it into an
 * ExcelRptImportContext by turning p1/p2 maps back into Pairs and string keys back into numbers.
 * ExcelRptImportHandler.importRpt then runs that import and returns a failure record, which goes
 * into a list. Progress is reported at the start and before each file. At the end the result is
 * sent back as custom data: either the list under "failRpts" or a message under "errorMsg".
 */
package kd.fi.bcm.formplugin.report.excelrptimport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ImportDataUnitEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

public class RpaExcelRptImportTask extends AbstractTask {

    //记录日志，便于问题查询和检查
    private static final Log log = LogFactory.getLog(RpaExcelRptImportTask.class);

    /**
     * 逐个导入参数中的报表文件，并反馈导入结果
     * @param requestContext 后台请求上下文
     * @param params 后台参数集合
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

        feedbackProgress(0,
                ResManager.loadKDString("已经进入任务执行环节，开始执行任务。", "RpaExcelRptImportTask_0", "fi-bcm-formplugin",
                        new Object[0]), null);
        List<Map<String, Object>> ctxs = (List<Map<String, Object>>) params.get("ctx");
        // Gets one entry per file that importRpt finished, whatever that entry holds.
        List<Map<String, Object>> failRpts = new ArrayList<Map<String, Object>>(1);
        String errorMsg = "";
        try {
            int i = 0;
            for (Map<String, Object> param : ctxs) {
                String desc = String.format(ResManager.loadKDString("开始导入第%s个文件。", "RpaExcelRptImportTask_1", "fi-bcm-formplugin",
                        new Object[0]), i + 1);
                // Every file reports the same 50, so the number does not grow per file; only the
                // message changes.
                int progress = 50;
                feedbackProgress(progress, desc, null);
                // The stop check runs before each file is rebuilt, so a stop request takes effect
                // between files.
                if (this.isStop()) {
                    this.stop();
                }
                //通过map<String,object>参数恢复ctx
                ExcelRptImportContext ctx = this.buildExcelRptImportContext(param);
                Map<String, Object> failRpt = ExcelRptImportHandler.importRpt(ctx);
                failRpts.add(failRpt);
                // Counts files only for the message text, which is 1-based: the third file reads
                // as file 3.
                i++;

            }
        } catch (Exception e) {
            log.error(e);
            // Any other exception is rethrown as KDBizException, so no custom data is sent back. A
            // KDBizException instead ends the loop, skips the rest of the files and keeps only its
            // message.
            if (!(e instanceof KDBizException)) {
                throw new KDBizException(
                        ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            } else {
                errorMsg = e.getMessage();
            }
        }

        Map<String, Object> result = new HashMap<String, Object>(16);
        // A business error replaces the failure list, so records from files imported before it are
        // not returned.
        if (errorMsg.isEmpty()) {
            result.put("failRpts", failRpts);
        } else {
            result.put("errorMsg", errorMsg);
        }
        feedbackCustomdata(result);
    }

    /**
     * 根据map<String,object>参数，恢复ExcelRptImportContext
     * @param param 参数集合
     * @return excel格式化对象
     */
    private ExcelRptImportContext buildExcelRptImportContext(Map<String, Object> param) {
        // Each pair arrives as a map with keys p1 and p2; p1 is cast, so it must already be a
        // Long.
        Pair<Long, String> model = Pair.onePair((Long) ((Map) param.get("model")).get("p1"),
                (String) ((Map) param.get("model")).get("p2"));
        // Only id and number are sent; the constructor then reloads the member and may swap it for
        // the storage member.
        Pair<Long, String> org = Pair.onePair((Long) ((Map) param.get("org")).get("p1"),
                (String) ((Map) param.get("org")).get("p2"));
        Pair<Long, String> scene = Pair.onePair((Long) ((Map) param.get("scene")).get("p1"),
                (String) ((Map) param.get("scene")).get("p2"));
        Pair<Long, String> year = Pair.onePair((Long) ((Map) param.get("year")).get("p1"),
                (String) ((Map) param.get("year")).get("p2"));
        Pair<Long, String> period = Pair.onePair((Long) ((Map) param.get("period")).get("p1"),
                (String) ((Map) param.get("period")).get("p2"));
        Pair<Long, String> currency = Pair.onePair((Long) ((Map) param.get("currency")).get("p1"),
                (String) ((Map) param.get("currency")).get("p2"));

        Map<Long, String> all4Import = new HashMap<Long, String>(16);
        // Keys may arrive as strings after serialization, so "123" is parsed back to 123L; any
        // other key must already be a Long.
        for (Map.Entry<Object, String> entry : ((Map<Object, String>) param.get("all4Import")).entrySet()) {
            if (entry.getKey() instanceof String) {
                all4Import.put(Long.parseLong((String) entry.getKey()), entry.getValue());
            } else {
                all4Import.put((Long) entry.getKey(), entry.getValue());
            }
        }
        Long fschemeid = (Long) param.get("scheme");
        // The data unit travels as its index string and is mapped back with
        // ImportDataUnitEnum.getValueByIndex.
        String dataunitIndex = (String) param.get("dataunit");
        String url = (String) param.get("url");
        Map<String, Map<Integer, Pair<Integer, Integer>>> floatConfig = this.getRowColConfig(param.get("floatConfig"));
        Map<String, Map<Integer, Pair<Integer, Integer>>> extendConfig = this.getRowColConfig(param.get("extendConfig"));

        // The constructor queries the entity and currency members, so building a context touches
        // the database.
        ExcelRptImportContext ctx = new ExcelRptImportContext(model, org, scene, year, period, currency, fschemeid, url,
                all4Import);

        ctx.setDataUnit(ImportDataUnitEnum.getValueByIndex(dataunitIndex));
        ctx.setFloatConfig(floatConfig);
        ctx.setExtendConfig(extendConfig);
        // userId is converted with LongUtil.toLong rather than cast, unlike the other ids.
        ctx.setUserId(LongUtil.toLong(param.get("userId")));
        return ctx;
    }


    /**
     * 根据container（map），获取行列配置信息
     * @param container 序列化后的行列配置
     * @return 行列配置
     */
    private Map<String, Map<Integer, Pair<Integer, Integer>>> getRowColConfig(Object container) {
        // Outer keys stay strings, and inner keys arrive as a string or an Integer and become
        // Integer. For example {"k": {"3": {"p1": 1, "p2": 5}}} becomes {"k": {3: Pair(1, 5)}}.
        Map<String, Map<Integer, Pair<Integer, Integer>>> floatConfig = new HashMap<String, Map<Integer, Pair<Integer, Integer>>>(
                16);
        for (Map.Entry<String, Map<Object, Pair<Integer, Integer>>> entry : ((Map<String, Map<Object, Pair<Integer, Integer>>>) container)
                .entrySet()) {
            Map<Integer, Pair<Integer, Integer>> temp = new HashMap<Integer, Pair<Integer, Integer>>(16);

            for (Map.Entry<Object, Pair<Integer, Integer>> entry1 : entry.getValue().entrySet()) {
                if (entry1.getKey() instanceof String) {
                    // After deserialization the value is really a map, so it is cast through
                    // Object to read p1 and p2. The raw Pair cast stores whatever objects those
                    // entries hold.
                    temp.put(Integer.parseInt((String) entry1.getKey()), (Pair) Pair.onePair(
                            ((Map<Object, Object>) (Object) entry1.getValue()).get("p1"),
                            ((Map<Object, Object>) (Object) entry1.getValue()).get("p2")));

                } else {
                    temp.put((Integer) entry1.getKey(), (Pair) Pair.onePair(((Map<Object, Object>) (Object) entry1.getValue()).get("p1"),
                            ((Map<Object, Object>) (Object) entry1.getValue()).get("p2")));
                }
            }
            // Each outer key gets a newly built inner map, so the returned structure shares no
            // maps with the input.
            floatConfig.put(entry.getKey(), temp);
        }
        return floatConfig;
    }
}
