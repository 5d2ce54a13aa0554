/*
 * Supplies the form behaviour for editing a dimension mapping. Every type gets the same
 * TypeStrategy, which differs only in whether the one-to-one limits apply. The strategy makes sure
 * the target and source entries have a row, shows stored default members as comma-joined numbers,
 * and writes defaults picked in a child page into the focused entry row. Before saving it checks
 * both entries, and afterwards it returns the saved mapping's primary key to the parent page.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * 按映射类型取策略。类型“1”为一对一映射：目标、源各一个维度；其他类型可有多个目标/源维度。
 */
public class DimMappingTypeStrategyFactory {

    private static final String TARG = "isdimmaptargentry";
    private static final String SRC = "isdimmapsrcentry";

    private DimMappingTypeStrategyFactory() {
    }

    public static DimMappingTypeStrategy getInstance(String mappedType) {
        // Type 1, null or empty means one-to-one; any other value, such as 2 or 3, allows several
        // target and source rows. Each call creates a new strategy.
        return new TypeStrategy("1".equals(mappedType) || mappedType == null || mappedType.isEmpty());
    }

    private static class TypeStrategy implements DimMappingTypeStrategy {

        private final boolean oneToOne;

        TypeStrategy(boolean oneToOne) {
            this.oneToOne = oneToOne;
        }

        @Override
        public void dimTypeChanged(IFormView view, IDataModel model) {
            for (String entry : new String[]{TARG, SRC}) {
                // A row is added only when an entry is empty, so switching type never removes
                // existing rows.
                if (model.getEntryRowCount(entry) == 0) {
                    model.createNewEntryRow(entry);
                }
            }
        }

        @Override
        public void fillData(IDataModel model, DynamicObject data) {
            DynamicObjectCollection targ = data.getDynamicObjectCollection(TARG);
            // Row i of the display field matches row i of the entry, and defaults show as numbers
            // joined by commas, such as A,B.
            for (int i = 0; i < targ.size(); i++) {
                model.setValue("tagdimdefvalue", join(targ.get(i).getDynamicObjectCollection("isdimmaptargdefval"), "targetmemnum"), i);
            }
            DynamicObjectCollection src = data.getDynamicObjectCollection(SRC);
            for (int i = 0; i < src.size(); i++) {
                model.setValue("srcdimdefvalue", join(src.get(i).getDynamicObjectCollection("isdimmapsrcdefval"), "soucememnum"), i);
            }
        }

        private static String join(DynamicObjectCollection rows, String field) {
            List<String> numbers = new ArrayList<>(rows.size());
            rows.forEach(r -> numbers.add(r.getString(field)));
            return String.join(",", numbers);
        }

        /** 目标缺省值来自成员列表（选中行），源缺省值来自多选页面（成员编码） */
        @Override
        public void closeCallBack(IFormView view, IDataModel model, ClosedCallBackEvent event) {
            // A picker closed with no result returns null and leaves the defaults unchanged.
            Object data = event.getReturnData();
            if (data == null) {
                return;
            }
            // The type of the return value tells the side: a ListSelectedRowCollection comes from
            // the target member list, and anything else is a source selection.
            boolean target = data instanceof ListSelectedRowCollection;
            String entry = target ? TARG : SRC;
            // A negative focus row is raised to 0, so the defaults then go to the first entry row.
            int row = Math.max(0, ((EntryGrid) view.getControl(entry)).getEntryState().getFocusRow());
            DynamicObjectCollection defs = model.getEntryEntity(entry).get(row)
                    .getDynamicObjectCollection(target ? "isdimmaptargdefval" : "isdimmapsrcdefval");
            // Old defaults are replaced, not merged.
            defs.clear();
            List<String> numbers = new ArrayList<>();
            if (target) {
                for (ListSelectedRow selected : (ListSelectedRowCollection) data) {
                    DynamicObject def = defs.addNew();
                    def.set("tagmemb", selected.getPrimaryKeyValue());
                    def.set("targetmemnum", selected.getNumber());
                    numbers.add(selected.getNumber());
                }
            } else {
                // A source result may be a collection, an array or a comma-separated string; for
                // example, "A,B" becomes two default rows, A and B.
                Collection<?> values = data instanceof Collection ? (Collection<?>) data
                        : data instanceof Object[] ? Arrays.asList((Object[]) data) : Arrays.asList(String.valueOf(data).split(","));
                for (Object value : values) {
                    defs.addNew().set("soucememnum", String.valueOf(value));
                    numbers.add(String.valueOf(value));
                }
            }
            // The display field is rebuilt from the same numbers, so it matches the default
            // subentry.
            model.setValue(target ? "tagdimdefvalue" : "srcdimdefvalue", String.join(",", numbers), row);
        }

        @Override
        public boolean validateSave(IFormView view, IDataModel model) {
            String error = null;
            int targ = model.getEntryRowCount(TARG);
            int src = model.getEntryRowCount(SRC);
            // Checking stops at the first problem, in this order: an empty entry, too many rows
            // for one-to-one, the first target row without a dimension, then the first source row
            // without one. Row numbers in the messages are 1-based.
            if (targ == 0 || src == 0) {
                error = ResManager.loadKDString("请设置目标维度和源维度。", "DimMappingTypeStrategy_0", "fi-bcm-business");
            } else if (oneToOne && (targ > 1 || src > 1)) {
                error = ResManager.loadKDString("一对一映射只能有一个目标维度和一个源维度。", "DimMappingTypeStrategy_1", "fi-bcm-business");
            } else {
                for (int i = 0; i < targ && error == null; i++) {
                    if (model.getValue("tagdimension", i) == null) {
                        error = String.format(ResManager.loadKDString("目标维度第%s行未选择维度。", "DimMappingTypeStrategy_2", "fi-bcm-business"), i + 1);
                    }
                }
                for (int i = 0; i < src && error == null; i++) {
                    if (model.getValue("srcdimension", i) == null) {
                        error = String.format(ResManager.loadKDString("源维度第%s行未选择维度。", "DimMappingTypeStrategy_3", "fi-bcm-business"), i + 1);
                    }
                }
            }
            if (error != null) {
                view.showErrorNotification(error);
                return false;
            }
            return true;
        }

        @Override
        public void closePage(IFormView view, IDataModel model) {
            // Only the primary key of the edited mapping is passed to the parent page.
            view.returnDataToParent(model.getDataEntity().getPkValue());
        }
    }
}
