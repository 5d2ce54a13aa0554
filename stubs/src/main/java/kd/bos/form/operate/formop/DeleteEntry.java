// Stand-in for the platform's DeleteEntry (kd.bos.form.operate.formop): the "deleteentry" operation type: deletes the selected entry rows.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
}
