// Stand-in for the platform's Modify (kd.bos.form.operate): the "modify" operation type: opens the selected record for editing.
package kd.bos.form.operate;

public class Modify extends FormOperate {
}
