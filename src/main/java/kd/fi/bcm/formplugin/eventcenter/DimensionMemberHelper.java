/*
 * Creates or renames one member of a consolidation model's dimension from a single base data
 * record, then records the outcome on that record's import entry. saveOrUpdateDim is the entry
 * point: it applies the optional configured filter, looks up a non-shared member with the same
 * number and either dispatches to a create method chosen by the dimension's member tree entity or
 * calls updateDim to rename. Each create or rename runs in its own new transaction, writes a
 * modify log entry, and creations also add the member to the OLAP cube. Errors gather in one
 * StringBuilder that updateStatus stores at the end, and cacheDim collects the numbers of every
 * dimension touched.
 */
package kd.fi.bcm.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.dimension.imp.AccountImportPlugin;
import kd.fi.bcm.formplugin.dimension.imp.DimensionImportHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 维度成员共通方法Helper类
 */
public class DimensionMemberHelper {
    private static final Log logger = LogFactory.getLog(DimensionMemberHelper.class);
    private Long modelId;
    private String modelNum;
    private String dimNum;
    private Long dimension;
    /**
     * Consolidation scheme id; entity members can only be created or matched when this is set and
     * non-zero.
     */
    private Long cslscheme;
    private String number;
    private String name;
    /**
     * Optional number of a configured parent member; when empty, each create path falls back to
     * its own way of finding a parent.
     */
    private String member;
    private BaseDataVO baseData;
    /**
     * Member tree entity read from the dimension's "membermodel"; it selects both the lookup table
     * and the create branch in createDim.
     */
    private String entityName;
    /**
     * Numbers of the dimensions touched by this helper; it is either supplied by the caller or
     * lazily created by setCacheDim.
     */
    private Set<String> cacheDim;
    /**
     * Entity type of the base data; getCondition builds the configured filter against this type.
     */
    private String dataType;
    /**
     * JSON form of a FlexBDValueCondition; when it is empty, no filter check is made.
     */
    private String condition;
    /**
     * Columns read for any candidate parent member by getEntityParent and getAccountParent.
     */
    private static final String PARENT_FIELDS = "id,number,name,longnumber,model,level,isleaf";

    /**
     * Resolves everything once from ids: MemberReader supplies the model number, the dimension's
     * member tree entity and the dimension number, while the base data supplies the member number
     * and name used by every create and rename.
     */
    public DimensionMemberHelper(Long modelId, BaseDataConfig.ConfigEntry configEntry, BaseDataVO baseData) {
        this.modelId = modelId;
        this.dimension = configEntry.getDimension();
        this.baseData = baseData;
        this.cslscheme = configEntry.getCslscheme();
        this.member = configEntry.getMember();
        this.number = baseData.getNumber();
        this.name = baseData.getName();
        this.modelNum = MemberReader.findModelNumberById(modelId);
        this.entityName = MemberReader.getDimensionDynById(dimension).getString("membermodel");
        this.dimNum = MemberReader.getDimensionNumById(dimension);
        this.dataType = configEntry.getType();
        this.condition = configEntry.getCondition();
    }

    /**
     * Keeps the caller's set, so dimension numbers added during saveOrUpdateDim can be read by the
     * caller afterwards.
     */
    public DimensionMemberHelper(Long modelId, BaseDataConfig.ConfigEntry configEntry, BaseDataVO baseData,
            Set<String> cacheDim) {
        this(modelId, configEntry, baseData);
        this.cacheDim = cacheDim;
    }

