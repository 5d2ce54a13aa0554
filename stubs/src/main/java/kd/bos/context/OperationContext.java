// Stand-in for the platform's OperationContext (kd.bos.context): the operation (form id) the current thread works for.
package kd.bos.context;

public class OperationContext {

    private static final ThreadLocal<OperationContext> CURRENT = ThreadLocal.withInitial(OperationContext::new);

    private String formId;

    public static OperationContext get() {
        return CURRENT.get();
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
