// Stand-in for the platform's ImportStartPlugin (kd.bos.form.plugin): base plug-in of an import start dialog (upload a file, pick the import type).
package kd.bos.form.plugin;

import kd.bos.form.control.events.UploadListener;

public class ImportStartPlugin extends AbstractFormPlugin implements UploadListener {
}
