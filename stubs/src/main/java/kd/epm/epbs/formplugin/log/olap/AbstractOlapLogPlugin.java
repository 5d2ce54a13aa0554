// Stand-in for the sibling base library's OLAP log page (kd.epm.epbs.formplugin.log.olap): one member F7 field per dimension of the
// model (f7_<dimension number in lower case>, picked through the application's member F7), the search conditions (startdate,
// enddate, optype, history, transactiontag) and the search (btn_search): the application's list function builds the query, the
// stand-in's log store (rows of the application's OLAP log entity, "Dim:Member;" pairs in dims) answers it, and the rows found
// fill entryentity with the application's texts for operation type, target, members and trace operation.
package kd.epm.epbs.formplugin.log.olap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.log.IOlapLogListFunction;
import kd.epm.epbs.business.log.audit.AuditLogQueryParam;
import kd.epm.epbs.business.log.trace.TraceOpLogService;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.Member;

public abstract class AbstractOlapLogPlugin extends AbstractFormPlugin {
    protected static final Log log = LogFactory.getLog(AbstractOlapLogPlugin.class);
    private static final String ENTRY = "entryentity";
    private static final String SEARCH = "btn_search";

    private Map<String, String> dimMapping;

    protected abstract Member getMemberByNumber(String dimNumber, String memberNumber);

    protected abstract TraceOpLogService getTraceOpLogService();

    protected abstract String getEntityNumberWithOlapLogMsg();

    protected abstract String getCubeNumber();

    protected abstract List<Dimension> getDimensionList();

    protected abstract Map<String, Set<String>> getMemberMap();

    protected abstract void openF7(String f7Key, String dimNumber);

    protected abstract IOlapLogListFunction getCustomFunction();

    protected abstract Map<String, String> getOpTargetList();

    protected abstract String getOpTargetDesc(Map<String, String> opTargetList, String optarget);

    public Long getModelId() {
        Object modelId = getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        return modelId == null ? null : Long.valueOf(String.valueOf(modelId));
    }

    /** Audit log mode (custom parameter isAuditLog). */
    protected boolean isAuditLog() {
        Object auditLog = getView().getFormShowParameter().getCustomParam("isAuditLog");
        return Boolean.parseBoolean(String.valueOf(auditLog));
    }

    /** F7 field key -> dimension number, in the model's dimension order. */
    protected Map<String, String> getDimMapping() {
        if (dimMapping == null) {
            dimMapping = new LinkedHashMap<>();
            for (Dimension dimension : getDimensionList()) {
                dimMapping.put("f7_" + dimension.getNumber().toLowerCase(Locale.ENGLISH), dimension.getNumber());
            }
        }
        return dimMapping;
    }

    /** The F7 field's style: no quick add. */
    protected void customStyle(EntryFieldAp f7Field) {
        f7Field.setQuickAddNew(false);
    }

    /** The text of an operation type: its item in the optype list. */
    protected String getOpTypeDesc(Map<String, String> opTypeMap, String optype, String formId) {
        return opTypeMap.get(optype);
    }

    protected List<Long> getMemberIdsFromCache(String f7Key) {
        String ids = getPageCache().get(f7Key + "_ids");
        return ids == null ? null : JSON.parseArray(ids, Long.class);
    }

