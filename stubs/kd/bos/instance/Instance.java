// Stand-in for the host platform's Instance: deploy mode from system property lightweight.
package kd.bos.instance;

public class Instance {
    public static boolean isLightWeightDeploy() {
        return Boolean.getBoolean("lightweight");
    }
}
