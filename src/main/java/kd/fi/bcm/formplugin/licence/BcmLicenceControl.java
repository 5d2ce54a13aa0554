/*
 * Decides whether consolidation forms may open by combining license checks with checks on the
 * platform version. check sends a form id to one of three paths: an app-and-business-object
 * license check, a product-group license check, or no result. checkByVersion separately returns a
 * message when the RPA scheme form is opened on a platform below the RPA threshold. Platform
 * versions come from VersionService and are compared either as plain strings or with its
 * dotted-number comparator. Two methods looked up by reflection when the class loads let callers
 * copy a license message into a pre-open event only when the platform declares those methods.
 */
package kd.fi.bcm.formplugin.licence;

import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.fs.util.StringUtils;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class BcmLicenceControl {

    /**
     * 平台的环境版本
     */
    private final static String PLATFORM_VERSION = "4.0.000.0";

    public static final String FIDIMANDFAR_VERSION = "5.0.011.0";

    public static final String RPA_VERSION = "5.0.011.0";

    /**
     * lessThanV6 compares against this as a plain string, so "6.1" counts as not lower.
     */
    private static final String SHOW_LOCK_VERSION = "6.0.0";

    /**
     * lessThan602 compares against this with the numeric dotted comparator, so "6.0.10" is not
     * lower because segment 10 beats 2.
     */
    private static final String TREE_IMAGE_VERSION = "6.0.2";

    /**
     * 按应用许可校验的动态表单
     */
    private static List<String> bcmLic = Arrays.asList("bcm_report_list", "bcm_cslreport_list", "bcm_rptadjustentry_merge", "bcm_rptadjustentry_offset",
            "bcm_report_search", "bcm_rptadjustquery_list", "bcm_cwpreport_list", "bcm_checkrecordlist", "bcm_rptadjustentry_djust");

    /**
     * 此名单里面的动态表单，根据许可产品版本判断
     */
    private static List<String> SPECIAL_LIC = Collections.singletonList("bcm_isrptschemelist");

    /**
     * Holds the same id as SPECIAL_LIC, so that form gets both the product-version license check
     * in check and the platform-version gate in checkByVersion.
     */
    private static Set<String> VERSION_FORMS = Sets.newHashSet("bcm_isrptschemelist");

    /**
     * 日志
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BcmLicenceControl.class);

    /**
     * If the first lookup fails, the second is never attempted and both stay null; if only the
     * second fails, one is set and one is null. Both setters below require both to be non-null.
     */
    private static Method invokeShowMessageWindowMethod;
    private static Method invokeGetShowMessageMethod;

    static {
        invokeShowMessageWindowMethod = null;
        invokeGetShowMessageMethod = null;
        try {
            // getDeclaredMethod sees only methods declared on that exact class; a
            // NoSuchMethodException is logged and leaves the fields as described above.
            invokeShowMessageWindowMethod = PreOpenFormEventArgs.class.getDeclaredMethod("setCancelFormShowParameter", String.class);
            invokeGetShowMessageMethod = LicenseCheckResult.class.getDeclaredMethod("getCancelFormShowParameter");
        } catch (NoSuchMethodException e) {
            log.error("Low Platform Version Method is not exist.");
        }
    }

    /**
     * 校验管控参数，判断是否开启显示
     */
    public static LicenseCheckResult check(String appId, String formId) {
        // Every form in bcmLic is checked against the license of the bcm_report_list business
        // object under the app's metadata id, not against its own form id.
        if (bcmLic.contains(formId)) {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            // An empty appId falls back to the CM application number.
            if (StringUtils.isEmpty(appId)) {
                appId = ApplicationTypeEnum.CM.getAppnum();
            }
            String platFormVersion = getPlatFormVersion();
            if (StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase(PLATFORM_VERSION) > 0) {
                return LicenseServiceHelper.checkByAppAndBizObj(AppMetadataCache.getAppInfo(appId).getId(), "bcm_report_list", userId);
            }

            // Platforms at or below PLATFORM_VERSION, or with an unknown version, get a locally
            // built result without consulting the license service.
            return new LicenseCheckResult(true, "1");

        }
        if (SPECIAL_LIC.contains(formId)) {
            return checkSpecialLicense();
        }
        // A null result means neither list names the form, so callers must treat null as no
        // license rule applying.
        return null;
    }

    /**
     * The product version is trimmed and parsed as a decimal; only values strictly between 1.0 and
     * 7.0 check the PRO_CMRPA group. For example, "6.5" checks it, while "7.0" or "1.0" return
     * null. A non-numeric value makes BigDecimal throw NumberFormatException, which leaves through
     * check.
     */
    private static LicenseCheckResult checkSpecialLicense() {
        LicenseCheckResult re = null;
        String productVersion = LicenseServiceHelper.getProductVersion();
        BigDecimal licenseVersion = new BigDecimal(productVersion.trim());
        if (licenseVersion.compareTo(new BigDecimal("1.0")) > 0 && licenseVersion.compareTo(new BigDecimal("7.0")) < 0) {
            re = LicenseServiceHelper.checkPerformGroup("PRO_CMRPA");
        }
        return re;
    }

    /**
     * 获取平台的基础发布版本
     */
    public static String getPlatFormVersion() {
        // getVersionInfos adds at most one cosmic_bos entry, so findAny finds that one; an empty
        // string means no row or a failed query.
        Set<Version> versions = VersionService.getVersionInfos();
        Version versionInfo = versions.stream().filter(x -> Objects.equals(x.getProductNumber(), "cosmic_bos")).findAny().orElse(null);
        if (null != versionInfo) {
            return versionInfo.getVersion();
        } else {
            return "";
        }
    }

    /**
     * 获取平台的基础发布版本内部修正版本
     */
    public static String getPlatFormCorrectVersion() {
        // Uses the same platform row as getPlatFormVersion; only the choice of industry entry in
        // getVersionCorrectInfos differs.
        Set<Version> versions = VersionService.getVersionCorrectInfos();
        Version versionInfo = versions.stream().filter(x -> Objects.equals(x.getProductNumber(), "cosmic_bos")).findAny().orElse(null);
        if (null != versionInfo) {
            return versionInfo.getVersion();
        } else {
            return "";
        }
    }

    /**
     * 通过版本控制判断暂时隐藏<br>
     * 低版本时，强行开关暂时隐藏
     */
    public static String checkByVersion(FormShowParameter fs) {
        String msg = null;
        if (VERSION_FORMS.contains(fs.getFormId())) {
            String platFormVersion = getPlatFormVersion();
            msg = checkRPA(fs, platFormVersion);
        }
        return msg;
    }

    private static String checkRPA(FormShowParameter fs, String platFormVersion) {
        // null means the form may open: the platform string sorts at or above RPA_VERSION.
        if (StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase(RPA_VERSION) >= 0) {
            return null;
        }
        // On older platforms the global isShowRPA parameter can still allow the form. When it is
        // false, a localized message with RPA_VERSION filled into its placeholder is returned.
        if (!ConfigServiceHelper.getGlobalBoolParam("isShowRPA")) {
            return String.format(ResManager.loadKDString("请升级平台版本到%s及以上，并获取许可后重试。", "BcmLicenceControl_1", "fi-bcm-formplugin",
                    new Object[0]), RPA_VERSION);
        }
        return null;
    }

    public static boolean lessThanV6() {
        // The result is stored in ThreadCache under this key, so later calls within that cache's
        // scope skip the version query. An empty version counts as lower.
        return (Boolean) ThreadCache.get("lessThanV6", () -> {
            String version = getPlatFormVersion();
            if (StringUtils.isNotEmpty(version) && version.compareToIgnoreCase(SHOW_LOCK_VERSION) >= 0) {
                // 当前项目版本较高。
                return false;
            }
            // 当前项目版本较低
            return true;
        });

    }

    /**
     * 低于6.0.2
     */
    public static boolean lessThan602() {
        return (Boolean) ThreadCache.get("lessThan602", () -> {
            // Any exception, for example NumberFormatException from a non-numeric segment in the
            // comparator, is treated as lower than 6.0.2.
            try {
                String version = getPlatFormCorrectVersion();
                Comparator<String> comparator = VersionService.getVersionComparetor();
                if (StringUtils.isNotEmpty(version) && comparator.compare(version, TREE_IMAGE_VERSION) >= 0) {
                    // 不低于6.0.2
                    return false;
                }
                return true;
            } catch (Exception e) {
                return true;
            }

        });

    }

    /**
     * 兼容低版本平台，设置鉴权提示消息
     */
    public static void setStandardPlatformLicWindowMsg(PreOpenFormEventArgs evt, LicenseCheckResult checkResult) {
        try {
            // When either method was not found, this is a no-op. Otherwise the message is read
            // from the check result and passed to the event setter.
            if (invokeShowMessageWindowMethod != null && invokeGetShowMessageMethod != null) {
                invokeShowMessageWindowMethod.invoke(evt, (String) invokeGetShowMessageMethod.invoke(checkResult));
            }
        } catch (InvocationTargetException | IllegalAccessException e) {
            log.error("Low platform version lic set StandardPlatform message error：" + e);
        }
    }


    /**
     * 兼容低版本平台，设置鉴权提示消息
     */
    public static void setCustomLicWindowMsg(PreOpenFormEventArgs evt, String customMsg) {
        try {
            // The getter is not used here, yet it must also exist, matching the guard in
            // setStandardPlatformLicWindowMsg.
            if (invokeShowMessageWindowMethod != null && invokeGetShowMessageMethod != null) {
                invokeShowMessageWindowMethod.invoke(evt, customMsg);
            }
        } catch (InvocationTargetException | IllegalAccessException e) {
            log.error("Low platform version lic set custom message error：" + e);
        }
    }
}
