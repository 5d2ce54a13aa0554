// Stand-in for the platform's MessageBoxResult (kd.bos.form): the button that answered a confirm box.
package kd.bos.form;

public enum MessageBoxResult {
    OK, Cancel, Yes, No;
}
