/*
 * Reads and writes the single shareholding query parameter record of a model, always loaded by a
 * model filter with the FIELDS list. saveParamData loads or creates that record and copies eight
 * switch values onto it without saving. doSave persists whatever its supplier returns, so saving
 * is a separate step from filling in the switches. checkShareholderHasEntityPerm resolves a
 * shareholder number to an entity member and throws when the current user lacks permission on that
 * member.
 */
package kd.fi.bcm.business.invest.helper;

import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 持股关系查询参数(bcm_invrelaparam，每个体系一条)
 */
public class InvRelationSetHelper {

    public static final String ENTITY = "bcm_invrelaparam";

    private static final String FIELDS = "id,model,directeown,indireownsum,indireownmul,inshareeown,intrashareeown,"
            + "showinvalidentity,supportruleexc,includesameparent,totalscore,accuracy";

    private InvRelationSetHelper() {
    }

    /**
     * 体系的参数对象交给 consumer；尚未保存过参数时传 null
     */
    public static void consumeBy(Long modelId, Consumer<DynamicObject> consumer) {
        consumer.accept(load(modelId));
    }

    public static void doSave(long modelId, Supplier<DynamicObject> supplier) {
        DynamicObject param = supplier.get();
        // A null supplier result is skipped, so a supplier can cancel the save by returning null.
        if (param != null) {
            SaveServiceHelper.save(new DynamicObject[]{param});
        }
    }

    /**
     * 取(或新建)体系的参数对象并写入各开关，由调用方保存
     */
    public static DynamicObject saveParamData(long modelId, Boolean directeown, Boolean indireownsum, Boolean indireownmul,
            Boolean inshareeown, Boolean intrashareeown, Boolean showinvalidentity, Boolean supportruleexc,
            Boolean includesameparent) {
        DynamicObject param = load(modelId);
        // On the first save for a model, a new object is created and bound to the model id, which
        // becomes the load key for later calls.
        if (param == null) {
            param = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            param.set("model", modelId);
        }
        // Boolean.TRUE.equals maps null to false, so an omitted switch is stored as false rather
        // than left at its previous value.
        param.set("directeown", Boolean.TRUE.equals(directeown));
        param.set("indireownsum", Boolean.TRUE.equals(indireownsum));
        param.set("indireownmul", Boolean.TRUE.equals(indireownmul));
        param.set("inshareeown", Boolean.TRUE.equals(inshareeown));
        param.set("intrashareeown", Boolean.TRUE.equals(intrashareeown));
        param.set("showinvalidentity", Boolean.TRUE.equals(showinvalidentity));
        param.set("supportruleexc", Boolean.TRUE.equals(supportruleexc));
        param.set("includesameparent", Boolean.TRUE.equals(includesameparent));
        return param;
    }

    /**
     * 股东(内部往来公司成员)对应的组织必须有权限，否则抛出业务异常
     */
    public static void checkShareholderHasEntityPerm(long modelId, String shareholderNumber) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode entity = MemberReader.findEntityMemberByNum(modelNumber, shareholderNumber);
        // An unknown shareholder number, whether it yields null or the NotFoundTreeNode marker,
        // passes silently; only a resolved member is permission-checked.
        if (entity == null || IDNumberTreeNode.NotFoundTreeNode.equals(entity)) {
            return;
        }
        // Permission is looked up with the model's entity dimension id together with the member
        // id.
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
        if (PermissionServiceImpl.getInstance(modelId).hasNoPerm(dimensionId, entity.getId())) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前用户没有组织“%s”的权限，不能选为投资单位。",
                    "InvRelationSetHelper_0", "fi-bcm-business"), shareholderNumber));
        }
    }

    private static DynamicObject load(Long modelId) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, new QFilter[]{new QFilter("model", "=", modelId)});
    }
}
