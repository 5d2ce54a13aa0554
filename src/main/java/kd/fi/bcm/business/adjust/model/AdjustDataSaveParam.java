/*
 * Wraps the option map returned by the save dialog.
 */
package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 分录入库对话框(bcm_adjust_save)返回的入库选项，原样交给分录服务
 */
public class AdjustDataSaveParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Created empty for each instance. getOptions returns this same map, so callers fill it in
     * place.
     */
    private final Map<String, Object> options = new HashMap<>(4);

    public Map<String, Object> getOptions() {
        return options;
    }
}
