/*
 * Maps a dimension number to its preset member tree. Only the period dimension has one; any other
 * number raises a business exception that names that number. The returned tree is new and empty,
 * so the caller must set its model and other fields before building or saving it.
 */
package kd.fi.bcm.business.dimension.predimensionhelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree;
import kd.fi.bcm.business.dimension.model.PeriodDimensionMemTree;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 预置维度的成员树模型
 */
public class DimensionXmlFactory {

    private DimensionXmlFactory() {
    }

    /** 维度的预置成员树（目前预置期间维度） */
    public static AbstractDimensionMemTree getXmlTreemodel(String dimNumber) {
        if (DimTypesEnum.PERIOD.getNumber().equals(dimNumber)) {
            return new PeriodDimensionMemTree();
        }
        throw new KDBizException(String.format(ResManager.loadKDString("维度%s没有预置成员。", "DimensionXmlFactory_0", "fi-bcm-business"), dimNumber));
    }
}
