/*
 * Serializable result of an interface call that pairs a success flag with the returned data. The
 * no-argument constructor starts as success with no data, so callers mark a failure explicitly.
 */
package kd.fi.bcm.business.model.excel;

import java.io.Serializable;

/**
 * 接口调用结果：是否成功与返回数据（失败时为异常或错误信息）
 */
public class ApiResponseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 成功，除非调用方标为失败 */
    private boolean success = true;
    /**
     * Typed as Object, so readers check isSuccess before casting it.
     */
    private Object backData;

    public ApiResponseModel() {
    }

    public ApiResponseModel(boolean success, Object backData) {
        this.success = success;
        this.backData = backData;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getBackData() {
        return backData;
    }

    public void setBackData(Object backData) {
        this.backData = backData;
    }
}
