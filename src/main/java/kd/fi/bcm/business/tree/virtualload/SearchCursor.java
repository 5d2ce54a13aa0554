/*
 * Cycles through the node ids of search hits in both directions and remembers the id it last moved
 * away from.
 */
package kd.fi.bcm.business.tree.virtualload;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 树搜索结果游标：依次取下一个/上一个结果节点(到头后循环)，记住上一次定位的节点以便取消其高亮
 */
public class SearchCursor implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> items = new ArrayList<>(16);
    /**
     * -1 means no hit has been returned yet.
     */
    private int index = -1;
    private String prevNodeId;

    public void addSearchItem(String nodeId) {
        items.add(nodeId);
    }

    public String next() {
        return move(1);
    }

    public String prev() {
        return move(-1);
    }

    private String move(int step) {
        if (items.isEmpty()) {
            return null;
        }
        // Captured before the move, so it holds the node that was shown before this call.
        prevNodeId = index < 0 ? null : items.get(index);
        // Adding the size keeps the index non-negative when moving back. With 3 items, next from
        // index 2 gives 0, and a first prev from -1 gives ((-2 % 3) + 3) % 3 = 1.
        index = ((index + step) % items.size() + items.size()) % items.size();
        return items.get(index);
    }

    public String getPrevNodeId() {
        return prevNodeId;
    }
}
