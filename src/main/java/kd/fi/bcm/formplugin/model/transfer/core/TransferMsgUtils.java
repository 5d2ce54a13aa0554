/*
 * Builds the localized user-facing messages for model transfer. Each method loads a resource
 * string by its key from the CUR_APP resource set. Where the text has placeholders, String.format
 * fills them with the given arguments. The class holds no state and is used only through its
 * static methods.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.Collection;

import kd.bos.dataentity.resource.ResManager;

/**
 * @title: TransferMsgUtils
 * @description: 体系迁移信息提示工具类
 *
 */
public class TransferMsgUtils {
    /**
     * The private constructor prevents instantiation, so the class is used only through its static
     * methods.
     */
    private TransferMsgUtils() {
    }

    /**
     * This is the resource application id shared by every key below. The TransferMsgUtils_n keys
     * must exist under this app for the lookups to resolve.
     */
    private static final String CUR_APP = "fi-bcm-formplugin";

    public static String systemError(String errMsg) {
        // The error text is inserted as given. String.format prints a null argument as "null".
        return String.format(ResManager.loadKDString("体系迁移失败：“%s”。", "TransferMsgUtils_1", CUR_APP), errMsg);
    }
    public static String loginRemoteFailed() {
        return ResManager.loadKDString("登录远程环境鉴权失败，请检查远程环境第三方应用配置、网络以及登录账号是否正确。", "TransferMsgUtils_2", CUR_APP);
    }

    public static String uploadFileFailed(String causeMsg) {
        return String.format(ResManager.loadKDString("上传体系文件到目标文件服务器失败：%s。", "TransferMsgUtils_3", CUR_APP), causeMsg);
    }

    public static String remoteImportModelFailed(String causeMsg) {
        return String.format(ResManager.loadKDString("远程导入体系失败：%s", "TransferMsgUtils_4", CUR_APP), causeMsg);
    }

    public static String downloadFileFailed(String fileUrl) {
        return String.format(ResManager.loadKDString("下载体系文件到目标服务器失败： %s。", "TransferMsgUtils_5", CUR_APP), fileUrl);
    }

    public static String existModel(String modelNum) {
        // The positional %1$s placeholder lets a translated text move the model number without
        // changing the argument order.
        return String.format(ResManager.loadKDString("编码为“%1$s”的体系已经存在。", "TransferMsgUtils_6", CUR_APP), modelNum);
    }

    public static String versionGap(double sourceVersion, double targetVersion) {
        // The doubles are formatted through %s, so 2.5 prints as "2.5" and 3 as "3.0". The
        // sourceVersion fills the first placeholder and targetVersion fills the second.
        return String.format(ResManager.loadKDString("体系导入（%1$s）与导出（%2$s）端版本不一致，请升级补丁。", "TransferMsgUtils_7", CUR_APP), sourceVersion, targetVersion);
    }

    public static String noOlapData() {
        return ResManager.loadKDString("源体系的OLAP数据备份失败。", "TransferMsgUtils_8", CUR_APP);
    }

    public static String copyModelSuccess() {
        return ResManager.loadKDString("复制体系成功。", "TransferMsgUtils_9", CUR_APP);
    }

    public static String exportModelSuccess() {
        return ResManager.loadKDString("导出体系成功，请检查浏览器下载目录。", "TransferMsgUtils_10", CUR_APP);
    }

    public static String transferModelSuccess() {
        return ResManager.loadKDString("迁移体系成功，请在目标环境中检查数据。", "TransferMsgUtils_11", CUR_APP);
    }

    public static String missCurrency(String currencyNumber) {
        return String.format(ResManager.loadKDString("目标环境中缺少基础数据：币种“ %s”。", "TransferMsgUtils_12", CUR_APP), currencyNumber);
    }

    public static String missingEntityNames(Collection<String> entities) {
        // Entity names are joined with a comma and a newline. For example, ["a", "b"] becomes
        // "a,\nb". An empty collection leaves the placeholder empty.
        return String.format(ResManager.loadKDString("体系导入目标环境中缺失部分元数据，请联系运维人员更新环境“%s”。", "TransferMsgUtils_13", CUR_APP), String.join(",\n", entities));
    }

    public static String missingEntityProp(String entityName, String propName) {
        return String.format(ResManager.loadKDString("体系导入目标环境中未定义元数据“%1$s”的属性：“%2$s”，请联系运维人员更新环境。", "TransferMsgUtils_14", CUR_APP), entityName, propName);
    }
}
