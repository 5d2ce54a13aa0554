// Stand-in for the platform's StatusEnum (kd.bos.org.model): data status of base data; toString gives the stored code.
package kd.bos.org.model;

public enum StatusEnum {
    TempSave("A"),
    Submit("B"),
    Audit("C"),
    /** The audited status under the name member lookups use. */
    Checked("C");

    private final String code;

    StatusEnum(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
