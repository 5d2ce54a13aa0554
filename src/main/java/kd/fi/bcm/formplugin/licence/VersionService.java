/*
 * Reads platform and industry release versions from t_bas_industry_version on the metadata route,
 * and supplies a comparator for dotted versions. Both query methods return a set of at most two
 * Version entries: the first cosmic_bos row and the highest remaining row. They differ only in how
 * "highest" is decided: plain string order in getVersionInfos versus numeric dotted order in
 * getVersionCorrectInfos. Failures are logged and return whatever was gathered, and
 * getVersionCorrectInfos falls back to getVersionInfos when its own path throws.
 */
package kd.fi.bcm.formplugin.licence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class VersionService {

    private static Log logger = LogFactory.getLog(VersionService.class);

    public static Set<Version> getVersionInfos() {
        // 查询版本信息，包括平台版本、最新行业版本
        String sql = "select fid, fproductnumber, fversion, fupgradetime from t_bas_industry_version where fproductnumber = 'cosmic_bos' or fproductnumber like 'constellation_%';";

        Set<Version> versions = new HashSet<>();
        try {
            // Each row becomes one Version holding id, version string, product number and upgrade
            // date.
            List<Version> allVersion = DB.query(DBRoute.meta, sql, resultSet -> {
                List<Version> result = new ArrayList<>(resultSet.getRow());
                while (resultSet.next()) {
                    Version versionInfo = new Version();
                    versionInfo.setId(resultSet.getString("fid"));
                    versionInfo.setVersion(resultSet.getString("fversion"));
                    versionInfo.setProductNumber(resultSet.getString("fproductnumber"));
                    versionInfo.setUpgradeTime(resultSet.getDate("fupgradetime"));
                    result.add(versionInfo);
                }
                return result;
            });

            // Only the first cosmic_bos row is kept; the break ignores any later ones.
            for (Version version : allVersion) {
                if ("cosmic_bos".equals(version.getProductNumber())) {
                    versions.add(version);
                    break;
                }
            }
            // Removes the chosen platform object so the max below picks only among the remaining
            // rows.
            allVersion.removeAll(versions);
            // String natural order compares characters, so "5.0.9" sorts after "5.0.10" because
            // '9' > '1'. A null version string throws here and is caught below.
            allVersion.stream().max(Comparator.comparing(Version::getVersion)).ifPresent(versions::add);

            return versions;
        } catch (Exception e) {
            logger.error("查询发布版本信息异常...", e);
        }
        return versions;
    }

    /**
     * 查询版本信息，包括平台版本、最新行业版本
     */
    public static Set<Version> getVersionCorrectInfos() {

        String sql = "select fid, fproductnumber, fversion, fupgradetime from t_bas_industry_version where fproductnumber = 'cosmic_bos' or fproductnumber like 'constellation_%';";

        Set<Version> versions = new HashSet<>();
        try {
            List<Version> allVersion = DB.query(DBRoute.meta, sql, resultSet -> {
                List<Version> result = new ArrayList<>(resultSet.getRow());
                while (resultSet.next()) {
                    Version versionInfo = new Version();
                    versionInfo.setId(resultSet.getString("fid"));
                    versionInfo.setVersion(resultSet.getString("fversion"));
                    versionInfo.setProductNumber(resultSet.getString("fproductnumber"));
                    versionInfo.setUpgradeTime(resultSet.getDate("fupgradetime"));
                    result.add(versionInfo);
                }
                return result;
            });

            for (Version version : allVersion) {
                if ("cosmic_bos".equals(version.getProductNumber())) {
                    versions.add(version);
                    break;
                }
            }
            allVersion.removeAll(versions);

            // Numeric segment order matching getVersionComparetor, so "5.0.10" beats "5.0.9" here.
            Comparator<Version> comparator = (c1, c2) -> {
                String[] str1s = c1.getVersion().split("\\.");
                String[] str2s = c2.getVersion().split("\\.");
                int size = str1s.length > str2s.length ? str2s.length : str1s.length;
                for (int i = 0; i < size; i++) {
                    if (Integer.valueOf(str1s[i]).compareTo(Integer.valueOf(str2s[i])) > 0) {
                        return 1;
                    } else if (Integer.valueOf(str1s[i]).compareTo(Integer.valueOf(str2s[i])) < 0) {
                        return -1;
                    }
                }
                if (str1s.length > str2s.length) {
                    return 1;
                } else if (str1s.length < str2s.length) {
                    return -1;
                } else {
                    return 0;
                }
            };

            allVersion.stream().max(comparator).ifPresent(versions::add);

            return versions;
        } catch (Exception e) {
            // If the string-ordered query also fails, its own catch makes this an empty set.
            versions = getVersionInfos();
            logger.error("查询发布版本信息异常...", e);


        }
        return versions;
    }

    /**
     * 比较版本号，返回为-1时，前者小于后者
     */
    public static Comparator<String> getVersionComparetor() {

        Comparator<String> comparator = (c1, c2) -> {
            String[] str1s = c1.split("\\.");
            String[] str2s = c2.split("\\.");
            // Only the segments the two strings share are compared one by one; the length
            // tie-break follows.
            int size = str1s.length > str2s.length ? str2s.length : str1s.length;
            for (int i = 0; i < size; i++) {
                if (Integer.valueOf(str1s[i]).compareTo(Integer.valueOf(str2s[i])) > 0) {
                    return 1;
                } else if (Integer.valueOf(str1s[i]).compareTo(Integer.valueOf(str2s[i])) < 0) {
                    return -1;
                }
            }
            if (str1s.length > str2s.length) {
                return 1;
            } else if (str1s.length < str2s.length) {
                return -1;
            } else {
                return 0;
            }
        };

        return comparator;
    }

}
