/*
 * Stand-in for the vendor enterprise SDK's password policy: keeps the lock delay it is given.
 */
package android.app.enterprise;

public class PasswordPolicy {

    private int lockDelay;

    public boolean setPasswordLockDelay(int seconds) {
        lockDelay = seconds;
        return true;
    }
}
