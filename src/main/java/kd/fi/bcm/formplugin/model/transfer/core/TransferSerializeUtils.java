/*
 * Moves entity records between the database and delimited text files for model transfer, and reads
 * them back. On export, singleSerializeToFile builds a header of exported property names joined by
 * "||", and pullDataAndWrite then queries the records in pages, fills in multi-basedata and
 * multilingual values, turns each record into a JSON array of strings and appends it to the file.
 * On import, batchExtractPkFromFile collects only the primary-key column, while
 * createDynamicFromFile reads the header, finds exported fields missing from it and calls
 * deserialize to rebuild each line as a wrapped DynamicObject. Header names and JSON array
 * positions must line up one to one, and entry rows carry one extra trailing parent-key column.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.NumericConstant;
import kd.fi.bcm.computing.util.BatchProcessHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;

/**
 * 工具类
 *
 */
public class TransferSerializeUtils {

    /**
     * Header name of the extra last column for entry entities; serialize with isEntry true fills
     * it with the parent's primary key, and deserialize hands its value to setParentPk instead of
     * setting a property.
     */
    public static final String COLUMN_ENTRY_PARENT_ID = "_entryparent";
    /**
     * 写文件日志对象
     */
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(TransferSerializeUtils.class);
    /**
     * Charset for every file read and write here except writeDataToFileWithGBK.
     */
    private static final String ENCODE = "UTF-8";
    private static final String GBK = "GBK";
    /**
     * Separates column names in the header line only; data lines are JSON arrays, so their values
     * are never split on this.
     */
    private static final String COLUMN_DELIMITER = "||";
    /**
     * Escaped form of the delimiter for String.split, which takes a regex in which an unescaped |
     * means alternation.
     */
    private static final String COLUMN_DELIMITER_REGEX = "\\|\\|";
    /**
     * Name of the large report column that is dropped on export for bcm_reportentity and skipped
     * on import for bcm_rptadjust.
     */
    private static final String FDATA = "data";
    private static final String FSPREAD_JSON = "spreadjson";

    /**
     * Holds only static helpers, so no instance is ever created.
     */
    private TransferSerializeUtils() {
    }

    /**
     * Target is "<identifier>.csv" in outDirectory. The header line is only placed in the shared
     * lines list here; pullDataAndWrite writes it together with the first batch that has rows, so
     * for the main-entity and plain-entry paths an export with no rows writes no file. With flag
     * true and bcm_reportentity, the data and spreadjson columns are left out of the header.
     */
    public static void singleSerializeToFile(File outDirectory, EntityName entityName, Object[] pks, boolean flag, long modelId) {
        String fileName = entityName.buildIdentifier();
        File targetFile = new File(outDirectory, String.format("%s.csv", fileName));
        List<String> lines = new ArrayList<>(256);
        List<String> columnNames = buildFileHeader(entityName, flag);
        lines.add(String.join(COLUMN_DELIMITER, columnNames));
        pullDataAndWrite(entityName, pks, lines, targetFile, modelId);
    }

