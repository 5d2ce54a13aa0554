// Stand-in for the platform's Margin (kd.bos.metadata.form): the outer spacing of a control in a form layout.
package kd.bos.metadata.form;

import java.io.Serializable;

public class Margin implements Serializable {
    private static final long serialVersionUID = 1L;
    private String top;
    private String right;
    private String bottom;
    private String left;

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }
}
