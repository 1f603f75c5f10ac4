// Stand-in for the host platform's licence server: it always refuses (no "1.0" product version, no
// licences in any group, no licence for any user). No setting changes this.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    /**
     * Always "" (never "1.0").
     */
    public static String getProductVersion() {
        return "";
    }

    /**
     * Always 0.
     */
    public static int getTotalNumber(Long groupId) {
        return 0;
    }

    /**
     * Always a result without licence.
     */
    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return new LicenseCheckResult();
    }
}
