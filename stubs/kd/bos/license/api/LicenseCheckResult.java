// Stand-in for the host platform's licence check result: the stand-in licence server never grants
// a licence.
package kd.bos.license.api;

public class LicenseCheckResult {

    /**
     * Always false.
     */
    public boolean getHasLicense() {
        return false;
    }
}
