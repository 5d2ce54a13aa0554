/*
 * Maps an organization number to its currency number for one model by looking it up among the
 * cached entity members; a missing node or the NotFoundTreeNode sentinel gives null.
 */
package kd.fi.bcm.business.olap;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 组织的本位币（EC 折算）：组织编码 -> 该组织的币种编码，找不到组织时为 null
 */
public class OrgECTranSupplier implements IRelaMembSupplier<String, String> {

    private final long modelId;

    public OrgECTranSupplier(long modelId) {
        this.modelId = modelId;
    }

    @Override
    public String get(String orgNumber) {
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelId, orgNumber);
        return org == null || org == IDNumberTreeNode.NotFoundTreeNode ? null : org.getCurrency();
    }
}
