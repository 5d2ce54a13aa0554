/*
 * Imports formula settings for extension-data members from an uploaded .xls sheet, checks every
 * row, and then either hands the rows back to the parent view or writes a red-marked error
 * workbook for download. afterUpload stores the uploaded file's URL and type in the page cache,
 * and afterRemove clears them. A click on the OK button reads that URL, fetches the temp file,
 * turns the first sheet into one map per row, and runs validData. validData builds lookup tables
 * of allowed model and field numbers from the extension models named in the form's custom
 * parameters. It then checks each row's description, execution order, member code and formula
 * functions, with handleFormula checking the function parameters.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.google.common.collect.HashMultimap;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.report.IntrCalculateFormulaHelper;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * excel导入拓展数据公式设置
 */
public class IntrFormulaImportPlugin extends AbstractBaseFormPlugin implements UploadListener {

    /**
     * Column keys of the error workbook in insertion order, with errorInfo first. Row maps read
     * from the import use the header cell texts as keys, so the imported sheet's first row must
     * carry these same key strings for validData to find its values.
     */
    private static Map<String, MultiLangEnumBridge> errorHeaderMap = new LinkedHashMap(16);

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, IntrFormulaImportPlugin.class);

    private static final String BTNOK = "btnok";

    private static final String ATTACHMENTPANELAP = "attachmentpanelap";

    private static final String CACHEKEY_FILE_TYPE = "file_type";

    private static final String CACHEKEY_FILE_URL = "file_url";

    private static final String XLS_FILETYPE = "xls";

    /**
     * Accepts 1 to 99999 (a non-zero digit plus up to four more digits) or exactly 100000, because
     * Pattern.matches must match the whole input. For example, "3" and "100000" pass, while "0",
     * "012" and "100001" fail.
     */
    private static String executeSeqReg = "^[1-9]\\d{0,4}$|^100000";

    /**
     * Bare parameter names that handleFormula accepts without the model@field form, for any
     * function it checks.
     */
    private static List<String> pnConst = Arrays.asList("startYear", "startPeriod", "currentYear", "currentPeriod");

    static {
        errorHeaderMap.put("errorInfo", new MultiLangEnumBridge("错误信息", "IntrFormulaImportPlugin_1", "fi-bcm-formplugin"));
        errorHeaderMap.put("executeseq", new MultiLangEnumBridge("执行顺序", "IntrFormulaImportPlugin_2", "fi-bcm-formplugin"));
        errorHeaderMap.put("modelfield.number", new MultiLangEnumBridge("成员编码", "IntrFormulaImportPlugin_3", "fi-bcm-formplugin"));
        errorHeaderMap.put("modelfield.name", new MultiLangEnumBridge("成员名称", "IntrFormulaImportPlugin_4", "fi-bcm-formplugin"));
        errorHeaderMap.put("formula", new MultiLangEnumBridge("计算公式", "IntrFormulaImportPlugin_5", "fi-bcm-formplugin"));
        errorHeaderMap.put("formulaname", new MultiLangEnumBridge("计算公式名称", "IntrFormulaImportPlugin_6", "fi-bcm-formplugin"));
        errorHeaderMap.put("formuladesc", new MultiLangEnumBridge("说明", "IntrFormulaImportPlugin_7", "fi-bcm-formplugin"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK click drives the import, and the upload listener makes afterUpload and
        // afterRemove keep the cached file URL and type current.
        this.addClickListeners(BTNOK);
        AttachmentPanel attach = this.getControl(ATTACHMENTPANELAP);
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = LongUtil.toLong(this.getFormCustomParam("KEY_MODEL_ID"));
        // The model id is stored as text under the same key the parent passed it in.
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if (BTNOK.equals(key)) {
            TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
            try {
                String fileUrl = this.getPageCache().get(CACHEKEY_FILE_URL);
                // With no cached URL there is nothing to read, either because nothing was uploaded
                // or because afterRemove cleared it. The exception thrown here is also caught
                // below and re-wrapped with the failure prefix.
                if(fileUrl == null){
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据。", "IntrFormulaImportPlugin_8", "fi-bcm-formplugin", new Object[0]));
                }
                checkFileType();
                // The temp-file cache entry is found from the URL's query string. Each name=value
                // pair is split, and configKey and id pick the content. A pair without "=" fails
                // on p[1], and the catch below reports it as an import failure.
                String[] reqParams = new URL(fileUrl).getQuery().split("&");
                Map<String, String> map = new HashMap<>(reqParams.length);
                for (String param : reqParams) {
                    String[] p = param.split("=");
                    map.put(p[0], p[1]);
                }
                TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                InputStream inputStream = content.getInputStream();
                List<Map<String, Object>> data = getMapFromInputStream(inputStream);
                // validData adds an errorInfo entry to every row map, so the rows returned to the
                // parent carry an empty errorInfo on success.
                if (validData(data)) {
                    if (this.getView().getParentView() != null) {
                        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入成功。", "IntrFormulaImportPlugin_9", "fi-bcm-formplugin", new Object[0]));
                    }
                    getView().returnDataToParent(data);
                    getView().close();
                } else {
                    // On failure, all rows, passing ones included, are written with their
                    // errorInfo text so the user sees every row in context. The download starts
                    // only when a URL came back.
                    String url = export(data);
                    if (StringUtils.isNotEmpty(url)) {
                        downloadFile(url, "bcm_papertemplatelist", "4715a0df000000ac");
                    }
                    if (this.getView().getParentView() != null) {
                        this.getView().getParentView().showErrorNotification(ResManager.loadKDString("导入完成，存在导入失败情况，详情请查看附件。", "IntrFormulaImportPlugin_10", "fi-bcm-formplugin", new Object[0]));
                    }
                    this.getView().close();
                }
            }catch (Exception e){
                // Every failure, including the business exceptions above, is logged and rethrown
                // with the original message placed into the localized failure text.
                log.error("file import error", e);
                throw new KDBizException(String.format(ResManager.loadKDString("导入失败:%s", "IntrFormulaImportPlugin_11", "fi-bcm-formplugin", new Object[0]),e.getMessage()));
            }
        }
    }

    /**
     * 导出
     *
     * @param data
     * @throws IOException
     */
    private String export(List<Map<String, Object>> data) throws IOException {
        String fileName = String.format("%1$s_%2$s.xls", ResManager.loadKDString("引入失败", "IntrFormulaImportPlugin_12", "fi-bcm-formplugin", new Object[0]),ResManager.loadKDString("拓展数据公式设置", "IntrFormulaImportPlugin_13", "fi-bcm-formplugin", new Object[0]));
        HSSFWorkbook wb = new HSSFWorkbook();
        Sheet sheet = wb.createSheet("sheet1");
        // buildTableHeader writes the header from errorHeaderMap and returns the index of the
        // first free row, where data rows start.
        int rowNum = IntrFromulaExportHelper.buildTableHeader(IntrFormulaImportPlugin.errorHeaderMap, (Sheet) sheet, IntrFromulaExportHelper.getCellStyle(wb));
        CellStyle cellCenterStyle = IntrFromulaExportHelper.getCellStyle(wb);
        // A separate style is used for the error column so that only errorInfo cells are red and
        // left-aligned.
        CellStyle errorCenterStyle = IntrFromulaExportHelper.getCellStyle(wb);
        Font font = wb.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        errorCenterStyle.setFont(font);
        errorCenterStyle.setAlignment(HorizontalAlignment.LEFT);
        String[] keys = IntrFormulaImportPlugin.errorHeaderMap.keySet().toArray(new String[]{});
        for (Map<String, Object> entry : data) {
            Row tempRow = sheet.createRow(rowNum++);
            tempRow.setHeight((short) 300);
            for (int i = 0; i < keys.length; i++) {
                Cell tempCell = tempRow.createCell(i);
                tempCell.setCellStyle(("errorInfo".equals(keys[i])) ? errorCenterStyle : cellCenterStyle);
                String cellValue = (entry.get(keys[i]) == null) ? "" : entry.get(keys[i]).toString();
                // An execution order read from a numeric cell arrives as a Double such as 3.0, and
                // this prints it as "3" instead of "3.0".
                if ("executeseq".equals(keys[i]) && NumberUtils.isNumber(cellValue)) {
                    BigDecimal seq = new BigDecimal(cellValue);
                    cellValue = seq.stripTrailingZeros().toPlainString();
                }
                tempCell.setCellValue(cellValue);
            }
        }
        return ExportUtil.writeFile(wb, fileName);
    }

    /**
     * Returns true only when every row's collected message is empty, so an empty list passes. Each
     * row gets its own message buffer, and the shared flag only ever moves from true to false.
     */
    private boolean validData(List<Map<String, Object>> data) {
        //默认校验通过
        AtomicBoolean isPass = new AtomicBoolean(true);
        if (!data.isEmpty()) {
            // Each multimap maps an extension model number to the field numbers that may follow it
            // in model@field parameters. There is one map each for GEV, LYV, DVB and PN.
            HashMultimap<String,String> numMapForGev = HashMultimap.create();
            HashMultimap<String,String> numMapForLyv = HashMultimap.create();
            HashMultimap<String,String> numMapForDvb = HashMultimap.create();
            HashMultimap<String,String> numMapForPn  = HashMultimap.create();

            //加载拓展数据合并模型的拓展模型与拓展成员
            DynamicObject mergeExtendsmodel = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(this.getFormCustomParam("mergenode")), "bcm_extendsmodel");
            // The merge model's fields serve two jobs: they are the only member codes a row may
            // target, and they feed the parameter maps. If either lookup is empty, every row fails
            // the member-code check.
            List<IntrField> mergeFieldInfo = ExtDimHelper.getTmpFieldByExtModelId(LongUtil.toLong(this.getFormCustomParam("mergenode")));
            if(mergeExtendsmodel != null && !mergeFieldInfo.isEmpty()){
                // PN also accepts the four period field names under the merge model's number.
                // Every merge field goes into GEV and PN, and only fields whose data type is
                // numeric go into LYV.
                numMapForPn.put(mergeExtendsmodel.getString("number"), "startyear");numMapForPn.put(mergeExtendsmodel.getString("number"), "startmonth");
                numMapForPn.put(mergeExtendsmodel.getString("number"), "endyear");numMapForPn.put(mergeExtendsmodel.getString("number"), "endmonth");

                mergeFieldInfo.forEach(f->{
                    numMapForGev.put(mergeExtendsmodel.getString("number"), f.getNumber());
                    numMapForPn.put(mergeExtendsmodel.getString("number"), f.getNumber());
                    if(IntrConstant.DB_DIGITAL_DATA_TYPE.contains(f.getDataType())){
                        numMapForLyv.put(mergeExtendsmodel.getString("number"), f.getNumber());
                    }
                });
            }

            // Only when usage is "0" are the seller and purchaser models loaded. Seller fields go
            // into GEV, with numeric ones also going into DVB, and purchaser fields go into GEV
            // only. Otherwise the DVB map stays empty, and DVB formulas are rejected further down
            // anyway.
            boolean isMergeUsage = "0".equals(this.getFormCustomParam("usage"));
            if(isMergeUsage){
                DynamicObject sellerExtendsmodel = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(this.getFormCustomParam("seller")), "bcm_extendsmodel");
                List<IntrField> sellerFieldInfo = ExtDimHelper.getTmpFieldByExtModelId(LongUtil.toLong(this.getFormCustomParam("seller")));

                if(sellerExtendsmodel != null && !sellerFieldInfo.isEmpty()){
                    sellerFieldInfo.forEach(f->{
                        numMapForGev.put(sellerExtendsmodel.getString("number"), f.getNumber());
                        if(IntrConstant.DB_DIGITAL_DATA_TYPE.contains(f.getDataType())){
                            numMapForDvb.put(sellerExtendsmodel.getString("number"), f.getNumber());
                        }
                    });
                }

                DynamicObject purchaserExtendsmodel = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(this.getFormCustomParam("purchaser")), "bcm_extendsmodel");
                List<IntrField> purchaserFieldInfo = ExtDimHelper.getTmpFieldByExtModelId(LongUtil.toLong(this.getFormCustomParam("purchaser")));
                if(purchaserExtendsmodel != null && !purchaserFieldInfo.isEmpty()){
                    purchaserFieldInfo.forEach(f->{
                        numMapForGev.put(purchaserExtendsmodel.getString("number"), f.getNumber());
                    });
                }
            }

            // Holds the member codes already seen in earlier rows. Only codes that exist in the
            // merge model are added, so a repeated unknown code is reported as unknown, not as a
            // duplicate.
            Set<String> fieldNumberSet = new HashSet<>(16);
            data.forEach(map -> {
                IntrField curIntrField = null;
                StringBuilder msg = new StringBuilder(16);
                try {
                    Object executeseq = map.get("executeseq");
                    // A member code typed into a numeric cell comes back as a Double. It is turned
                    // into plain digits (101.0 becomes "101") so it can equal the string field
                    // numbers.
                    Object modelfieldNumber = map.get("modelfield.number") instanceof Double ? BigDecimal.valueOf((Double) map.get("modelfield.number")).stripTrailingZeros().toPlainString() : map.get("modelfield.number");
                    Object formula = map.get("formula");
                    Object formuladesc = map.get("formuladesc");

                    //校验说明长度[0,50]
                    if(formuladesc != null && formuladesc.toString().length()>50){
                        msg.append(ResManager.loadKDString("说明的长度不能大于50。", "IntrFormulaImportPlugin_14", "fi-bcm-formplugin", new Object[0]));
                        msg.append("\n");
                    }

                    //校验执行顺序[1，100000]的正整数
                    if (executeseq== null || "".equals(executeseq) || !NumberUtils.isNumber(executeseq.toString())) {
                        msg.append(ResManager.loadKDString("执行顺序的有效范围为[1,100000]的整数。", "IntrFormulaImportPlugin_15", "fi-bcm-formplugin", new Object[0]));
                        msg.append("\n");
                    } else {
                        // The check runs on the normalized text. For example, "12.0" becomes "12"
                        // and matches, while "1.5", "-3" and "100001" keep their form and fail the
                        // pattern.
                        BigDecimal seq = new BigDecimal(executeseq.toString());
                        if (!Pattern.matches(executeSeqReg, seq.stripTrailingZeros().toPlainString())) {
                            msg.append(ResManager.loadKDString("执行顺序的有效范围为[1,100000]的整数。", "IntrFormulaImportPlugin_15", "fi-bcm-formplugin", new Object[0]));
                            msg.append("\n");
                        }
                    }

                    // Problems accumulate: one row can collect several messages, each ending with
                    // a newline.
                    if(modelfieldNumber == null){
                        msg.append(String.format(ResManager.loadKDString("请填写成员编码。", "IntrFormulaImportPlugin_16", "fi-bcm-formplugin", new Object[0]), modelfieldNumber));
                        msg.append("\n");
                    }else{
                        if(mergeFieldInfo.stream().noneMatch(e->Objects.equals(e.getNumber(), modelfieldNumber))){
                            msg.append(String.format(ResManager.loadKDString("填写的成员编码%s在合并模型中不存在。", "IntrFormulaImportPlugin_17", "fi-bcm-formplugin", new Object[0]),modelfieldNumber));
                            msg.append("\n");
                        }else{
                            // Duplicates compare the string form of the cell. A number read from a
                            // numeric cell has already been turned into its plain digit form.
                            if(!fieldNumberSet.add(modelfieldNumber.toString())){
                                msg.append(String.format(ResManager.loadKDString("成员编码重复。", "IntrFormulaImportPlugin_18", "fi-bcm-formplugin", new Object[0]),modelfieldNumber));
                                msg.append("\n");
                            }
                        }
                    }

                    // curIntrField stays null when the code is not a merge field, and the LYV
                    // data-type check below is then skipped for that row.
                    Optional<IntrField> optionalIntrField = mergeFieldInfo.stream()
                            .filter(e -> Objects.equals(e.getNumber(), modelfieldNumber)).findAny();
                    if (optionalIntrField.isPresent()) {
                        curIntrField = optionalIntrField.get();
                    }

                    //校验计算公式
                    if(formula != null && StringUtils.isNotEmpty(formula.toString().trim())) {
                        ExpressParser parser = new ExpressParser();
                        EncoderService encoder = new EncoderService();
                        // The formula is first parsed with ExpressParser. Any bare name expression
                        // in the result rejects the whole formula without checking its functions.
                        List<Expression> expressions = parser.parse2(formula.toString(), encoder);
                        if (expressions.stream().anyMatch(p -> p instanceof NameExpr)) {
                            msg.append(ResManager.loadKDString("计算公式输入不正确。", "IntrFormulaImportPlugin_19", "fi-bcm-formplugin", new Object[0]));
                            msg.append("\n");
                        }else{
                            IntrField finalCurIntrField = curIntrField;
                            // A second parse of the trimmed formula is walked node by node. Each
                            // function node is checked by its name, ignoring case, and the
                            // callback returns every node unchanged.
                            IntrCalculateFormulaHelper.walkExpress(ExcelFormulaPaserHelper.parse(formula.toString().trim()), fun -> {
                                if (fun instanceof FunctionExpr) {
                                    String funcName = ((FunctionExpr) fun).getFuncionName();
                                    if (FormulaEnum.Esp.getCode().equalsIgnoreCase(funcName)) {
                                        List<Object> paramList = ((FunctionExpr) fun).getParameters();
                                        // ESP only needs at least one parameter, and its parameter
                                        // contents are not checked.
                                        if (paramList == null || paramList.isEmpty()) {
                                            msg.append(String.format(ResManager.loadKDString("计算公式%s公式参数不正确。", "IntrFormulaImportPlugin_20", "fi-bcm-formplugin", new Object[0]), funcName));
                                            msg.append("\n");
                                        }
                                    }else if(FormulaEnum.Gev.getCode().equalsIgnoreCase(funcName)){
                                        handleFormula((FunctionExpr)fun, msg, funcName, numMapForGev);
                                    }else if(FormulaEnum.Lyv.getCode().equalsIgnoreCase(funcName)){
                                        // LYV may not target a member that references a dimension
                                        // or has a text data type. Otherwise its parameters must
                                        // name numeric merge-model fields.
                                        if(finalCurIntrField != null && ("dim".equals(finalCurIntrField.getExtFieldRefType()) || IntrConstant.DB_TEXT_DATA_TYPE.contains(finalCurIntrField.getDataType()))){
                                            msg.append(String.format(ResManager.loadKDString("多维成员、文本、日期和枚举数据类型的拓展成员不允许设置%s公式。", "IntrFormulaImportPlugin_21", "fi-bcm-formplugin", new Object[0]), funcName));
                                            msg.append("\n");
                                        }else{
                                            handleFormula((FunctionExpr)fun, msg, funcName, numMapForLyv);
                                        }
                                    }else if(FormulaEnum.Dvb.getCode().equalsIgnoreCase(funcName)){
                                        // DVB is allowed only for usage "0". There the seller's
                                        // numeric fields are its only valid targets.
                                        if(isMergeUsage){
                                            handleFormula((FunctionExpr)fun, msg, funcName, numMapForDvb);
                                        }else{
                                            msg.append(String.format(ResManager.loadKDString("录入版模板不允许配置%s公式。", "IntrFormulaImportPlugin_22", "fi-bcm-formplugin", new Object[0]), funcName));
                                            msg.append("\n");
                                        }
                                    }else if(FormulaEnum.Pn.getCode().equalsIgnoreCase(funcName)){
                                        handleFormula((FunctionExpr)fun, msg, funcName, numMapForPn);
                                    }
                                }
                                return fun;
                            });
                        }
                    }

                }catch (Exception e) {
                    // Any failure while checking the row is reported with this generic message,
                    // including non-string formula parameters, which fail their cast in
                    // handleFormula.
                    msg.append(ResManager.loadKDString("当前行数据解析异常。", "IntrFormulaImportPlugin_23", "fi-bcm-formplugin", new Object[0]));
                }
                // errorInfo is written even when empty, because export prints this column for
                // every row.
                map.put("errorInfo", msg.toString());
                isPass.set(isPass.get() && msg.length() == 0);
            });
        }
        return isPass.get();
    }

    /**
     * Checks each parameter of a function as a string. It must be either a name in pnConst or
     * model@field, where the model is a key of numMap and the field is in that key's set. For
     * example, with numMap {M1=[F1]}, "M1@F1" passes, "M2@F1" gets the model error and "M1@F9"
     * gets the member error.
     */
    private void handleFormula(FunctionExpr fun, StringBuilder msg, String funcName, HashMultimap<String,String> numMap) {
        List<Object> paramList = fun.getParameters();
        if(paramList == null){
            msg.append(String.format(ResManager.loadKDString("计算公式%s公式参数不正确。", "IntrFormulaImportPlugin_20", "fi-bcm-formplugin", new Object[0]), funcName));
            msg.append("\n");
        }else{
            boolean isDvb = FormulaEnum.Dvb.getCode().equalsIgnoreCase(funcName);
            for(int i = 0;i<paramList.size();i++){
                // DVB has only its first parameter checked. Later parameters are skipped.
                if(isDvb && i>0){
                    break;
                }
                // The cast assumes every parameter is a string literal. Any other expression
                // throws, and validData catches it as a row parsing failure.
                String p = ((StringExpr) paramList.get(i)).getValue();
                String[] split = p.split("@");
                // String.split drops trailing empty parts, so "M1@" yields just ["M1"] and is
                // judged as a bare name. It fails unless it is one of the pnConst names.
                if(split.length == 1){
                    if(!pnConst.contains(split[0])){
                        msg.append(String.format(ResManager.loadKDString("计算公式%1$s公式的参数%2$s格式需为:dataModelNum@fieldNum。", "IntrFormulaImportPlugin_24", "fi-bcm-formplugin", new Object[0]), funcName, p));
                        msg.append("\n");
                    }
                }else if(split.length == 2){
                    if(!numMap.containsKey(split[0])){
                        msg.append(String.format(ResManager.loadKDString("计算公式%1$s公式的%2$s的数据模型编码不正确。", "IntrFormulaImportPlugin_25", "fi-bcm-formplugin", new Object[0]), funcName, p));
                        msg.append("\n");
                    }else{
                        if(!numMap.get(split[0]).contains(split[1])){
                            msg.append(String.format(ResManager.loadKDString("计算公式%1$s公式的%2$s的成员编码不正确。", "IntrFormulaImportPlugin_26", "fi-bcm-formplugin", new Object[0]), funcName, p));
                            msg.append("\n");
                        }
                    }
                }else{
                    // Three or more parts, such as "a@b@c", fail the format rule.
                    msg.append(String.format(ResManager.loadKDString("计算公式%1$s公式的参数%2$s格式需为:dataModelNum@fieldNum。", "IntrFormulaImportPlugin_24", "fi-bcm-formplugin", new Object[0]), funcName, p));
                    msg.append("\n");
                }
            }
        }
    }

    /**
     * 获取导入文件的map数据
     *
     * @param inputStream
     * @return
     */
    private List<Map<String, Object>> getMapFromInputStream(InputStream inputStream) {
        // Reads the first sheet of an .xls (HSSF) workbook. Row 0 supplies the map keys, row 1 is
        // never read, and data starts at row 2.
        List<Map<String, Object>> result = new ArrayList<>(16);
        HSSFWorkbook hssfWorkbook = null;
        try {
            hssfWorkbook = new HSSFWorkbook(inputStream);
            HSSFSheet sheet = hssfWorkbook.getSheetAt(0);
            // A last row index below 2 means there are no data rows, so an empty list is returned
            // and validData then passes it.
            if (sheet.getLastRowNum() < 2) {
                return result;
            }
            Map<Integer, String> header = new HashMap(16);
            // Maps each column index to its header text. Only columns with a header cell in row 0
            // are read from the data rows.
            sheet.getRow(0).forEach(c -> {
                header.put(c.getColumnIndex(), c.getStringCellValue());
            });
            for (int i = 2; i <= sheet.getLastRowNum(); i++) {
                Map<String, Object> rowData = new HashMap(16);
                HSSFRow row = sheet.getRow(i);
                if (row == null) {
                    continue;
                }
                for (Map.Entry<Integer, String> entry : header.entrySet()) {
                    // Fetching the row can return null for a fully blank row inside the range;
                    // such rows are skipped above.
                    HSSFCell cell = row.getCell(entry.getKey());
                    if (cell == null) {
                        // 空单元格按未填写处理
                        rowData.put(entry.getValue(), null);
                        continue;
                    }
                    // Numeric cells are kept as Double, which is why validData and export
                    // normalize numbers. All other cells are read as strings.
                    rowData.put(entry.getValue(), CellType.NUMERIC.equals(cell.getCellType())?cell.getNumericCellValue():cell.getStringCellValue());
                }
                result.add(rowData);
            }
            return result;
        } catch (IOException e) {
            // Only I/O failures are turned into this message. Other exceptions reach the catch in
            // click.
            log.error("getMapFromInputStream error:" + e);
            throw new KDBizException(ResManager.loadKDString("导入失败。", "IntrFormulaImportPlugin_27", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * A missing cached type passes. Any recorded type other than "xls" stops the import before the
     * file is read.
     */
    private void checkFileType() {
        String type = this.getPageCache().get(CACHEKEY_FILE_TYPE);
        if (type != null && !XLS_FILETYPE.equals(type)) {
            throw new KDBizException(ResManager.loadKDString("文件格式不正确或已损坏，请检查。", "IntrFormulaImportPlugin_28", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Each uploaded entry overwrites the same two cache keys, so with several entries the last
        // one is the file that gets imported.
        for (Object url : evt.getUrls()) {
            this.getPageCache().put(CACHEKEY_FILE_URL, (String) ((Map) url).get("url"));
            this.getPageCache().put(CACHEKEY_FILE_TYPE, (String) ((Map) url).get("type"));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Clearing both keys makes a later OK click report that nothing has been uploaded.
        this.getPageCache().remove(CACHEKEY_FILE_URL);
        this.getPageCache().remove(CACHEKEY_FILE_TYPE);
    }
}
