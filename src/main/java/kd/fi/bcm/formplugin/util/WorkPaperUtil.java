/*
 * Shared work paper helpers. They map a display type to the displayProp of the organisation
 * control, read the user's saved display type from the user-select config JSON for a model, and
 * collect dimension-to-member numbers from a SpreadManager's viewpoint and page domains.
 */
package kd.fi.bcm.formplugin.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * 工作底稿界面的公共处理：组织的显示方式、表格的页面与视点维度成员
 */
public class WorkPaperUtil {

    /** 用户选择（bcm_userselect.config）中记录底稿组织显示方式的键 */
    private static final String ORG_DISPLAY_KEY = "wp_orgdisplay";
    /**
     * Key of the organisation F7 control whose metadata updateOrgDisplay changes.
     */
    private static final String ORG_FIELD = "bcm_entitymembertree";

    private WorkPaperUtil() {
    }

    /** 页面上组织字段按显示方式显示：编码、名称，或编码加名称 */
    public static void updateOrgDisplay(IFormView view, DimensionMemberDisplayTypeEnum displayType) {
        Map<String, Object> metadata = new HashMap<>(2);
        String displayProp;
        switch (displayType) {
            case NUMBER:
                displayProp = "number";
                break;
            case NAME:
                displayProp = "name";
                break;
            default:
                // Any other display type shows both values, as number,name.
                displayProp = "number,name";
                break;
        }
        metadata.put("displayProp", displayProp);
        view.updateControlMetadata(ORG_FIELD, metadata);
    }

    /** 用户在体系下记住的组织显示方式；没有记录时按名称显示 */
    public static DimensionMemberDisplayTypeEnum getOrgDisplayFromUserSelect(ApplicationTypeEnum application, long modelId) {
        DynamicObject select = UserSelectServiceHelper.getUserSelectDynamicObject(String.valueOf(modelId),
                String.valueOf(RequestContext.get().getCurrUserId()), "config", application);
        // No saved record, an empty config, a missing key, or an index with no matching enum all
        // fall back to NAME.
        String config = select == null ? null : select.getString("config");
        if (config != null && !config.isEmpty()) {
            JSONObject json = JSON.parseObject(config);
            // The key holds the enum index, turned back into a type by getEnumByIndex.
            if (json.getInteger(ORG_DISPLAY_KEY) != null) {
                DimensionMemberDisplayTypeEnum type = DimensionMemberDisplayTypeEnum.getEnumByIndex(json.getInteger(ORG_DISPLAY_KEY));
                if (type != null) {
                    return type;
                }
            }
        }
        return DimensionMemberDisplayTypeEnum.NAME;
    }

    /** 表格页面维度与视点维度的成员：维度编码 -> 成员编码（视点维度在前，页面维度覆盖之） */
    public static Map<String, String> getPageViewMember(SpreadManager sm) {
        Map<String, String> members = new LinkedHashMap<>(16);
        // Viewpoint members go in first; a page member of the same dimension then replaces the
        // value, while the key keeps its first position in the LinkedHashMap. For example,
        // viewpoint Entity=A and page Entity=B give Entity=B in first place.
        for (IDimMember m : sm.getFilter().getViewPointDomain().getAllMembers()) {
            members.put(m.getDimension().getNumber(), m.getNumber());
        }
        for (IDimMember m : sm.getFilter().getPageDomain().getAllMembers()) {
            members.put(m.getDimension().getNumber(), m.getNumber());
        }
        return members;
    }
}
