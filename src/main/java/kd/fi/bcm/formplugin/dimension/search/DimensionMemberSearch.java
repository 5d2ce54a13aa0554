/*
 * The constructor scans the members once and keeps, in array order, each member whose value in any
 * listed field contains the search text ignoring case. A cursor starts before the first result.
 * setSearchAtFindListIndex moves it, doSearch turns the current result into a tree-entry row index
 * by id, and expandSearchedMemberRow selects that row. The cursor must be moved before doSearch is
 * called, because at -1 doSearch returns -1.
 */
package kd.fi.bcm.formplugin.dimension.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 维度成员搜索：显示属性中含有搜索文本(不分大小写)的成员依次为查找结果，上一个(-1)/下一个(1)在结果中移动，
 * 再在树形分录中找到并选中当前结果所在的行
 */
public class DimensionMemberSearch {

    /**
     * Search results in member order, each member at most once.
     */
    private final List<DynamicObject> found = new ArrayList<>(16);
    /**
     * -1 means no current result; otherwise the value is a position in found.
     */
    private int findListIndex = -1;

    public DimensionMemberSearch(DynamicObject[] members, List<String> entryFields, String searchText, String formId) {
        // 搜索内容为搜索事件的 JSON，按其中的搜索文本查找
        String text = searchText == null ? "" : JSON.parseObject(searchText).getString("text").toLowerCase(Locale.ENGLISH);
        for (DynamicObject member : members) {
            for (String field : entryFields) {
                // A field missing from the member's type counts as null instead of being read.
                Object value = member.getDynamicObjectType().getProperties().containsKey(field) ? member.get(field) : null;
                if (value != null && value.toString().toLowerCase(Locale.ENGLISH).contains(text)) {
                    found.add(member);
                    // Stops at the first matching field so the member is added only once.
                    break;
                }
            }
        }
    }

    /**
     * Resets to before the first result, so the next forward move lands on result 0.
     */
    public void reSetFindListIndex() {
        findListIndex = -1;
    }

    /**
     * 按方向移动到下一个结果；没有更多结果时返回提示，位置不变
     */
    public String setSearchAtFindListIndex(int searchType) {
        if (found.isEmpty()) {
            return ResManager.loadKDString("暂无相关数据。", "DimensionDisplayList_131", "fi-bcm-formplugin");
        }
        // Any negative searchType moves back and zero or positive moves forward; for example, at
        // position 0 with -1, next is -1, so the cursor stays and the first-result message is
        // returned.
        int next = findListIndex + (searchType < 0 ? -1 : 1);
        if (next < 0) {
            return ResManager.loadKDString("已经是第一个。", "DimensionMemberSearch_0", "fi-bcm-formplugin");
        }
        if (next >= found.size()) {
            return ResManager.loadKDString("已经是最后一个。", "DimensionMemberSearch_1", "fi-bcm-formplugin");
        }
        findListIndex = next;
        // An empty string tells the caller the move succeeded.
        return "";
    }

    /**
     * 当前结果在分录中的行号(按 id 找)，不在分录中为 -1
     */
    public int doSearch(AbstractFormDataModel model, List<String> properties, String entryKey) {
        if (findListIndex < 0 || findListIndex >= found.size()) {
            return -1;
        }
        long id = found.get(findListIndex).getLong("id");
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            // Compares the result's id with each row's id as longs, scanning linearly.
            if (rows.get(i).getLong("id") == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 选中并聚焦结果行
     */
    public void expandSearchedMemberRow(AbstractFormPlugin plugin, IDataModel model, String entryKey, int focusRowIndex) {
        TreeEntryGrid grid = plugin.getView().getControl(entryKey);
        // Nothing happens when the control is not found on the view.
        if (grid != null) {
            // Expands the row's node before selecting it.
            grid.expandOne(focusRowIndex);
            grid.selectRows(new int[]{focusRowIndex}, focusRowIndex);
        }
    }
}