    protected List<String> getMemberNumbersFromCache(String f7Key) {
        String numbers = getPageCache().get(f7Key + "_numbers");
        return numbers == null ? null : JSON.parseArray(numbers, String.class);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            MainEntityType type = (MainEntityType) e.getOriginalEntityType().clone();
            for (String key : getDimMapping().keySet()) {
                TextProp prop = new TextProp();
                prop.setName(key);
                type.addProperty(prop);
            }
            e.setNewEntityType(type);
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        List<String> keys = new ArrayList<>(getDimMapping().keySet());
        getView().addCustomControls(keys.toArray(new String[0]));
        keys.add(SEARCH);
        addClickListeners(keys.toArray(new String[0]));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, String> names = getDimensionList().stream().collect(Collectors.toMap(Dimension::getNumber, Dimension::getName));
        getDimMapping().forEach((key, dimNumber) -> {
            EntryFieldAp ap = new EntryFieldAp();
            ap.setKey(key);
            ap.setName(new LocaleString(names.get(dimNumber)));
            customStyle(ap);
            getView().updateControlMetadata(key, ap.createControl());
        });
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (SEARCH.equals(key)) {
            search();
        } else if (getDimMapping().containsKey(key)) {
            openF7(key, getDimMapping().get(key));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String key = e.getActionId();
        if (!getDimMapping().containsKey(key) || !(e.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        List<Long> ids = new ArrayList<>();
        List<String> numbers = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            ids.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
            numbers.add(row.getNumber());
            texts.add(row.getName());
        }
        getPageCache().put(key + "_ids", JSON.toJSONString(ids));
        getPageCache().put(key + "_numbers", JSON.toJSONString(numbers));
        getModel().setValue(key, String.join(";", texts));
    }

    private void search() {
        AuditLogQueryParam param = new AuditLogQueryParam();
        param.setCubeNumber(getCubeNumber());
        param.setMemberMap(getMemberMap());
        String optype = (String) getModel().getValue("optype");
        if (optype != null && !optype.isEmpty()) {
            param.getOpTypes().add(optype);
        }
        param.setStartTime((Date) getModel().getValue("startdate"));
        Date end = (Date) getModel().getValue("enddate");
        param.setEndTime(end == null ? null : new Date(end.getTime() + 24L * 3600 * 1000 - 1));
        param.setHistory(Boolean.TRUE.equals(getModel().getValue("history")));
        param.setTransactionTag((String) getModel().getValue("transactiontag"));
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        getCustomFunction().buildQuery(query, param);

        Map<String, String> opTypeMap = new HashMap<>();
        for (ValueMapItem item : ((ComboProp) getModel().getProperty("optype")).getComboItems()) {
            opTypeMap.put(item.getValue(), item.getName().getLocaleValue());
        }
        Map<String, String> opTargetList = getOpTargetList();
        getModel().deleteEntryData(ENTRY);
        DynamicObjectCollection logs = QueryServiceHelper.query(getEntityNumberWithOlapLogMsg(),
                "id,cube,optime,username,optype,optarget,formid,transactiontag,traceid,dims,value",
                new QFilter[] {new QFilter("cube", "=", param.getCubeNumber())}, "optime desc");
        for (DynamicObject logRow : logs) {
            Map<String, Object> doc = toDocument(logRow);
            if (!matches(query, doc)) {
                continue;
            }
            int row = getModel().createNewEntryRow(ENTRY);
            getModel().setValue("optime", logRow.getDate("optime"), row);
            getModel().setValue("username", logRow.getString("username"), row);
            getModel().setValue("optypedesc", getOpTypeDesc(opTypeMap, logRow.getString("optype"), logRow.getString("formid")), row);
            String optarget = logRow.getString("optarget");
            getModel().setValue("optargetdesc", opTargetList.containsKey(optarget) ? opTargetList.get(optarget)
                    : getOpTargetDesc(opTargetList, optarget), row);
            getModel().setValue("members", memberText(logRow.getString("dims")), row);
            getModel().setValue("value", logRow.getString("value"), row);
            String traceId = logRow.getString("traceid");
            if (traceId != null && !traceId.isEmpty()) {
                DynamicObjectCollection opLogs = getTraceOpLogService().queryTraceOpLogByTraceid(traceId);
                getModel().setValue("opname", opLogs.isEmpty() ? null : opLogs.get(0).getString("opname"), row);
            }
        }
    }

    private static Map<String, Object> toDocument(DynamicObject logRow) {
        Map<String, Object> doc = new HashMap<>();
        for (String field : Arrays.asList("cube", "optype", "optarget", "formid", "transactiontag")) {
            doc.put(field, logRow.getString(field));
        }
        doc.put("optime", logRow.getDate("optime") == null ? null : logRow.getDate("optime").getTime());
        for (String pair : logRow.getString("dims").split(";")) {
            int colon = pair.indexOf(':');
            if (colon > 0) {
                doc.put(pair.substring(0, colon), pair.substring(colon + 1));
            }
        }
        return doc;
    }

    private String memberText(String dims) {
        List<String> texts = new ArrayList<>();
        for (String pair : dims.split(";")) {
            int colon = pair.indexOf(':');
            if (colon > 0) {
                Member member = getMemberByNumber(pair.substring(0, colon), pair.substring(colon + 1));
                texts.add(pair.substring(0, colon) + "=" + (member == null ? pair.substring(colon + 1) : member.getNumber() + " " + member.getName()));
            }
        }
        return String.join("; ", texts);
    }

    /** The stand-in log store's answer to a query: bool (must/filter/should/must not), term, terms, range. */
    private static boolean matches(QueryBuilder query, Map<String, Object> doc) {
        if (query instanceof BoolQueryBuilder) {
            BoolQueryBuilder bool = (BoolQueryBuilder) query;
            List<QueryBuilder> required = new ArrayList<>(bool.must());
            required.addAll(bool.filter());
            // Unlike an Elasticsearch bool query, this stub ignores any minimumShouldMatch set on
            // the builder. Should clauses count only when there is no must or filter clause, and
            // then one match is enough; Elasticsearch's defaults give the same result when no
            // minimum is set.
            return required.stream().allMatch(q -> matches(q, doc)) && bool.mustNot().stream().noneMatch(q -> matches(q, doc))
                    && (bool.should().isEmpty() || !required.isEmpty() || bool.should().stream().anyMatch(q -> matches(q, doc)));
        }
        if (query instanceof TermQueryBuilder) {
            TermQueryBuilder term = (TermQueryBuilder) query;
            return Objects.equals(String.valueOf(term.value()), String.valueOf(doc.get(term.fieldName())));
        }
        if (query instanceof TermsQueryBuilder) {
            TermsQueryBuilder terms = (TermsQueryBuilder) query;
            return terms.values().stream().anyMatch(v -> Objects.equals(String.valueOf(v), String.valueOf(doc.get(terms.fieldName()))));
        }
        if (query instanceof RangeQueryBuilder) {
            RangeQueryBuilder range = (RangeQueryBuilder) query;
            Object value = doc.get(range.fieldName());
            if (value == null) {
                return false;
            }
            // This stub reads the bounds and the field value as numbers, so a range bound given as
            // a date string or as date math, which Elasticsearch accepts, throws a
            // ClassCastException here.
            long v = ((Number) value).longValue();
            return (range.from() == null || (range.includeLower() ? v >= ((Number) range.from()).longValue() : v > ((Number) range.from()).longValue()))
                    && (range.to() == null || (range.includeUpper() ? v <= ((Number) range.to()).longValue() : v < ((Number) range.to()).longValue()));
        }
        // This stub rejects every other query type, such as match, prefix or exists, although
        // Elasticsearch answers them.
        throw new IllegalArgumentException("stand-in: the log store does not answer " + query.getName() + " queries");
    }
}
