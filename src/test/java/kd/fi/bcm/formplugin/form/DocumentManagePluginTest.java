/*
 * Exercises the document management page against the bcm_docmodel table. One test adds a folder
 * and uploads a link into it. Another uploads a file under tree node 200401 and has a repeat
 * refused. A third moves a new folder up and deletes it. The doc helper reads a saved row by name,
 * so the assertions check the table directly rather than the page.
 */
package kd.fi.bcm.formplugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 文档管理（bcm_doc_manage）：新建文件夹、上传链接与文件。
 */
class DocumentManagePluginTest {

    /**
     * Restores the seeded rows before each test, since every test writes to bcm_docmodel and then
     * finds rows by name.
     */
    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    /**
     * Returns null when no row has that name, and the delete test relies on this.
     */
    private static DynamicObject doc(String name) {
        return QueryServiceHelper.queryOne("bcm_docmodel", "id,type,parentid,level,url,dims",
                new QFilter[]{new QFilter("name", "=", name)});
    }

    @Test
    void addFolderThenUploadLinkIntoIt() {
        Launcher l = Launcher.open("bcm_doc_manage", null)
                .play("click:btn_add", "set:name=财务资料", "click:confirm");
        DynamicObject folder = doc("财务资料");
        assertEquals("1", folder.getString("type"));
        assertTrue(l.messages().contains("success: 保存成功。"), l.messages().toString());
        // The upload runs while the new folder is current, so the link must get that folder's id
        // as parentid and level 2.
        l.play("item:toolbarap:baritemap_upload", "set:type=2", "set:name=官网", "set:address=http://example.com", "click:confirm");
        DynamicObject link = doc("官网");
        assertEquals(folder.getLong("id"), link.getLong("parentid"));
        assertEquals(2, link.getInt("level"));
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("  ") && s.contains("docid=" + link.getLong("id"))), l.shown().toString());
    }

    @Test
    void fileUploadStoresTheFileAndRefusesTheSameNameAgain() throws java.io.IOException {
        // Writes a three-byte a.txt into a new temp directory and prefixes its path with file: for
        // the upload step.
        String temp = "file:" + java.nio.file.Files.write(java.nio.file.Files.createTempDirectory("upload").resolve("a.txt"), "abc".getBytes());
        Launcher l = Launcher.open("bcm_doc_manage", null).play("tree:doc_tree:200401", "item:toolbarap:baritemap_upload",
                "upload:attchment:" + temp, "click:confirm");
        DynamicObject saved = doc("a.txt");
        assertEquals(200401L, saved.getLong("parentid"));
        assertTrue(FileServiceFactory.getAttachmentFileService().exists(saved.getString("url")));

        // A second upload of the same file into the same node must be refused by name with a tip
        // instead of being stored twice.
        l.play("item:toolbarap:baritemap_upload", "upload:attchment:" + temp, "click:confirm");
        assertTrue(l.messages().contains("tip: 文件“a.txt”已存在。"), l.messages().toString());
    }

    @Test
    void folderMovesUpThenIsDeleted() {
        // Moving B up swaps its fseq with that of folder 200401, giving B 1 and 200401 2.
        Launcher l = Launcher.open("bcm_doc_manage", null).play("click:btn_add", "set:name=B", "click:confirm", "click:btn_up");
        assertEquals(1, QueryServiceHelper.queryOne("bcm_docmodel", "fseq", new QFilter[]{new QFilter("name", "=", "B")}).getInt("fseq"));
        assertEquals(2, QueryServiceHelper.queryOne("bcm_docmodel", "fseq", new QFilter[]{new QFilter("id", "=", 200401L)}).getInt("fseq"));
        l.play("click:btn_delete", "confirm:yes");
        assertEquals(null, doc("B"));
    }
}
