/*
 * Import plugin for extension-dimension members, layered on the base dimension batch import.
 * setContext points the import at the extension member tree entity. initImportContext loads the
 * dimension from the extension dimension entity, using the dimensionId option, before the base
 * initialization runs. getCurrentModel reads the model from the modelid option. The assem hooks
 * copy extension fields from the import row, fill name and simple name from the member with the
 * same number, or copy a shared member's fields from its saved source row.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;

/**
 * 拓展维度成员引入：由拓展维度管理（bcm_extendsmanager）的“导入”打开，引入模板 bcm_extmemberimp，
 * 成员树为 bcm_structofextend、成员为 bcm_membofextend；体系与拓展维度取自引入选项 modelid、dimensionId，
 * 拓展维度在 bcm_dimension_ext 中。
 */
public class ExtEntityDimensionBatchImport extends AbstractDimensionBatchImport {

    private static final String EXT_MEMBER_TREE = "bcm_structofextend";
    private static final String EXT_MEMBER = "bcm_membofextend";
    private static final String EXT_DIMENSION = "bcm_dimension_ext";
    /**
     * 拓展字段成员从引入文件取的字段：数据类型、映射字段、分组类型
     */
    private static final String[] EXT_FIELDS = {"datatype", "fieldmapped", "grouptype"};

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        // super runs first, so the entity name it sets is then replaced.
        super.setContext(rc, ctx, startArgs);
        // 引入模板 bcm_extmemberimp 的成员树不是按名称替换得到的 bcm_extmembertree，而是 bcm_structofextend
        this.entityName = EXT_MEMBER_TREE;
        return this;
    }

    @Override
    public void initImportContext() {
        // 拓展维度不在 bcm_dimension 中，先从 bcm_dimension_ext 取出，基类便不再按 bcm_dimension 读取
        if (Objects.isNull(this.dimension)) {
            long importDimensionId = LongUtil.toLong(this.ctx.getOption().get("dimensionId"));
            // A missing or zero dimensionId skips the lookup and falls through to the exception
            // below.
            if (importDimensionId != 0L) {
                this.dimension = BusinessDataServiceHelper.loadSingleFromCache(EXT_DIMENSION, "id,number,name,membermodel",
                        (new QFilter("id", "=", importDimensionId)).toArray());
            }
            if (Objects.isNull(this.dimension)) {
                throw new KDBizException(ImportMsgUtils.specificDimensionFirst(), new Object[0]);
            }
            // dimensionId is taken from the loaded row; the member lookup in assemByBaseMember
            // filters on it.
            this.dimensionId = this.dimension.getLong("id");
        }
        // The base initialization runs only after the dimension is set, so it uses the extension
        // dimension.
        super.initImportContext();
    }

    @Override
    protected DynamicObject getCurrentModel() {
        long importModelId = LongUtil.toLong(this.ctx.getOption().get("modelid"));
        // A missing or zero modelid stops the import with an error instead of querying id 0.
        if (importModelId == 0L) {
            throw new KDBizException(ImportMsgUtils.specificModelFirst(), new Object[0]);
        }
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id,number,shownumber", (new QFilter("id", "=", importModelId)).toArray());
    }

    @Override
    public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
        super.assemBySpecialExcel(bill, memberTreeDy);
        Map<String, Object> data = bill.getData();
        for (String field : EXT_FIELDS) {
            // Only non-null cells are copied, so values already set by the base method stay when a
            // cell is blank.
            if (data.get(field) != null) {
                memberTreeDy.set(field, data.get(field));
            }
        }
        if (data.get("simplename") != null) {
            memberTreeDy.set("simplename", data.get("simplename"));
        }
    }

    @Override
    public void assemByBaseMember(DynamicObject memberTreeDy, String number) {
        // 取同维度下同编码的拓展维成员的名称与简称
        DynamicObject member = BusinessDataServiceHelper.loadSingleFromCache(EXT_MEMBER, "id,number,name,simplename",
                new QFilter[]{new QFilter("model", "=", this.modelId), new QFilter("dimension", "=", this.dimensionId),
                        new QFilter("number", "=", number)});
        // Without a member of the same model, dimension and number, the member, name and
        // simplename fields keep their current values.
        if (member != null) {
            memberTreeDy.set("member", member.getLong("id"));
            memberTreeDy.set("name", member.get("name"));
            memberTreeDy.set("simplename", member.get("simplename"));
        }
        // The modifier is set to the current user whether or not a member was found.
        memberTreeDy.set("modifier", RequestContext.get().getUserId());
    }

    @Override
    public void assemBySpecialExcelForShareMember(DynamicObject existingStoreData, DynamicObject memberTreeDy) {
        // 引用成员与被引用的成员同名、同字段；缓存中的成员只有部分字段，已保存的从库中整行读取
        DynamicObject source = BusinessDataServiceHelper.loadSingle(existingStoreData.getLong("id"), EXT_MEMBER_TREE);
        // When the source row cannot be loaded only the name is copied, and modifier is not set.
        if (source == null) {
            memberTreeDy.set("name", existingStoreData.get("name"));
            return;
        }
        memberTreeDy.set("name", source.get("name"));
        memberTreeDy.set("simplename", source.get("simplename"));
        memberTreeDy.set("member", source.get("member"));
        memberTreeDy.set("enumitem", source.get("enumitem"));
        for (String field : EXT_FIELDS) {
            // Unlike assemBySpecialExcel, null values are copied too, so the shared member matches
            // its source exactly.
            memberTreeDy.set(field, source.get(field));
        }
        memberTreeDy.set("modifier", RequestContext.get().getUserId());
    }

    @Override
    public String getMemberName() {
        return EXT_MEMBER;
    }
}
