package net.jalnero.junos.pulse.android;

/**
 * Whether the user may change the security settings of the signed-in profile.
 */
public final class SecurityControl {

    private boolean changeAllowed = true;

    public boolean isChangeAllowed() {
        return changeAllowed;
    }

    public void setChangeAllowed(boolean changeAllowed) {
        this.changeAllowed = changeAllowed;
    }
}
