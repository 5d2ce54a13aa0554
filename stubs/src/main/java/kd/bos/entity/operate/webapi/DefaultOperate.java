// Stand-in for the platform's DefaultOperate (kd.bos.entity.operate.webapi): the platform's default save operation for imported rows.
package kd.bos.entity.operate.webapi;

import kd.bos.form.operate.webapi.AbstractOperateWebApi;

public class DefaultOperate extends AbstractOperateWebApi {
}
