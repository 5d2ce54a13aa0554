/*
 * Accumulates messages in insertion order; isEmpty tells whether any check failed.
 */
package kd.fi.bcm.business.olap.verify;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 保存多维数据时校验不通过的单元格说明
 */
public class VerifyResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> messages = new ArrayList<>(4);

    public void addMessage(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        // Returns the live list, so changes made by a caller affect this result.
        return messages;
    }

    public boolean isEmpty() {
        return messages.isEmpty();
    }

    @Override
    public String toString() {
        return String.join("\n", messages);
    }
}
