/*
 * Posted by SettingsCallback to refresh the settings screen's section visibility and virus status
 * after an update ends.
 */
package net.jalnero.junos.pulse.android.ui;

final class SettingsRefreshRunnable implements Runnable {
    SettingsCallback owner;
    SettingsRefreshRunnable(SettingsCallback own) {
        owner = own;
    }
    public void run() {
        owner.activity.updateSectionVisibility();
        owner.activity.refreshVirusStatus();
    }
}
