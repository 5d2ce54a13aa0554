/*
 * Collects the sequence member numbers for the floating base points that run in one direction.
 * getSeqnumbers walks every position and base point, keeps those whose direction equals
 * directHoriz, and looks up each scope member of every sequence line in the model's member tree.
 * addLeaves then descends recursively and appends leaf numbers in tree order, skipping numbers
 * already listed.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * 序号成员：浮动行（列）上的序号维度线取其范围成员下的末级成员，按成员树顺序依次分给浮动出的各行（列）
 */
public class SeqLogicImpl {

    private final SpreadManager spread;
    /**
     * Used only to resolve the model number for member lookups.
     */
    private final long modelId;
    /**
     * Selects which base points count: true keeps horizontal ones, false keeps vertical ones.
     */
    private final boolean directHoriz;

    public SeqLogicImpl(SpreadManager spread, long modelId, boolean directHoriz) {
        this.spread = spread;
        this.modelId = modelId;
        this.directHoriz = directHoriz;
    }

    /** 表格中该方向浮动基点的序号维度线可用的序号成员编码（按成员树顺序，不重复） */
    public List<String> getSeqnumbers() {
        List<String> numbers = new ArrayList<>(16);
        // The model number is resolved once and reused for every lookup.
        String modelNum = MemberReader.findModelNumberById(modelId);
        for (PositionInfo position : spread.getPositionInfos()) {
            for (BasePointInfo bp : position.getBasePoints()) {
                if (bp.isDirectHoriz() != directHoriz) {
                    continue;
                }
                for (BasePointInnerLineInfo line : bp.getBasePointInnerLineInfo()) {
                    if (!line.isSeq()) {
                        continue;
                    }
                    // Each scope member is looked up by its dimension number and its member
                    // number.
                    line.getDynaMembScopes().forEach(scope -> {
                        IDimMember member = scope.getMember();
                        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, member.getDimension().getNumber(), member.getNumber());
                        addLeaves(node, numbers);
                    });
                }
            }
        }
        return numbers;
    }

    private static void addLeaves(IDNumberTreeNode node, List<String> numbers) {
        // A null or not-found node adds nothing, so an unknown scope member is skipped without
        // error.
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            return;
        }
        // A node with null or empty children counts as a leaf. If scopes A (leaves 1, 2) and B
        // (leaves 2, 3) overlap, the result is [1, 2, 3] because each number keeps its first
        // position.
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            if (!numbers.contains(node.getNumber())) {
                numbers.add(node.getNumber());
            }
            return;
        }
        // Children are visited in list order, which gives the tree order of the result.
        node.getChildren().forEach(child -> addLeaves(child, numbers));
    }
}
