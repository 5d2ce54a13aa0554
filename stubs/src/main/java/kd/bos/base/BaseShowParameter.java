// Stand-in for the platform's BaseShowParameter (kd.bos.base): opens a base-data edit form, optionally on one record.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
    private static final long serialVersionUID = 1L;
}
