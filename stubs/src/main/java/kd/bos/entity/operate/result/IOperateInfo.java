// Stand-in for the platform's IOperateInfo (kd.bos.entity.operate.result): one message of an operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();

    String getTitle();

    String getErrorLevel();

    Object getPkValue();
}
