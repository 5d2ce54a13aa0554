/*
 * Builds the text describing a cell's dimension intersection. For each entry of the cell-info map
 * except "cellvalue", the member is looked up by number in the model and its name is added when
 * found. The cell's own value is appended last, with no trailing newline.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Map;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 单元格的维度交叉信息：每个维度一行“维度编码：成员编码 成员名称”，最后是单元格的值
 */
public class AnalysisMemberUtil {

    private AnalysisMemberUtil() {
    }

    public static String analyMember(long modelId, Cell cell, SpreadManager sm, Map<String, String> cellInfo) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        StringBuilder msg = new StringBuilder();
        cellInfo.forEach((dim, member) -> {
            if ("cellvalue".equals(dim)) {
                return;
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dim, member);
            // An unknown member still gets a line, just without a name, for example "Entity：C99".
            String name = node == null || node == IDNumberTreeNode.NotFoundTreeNode ? "" : " " + node.getName();
            msg.append(dim).append("：").append(member).append(name).append('\n');
        });
        // A null cell value leaves the last line empty.
        msg.append(cell.getValue() == null ? "" : cell.getValue().toString());
        return msg.toString();
    }
}
