// Stand-in for the platform's FormShowParameter (kd.bos.form): what form to open, how, and with which custom params.
package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/**
 * Defaults to ADDNEW status, a shown title and a new OpenStyle. createFormShowParameter returns a
 * BaseShowParameter when the map's type is "base" or it holds pkId, copies formId and caption, and
 * merges customParams; its pkId then overwrites one inside customParams, so {pkId:5,
 * customParams:{pkId:7}} yields 5. setCustomParams adds to the current map, ignoring null, never
 * replacing it. getServiceAppId falls back to appId while unset.
 */
public class FormShowParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String formId;
    private String caption;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String rootPageId;
    private String appId;
    private String serviceAppId;
    private boolean showTitle = true;
    private boolean hasRight;
    private OperationStatus status = OperationStatus.ADDNEW;
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private FormConfig formConfig;
    private Map<String, Object> customParams = new HashMap<>();

    /** A parameter from a map: "formId", "type" ("base": a base-data form), "pkId", "caption", "customParams". */
    @SuppressWarnings("unchecked")
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p;
        if ("base".equals(map.get("type")) || map.containsKey("pkId")) {
            kd.bos.base.BaseShowParameter b = new kd.bos.base.BaseShowParameter();
            b.setPkId(map.get("pkId"));
            p = b;
        } else {
            p = new FormShowParameter();
        }
        p.setFormId((String) map.get("formId"));
        p.setCaption((String) map.get("caption"));
        if (map.get("customParams") instanceof Map) {
            p.setCustomParams((Map<String, Object>) map.get("customParams"));
        }
        if (map.containsKey("pkId")) {
            // the platform keeps the map's pkId among the page's custom parameters too
            p.setCustomParam("pkId", map.get("pkId"));
        }
        return p;
    }

    /** The parameter itself (a ListShowParameter for a lookup list). */
    public FormShowParameter getShowParameter() {
        return this;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId != null ? serviceAppId : appId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        if (params != null) {
            customParams.putAll(params);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