    /**
     * Any return after the try starts still runs the finally block, so skipped records (condition
     * mismatch, same name) are stamped status 1 and rejected ones status 2. A missing model,
     * dimension or base data returns before the try and writes no status at all.
     */
    public void saveOrUpdateDim() {
        StringBuilder errorMsg = new StringBuilder();
        if (modelId == null || dimension == null || baseData == null) {
            return;
        }
        try {
            // The base data record must match both its own id and the configured filter; if it
            // fails the filter, nothing is created or renamed.
            if (!StringUtils.isEmpty(condition)) {
                QFilter filter = new QFilter("id", "=", baseData.getBaseDataId());
                filter.and(getCondition(dataType, condition));
                if (!QueryServiceHelper.exists(dataType, filter.toArray())) {
                    return;
                }
            }
            // On the inter-company dimension, base data flagged as an internal company is refused
            // and recorded as an error.
            if ("bcm_icmembertree".equals(entityName) && baseData.isInterCompany()) {
                errorMsg.append("Base data is internal company.");
                return;
            }
            // Entity trees also read the org flags and the scheme, which are needed for the scheme
            // check below.
            String fields = "id,number,name,simplename,modifytime";
            if ("bcm_entitymembertree".equals(entityName)) {
                // A scheme of 0 counts as unset, the same as null.
                if (cslscheme == null || cslscheme == 0) {
                    errorMsg.append("Entity scheme is null.");
                    return;
                }
                fields = fields + ",isinnerorg,entitypart.isouterorg,cslscheme.id";
            }
            // 先判断是否存在，如果已经存在，就只更新维度成员名称为基础资料名称，否则新增成员
            QFilter qFilter = getQFilter(number);
            DynamicObjectCollection docs = QueryServiceHelper.query(entityName, fields, qFilter.toArray());
            if (docs == null || docs.size() == 0) {
                createDim(entityName, errorMsg);
                return;
            }
            // Two or more matching source nodes are reported as an error, and none of them is
            // changed.
            if (docs.size() != 1) {
                errorMsg.append("Found multi record.");
                return;
            }
            DynamicObject doc = docs.get(0);
            // An existing entity member must belong to the configured scheme; the Long field is
            // unboxed for this comparison against the stored scheme id.
            if ("bcm_entitymembertree".equals(entityName) && cslscheme != doc.getLong("cslscheme.id")) {
                errorMsg.append("Config scheme not equals entity scheme.");
            } else {
                // The member is renamed only when the base data has a non-empty name that differs;
                // an unchanged name leaves the database untouched.
                if (StringUtils.isNotEmpty(name) && !name.equals(doc.getString("name"))) {
                    updateDim(entityName, doc.getLong("id"), errorMsg);
                }
            }
        } catch (Exception ex) {
            errorMsg.append(ThrowableHelper.toString(ex));
        } finally {
            // Status 2 is written when any message was gathered and 1 otherwise.
            updateStatus(baseData.getId(), modelId, errorMsg.length() > 0 ? 2 : 1, errorMsg.toString());
        }
    }

    /**
     * The set is created on first use, so the no-cache constructor still collects dimension
     * numbers.
     */
    private void setCacheDim(String dimNum) {
        if (cacheDim == null) {
            cacheDim = new HashSet<>(16);
        }
        cacheDim.add(dimNum);
    }

