/*
 * Keeps the default viewpoint dimensions for a new template in the page cache between two steps.
 * setDefaultValue queries the model's dimensions in dseq order, takes each one's root member, and
 * stores the list as JSON. fillBack2TemplateModel later reads that JSON and adds a viewpoint entry
 * for each dimension not yet placed on the template. setDefaultValue must therefore have run
 * earlier on the page whose cache the plugin reads.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;

/**
 * 新建模板的默认维度设置
 */
public class TemplateDimSettingUtil {

    /** 页面缓存中默认维度设置的键 */
    private static final String KEY_DEFAULT_DIMS = "template_default_dims";

    private TemplateDimSettingUtil() {
    }

    /**
     * 新建模板的默认维度设置：体系的各维度（按维度顺序）放在视点上，成员取维度的根成员，存在页面缓存中；
     * 从底稿新建时组织维度由底稿切换，不放在视点上
     */
    public static void setDefaultValue(AbstractTemplateBasePlugin plugin, TemplateModel template, IFormView view, boolean fromWP) {
        List<Map<String, Object>> dims = new ArrayList<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,name,membermodel",
                new QFilter[]{new QFilter("model", "=", template.getModelId())}, "dseq")) {
            if (fromWP && DimTypesEnum.ENTITY.getNumber().equals(dim.getString("number"))) {
                continue;
            }
            // The root is the member with parent 0 in the dimension's own member entity
            // (membermodel); a dimension without one is left out of the defaults.
            DynamicObject root = QueryServiceHelper.queryOne(dim.getString("membermodel"), "id,number,name",
                    new QFilter[]{new QFilter("dimension", "=", dim.getLong("id")), new QFilter("parent", "=", 0L)});
            if (root == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("dimid", dim.getLong("id"));
            item.put("dimnumber", dim.getString("number"));
            item.put("dimname", dim.getString("name"));
            item.put("memberid", root.getLong("id"));
            item.put("membernumber", root.getString("number"));
            item.put("membername", root.getString("name"));
            dims.add(item);
        }
        // Overwrites any defaults stored earlier under the same key.
        view.getPageCache().put(KEY_DEFAULT_DIMS, JSON.toJSONString(dims));
    }

    /**
     * 把页面缓存中的默认维度设置写回模板的视点维度；模板上已经放了（视点、页面、过滤）的维度不再放
     */
    public static void fillBack2TemplateModel(AbstractTemplateBasePlugin plugin, TemplateModel template, boolean fromWP) {
        // With nothing cached, the template is left unchanged.
        String cached = plugin.getPageCache().get(KEY_DEFAULT_DIMS);
        if (cached == null) {
            return;
        }
        Set<String> placed = new HashSet<>(16);
        List<BaseEntry> entries = new ArrayList<>(template.getViewPointDimensionEntries());
        entries.addAll(template.getPageDimensionEntries());
        entries.addAll(template.getFilterDimensionEntries());
        entries.forEach(e -> placed.add(e.getDimension().getNumber()));
        for (Object o : JSON.parseArray(cached)) {
            JSONObject item = (JSONObject) o;
            // Set.add returns false when the number is already placed; adding it here also stops a
            // repeated number in the cached list from producing two entries.
            if (!placed.add(item.getString("dimnumber"))) {
                continue;
            }
            // Ids are read with getLongValue, so a missing id becomes 0.
            Dimension dim = new Dimension(item.getLongValue("dimid"), item.getString("dimnumber"), item.getString("dimname"));
            Member member = new Member(item.getLongValue("memberid"), item.getString("membernumber"), item.getString("membername"));
            member.setDimension(dim);
            // Entries are appended after the existing viewpoint entries, in the cached dseq order,
            // changing the template in place.
            template.getViewPointDimensionEntries().add(new ViewPointDimensionEntry(dim, member));
        }
    }

    /** 成员(id、编码、名称)，按成员的对象 */
    public static Member convertDynaObj2Member(DynamicObject member) {
        return new Member(member.getLong("id"), member.getString("number"), member.getString("name"));
    }

    /** 成员(id、编码、名称)，按成员树节点；entityNumber 为成员实体 */
    public static Member convertMemberTree2Member(kd.fi.bcm.common.cache.IDNumberTreeNode node, String entityNumber) {
        return new Member(node.getId(), node.getNumber(), node.getName());
    }
}
