// Stand-in for the platform's Save (kd.bos.entity.operate): the "save" operation type: saves the bill's data entity.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
}
