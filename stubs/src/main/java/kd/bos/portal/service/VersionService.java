// Stand-in for the platform's VersionService (kd.bos.portal.service): the installed products and their versions.
package kd.bos.portal.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.portal.service.bo.Version;

public class VersionService {

    private static final List<Version> VERSIONS = new ArrayList<>();

    private VersionService() {
    }

    /** The stand-in host is installed as one product, numbered by the system property kd.product (none by default). */
    public static List<Version> getVersionInfos() {
        synchronized (VERSIONS) {
            String product = System.getProperty("kd.product");
            if (VERSIONS.isEmpty() && product != null) {
                VERSIONS.add(new Version(product, System.getProperty("kd.product.version", "")));
            }
            return new ArrayList<>(VERSIONS);
        }
    }
}
