/*
 * Result of importing one row, turned into a plain map for the data list of the import result.
 */
package kd.fi.bcm.formplugin.impexport;

import java.util.HashMap;
import java.util.Map;

/**
 * 引入一行的结果：行号、编码、是否成功、提示与行数据，toMap 为引入结果(ApiResult.data)的一项
 */
public class BillResult {

    private int index;
    private String number;
    /**
     * The field and its accessors are spelled sucess, but toMap writes the key as success, so
     * consumers of the map see success.
     */
    private boolean sucess;
    private String message;
    private Object data;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isSucess() {
        return sucess;
    }

    public void setSucess(boolean sucess) {
        this.sucess = sucess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Map<String, Object> toMap() {
        // A capacity of 8 holds the five keys without resizing.
        Map<String, Object> map = new HashMap<>(8);
        // In AbsCommonImport the index is the row's position among the rows that passed
        // validation, not its position in the file.
        map.put("index", index);
        map.put("number", number);
        map.put("success", sucess);
        map.put("message", message);
        map.put("data", data);
        return map;
    }
}
