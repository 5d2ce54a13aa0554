// Stand-in for the platform's ConfirmTypes (kd.bos.form): kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Wait, Delete, Save, Confirm;
}
