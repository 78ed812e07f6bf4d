// Stands in for the host platform: one message of an operation's result.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();
}
