// Stand-in for the platform's OperationStatus (kd.bos.bill): whether a form is adding, editing or viewing.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;
}
