// Stand-in for the platform's Copy (kd.bos.form.operate): the "copy" operation type: the form shows a new record with the values of the one it shows.
package kd.bos.form.operate;

public class Copy extends FormOperate {
}
