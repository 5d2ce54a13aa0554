package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;

/**
 * 表格模型：工作簿及其页面信息，按页面缓存在服务端
 */
public class SpreadManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private Book book = new Book();
    /** 底稿中 CurrentYear / LastYear 占位成员对应的实际年度 */
    private String currentYear;
    private String lastYear;

    public SpreadManager() {
    }

    public SpreadManager(String name, Book book) {
        this.name = name;
        if (book != null) {
            this.book = book;
        }
    }

    public String getName() {
        return name;
    }

    public Book getBook() {
        return book;
    }

    public String getCurrentYear() {
        return currentYear;
    }

    public void setCurrentYear(String currentYear) {
        this.currentYear = currentYear;
    }

    public String getLastYear() {
        return lastYear;
    }

    public void setLastYear(String lastYear) {
        this.lastYear = lastYear;
    }
}
