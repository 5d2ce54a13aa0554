// Stand-in for the platform's Delete (kd.bos.entity.operate): the "delete" operation type: deletes the selected (or shown) records.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {
}
