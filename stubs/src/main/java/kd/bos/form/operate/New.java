// Stand-in for the platform's New (kd.bos.form.operate): the "new" operation type: opens a new record.
package kd.bos.form.operate;

public class New extends FormOperate {
}
