// Stand-in for the platform's ExportWriterFormat (kd.bos.web.actions.export): the column layout of an export sheet.
package kd.bos.web.actions.export;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExportWriterFormat {
    /** Field key (head field "x", entry field "entry.x") -> its attributes: Column (int), Name, Entry (entry key or absent), InputType. */
    public Map<String, Object> properties = new LinkedHashMap<>();
}