    public static Map<EntityName, Set<String>> batchExtractPkFromFile(List<File> entityFiles) {

        // Keys are the resolved real entity names; if two files resolve to the same name, the
        // later file's set replaces the earlier one.
        Map<EntityName, Set<String>> entityPkMap = new HashMap<>(entityFiles.size());

        for (File csvFile : entityFiles) {
            // Drops the extension at the last dot, e.g. "a.b.csv" becomes "a.b"; a name with no
            // dot makes substring throw.
            String fileName = csvFile.getName().substring(0, csvFile.getName().lastIndexOf("."));
            LOG.info("batchExtractPkFromFile file name:" + fileName);
            EntityName entityName = EntityName.parseFrom(fileName);
            // Files for unknown entities, and for those EntityGroup reports as slave entities, are
            // skipped without reading.
            if (EntityPropertyParseHelper.isExist(entityName) && !EntityGroup.isSalveEntity(entityName.getMainEntityName())) {
                try {
                    LineIterator iterator = FileUtils.lineIterator(csvFile, ENCODE);
                    Set<String> pkSets = new HashSet<>(128);
                    try {
                        String headline = iterator.nextLine();
                        String[] propNames = headline.split(COLUMN_DELIMITER_REGEX);
                        // The key column is located by the main entity's primary-key name, even
                        // when the file holds entry rows.
                        String pkPropName = EntityMetadataCache.getDataEntityType(entityName.getMainEntityName()).getPrimaryKey().getName();
                        int pkIndex = Lists.newArrayList(propNames).indexOf(pkPropName);
                        // A header without the primary-key column cannot be matched to any value,
                        // so reading stops with an error.
                        if (pkIndex < 0) {
                            throw new IllegalStateException(ResManager.loadKDString("逻辑异常", "TransferSerializeUtils_1", "fi-bcm-formplugin", new Object[0]));
                        }
                        while (iterator.hasNext()) {
                            String dataLine = iterator.nextLine();
                            // Each data line is parsed as a JSON array of strings, the same form
                            // serialize writes, and the value at the key column's position is
                            // collected; duplicate keys collapse in the set.
                            String[] propValues = JacksonUtils.fromJson(dataLine, new TypeReference<List<String>>() {
                            }).toArray(new String[0]);
                            pkSets.add(propValues[pkIndex]);

                        }
                    } finally {
                        // Closing in finally releases the file handle even when the header check
                        // or the JSON parsing throws.
                        LineIterator.closeQuietly(iterator);
                    }
                    // The name is resolved only after reading, because the metadata lookups above
                    // use the name parsed from the file.
                    entityName = EntityRepeat.getRealEntityName(entityName);
                    entityPkMap.put(entityName, pkSets);
                } catch (IOException e) {
                    // Read failures are wrapped with the file's absolute path in the message.
                    throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(String.format(ResManager.loadKDString("“%s”读取数据文件失败。", "TransferSerializeUtils_0", "fi-bcm-formplugin", new Object[0]), csvFile.getAbsolutePath())));
                }
            }
        }
        return entityPkMap;
    }

    /**
     * 从数据文件创建动态对象
     **/
    public static Map<EntityName, List<DynamicObjWrap>> createDynamicFromFile(File entityFile, boolean force) {
        // Unknown entities give an empty map, or an error when force is true; slave entities give
        // their name mapped to an empty list without reading the file. Otherwise the header is
        // read, the row type is resolved, and each following line is rebuilt by deserialize. The
        // result is keyed by the resolved real entity name.
        String fileName = entityFile.getName().substring(0, entityFile.getName().lastIndexOf("."));
        EntityName entityName = EntityName.parseFrom(fileName);
        Map<EntityName, List<DynamicObjWrap>> maps = new HashMap<>(16);
        if (EntityPropertyParseHelper.isExist(entityName)) {
            if (EntityGroup.isSalveEntity(entityName.getMainEntityName())) {
                maps.put(entityName, Collections.emptyList());
                return maps;
            }
            try {
                LineIterator iterator = FileUtils.lineIterator(entityFile, ENCODE);
                List<DynamicObjWrap> objWraps = new ArrayList<>(128);
                try {
                    //处理header行
                    String headline = iterator.nextLine();
                    // An empty first line means there is no header to align the data columns with,
                    // so the import stops here.
                    if (StringUtils.isEmpty(headline)) {
                        throw new IllegalArgumentException("param headline is null");
                    }
                    int lineIndex = 1;
                    DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType(entityName.getMainEntityName());
                    // For an entry file, the rows are built with the entry's own type, taken from
                    // the main entity's entity map.
                    if (entityName.isBillEntry()) {
                        dynamicObjectType = ((MainEntityType) dynamicObjectType).getAllEntities().get(entityName.getEntryName());
                    }
                    // 模型传输列解耦新增字段数据处理
                    List<String> propNames = Arrays.asList(headline.split(COLUMN_DELIMITER_REGEX));
                    // Exported fields that are absent from this file's header; deserialize fills
                    // them with their defaults. The same list instance is passed for every line,
                    // so a change deserialize makes to it carries over to later lines.
                    List<String> newFields = setDefaultOfNewField(entityName, propNames, dynamicObjectType);
                    while (iterator.hasNext()) {
                        String dataLine = iterator.nextLine();
                        objWraps.add(deserialize(entityName, propNames, dataLine, lineIndex++, force, dynamicObjectType, newFields));
                    }
                } finally {
                    LineIterator.closeQuietly(iterator);
                }
                entityName = EntityRepeat.getRealEntityName(entityName);
                maps.put(entityName, objWraps);
                return maps;
            } catch (IOException e) {
                throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(String.format(ResManager.loadKDString("“%s”读取数据文件失败。", "TransferSerializeUtils_0", "fi-bcm-formplugin", new Object[0]), entityFile.getAbsolutePath())));
            }
        } else {
            // Without force, an unknown entity is skipped quietly and the empty map is returned.
            if (force) {
                throw new KDBizException(TransferMsgUtils.missingEntityNames(Collections.singletonList(entityName.getMainEntityName())));
            }
        }
        return maps;
    }

    public static void pullDataAndWrite(EntityName entityName, Object[] pks, List<String> lines, File targetFile, long modelId) {
        // Has three paths: main-entity rows paged through the ORM query service, sub-entry rows
        // loaded with their bills in one call, and plain entry rows paged through direct SQL on
        // the entry table. Each path turns rows into DynamicObjects, runs them through serialize
        // and appends the lines to targetFile.
        LOG.info(String.format("model_transfer_pulldata entity: %s pk size: %s lines：%s", entityName, pks.length, lines.size()));

        String mainEntityName = entityName.getMainEntityName();
        String entryName = entityName.getEntryName();
        // The entry name bcm_templatetree gets the FIFTY page size; every other entity is paged by
        // TEN_THOUSAND keys per batch.
        Integer pageSize = entryName.equals("bcm_templatetree") ? NumericConstant.FIFTY : NumericConstant.TEN_THOUSAND;

        boolean isBill = entityName.isBillEntry();

        // The route key is the prefix before the first underscore, e.g. "bcm_reportentity" gives
        // "bcm", and the prefix "epbs" is mapped to "epm". A name without an underscore makes
        // substring throw.
        String metaStar = mainEntityName.substring(0, mainEntityName.indexOf("_"));
        String apiSign = metaStar.equals("epbs") ? "epm" : metaStar;
        if (!isBill) {
            String selectFields = EntityPropertyParseHelper.buildExportedPropsForSelect(mainEntityName);
            String selectFilterFields;
            // For bcm_reportentity the data and spreadjson columns are removed from the select
            // list, matching what serialize leaves out.
            if (entityName.getMainEntityName().equals("bcm_reportentity")) {
                // 排除大字段
                selectFilterFields = replaceCols(selectFields);
            } else {
                selectFilterFields = selectFields;
            }
            String pkField = EntityMetadataCache.getDataEntityType(mainEntityName).getPrimaryKey().getName();
            // Each batch is queried, built and written on its own, so memory holds at most one
            // page of objects at a time.
            BatchProcessHelper.batchConsume(Arrays.asList(pks), pageSize, temp -> {
                QFilter qf = new QFilter(pkField, "in", temp);
                String[] fields = selectFilterFields.split(",");
                Set<String> mulFields = new HashSet<>(10);
                Set<String> langFields = new HashSet<>(10);
                List<DynamicObject> dys = new ArrayList<>(256);
                Set<Long> dyIds = new HashSet<>(256);

                DataSet rows = QueryServiceHelper.queryDataSet(apiSign, mainEntityName, selectFilterFields, qf.toArray(), null);

                try {
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(mainEntityName);
                        DynamicObjectType dyType = (DynamicObjectType) dy.getDynamicObjectType();

                        // Multi-basedata fields are only noted here and are never read from the
                        // row; setMulBaseAndLangValues loads them from their own table afterwards.
                        // Multilingual fields get the row value now and are noted so their other
                        // locales can be added later.
                        for (String field : fields) {
                            if (dyType.getProperty(field) instanceof MulBasedataProp) {
                                mulFields.add(field);
                            } else if (dyType.getProperty(field) instanceof MuliLangTextProp) {
                                langFields.add(field);
                                dy.set(field, row.get(field));
                            } else {
                                dy.set(field, row.get(field));
                            }
                        }
                        // If the query returns several rows with the same primary key, only the
                        // first row's values are kept; the key must be readable as a long.
                        if (!dyIds.contains(dy.getLong(pkField))) {
                            dyIds.add(dy.getLong(pkField));
                            dys.add(dy);
                        }
                    }
                } finally {
                    rows.close();
                }
                if (dys.size() > 0) {
                    setMulBaseAndLangValues(mulFields, langFields, dys, apiSign);
                    lines.addAll(dys.stream().map(e -> serialize(e, isBill)).collect(Collectors.toList()));
                    // Appends to the file, then clears lines so the header or earlier rows are not
                    // written again by the next batch.
                    writeDataToFile(targetFile, lines);
                    lines.clear();
                    dys.clear();
                }

            });
        } else {
            DynamicObjectType entryType = (DynamicObjectType) EntityMetadataCache.getDataEntityType(mainEntityName).getAllEntities().get(entryName);
            String entrySelectProps = EntityPropertyParseHelper.buildEntryExportedPropsForSelect(mainEntityName, entryName);
            String billPkField = EntityMetadataCache.getDataEntityType(mainEntityName).getPrimaryKey().getName();
            // Sub-entry rows have no direct table path here, so whole bills are loaded for all
            // keys at once and flattened through each parent entry into its sub-entry rows. Each
            // row's parent is the parent entry row, so its _entryparent value is the parent
            // entry's key; the header is written even when no rows are found.
            if (entryType instanceof SubEntryType) {
                // 获取父分录的DynamicObjectType
                IDataEntityType parentEntryType = entryType.getParent();
                DynamicObject[] taskEntities = BusinessDataServiceHelper.load(mainEntityName, entrySelectProps,
                        new QFilter(billPkField, "in", pks).toArray());
                List<DynamicObject> datas = Arrays.stream(taskEntities).flatMap(x ->
                        x.getDynamicObjectCollection(parentEntryType.getName()).stream().
                                flatMap(y -> y.getDynamicObjectCollection(entryType.getName()).stream())
                ).collect(Collectors.toList());
                lines.addAll(datas.stream().map(e -> serialize(e, entityName.isBillEntry())).collect(Collectors.toList()));
                writeDataToFile(targetFile, lines);
            } else {
                // The entry's type is read from a new main-entity object's entry collection; its
                // alias is the entry table name.
                DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject(mainEntityName).
                        getDynamicObjectCollection(entryName).getDynamicObjectType();
                String tableName = dynamicObjectType.getAlias();
                // An entry without a table name is not exported, and nothing, not even the header,
                // is written.
                if (StringUtils.isEmpty(tableName)) {
                    return;
                }
                DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
                StringBuilder sb = new StringBuilder(10);
                Set<String> mulBaseField = new HashSet<>(6);
                Set<String> mulTextField = new HashSet<>(6);
                Map<String, String> name2Alias = new HashMap<>(16);
                // Only properties with a column alias are used. Multi-basedata ones are kept out
                // of the select list and loaded later; each selected alias gets a trailing comma,
                // so the parent key alias can be appended directly, e.g. "select fa,fb,fid from t
                // where fid in (1,2)".
                properties.forEach(x -> {
                    String alias = x.getAlias();
                    if (StringUtils.isNotEmpty(alias)) {
                        if (x instanceof MulBasedataProp) {
                            mulBaseField.add(x.getName());
                        } else {
                            sb.append(x.getAlias());
                            sb.append(",");
                        }
                        if (x instanceof MuliLangTextProp) {
                            mulTextField.add(x.getName());
                        }
                        name2Alias.put(x.getName(), x.getAlias());
                    }
                });
                String pdIdAlias = dynamicObjectType.getParent().getPrimaryKey().getAlias();
                String pdIdName = dynamicObjectType.getParent().getPrimaryKey().getName();
                BatchProcessHelper.batchConsume(Arrays.asList(pks), pageSize, temp -> {
                    StringBuilder sbIds = new StringBuilder(100);
                    for (Object pk : temp) {
                        sbIds.append(pk);
                        sbIds.append(",");
                    }
                    // Removes the last comma from the key list, e.g. "1,2," becomes "1,2".
                    sbIds.replace(sbIds.length() - 1, sbIds.length(), "");
                    String sql = "select " + sb + pdIdAlias + " from " + tableName + " where " + pdIdAlias + " in (" + sbIds + ")";
                    // Rows of t_epbs_param_set are also limited to the given modelId.
                    if (tableName.equals("t_epbs_param_set")) {
                        sql = sql + " and fmodelid = " + modelId;
                    }
                    DataSet rows = DB.queryDataSet("export_model_entryname", DBRoute.of(apiSign), sql);

                    List<DynamicObject> entryDys = new ArrayList<>(10);
                    try {
                        while (rows.hasNext()) {
                            DynamicObject entryDy = (DynamicObject) dynamicObjectType.createInstance();
                            Row row = rows.next();
                            name2Alias.forEach((x, y) -> {
                                // name2Alias also holds multi-basedata names, but their columns
                                // were not selected, so they are skipped here.
                                if (!(dynamicObjectType.getProperty(x) instanceof MulBasedataProp)) {
                                    entryDy.set(x, row.get(y));
                                }
                            });
                            // A new main object with only its key set becomes the parent, so
                            // serialize can append the parent key as the _entryparent column.
                            DynamicObject parDy = BusinessDataServiceHelper.newDynamicObject(mainEntityName);
                            parDy.set(pdIdName, row.getLong(pdIdAlias));
                            entryDy.setParent(parDy);
                            entryDys.add(entryDy);
                        }
                    } finally {
                        rows.close();
                    }
                    if (entryDys.size() > 0) {
                        setMulBaseAndLangValues(mulBaseField, mulTextField, entryDys, apiSign);
                        lines.addAll(entryDys.stream().map(e -> serialize(e, isBill)).collect(Collectors.toList()));
                        writeDataToFile(targetFile, lines);
                        lines.clear();
                        entryDys.clear();
                    }
                });
            }
        }

    }

    /**
     * Fills multi-basedata fields with comma-joined basedata ids and adds every stored locale to
     * multilingual fields, for a batch of objects that share one type. Ids are the objects'
     * primary keys with null and 0 removed, and they must be Long values.
     */
    private static void setMulBaseAndLangValues(Set<String> mulFields, Set<String> langFields, List<DynamicObject> dys, String apiSign) {
        // With neither kind of field, there is nothing to load and no query is run.
        if (mulFields.size() > 0 || langFields.size() > 0) {
            DynamicObjectType dynamicObjectType = dys.get(0).getDynamicObjectType();
            Set<Object> ids = dys.stream().map(x -> x.getPkValue()).collect(Collectors.toSet());
            List<Object> filterIds = ids.stream().filter(x -> x != null && ((Long) x) != 0).collect(Collectors.toList());
            if (mulFields.size() > 0) {
                try {
                    DynamicObject ormDy = dys.get(0);
                    for (String mulField : mulFields) {
                        // The table holding a field's basedata links is the alias of that
                        // collection's type, read from the first object.
                        String baseEntityId = ((MulBasedataDynamicObjectCollection) ormDy.get(mulField)).getDynamicObjectType().getAlias();
                        LOG.info("setMulBaseAndLangValues：entityname=" + dynamicObjectType.getName() + ";tablename=" + baseEntityId + ";mulField=" + mulField);
                        StringBuilder sb = new StringBuilder(10);
                        if (filterIds.size() != 0) {
                            for (int i = 0; i < filterIds.size(); i++) {
                                sb.append(filterIds.get(i));
                                if (i != filterIds.size() - 1) {
                                    sb.append(",");
                                }
                            }
                            String alias = dynamicObjectType.getPrimaryKey().getAlias();
                            // Reads pairs of basedata id and owner key, e.g. rows (5,100) and
                            // (5,101) group into 5 → [100,101].
                            String sql = "select " + "fbasedataid" + ", " + alias + " from " + baseEntityId + " where " + alias + " in (" + sb + ")";
                            DataSet mulRows = DB.queryDataSet("export_model_mainentityname", DBRoute.of(apiSign), sql);
                            Map<Long, List<Long>> id2MulIds = new HashMap<>(10);
                            try {
                                while (mulRows.hasNext()) {
                                    Row mulRow = mulRows.next();
                                    List<Long> basedataIds = id2MulIds.computeIfAbsent(mulRow.getLong(alias), k -> new ArrayList<>(10));
                                    basedataIds.add(mulRow.getLong("fbasedataid"));
                                }
                            } finally {
                                mulRows.close();
                            }
                            for (DynamicObject dynamicObject : dys) {
                                // Stores the ids as a string such as "100,101", which serialize
                                // writes as it is; an object with no link rows gets a null join
                                // result.
                                dynamicObject.set(mulField, StringUtils.join(id2MulIds.get(dynamicObject.getPkValue()), ","));
                            }
                        }

                    }
                } catch (Exception e) {
                    // A failure while loading multi-basedata is logged and swallowed, so the
                    // multilingual values below are still loaded.
                    LOG.error(e.getMessage(), e);
                }
            }
            if (langFields.size() > 0) {
                // Locale texts are read from the entity table's alias plus "_l", e.g. "t_x"
                // becomes "t_x_l", one row per record and locale.
                String baseEntityId = dynamicObjectType.getAlias() + "_l";
                StringBuilder sb = new StringBuilder(10);
                if (filterIds.size() != 0) {
                    for (int i = 0; i < filterIds.size(); i++) {
                        sb.append(filterIds.get(i));
                        if (i != filterIds.size() - 1) {
                            sb.append(",");
                        }
                    }
                    StringBuilder sbFiled = new StringBuilder(10);
                    Map<String, String> sing2Filed = new HashMap<>(8);
                    for (String langField : langFields) {
                        LOG.info("setMulBaseAndLangValues：entityname=" + dynamicObjectType.getName() + ";tablename=" + baseEntityId + ";langField=" + langField);
                        String alias = dynamicObjectType.getProperty(langField).getAlias();
                        sbFiled.append(alias);
                        sbFiled.append(",");
                        sing2Filed.put(langField, alias);
                    }
                    String pkId = dynamicObjectType.getPrimaryKey().getAlias();
                    // Selects every multilingual column alias plus the record key and the
                    // flocaleid column in one query, e.g. "select fname,fid, flocaleid from t_x_l
                    // where fid in (1,2)".
                    String sql = "select " + sbFiled + pkId + ", " + "flocaleid" + " from " + baseEntityId + " where " + pkId + " in (" + sb + ")";
                    DataSet mulRows = DB.queryDataSet("export_model_mainentityname", DBRoute.of(apiSign), sql);
                    // Maps (record key, field name) to a locale-to-text map, built up across that
                    // record's locale rows.
                    Table<Long, String, Map<String, String>> id2Map = HashBasedTable.create();

                    try {
                        while (mulRows.hasNext()) {
                            Row mulRow = mulRows.next();
                            for (String langField : langFields) {
                                Map<String, String> map = id2Map.get(mulRow.getLong(pkId), langField);
                                if (map == null) {
                                    map = new HashMap<>(3);
                                }
                                map.put(mulRow.getString("flocaleid"), mulRow.getString(sing2Filed.get(langField)));
                                id2Map.put(mulRow.getLong(pkId), langField, map);
                            }
                        }
                    } finally {
                        mulRows.close();
                    }
                    // No locale rows means there is nothing to merge.
                    if (id2Map.size() == 0) {
                        return;
                    }
                    for (DynamicObject dy : dys) {
                        for (String langField : langFields) {
                            Map<String, String> map = id2Map.get(dy.getPkValue(), langField);
                            if (map != null) {
                                ILocaleString localeString = dy.getLocaleString(langField);
                                for (Map.Entry<String, String> entry : map.entrySet()) {
                                    // Adds or replaces each stored locale on the object's existing
                                    // locale string, keeping values already set from the main
                                    // query.
                                    localeString.setItem(entry.getKey(), entry.getValue());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 生成模型元数据文件
     *
     * @param entityNames
     * @param file
     **/
    public static void generateModelMetaFile(Collection<EntityName> entityNames, File file) {
        // Writes one line per entity in the form "identifier:prop1,prop2" and replaces any
        // existing file content; buildEntityNameFromMetaFile reads this format back.
        List<String> lines = entityNames.stream().map(x -> String.format("%s:%s",
                x.buildIdentifier(), String.join(",", listExportProps(x)))).collect(Collectors.toList());
        try {
            FileUtils.writeLines(file, ENCODE, lines);
        } catch (IOException e) {
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
        }
    }

    /**
     * Each line must contain a colon, otherwise parts[1] does not exist; StringUtils.split drops
     * empty tokens, and a repeated identifier keeps its last line.
     */
    public static Map<EntityName, List<String>> buildEntityNameFromMetaFile(File file) {
        try {
            LineIterator iterator = FileUtils.lineIterator(file, ENCODE);
            Map<EntityName, List<String>> result = new HashMap<>(8);
            while (iterator.hasNext()) {
                String line = iterator.nextLine();
                String[] parts = line.split(":");
                EntityName entityName = EntityName.parseFrom(parts[0]);
                List<String> props = Arrays.asList(StringUtils.split(parts[1], ","));
                result.put(entityName, props);
            }
            return result;
        } catch (IOException e) {
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
        }
    }

    public static List<String> listExportProps(EntityName entityName) {
        String mainEntityName = entityName.getMainEntityName();
        String entryName = entityName.getEntryName();
        // isBill is true when the name is not a bill entry; in that case the main entity's
        // exported props are returned, otherwise the entry type's. No _entryparent column is added
        // here.
        boolean isBill = !entityName.isBillEntry();
        if (isBill) {
            return EntityPropertyParseHelper.listExportProps(mainEntityName);
        } else {
            EntityType entryEntityType = (EntityType) EntityMetadataCache.getDataEntityType(mainEntityName).getAllEntities().get(entryName);
            return EntityPropertyParseHelper.listExportProps(entryEntityType);
        }
    }

    public static EntityType getEntityTypeByEntityName(EntityName entityName) {
        String mainEntityName = entityName.getMainEntityName();
        String entryName = entityName.getEntryName();
        // Same branching as listExportProps: the main entity type for non-entries, otherwise the
        // entry type taken from the main entity's entity map.
        boolean isBill = !entityName.isBillEntry();
        if (isBill) {
            return EntityMetadataCache.getDataEntityType(mainEntityName);
        } else {
            return (EntityType) EntityMetadataCache.getDataEntityType(mainEntityName).getAllEntities().get(entryName);
        }
    }

    public static List<String> serialize(List<DynamicObject> billOrEntryList, EntityName entityName, boolean flag) {
        // Returns the header line followed by one JSON data line per object, using the same column
        // rules as buildFileHeader; an empty or null list gives only the header.
        boolean isBill = !entityName.isBillEntry();
        List<String> lines = new ArrayList<>(10);
        List<String> columnNames = null;
        if (isBill) {
            columnNames = EntityPropertyParseHelper.listExportProps(entityName.getMainEntityName());
        } else {
            EntityType entryEntityType = (EntityType) EntityMetadataCache.getDataEntityType(entityName.getMainEntityName()).getAllEntities().get(entityName.getEntryName());
            columnNames = EntityPropertyParseHelper.listExportProps(entryEntityType);
            columnNames.add(COLUMN_ENTRY_PARENT_ID);
        }
        if (flag && entityName.getMainEntityName().equals("bcm_reportentity")) {
            columnNames = columnNames.stream().filter(x -> !x.equals(FDATA) && !x.equals("spreadjson")).collect(Collectors.toList());
        }
        lines.add(String.join(COLUMN_DELIMITER, columnNames));
        if (CollectionUtils.isNotEmpty(billOrEntryList)) {
            lines.addAll(billOrEntryList.stream().map(e -> serialize(e, entityName.isBillEntry())).collect(Collectors.toList()));
        }
        return lines;
    }

    /**
     * 构建文件头列名
     *
     * @param entityName
     * @return java.util.List<java.lang.String>
     **/
    private static List<String> buildFileHeader(EntityName entityName, boolean flag) {
        // Entry headers end with _entryparent to line up with the parent key that serialize
        // appends to each entry row.
        boolean isBill = !entityName.isBillEntry();
        List<String> columnNames = null;
        if (isBill) {
            columnNames = EntityPropertyParseHelper.listExportProps(entityName.getMainEntityName());
        } else {
            EntityType entryEntityType = (EntityType) EntityMetadataCache.getDataEntityType(entityName.getMainEntityName()).getAllEntities().get(entityName.getEntryName());
            columnNames = EntityPropertyParseHelper.listExportProps(entryEntityType);
            columnNames.add(COLUMN_ENTRY_PARENT_ID);
        }
        if (flag && entityName.getMainEntityName().equals("bcm_reportentity")) {
            columnNames = columnNames.stream().filter(x -> !x.equals(FDATA) && !x.equals("spreadjson")).collect(Collectors.toList());
        }
        return columnNames;
    }

    /**
     * 序列化
     *
     * @param entity    dynamic instance
     * @param entryName entry name, may be empty for the bill itself
     * @return serialized data lines
     **/
    public static List<String> serialize(DynamicObject entity, String entryName) {
        // With no entry name, the entity itself is written as a single line without a parent
        // column. Otherwise the named property must exist, and each row of that entry collection
        // is written with its parent key appended.
        if (Objects.isNull(entity)) {
            throw new IllegalArgumentException("param entity is null");
        }
        if (entity == null) {
            throw new KDBizException("param entity is null");
        }
        if (entryName == null || entryName.length() == 0) {
            return Collections.singletonList(serialize(entity, false));
        } else {
            if (Objects.isNull(entity.getDynamicObjectType().getProperty(entryName))) {
                throw new IllegalArgumentException(entity.getDynamicObjectType().getName() + " does not include entry: " + entryName);
            }
            return entity.getDynamicObjectCollection(entryName).stream().map(x -> serialize(x, true)).collect(Collectors.toList());
        }
    }

    /**
     * 将单据或分录序列化为 json 数据行
     *
     * @param billEntity
     * @param isEntry
     * @return java.lang.String
     **/
    private static String serialize(DynamicObject billEntity, boolean isEntry) {
        // Column order follows listExportProps for the object's type, which must match the header
        // built for the same entity.
        if (Objects.isNull(billEntity)) {
            throw new IllegalArgumentException("param billEntity is null");
        }
        if (billEntity == null) {
            throw new KDBizException("param billEntity is null");
        }
        List<String> fields = EntityPropertyParseHelper.listExportProps(billEntity.getDynamicObjectType());
        //跳过大字段数据
        if ("bcm_reportentity".equals(billEntity.getDynamicObjectType().getName())) {
            if (fields.contains(FDATA) || fields.contains("spreadjson")) {
                fields.remove(FDATA);
                fields.remove("spreadjson");
            }
        }
        // Null becomes "" and a String is kept as is. A collection must belong to a multi-basedata
        // property, otherwise checkState throws, and it becomes its fbasedataid_id values joined,
        // e.g. "100,101". Anything else is written as Jackson JSON, e.g. a Long 5 becomes "5".
        List<String> propVals = fields.stream().map(p -> {
            Object propValue = billEntity.get(p);
            if (Objects.isNull(propValue)) {
                return "";
            } else if (propValue instanceof String) {
                return (String) propValue;
            } else if (propValue instanceof DynamicObjectCollection) {
                Preconditions.checkState(billEntity.getDynamicObjectType().getProperty(p) instanceof MulBasedataProp);
                return (String) ((DynamicObjectCollection) propValue).stream()
                        .map(x -> x.getString("fbasedataid_id"))
                        .collect(Collectors.joining(","));
            } else {
                return JacksonUtils.toJson(propValue);
            }
        }).collect(Collectors.toList());

        if (isEntry) {
            Object entryParent = billEntity.getParent();
            // Without a parent no key is appended, so the row has one column fewer than an entry
            // header and deserialize would reject it for a size mismatch.
            if (Objects.nonNull(entryParent)) {
                DynamicObject parent = (DynamicObject) entryParent;
                Object parentId = parent.getPkValue();
                propVals.add(parentId.toString());
            }
        }
        // The whole row becomes one JSON array of strings, e.g. ["abc","","5"].
        return JacksonUtils.toJson(propVals);
    }

    /**
     * 反序列化
     *
     * @param propNames
     * @param dataLine
     * @param lineIndex
     * @return DynamicObjWrap
     **/
    public static DynamicObjWrap deserialize(EntityName entityName, List<String> propNames, String dataLine, int lineIndex, boolean force, DynamicObjectType dynamicObjectType, List<String> addedFields) {

        // Builds a new object of the given type from one JSON data line whose values line up with
        // propNames. Values are set by property type, the parent key and multi-basedata ids are
        // put on the wrapper, and fields missing from the header get their defaults at the end.
        // Any failure while setting a value is logged with the whole line and rethrown.
        if (StringUtils.isEmpty(dataLine)) {
            throw new IllegalArgumentException("param dataLine is null");
        }

        String[] propValues = JacksonUtils.fromJson(dataLine, new TypeReference<List<String>>() {
        }).toArray(new String[0]);
        // A row longer or shorter than the header cannot be matched column by column, so the
        // import fails and reports the entity, header, line and line index.
        if (propNames.size() != propValues.length) {
            throw new IllegalStateException(String.format("On %s, header column size is inconsistent with data column size: [header] %s [data] %s on line:%s.", entityName, propNames, dataLine, lineIndex));
        }

        // 传递的是老字段，接收到需赋值给新字段
        boolean flag = entityName.getMainEntityName().equals("bcm_adjsetting") && "entryentity".equals(entityName.getEntryName());


        DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
        DynamicObjWrap result = new DynamicObjWrap(dynamicObject);

        for (int j = 0; j < propNames.size(); j++) {
            // Empty values and the literal text "null" are skipped, so the property keeps the
            // value the new object already holds.
            if (StringUtils.isEmpty(propValues[j]) || "null".equals(propValues[j])) {
                continue;
            }
            String propName = propNames.get(j);
            // Large report columns of bcm_rptadjust and the expression columns of
            // bcm_rptadjustdata are never imported.
            if (entityName.getMainEntityName().equals("bcm_rptadjust") && (FDATA.equals(propName) || "spreadjson".equals(propName))) {
                continue;
            }
            if (entityName.getMainEntityName().equals("bcm_rptadjustdata") && ("ruleexpr".equals(propName) || "calculatecontent".equals(propName))) {
                continue;
            }
            if (COLUMN_ENTRY_PARENT_ID.equals(propName)) {
                result.setParentPk(propValues[j]);
                continue;
            }

            if (flag && ADJ_SPE_OLD_FIELDS.contains(propName)) {
                // Maps by position, e.g. a value "123" in column "account_id" sets "accountdyn_id"
                // to 123 as a long.
                dynamicObject.set(ADJ_SPE_NEW_FIELDS.get(ADJ_SPE_OLD_FIELDS.indexOf(propName)), JacksonUtils.fromJson(propValues[j], long.class));
                continue;
            }

            IDataEntityProperty entityProp = dynamicObjectType.getProperty(propName);
            // A column the type does not know fails the import only when force is true; otherwise
            // it is ignored.
            if (Objects.isNull(entityProp)) {
                if (force) {
                    throw new KDBizException(TransferMsgUtils.missingEntityProp(entityName.toString(), propName));
                }
                continue;
            }

            try {
                if (entityProp instanceof MulBasedataProp) {
                    if (StringUtils.isNotEmpty(propValues[j])) {
                        // Ids stay as strings on the wrapper and are not set on the object here.
                        List<String> basedataIds = Arrays.asList(propValues[j].split(","));
                        result.addMultiPropEntry((MulBasedataProp) entityProp, basedataIds);
                    }
                } else {
                    Class<?> propertyType = entityProp.getPropertyType();
                    if (String.class == propertyType) {
                        dynamicObject.set(propNames.get(j), propValues[j]);
                    } else if (ILocaleString.class == propertyType) {
                        LocaleString localeString;
                        try {
                            // A value that is not LocaleString JSON is treated as plain text and
                            // wrapped as a LocaleString built from it, round-tripped through
                            // fastjson.
                            localeString = JacksonUtils.fromJson(propValues[j], LocaleString.class);
                        } catch (KDBizException e) {
                            localeString = JacksonUtils.fromJson(JSON.toJSONString(new LocaleString(propValues[j])), LocaleString.class);
                        }
                        // When no zh_CN, zh_TW or en_US text exists but a "GLang" text does, it is
                        // copied to zh_CN.
                        if (localeString.getItem(Lang.zh_CN.name()) == null && localeString.getItem(Lang.zh_TW.getLangTag()) == null && localeString.getItem(Lang.en_US.getLangTag()) == null) {
                            if (localeString.getItem("GLang") != null) {
                                localeString.setItem(Lang.zh_CN.name(), localeString.getItem("GLang"));
                            }
                        }
                        dynamicObject.set(propNames.get(j), localeString);
                    } else {
                        // Other types are parsed from JSON into the property's class, e.g. "5"
                        // into a Long or "true" into a Boolean.
                        dynamicObject.set(propNames.get(j), JacksonUtils.fromJson(propValues[j], propertyType));
                    }
                }

            } catch (Exception e) {
                LOG.error(String.format("deserialize_data_failed, cur prop: %s, value: %s, entity - %s, headerLine - %s, dataLine - %s, msg: %s", propName, propValues[j], entityName, propNames.toString(), dataLine, e.getMessage()), e);
                throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
            }
        }

        if (flag) {
            // Removes the dyn fields filled from old columns so the defaults below do not
            // overwrite them. This changes the caller's list, so it stays removed for the
            // following lines as well.
            addedFields.removeAll(ADJ_SPE_NEW_FIELDS);
        }

        //处理新属性默认值
        if (addedFields.size() > 0) {
            for (String addField : addedFields) {
                IDataEntityProperty entityProp = dynamicObjectType.getProperty(addField);
                // Only field properties with a column alias get their declared default value.
                if (entityProp != null && entityProp.getAlias() != null) {
                    if (entityProp instanceof FieldProp) {
                        dynamicObject.set(addField, ((FieldProp) entityProp).getDefValue());
                    }
                }
            }
        }
        return result;
    }

    /**
     * 模型传输列解耦新增字段数据处理
     **/
    private static List<String> setDefaultOfNewField(EntityName entityName, List<String> propNames, DynamicObjectType dynamicObjectType) {
        // Returns the exported fields of the entity or entry that are missing from the file
        // header. Entry select names are cut after their first dot, e.g. "x.amount" becomes
        // "amount", before they are compared with header names.
        String mainEntityName = entityName.getMainEntityName();
        String entryName = entityName.getEntryName();
        String selectFields = "";
        boolean flag = entityName.isBillEntry();
        if (flag) {
            selectFields = EntityPropertyParseHelper.buildEntryExportedPropsForSelect(mainEntityName, entryName);
        } else {
            selectFields = EntityPropertyParseHelper.buildExportedPropsForSelect(mainEntityName);
        }
        List<String> newFields = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(selectFields)) {
            String[] targetFields = selectFields.split(",");
            if (flag) {
                for (String targetField : targetFields) {
                    if (targetField.contains(".")) {
                        newFields.add(targetField.substring(targetField.indexOf(".") + 1));
                    } else {
                        newFields.add(targetField);
                    }
                }
            } else {
                Collections.addAll(newFields, targetFields);
            }
        }
        List<String> addedFileds = new ArrayList<>(10);
        for (String newField : newFields) {
            if (!propNames.contains(newField)) {
                addedFileds.add(newField);
            }
        }
        return addedFileds;
    }

    private static String replaceCols(String selectFields) {
        // Only matches a name preceded by a comma, so a column that comes first in the list is
        // left in place.
        if (selectFields.contains(",data")) {
            selectFields = selectFields.replace(",data", "");
        }
        if (selectFields.contains(",spreadjson")) {
            selectFields = selectFields.replace(",spreadjson", "");
        }
        return selectFields;
    }

    public static String getVersionOfConstellation() {
        // Returns the version of the first product whose number starts with the prefix checked
        // below, or "" when none matches.
        List<Version> versions = VersionService.getVersionInfos();
        for (Version version : versions) {
            if (version.getProductNumber().startsWith("constellation_")) {
                return version.getVersion();
            }
        }
        return "";
    }

    public static void writeDataToFile(File targetFile, List<String> lines) {
        try {
            // Appends to the file and creates it if it is missing; write failures are logged and
            // rethrown as KDBizException.
            FileUtils.writeLines(targetFile, ENCODE, lines, true);
        } catch (IOException ex) {
            LOG.error("Failed to write file:" + ex.getMessage(), ex);
            throw new KDBizException(ex, ErrorCodeUtils.getSystemErrorCode(ex.getMessage()));
        }
    }

    public static void writeDataToFileWithGBK(File targetFile, List<String> lines) {
        try {
            // Same append and error handling as writeDataToFile, but encodes the lines as GBK.
            FileUtils.writeLines(targetFile, GBK, lines, true);
        } catch (IOException ex) {
            LOG.error("Failed to write file:" + ex.getMessage(), ex);
            throw new KDBizException(ex, ErrorCodeUtils.getSystemErrorCode(ex.getMessage()));
        }
    }

    /**
     * Old column names of bcm_adjsetting entry rows; index i maps to index i of
     * ADJ_SPE_NEW_FIELDS, so both lists need the same order and length.
     */
    private static final List<String> ADJ_SPE_OLD_FIELDS = Lists.newArrayList("account_id", "audittrail_id", "changetype_id", "datasort_id", "multigaap_id", "dim1_id", "dim2_id", "dim3_id", "dim4_id", "dim5_id", "dim6_id");

    /**
     * Target fields of the positional mapping; deserialize also removes them from the
     * default-filled list.
     */
    private static final List<String> ADJ_SPE_NEW_FIELDS = Lists.newArrayList("accountdyn_id", "audittraildyn_id", "changetypedyn_id", "datasortdyn_id", "multigaapdyn_id", "dim1dyn_id", "dim2dyn_id", "dim3dyn_id", "dim4dyn_id", "dim5dyn_id", "dim6dyn_id");

}
