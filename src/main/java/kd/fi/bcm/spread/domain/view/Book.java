package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 工作簿：表格页列表（至少一页）
 */
public class Book implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Sheet> sheets = new ArrayList<>(2);

    public Book() {
        sheets.add(new Sheet("Sheet1"));
    }

    public Sheet getSheet(int index) {
        return sheets.get(index);
    }

    public List<Sheet> getSheets() {
        return sheets;
    }
}
