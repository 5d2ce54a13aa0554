package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 调整抵销分录模型的工具
 */
public class AdjustModelUtil {

    /** 整张分录共用一个成员的维度；其余维度按行填写 */
    private static final List<String> COMMON_DIMS = Arrays.asList("Scenario", "Year", "Period", "Currency", "Process", "AuditTrail");

    private AdjustModelUtil() {
    }

    /**
     * 空表格的 json：一个 sheet1，行数 rowCount、列数 colCount
     */
    public static String getEmptyJson(int rowCount, int colCount) {
        return "{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":" + rowCount
                + ",\"columnCount\":" + colCount + "}}}";
    }

    /**
     * 分录已用到的最大分组号；没有分录数据时为 0
     */
    public static int getMaxGroupIndex(long adjustId) {
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query("bcm_rptadjustdata", "groupnum",
                new QFilter[]{new QFilter("adjust", "=", adjustId)})) {
            max = Math.max(max, row.getInt("groupnum"));
        }
        return max;
    }

    /**
     * 按体系维度补齐分录模型的公共维度与表格维度；公共维度中情景、财年、期间取分录头的成员
     */
    public static void fillBack2AdjustModel(AbstractFormPlugin plugin, AdjustModel am) {
        am.getCommDimensionEntries().clear();
        am.getSpreadDimensionEntries().clear();
        String modelNumber = MemberReader.findModelNumberById(am.getModelId());
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,name,membermodel",
                new QFilter[]{new QFilter("model", "=", am.getModelId())}, "dseq")) {
            Dimension dimension = new Dimension(dim.getLong("id"), dim.getString("number"), dim.getString("name"));
            dimension.setMemberEntityNumber(dim.getString("membermodel"));
            if (!COMMON_DIMS.contains(dimension.getNumber())) {
                am.getSpreadDimensionEntries().add(new CommDimensionEntry(dimension, null));
                continue;
            }
            long memberId = "Scenario".equals(dimension.getNumber()) ? am.getScenarioId()
                    : "Year".equals(dimension.getNumber()) ? am.getYearId()
                    : "Period".equals(dimension.getNumber()) ? am.getPeriodId() : 0L;
            Member member = null;
            if (memberId != 0L) {
                IDNumberTreeNode node = MemberReader.findMemberById(modelNumber, dimension.getMemberEntityNumber(), memberId);
                member = new Member(node.getId(), node.getNumber(), node.getName());
            }
            am.getCommDimensionEntries().add(new CommDimensionEntry(dimension, member));
        }
    }

    /**
     * 组织可用的业务类型(名称, 编码)：明细组织只有调整类(ADJUST*)，合并节点全部(抵销类要在合并节点上做)
     */
    public static List<Pair<LocaleString, String>> getBussinessType(long modelId, boolean isLeaf) {
        List<Pair<LocaleString, String>> types = new ArrayList<>(8);
        AdjustBusinessTypeUtil.getBizType(modelId).forEach((number, name) -> {
            if (!isLeaf || number.startsWith("ADJUST")) {
                types.add(Pair.onePair(new LocaleString(name), number));
            }
        });
        return types;
    }
}
