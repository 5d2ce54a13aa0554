// Stand-in for the platform's AbstractBillWebApiPlugin (kd.bos.bill): a custom web API of an application; the call goes to doCustomService.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public abstract class AbstractBillWebApiPlugin {

    public ApiResult doCustomService(Map<String, Object> params) {
        return new ApiResult();
    }
}
