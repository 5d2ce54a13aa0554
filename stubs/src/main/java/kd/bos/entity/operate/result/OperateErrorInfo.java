// Stand-in for the platform's OperateErrorInfo (kd.bos.entity.operate.result): an error of an operation on one object.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo, java.io.Serializable {

    private String message;
    private String title;
    private String errorLevel;
    private String errorCode;
    private Object pkValue;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, String message, String errorLevel, Object pkValue) {
        this.errorCode = errorCode;
        this.message = message;
        this.errorLevel = errorLevel;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    public void setLevel(kd.bos.entity.validate.ErrorLevel level) {
        this.errorLevel = level == null ? null : level.name();
    }

    public kd.bos.entity.validate.ErrorLevel getLevel() {
        for (kd.bos.entity.validate.ErrorLevel l : kd.bos.entity.validate.ErrorLevel.values()) {
            if (l.name().equals(errorLevel)) {
                return l;
            }
        }
        return null;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String toString() {
        return message;
    }
}
