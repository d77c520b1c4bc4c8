/*
 * Holds one reminder's minute offset, enabled flag, action and message, all set by the
 * constructor. Minutes, action and enabled have public setters, while the message can only be
 * changed through a private setter.
 */
package net.jalnero.junos.pulse.android.backup.model;

public final class Reminder {
    boolean enabled;
    int minutes;
    String action;
    String message;

    /**
     * The parameters come in the order minutes, enabled, action, message.
     */
    public Reminder(int reminderMinutes, boolean reminderEnabled, String reminderAction, String reminderMessage) {
        minutes = reminderMinutes;
        enabled = reminderEnabled;
        action = reminderAction;
        message = reminderMessage;
    }

    @SuppressWarnings("unused")
    private void setMessage(String message2) {
        message = message2;
    }

    public final int getMinutes() {
        return minutes;
    }

    public final void setMinutes(int minutes2) {
        minutes = minutes2;
    }

    public final void setAction(String action2) {
        action = action2;
    }

    public final void setEnabled(boolean enabled2) {
        enabled = enabled2;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final String getAction() {
        return action;
    }

    public final String getMessage() {
        return message;
    }
}
