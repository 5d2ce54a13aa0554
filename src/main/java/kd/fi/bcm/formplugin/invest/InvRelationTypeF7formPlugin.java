/*
 * Serves a list picker for share-ratio relation types, split into a static tab and an optional
 * dynamic tab. afterCreateNewData builds the tabs, activates one and stores its category code
 * under "categorized" in the page cache. listboxClick rewrites that cache entry and refreshes the
 * list. setFilter reads the entry on each query to restrict rows to that category. The remaining
 * filters come from the form's custom parameters: the model, primary keys and extra per-tab
 * filters.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.formplugin.util.ReportListUtil;

import org.apache.commons.lang.BooleanUtils;

/**
 *  股比关系类型 F7 参照插件
 */
public class InvRelationTypeF7formPlugin extends AbstractListPlugin implements ListboxClickListener, PagerClickListener {


    /**
     * Hooks the tab listbox and the list pager to this plugin, so the tab-click and pager handlers
     * below receive events.
     */
    @Override
    public void registerListener(EventObject e) {
        Listbox listbox = this.getView().getControl("listboxap");
        listbox.addListboxClickListener(this);
        BillList billList = this.getView().getControl("billlistap");
        billList.addPagerClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String process = (String) this.getView().getFormShowParameter().getCustomParam("process");
        // The dynamic tab appears when the caller passes isShowChangeType as true, or when the
        // process parameter is a relation process; a missing flag counts as false.
        boolean isShowChangeType = BooleanUtils.isTrue((Boolean) this.getView().getFormShowParameter().getCustomParam("isShowChangeType")) ||
                (process != null && OrgRelaProcessMembPool.isRelaProcess(process));
        Listbox listbox = this.getView().getControl("listboxap");
        //添加静态/动态股比页签
        List<ListboxItem> listboxItems = new ArrayList<>();

        ListboxItem node = new ListboxItem();
        node.setId("relation_tab");
        node.setContent(ResManager.loadKDString("静态股比", "InvRelationTypeF7formPlugin_1", "fi-bcm-formplugin", new Object[0]));
        listboxItems.add(node);

        if (isShowChangeType) {
            node = new ListboxItem();
            node.setId("change_type_tab");
            node.setContent(ResManager.loadKDString("动态股比", "InvRelationTypeF7formPlugin_2", "fi-bcm-formplugin", new Object[0]));
            listboxItems.add(node);
        }

        listbox.addItems(listboxItems);
        // When the caller passes an existing type record, its category picks the starting tab;
        // otherwise the static tab is active and the relation code is cached.
        JSONObject invrelatypebase = (JSONObject) this.getView().getFormShowParameter().getCustomParam("invrelatypebase");
        if (Objects.nonNull(invrelatypebase)) {
            String categorized = invrelatypebase.getString("categorized");
            if (categorized.equals(InvRelationTypeConstant.CatalogEnum.change_type.getCode())) {
                listbox.activeItem("change_type_tab");
            } else {
                listbox.activeItem("relation_tab");
            }
            // The cached category is what setFilter reads, so it must be set before the list's
            // first query.
            this.getPageCache().put("categorized", categorized);
        } else {
            listbox.activeItem("relation_tab");
            this.getPageCache().put("categorized", InvRelationTypeConstant.CatalogEnum.relation.getCode());
        }
    }

    @Override
    public void listboxClick(ListboxEvent event) {
        BillList billList = this.getView().getControl("billlistap");
        // Going back to page one before refreshing keeps the newly chosen tab from opening on a
        // page index left over from the other tab.
        billList.setPageIndex(1);
        switch (event.getItemId()) {
            case "relation_tab":
                this.getPageCache().put("categorized", InvRelationTypeConstant.CatalogEnum.relation.getCode());
                billList.refresh();
                break;
            case "change_type_tab":
                this.getPageCache().put("categorized", InvRelationTypeConstant.CatalogEnum.change_type.getCode());
                billList.refresh();
                break;

        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Runs the base filter handling first, then appends this picker's own conditions to the
        // same filter list.
        setFilter(e.getQFilters());
    }

    /**
     * Always limits rows to the cached category and to enabled status. A non-empty pks parameter
     * restricts rows to those ids; otherwise rows are limited to the model parameter.
     */
    private void setFilter(List<QFilter> qFilters) {
        String categorized = this.getPageCache().get("categorized");
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        List<Long> pks = (List<Long>) param.getCustomParam("pks");
        qFilters.add(new QFilter("categorized", "=", categorized));
        qFilters.add(new QFilter("status", "=", InvRelationTypeConstant.StatusEnum.ENABLE.getCode()));
        if (CollectionUtil.isEmpty(pks)) {
            qFilters.add(new QFilter("model.id", "=", param.getCustomParam("model")));
        } else {
            qFilters.add(new QFilter("id", "in", pks));
        }
        // Takes changeTypeFilter on the dynamic tab and relationFilter otherwise. A JSONArray is
        // converted to one QFilter, a QFilter array is appended as is, and any other type is
        // ignored.
        Object filter = this.getView().getFormShowParameter().getCustomParam(InvRelationTypeConstant.CatalogEnum.change_type.getCode().equals(categorized) ? "changeTypeFilter" : "relationFilter");
        if (filter != null) {
            if (filter instanceof JSONArray) {
                qFilters.add(ReportListUtil.fromJsonArrayToQFilter((JSONArray) filter));
            } else if (filter instanceof QFilter[]) {
                Collections.addAll(qFilters, (QFilter[]) filter);
            }
        }
    }

    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {

    }
}
