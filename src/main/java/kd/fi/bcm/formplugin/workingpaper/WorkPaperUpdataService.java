/*
 * Marks a working-paper template as new format: a stored old-format flag is cleared and saved, the
 * model's cached copy of the template is dropped, and the in-memory model is updated.
 */
package kd.fi.bcm.formplugin.workingpaper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * 工作底稿模板的升级：旧格式的模板在底稿中打开时记为新格式，并清除其模板模型缓存
 */
public class WorkPaperUpdataService {

    private WorkPaperUpdataService() {
    }

    public static void updateWorkPaperTemplate(TemplateModel template) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(template.getId(), "bcm_templateentity", "id,isoldtemplate");
        if (row != null && row.getBoolean("isoldtemplate")) {
            row.set("isoldtemplate", false);
            SaveServiceHelper.save(new DynamicObject[]{row});
            // The cache is dropped only after the save, so the next load of the template reads the
            // cleared flag.
            TemplateServiceHelper.removeTemplateModelCacheByIds(template.getModelId(), new Object[]{template.getId()});
        }
        // This is set even when no row is found or the row was already new format.
        template.setIsOldTemplate(false);
    }
}
