// Stand-in for the host platform's system parameters: the new-portal switch, a system property.
package kd.bos.base.parameter;

public class ParameterService {

    private ParameterService() {
    }

    /**
     * System property {@code gai.newPortal} ("true" in any case); false when unset.
     */
    public static boolean isSupportNewPortal() {
        return Boolean.getBoolean("gai.newPortal");
    }
}
