// Stand-in for the platform's BillEntityType (kd.bos.entity): a bill entity (bill number property).
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    /**
     * Fixed here; the platform gives each bill its own number field.
     */
    public String getBillNo() {
        return "billno";
    }
}
