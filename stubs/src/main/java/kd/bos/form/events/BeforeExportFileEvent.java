// Stand-in for the platform's BeforeExportFileEvent (kd.bos.form.events): a list is about to export its rows; listeners may name the file.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeExportFileEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String fileName;

    public BeforeExportFileEvent(Object source, String fileName) {
        super(source);
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
