// Stand-in for the platform's NewEntry (kd.bos.form.operate.formop): the "newentry" operation type: adds an entry row.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {
}
