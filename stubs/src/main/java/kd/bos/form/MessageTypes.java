// Stand-in for the platform's MessageTypes (kd.bos.form): kind of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Wait, Delete, Save;
}