    /**
     * Runs in a new transaction so a failure rolls back only this rename. For entity trees, the
     * member is saved by updateNameRecord together with its name history, and same-number members
     * in the inter-company and my-company trees are renamed as well. Every other tree just saves
     * the renamed member.
     */
    private void updateDim(String entityName, long memberId, StringBuilder errorMsg) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DynamicObject member = BusinessDataServiceHelper.loadSingle(memberId, entityName);
                String oldName = member.getString("name");
                member.set("name", name);
                member.set("simplename", baseData.getSimpleName());
                member.set("modifytime", TimeServiceHelper.now());
                if ("bcm_entitymembertree".equals(entityName)) {
                    // updateNameRecord saves this member with the name set above and then renames
                    // its matching shared nodes, so this branch needs no separate update call.
                    updateNameRecord(entityName, member, oldName);

                    // The inter-company member is looked up only when the entity is flagged as an
                    // inner or outer org. createEntityDim sets the inner flag on the entities it
                    // creates.
                    boolean isInnerOrg = member.getBoolean("isinnerorg");
                    boolean isOuterOrg = member.getBoolean("isouterorg");

                    // Matches by model and number only, because the inter-company and my-company
                    // members live in their own trees and dimensions.
                    QFilter filter = new QFilter("model", "=", modelId);
                    filter.and(new QFilter("number", "=", number));

                    if (isInnerOrg || isOuterOrg) {
                        DynamicObject icObj = BusinessDataServiceHelper.loadSingle("bcm_icmembertree", "id,name",
                                new QFilter[]{filter});

                        if (Objects.nonNull(icObj)) {
                            icObj.set("name", name);
                            SaveServiceHelper.update(icObj);
                            setCacheDim(DimTypesEnum.INTERCOMPANY.getNumber());
                        }
                    }

                    DynamicObject myCompanyObj = BusinessDataServiceHelper.loadSingle("bcm_mycompanymembertree",
                            "id,name", new QFilter[]{filter});
                    if (Objects.nonNull(myCompanyObj)) {
                        myCompanyObj.set("name", name);
                        SaveServiceHelper.update(myCompanyObj);
                        setCacheDim(DimTypesEnum.MYCOMPANY.getNumber());
                    }
                } else {
                    SaveServiceHelper.update(new DynamicObject[]{member});
                }
                // The entity's own dimension is recorded after the related ones, and only when no
                // exception was thrown above.
                setCacheDim(this.dimNum);
                modifyLog(modelId, dimension, number, oldName, name);
            } catch (Exception e) {
                // Marking the rollback undoes every save made in this transaction, and the
                // appended message makes the final status 2.
                tx.markRollback();
                errorMsg.append(ThrowableHelper.toString(e));
                logger.error(ThrowableHelper.toString(e));
            }
        }
    }

    /**
     * The dimension is recorded before creation, even if creation then fails; member models not
     * listed fall through the default case and nothing is created.
     */
    private void createDim(String memberModel, StringBuilder errorMsg) {
        setCacheDim(this.dimNum);
        switch (memberModel) {
            case "bcm_userdefinedmembertree":
                createUserDefinedDim(errorMsg);
                break;
            case "bcm_icmembertree":
                createICOEntityDim(errorMsg);
                break;
            case "bcm_entitymembertree":
                createEntityDim(errorMsg);
                break;
            case "bcm_accountmembertree":
                createAccountDim(errorMsg);
                break;
            case "bcm_currencymembertree":
                createCurrencyDim(errorMsg);
                break;
            default:
        }

    }

    /**
     * Builds an unsaved tree node as the new last child of the parent that has the given number in
     * the given dimension; the caller must set any extra fields and save it. The member table name
     * drops the trailing "tree", so bcm_accountmembertree becomes bcm_accountmember, while
     * inter-company trees use bcm_intercompanymember. The parent's isleaf flag is cleared here,
     * before the child is saved.
     */
    private DynamicObject createCommonMemberTree(String entityName, long dimId, String parentNum) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", dimId));
        filter.and(new QFilter("number", "=", parentNum));
        DynamicObject parent = QueryServiceHelper.queryOne(entityName, "id,level,longnumber,isleaf",
                filter.toArray());
        long parentId = parent.getLong("id");
        String memberTable = entityName.contains("icmembertree") ? "bcm_intercompanymember"
                : entityName.substring(0, entityName.length() - 4);
        DynamicObject member = newMember(memberTable);
        // newMember always saves with this helper's dimension, so the inter-company and my-company
        // members created for an entity are saved a second time with their own dimension id.
        if (dimId != dimension) {
            member.set("dimension", dimId);
            SaveServiceHelper.save(new DynamicObject[]{member});
        }
        DynamicObject memberTree = BusinessDataServiceHelper.newDynamicObject(entityName);
        DimensionServiceHelper.initDimensionDyObjectWithOrg(memberTree);

        memberTree.set("member", member);
        memberTree.set("model", modelId);
        memberTree.set("dimension", dimId);
        memberTree.set("number", number);
        memberTree.set("name", name);
        memberTree.set("isleaf", true);
        // Level and long number come from the parent: a parent at level 2 with long number
        // "Entity!A" gives this member "B" level 3 and "Entity!A!B".
        memberTree.set("level", parent.getInt("level") + 1);
        memberTree.set("storagetype", StorageTypeEnum.STORAGE.index);
        memberTree.set("aggoprt", AggOprtEnum.ADD.sign);
        memberTree.set("issysmember", 2);
        memberTree.set("longnumber", parent.getString("longnumber") + '!' + number);
        memberTree.set("parent", parentId);
        // getNextSeq places the node after the parent's current highest dseq.
        memberTree.set("dseq", getNextSeq(entityName, modelId, parentId));
        if (parent.getBoolean("isleaf")) {
            resetParentIsleaf(entityName, parentId);
        }
        return memberTree;
    }

    /**
     * Updates or appends the execute row for this model on the import record, then saves the whole
     * record. Messages longer than 200 characters are cut to their first 200. An empty message
     * leaves any earlier executemsg in place.
     */
    private void updateStatus(long id, long modelId, int status, String errorMsg) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "bcm_basedataimport");
        DynamicObjectCollection docs = dynamicObject.getDynamicObjectCollection("executerecord");
        Optional<DynamicObject> record = docs.stream().filter(r -> r.getLong("model.id") == modelId).findFirst();
        DynamicObject executeRecord;
        if (record.isPresent()) {
            executeRecord = record.get();
        } else {
            executeRecord = new DynamicObject(docs.getDynamicObjectType());
            docs.add(executeRecord);
        }
        errorMsg = errorMsg.length() > 200 ? errorMsg.substring(0, 200) : errorMsg;
        executeRecord.set("model", modelId);
        executeRecord.set("executestatus", status);
        if (StringUtils.isNotEmpty(errorMsg)) {
            executeRecord.set("executemsg", errorMsg);
        }
        executeRecord.set("executor", RequestContext.get().getCurrUserId());
        executeRecord.set("executetime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Resolves the org's default currency and the parent before opening the transaction. Inside
     * it, the currency and process members are created first, then the entity node with one
     * starting row in each change-history tab, then same-number inter-company and my-company
     * members if they are absent. Shared nodes are then resynced and the OLAP members added.
     */
    private void createEntityDim(StringBuilder errorMsg) {
        long baseOrgId = baseData.getBaseDataId();
        DynamicObject defaultCur = getOrgDefaultCur(baseOrgId);
        if (defaultCur == null) {
            errorMsg.append("Not config default currency.");
            // Writes status 0 here, but saveOrUpdateDim's finally block then writes again with the
            // appended message.
            updateStatus(baseData.getId(), modelId, 0, errorMsg.toString());
            return;
        }
        DynamicObject parent = getEntityParent();
        String parentNum = parent.getString("number");

        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 创建货币成员(货币成员和公司货币编码名称一致)
                createCurAndProcessMember(defaultCur.getString("basecurrrency.number"),
                        defaultCur.getString("basecurrrency.name"));
                // 创建Entity成员
                DynamicObject memberTree = createCommonMemberTree("bcm_entitymembertree", dimension, parentNum);

                memberTree.set("simplename", baseData.getSimpleName());
                memberTree.set("cslscheme", cslscheme);
                memberTree.set("shownumber", this.number);
                memberTree.set("isclearorg", "0");
                // Marks the new entity as an inner org, which is the flag updateDim later checks
                // before renaming the inter-company member.
                memberTree.set("isinnerorg", "1");
                memberTree.set("currency", defaultCur.getLong("basecurrrency.id"));
                Date nowTime = TimeServiceHelper.now();
                long userId = RequestContext.get().getCurrUserId();
                // Entity的名称变更属性页签
                DynamicObjectCollection nameRecords = memberTree.getDynamicObjectCollection("namechangerds");
                DynamicObject nameRecord = new DynamicObject(nameRecords.getDynamicObjectType());
                nameRecord.set("namerds", memberTree.get("name"));
                nameRecord.set("simplenamerds", memberTree.get("simplename"));
                nameRecord.set("nameeffdate", TimeServiceHelper.today());
                nameRecord.set("namemodifier", userId);
                nameRecord.set("namemodifytime", nowTime);
                nameRecord.set("seq", 1);
                nameRecords.add(nameRecord);

                // Entity的业务状态变更属性页签
                DynamicObjectCollection bizRecords = memberTree.getDynamicObjectCollection("bizchangerds");
                DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
                bizRecord.set("changetype", OrgBizChangeTypeEnum.initNewlyAdded.getValue());
                bizRecord.set("bizeffdate", TimeServiceHelper.today());
                bizRecord.set("bizmodifier", userId);
                bizRecord.set("bizmodifytime", nowTime);
                bizRecord.set("seq", 1);
                bizRecords.add(bizRecord);

                // Entity的货币变更属性页签
                DynamicObjectCollection currencyRecords = memberTree.getDynamicObjectCollection("currencychangerds");
                DynamicObject currencyRecord = new DynamicObject(currencyRecords.getDynamicObjectType());
                currencyRecord.set("currencyrds", defaultCur.getLong("basecurrrency.id"));
                currencyRecord.set("currencyeffdate", TimeServiceHelper.today());
                currencyRecord.set("currencymodifier", userId);
                currencyRecord.set("currencymodifytime", nowTime);
                currencyRecord.set("seq", 1);
                currencyRecords.add(currencyRecord);

                SaveServiceHelper.save(new DynamicObject[]{memberTree});

                // 同时在ICEntity（内部单位)下增加对应公司成员，我的公司维度增加成员
                boolean icSuccess = createInternalMember();
                boolean mcSuccess = createMyCompanyMember();
                // 同步共享节点结构
                ShareNodeStructSyncHelper.resyncShareNodeStructure("bcm_entitymembertree", modelId, dimension);
                modifyLog(modelId, dimension, this.number, null, this.name);
                // add olap 增加对应公司维度成员
                OlapServiceHelper.createMember(modelNum, DimTypesEnum.ENTITY.getNumber(), this.number,
                        AggOprtEnum.ADD.getIntSign(), parentNum);
                // A second OLAP entity member named from the parent and member numbers is added,
                // e.g. parent "A" and member "E01" give "A_E01".
                OlapServiceHelper.createMember(modelNum, DimTypesEnum.ENTITY.getNumber(), parentNum + "_" + this.number);

                // OLAP members for the related dimensions are added only when the matching
                // database member was just created.
                if (icSuccess) {
                    OlapServiceHelper.createMember(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), this.number,
                            AggOprtEnum.ADD.getIntSign(), "ICEntity");
                    setCacheDim(DimTypesEnum.INTERCOMPANY.getNumber());
                }

                if (mcSuccess) {
                    OlapServiceHelper.createMember(modelNum, DimTypesEnum.MYCOMPANY.getNumber(), this.number,
                            AggOprtEnum.ADD.getIntSign(), "MyCompany");
                    setCacheDim(DimTypesEnum.MYCOMPANY.getNumber());
                }
            } catch (Exception e) {
                tx.markRollback();
                errorMsg.append(ThrowableHelper.toString(e));
                logger.error(ThrowableHelper.toString(e));
            }
        }
    }

    /**
     * Reads the source account from bd_accountview and returns with an error before any
     * transaction when it is missing. The parent is then resolved, and the new account node is set
     * up with fixed flags, a debit or credit direction, an account type and a translation method
     * before it is saved and added to the OLAP cube.
     */
    private void createAccountDim(StringBuilder errorMsg) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bd_accountview");
        DynamicObject account = BusinessDataServiceHelper.loadSingle(baseData.getBaseDataId(), dataEntityType);
        if (Objects.isNull(account)) {
            // 导入的科目是基础资料中删除的科目，则插入失败
            errorMsg.append("Base data account is not found.");
            return;
        }

        DynamicObject parent = getAccountParent(account);
        String parentNum = parent.getString("number");

        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 创建科目成员
                DynamicObject memberTree = createCommonMemberTree("bcm_accountmembertree", dimension, parentNum);

                memberTree.set("simplename", baseData.getSimpleName());
                memberTree.set("accountuse", "1");
                memberTree.set("datatype", "1");
                memberTree.set("isparticipmerge", "1");
                memberTree.set("isrelateorg", "0");
                memberTree.set("isyearendcarried", "0");
                // 借贷方向
                if ("1".equals(account.getString("dc"))) {
                    memberTree.set("drcrdirect", "1");// 借方
                } else {
                    memberTree.set("drcrdirect", "2");// 贷方
                }
                // 科目类型
                String accountType = AccountImportPlugin.getBaseAccountTypeName(
                        account.getString("accounttype.accounttype"));
                String accountIndex = AccountImportPlugin.AccountType.getIndexByName(accountType);
                memberTree.set("accounttype", accountIndex);
                // Account types outside both groups below keep translation method "0".
                memberTree.set("exchange", "0");

                // 资产类、负债类、权益类科目，默认的折算方式为“历史汇率折算”，损益类、现金流量利润类科目折算方式为“平均汇率折算”
                if (AccountImportPlugin.AccountType.ZC.getIndex().equals(accountIndex)
                        || AccountImportPlugin.AccountType.FZ.getIndex().equals(accountIndex)
                        || AccountImportPlugin.AccountType.QY.getIndex().equals(accountIndex)) {
                    memberTree.set("exchange", "1");
                } else if (AccountImportPlugin.AccountType.SY.getIndex().equals(accountIndex)
                        || AccountImportPlugin.AccountType.XJLL.getIndex().equals(accountIndex)) {
                    memberTree.set("exchange", "2");
                }
                SaveServiceHelper.save(new DynamicObject[]{memberTree});
                modifyLog(modelId, dimension, this.number, null, this.name);

                OlapServiceHelper.createMember(modelNum, DimTypesEnum.ACCOUNT.getNumber(), this.number,
                        AggOprtEnum.ADD.getIntSign(), parentNum);
            } catch (Exception e) {
                tx.markRollback();
                errorMsg.append(ThrowableHelper.toString(e));
                logger.error(ThrowableHelper.toString(e));
            }
        }
    }

    /**
     * 创建对应的内部单位成员
     *
     */
    private boolean createInternalMember() {
        // Looks up the "InternalCompany" dimension id for the model; the existence check matches
        // on model and number only. The new member goes under "ICEntity" with UNSHARE storage,
        // overriding the STORAGE value set by createCommonMemberTree.
        long icDimId = MemberReader.getDimensionIdByNum(modelId, "InternalCompany");
        QFilter mFilter = new QFilter("model", "=", modelId);
        QFilter nFilter = new QFilter("number", "=", number);
        if (QueryServiceHelper.exists("bcm_icmembertree", new QFilter[]{mFilter, nFilter})) {
            return false;
        }
        DynamicObject memberTree = createCommonMemberTree("bcm_icmembertree", icDimId,
                "ICEntity");
        memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
        SaveServiceHelper.save(new DynamicObject[]{memberTree});
        return true;
    }

    /**
     * 创建我的公司成员
     *
     */
    private boolean createMyCompanyMember() {
        // Same as createInternalMember, but for the "MyCompany" dimension and parent; the return
        // value tells createEntityDim whether to add the OLAP member.
        long dimId = MemberReader.getDimensionIdByNum(modelId, "MyCompany");
        QFilter mFilter = new QFilter("model", "=", modelId);
        QFilter nFilter = new QFilter("number", "=", number);
        if (QueryServiceHelper.exists("bcm_mycompanymembertree", new QFilter[]{mFilter, nFilter})) {
            return false;
        }
        DynamicObject memberTree = createCommonMemberTree("bcm_mycompanymembertree", dimId,
                "MyCompany");
        memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
        SaveServiceHelper.save(new DynamicObject[]{memberTree});
        return true;
    }

    /**
     * For a currency dimension, the base data's own number and name become the currency member.
     */
    private void createCurrencyDim(StringBuilder errorMsg) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                createCurAndProcessMember(this.number, this.name);
                modifyLog(modelId, dimension, this.number, null, this.name);
            } catch (Exception e) {
                tx.markRollback();
                errorMsg.append(ThrowableHelper.toString(e));
                logger.error(ThrowableHelper.toString(e));
            }
        }
    }

    /**
     * The process member is created only when DimensionServiceHelper returns a currency member.
     */
    private void createCurAndProcessMember(String number, String name) {
        // add db
        DynamicObject currencyMember = DimensionServiceHelper.createCurrencyMember(modelId, modelNum, number, name,
                getClass().getName());
        if (currencyMember != null) {
            // add process dim member
            DimensionServiceHelper.createProcessMember(modelId, currencyMember, modelNum, getClass().getName());
        }
    }

    private void createUserDefinedDim(StringBuilder errorMsg) {
        // Without a configured parent member, the member goes directly under the dimension's root,
        // whose number equals the dimension number.
        String parentNum = StringUtils.isEmpty(member) ? this.dimNum : member;
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DynamicObject memberTree = createCommonMemberTree("bcm_userdefinedmembertree", dimension,
                        parentNum);
                memberTree.set("datatype", DataTypeEnum.DEFAULT.index);
                // The source field stores the index that DimensionImportHelper gives for the base
                // data type.
                memberTree.set("source", LongUtil.toLong(DimensionImportHelper.getIndex(baseData.getType())));
                SaveServiceHelper.save(new DynamicObject[]{memberTree});
                OlapServiceHelper.createMember(modelNum, this.dimNum, this.number, AggOprtEnum.ADD.getIntSign(),
                        parentNum);
                modifyLog(modelId, dimension, this.number, null, this.name);
            } catch (Exception e) {
                tx.markRollback();
                errorMsg.append(ThrowableHelper.toString(e));
                logger.error(ThrowableHelper.toString(e));
            }
        }
    }

    /**
     * 创建ICOEntity成员
     *
     */
    private void createICOEntityDim(StringBuilder errorMsg) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DynamicObject memberTree = createCommonMemberTree("bcm_icmembertree", dimension,
                        "ICOEntity");
                memberTree.set("source", LongUtil.toLong(DimensionImportHelper.getIndex(baseData.getType())));
                SaveServiceHelper.save(new DynamicObject[]{memberTree});
                OlapServiceHelper.createMember(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), this.number,
                        AggOprtEnum.ADD.getIntSign(), "ICOEntity");
                modifyLog(modelId, dimension, this.number, null, this.name);
            } catch (Exception e) {
                tx.markRollback();
                errorMsg.append(ThrowableHelper.toString(e));
                logger.error(ThrowableHelper.toString(e));
            }
        }
    }

    /**
     * Saves the member row at once, so it exists before the tree node that references it is saved.
     */
    private DynamicObject newMember(String memberTable) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(memberTable);
        member.set("model", modelId);
        member.set("dimension", dimension);
        member.set("number", this.number);
        member.set("simplename", baseData.getSimpleName());
        member.set("name", this.name);
        DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
        SaveServiceHelper.save(new DynamicObject[]{member});
        return member;
    }

    /**
     * Reads the last row of the name history, so the entity must already have at least one. A
     * rename on the same day as that row overwrites it. Otherwise the row expires the day before
     * today and a new row with the next seq starts today: a row that took effect three days ago
     * expires yesterday. If the last row takes effect after today, its expiry is held at its own
     * effective date.
     */
    private void updateNameRecord(String entityName, DynamicObject entity, String oldName) {
        DynamicObjectCollection record = entity.getDynamicObjectCollection("namechangerds");
        DynamicObject lastRecord = record.get(record.size() - 1);
        Date lastEffDate = lastRecord.getDate("nameeffdate");
        Date effDate = TimeServiceHelper.today();
        if (DateTimeUtils.dayEquals(effDate, lastEffDate)) { // 上次修改日期等于当前日期，直接更新上一条记录
            lastRecord.set("namerds", this.name);
            lastRecord.set("simplenamerds", baseData.getSimpleName());
            lastRecord.set("namemodifier", RequestContext.get().getCurrUserId());
            lastRecord.set("namemodifytime", TimeServiceHelper.now());
        } else { // 否则，修改上一条记录的失效日期，新增一条记录
            Date expDate = DateTimeUtils.getDayBefore(effDate);
            if (expDate.before(lastEffDate)) {
                expDate = lastEffDate;
            }
            lastRecord.set("nameexpdate", expDate);
            DynamicObject newRecord = new DynamicObject(lastRecord.getDynamicObjectType());
            newRecord.set("namerds", this.name);
            newRecord.set("simplenamerds", baseData.getSimpleName());
            newRecord.set("nameeffdate", effDate);
            newRecord.set("namemodifier", RequestContext.get().getCurrUserId());
            newRecord.set("namemodifytime", TimeServiceHelper.now());
            newRecord.set("seq", lastRecord.getInt("seq") + 1);
            record.add(newRecord);
        }
        SaveServiceHelper.save(new DynamicObject[]{entity});
        syncShareNode(entityName, entity.getLong("id"), record, oldName);
    }

    /**
     * 替换名称之后，同步对应的共享节点
     *
     * @param entityName
     * @param copyFrom
     * @param storageRecord
     */
    private void syncShareNode(String entityName, long copyFrom, DynamicObjectCollection storageRecord, String oldName) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", number));
        filter.and(new QFilter("copyfrom", "=", copyFrom));

        Set<Long> shareNodeIds = QueryServiceHelper.query(entityName, "id", new QFilter[]{filter})
                .stream().map(s -> s.getLong("id")).collect(Collectors.toSet());

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> nodes = new ArrayList<>(shareNodeIds.size());
        shareNodeIds.forEach(id -> {
            DynamicObject node = BusinessDataReader.loadSingle(id, dataEntityType);
            String shareName = node.getString("name");
            // 共享节点名称如果等于共享源节点名称，则名称也需要变更，否则名称不需要变更.
            if (shareName.equals(oldName)) {
                node.set("name", name);
                node.set("simplename", baseData.getSimpleName());
                node.set("modifytime", TimeServiceHelper.now());
                DynamicObjectCollection nameRecords = new DynamicObjectCollection();
                // Each history row goes through OrmUtils.clone into a new collection instead of
                // adding the source's row objects themselves.
                storageRecord.forEach(s -> nameRecords.add((DynamicObject) OrmUtils.clone(s, true, true)));
                node.set("namechangerds", nameRecords);
                nodes.add(node);
            }
        });
        if (!nodes.isEmpty()) {
            SaveServiceHelper.save(nodes.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Tries three parents in order, each limited to the configured scheme: first the configured
     * parent member if it is a non-shared node, then the node whose number is the org's structural
     * parent, and last a member whose parent number is "Entity".
     */
    private DynamicObject getEntityParent() {
        DynamicObject parent;
        if (StringUtils.isNotEmpty(member)) {
            QFilter filter = getQFilter();
            filter.and(new QFilter("cslscheme", "=", cslscheme));
            filter.and(new QFilter("number", "=", member));
            filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
            parent = QueryServiceHelper.queryOne("bcm_entitymembertree", PARENT_FIELDS,
                    new QFilter[]{filter});
            if (Objects.nonNull(parent)) {
                return parent;
            }
        }

        // 依据基础资料公司结构获取父级成员
        String parentNumber = getOrgParentNumber();
        if (StringUtils.isNotEmpty(parentNumber)) {
            QFilter pFilter = getQFilter(parentNumber);
            pFilter.and(new QFilter("cslscheme", "=", cslscheme));
            parent = QueryServiceHelper.queryOne("bcm_entitymembertree", PARENT_FIELDS,
                new QFilter[]{pFilter});
            if (Objects.nonNull(parent)) {
                return parent;
            }
        }
        QFilter filter = getQFilter();
        filter.and(new QFilter("parent.number", "=", "Entity"));
        filter.and(new QFilter("cslscheme", "=", cslscheme));
        return QueryServiceHelper.queryOne("bcm_entitymembertree", PARENT_FIELDS,
                new QFilter[]{filter});
    }

    /**
     * Tries three parents in order: first the configured parent member if it is a non-shared node,
     * then the node numbered like the base account's own parent, and last the "Account" root
     * member.
     */
    private DynamicObject getAccountParent(DynamicObject account) {
        DynamicObject parent;
        if (StringUtils.isNotEmpty(member)) {
            QFilter filter = getQFilter();
            filter.and(new QFilter("number", "=", member));
            filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
            parent = QueryServiceHelper.queryOne("bcm_accountmembertree", PARENT_FIELDS,
                    new QFilter[]{filter});
            if (Objects.nonNull(parent)) {
                return parent;
            }
        }
        // 基础科目结构获取父级成员
        String parentNumber = account.getString("parent.number");
        if (StringUtils.isNotEmpty(parentNumber)) {
            QFilter pFilter = getQFilter(parentNumber);
            parent = QueryServiceHelper.queryOne("bcm_accountmembertree", PARENT_FIELDS,
                    new QFilter[]{pFilter});
            if (Objects.nonNull(parent)) {
                return parent;
            }
        }
        QFilter filter = getQFilter();
        filter.and(new QFilter("number", "=", "Account"));
        return QueryServiceHelper.queryOne("bcm_accountmembertree", PARENT_FIELDS,
                new QFilter[]{filter});
    }

    /**
     * The thread cache keyed by model number and parent id avoids requerying: the first call reads
     * the highest dseq under the parent (0 if none), and each later call in the same thread adds
     * one. For example, a highest dseq of 7 yields 8 and then 9.
     */
    private int getNextSeq(String entityName, long modelId, long parentId) {
        String key = "getNextSeq|" + modelNum + "|" + parentId;
        int cacheSeq = ThreadCache.get(key, () -> {
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(new QFilter("parent", "=", parentId));
            DynamicObjectCollection dcs = QueryServiceHelper.query(entityName, "dseq", new QFilter[]{filter},
                    "dseq desc", 1);
            return dcs.isEmpty() ? 0 : dcs.get(0).getInt("dseq");
        });
        cacheSeq++;
        ThreadCache.put(key, cacheSeq);
        return cacheSeq;
    }

    /**
     * Matches confirmed, non-shared members of this model and dimension with the given number.
     */
    private QFilter getQFilter(String number) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", dimension));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("number", "=", number));
        filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));

        return filter;
    }

    /**
     * Same model, dimension and status filter, but without the number and storage type conditions;
     * callers add their own.
     */
    private QFilter getQFilter() {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", dimension));
        filter.and(new QFilter("status", "=", "C"));

        return filter;
    }

    /**
     * The parent is loaded only while it still has isleaf "1", so a parent already marked as
     * non-leaf is not saved again.
     */
    private void resetParentIsleaf(String entityName, long pid) {
        QFilter idFilter = new QFilter("id", "=", pid);
        QFilter filter = new QFilter("isleaf", "=", "1");
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(entityName, "isleaf",
                new QFilter[]{idFilter, filter});
        if (Objects.nonNull(parent)) {
            parent.set("isleaf", "0");
            SaveServiceHelper.save(new DynamicObject[]{parent});
        }
    }

    /**
     * Writes one BASE_DATA_IMPORT log entry; creations pass a null before-name and renames pass
     * the old name.
     */
    private void modifyLog(long modelId, long dimension, String number, String beforeName, String name) {
        DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(modelId, dimension, null, number, name,
                DimMemberOperateTypeEnum.BASE_DATA_IMPORT.getValue(),
                DimMemberOperateTypeEnum.BASE_DATA_IMPORT.getName(), beforeName,
                name, RequestContext.get().getCurrUserId(),
                1,
                RequestContext.get().getLoginIP());
        SaveDimMemberHelper.batchInsertDimMemberModifyLog(Collections.singletonList(modifyLog));
    }

    /**
     * Returns the first non-empty parent number found in the org's structure rows. If none is
     * found, it returns the last row's value or null, and the caller treats both as no parent.
     */
    private String getOrgParentNumber() {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bos_org");
        DynamicObject parentObj = BusinessDataServiceHelper.loadSingle(baseData.getBaseDataId(),
                dataEntityType);
        DynamicObjectCollection docs = (DynamicObjectCollection) parentObj.get("structure");
        String parentNumber = null;
        for (DynamicObject dynamicObject : docs) {
            parentNumber = dynamicObject.getString("viewparent.number");
            if (StringUtils.isNotEmpty(parentNumber)) {
                return parentNumber;
            }
        }
        return parentNumber;
    }

    /**
     * Caches the org's accounting-system currency row for the current thread, keyed by org id, so
     * repeated lookups for one org hit the database once.
     */
    private DynamicObject getOrgDefaultCur(long baseOrgId) {
        return ThreadCache.get("getOrgDefaultCur|" + baseOrgId, () -> BusinessDataServiceHelper.loadSingle(
            "bd_accountingsys_base", "basecurrrency",
            new QFilter[]{new QFilter("baseacctorg.id", "=", baseOrgId)}));
    }

    /**
     * Turns the stored JSON condition into a QFilter against the given entity type. With no filter
     * condition, or when the builder produces no filter, "1=1" is returned, so the caller's check
     * reduces to the id match alone.
     */
    private QFilter getCondition(String entityName, String condition){
        FlexBDValueCondition flexCondition =  SerializationUtils.fromJsonString(condition, FlexBDValueCondition.class);
        FilterCondition fc = flexCondition.getFilterCondition();
        if (fc != null) {
            FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(entityName), fc, true);
            filterBuilder.buildFilter(true);
            if(filterBuilder.getQFilter() != null){
                return filterBuilder.getQFilter();
            }
        }
        return QFilter.of("1=1");
    }
}
