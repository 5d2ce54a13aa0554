// Stand-in for the platform's MessageBoxOptions (kd.bos.form): the buttons of a confirm box.
package kd.bos.form;

public enum MessageBoxOptions {
    None, OK, OKCancel, YesNo, YesNoCancel, AbortRetryIgnore;
}
