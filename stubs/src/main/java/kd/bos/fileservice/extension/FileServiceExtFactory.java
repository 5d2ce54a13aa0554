// Stand-in for the platform's FileServiceExtFactory (kd.bos.fileservice.extension): the attachment file service extension.
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {

    private static final FileServiceExt ATTACH = new FileServiceExt();

    private FileServiceExtFactory() {
    }

    public static FileServiceExt getAttachFileServiceExt() {
        return ATTACH;
    }
}
