/*
 * Collects operation messages and an optional result object. Success means no message was added,
 * so every message counts as a failure, whatever its wording. add returns this so calls can be
 * chained.
 */
package kd.fi.bcm.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 操作结果：没有消息即成功，另可带一个结果数据
 */
public class ResultBox implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<MessageInfo> messageList = new ArrayList<>();
    private Object data;

    public static ResultBox of() {
        return new ResultBox();
    }

    public ResultBox add(String message) {
        messageList.add(new MessageInfo(message));
        return this;
    }

    public List<MessageInfo> getMessageList() {
        return messageList;
    }

    public List<MessageInfo> getErrorList() {
        // Returns the same live list as getMessageList, since every message counts as an error.
        return messageList;
    }

    /**
     * 消息按行连接，无消息为空串
     */
    public String getMessageText() {
        // Messages "a" and "b" give "a\nb".
        return messageList.stream().map(MessageInfo::getMessage).collect(Collectors.joining("\n"));
    }

    public boolean isSuccess() {
        return messageList.isEmpty();
    }

    public boolean isNotSuccess() {
        return !isSuccess();
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
