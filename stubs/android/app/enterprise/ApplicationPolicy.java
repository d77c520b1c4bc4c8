/*
 * Stand-in for the vendor enterprise SDK's application policy: a host without the SDK can't remove an
 * application silently, so it says so.
 */
package android.app.enterprise;

public class ApplicationPolicy {

    public boolean uninstallApplication(String packageName, boolean keepData) {
        return false;
    }
}
