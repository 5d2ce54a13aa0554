/*
 * Immutable pair of a status type code and a color string that describes one cell's business
 * status, as returned in the maps from status queries.
 */
package kd.fi.bcm.business.bizstatus.model;

import java.io.Serializable;

/**
 * 一个单元格的业务状态：状态类型编码与锁定颜色
 */
public class StatusResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int statusCode;
    private final String color;

    public StatusResult(int statusCode, String color) {
        this.statusCode = statusCode;
        this.color = color;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getColor() {
        return color;
    }
}
