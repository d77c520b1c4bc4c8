/*
 * Thread that runs the import activity's importToken away from the thread that started it,
 * reaching the activity through the click listener that created it.
 */
package net.jalnero.junos.pulse.android.ui;

final class TokenImportThread extends Thread {
    final TokenNicknameClickListener clickListener;
    TokenImportThread(TokenNicknameClickListener clickListener) {
        super();
        this.clickListener = clickListener;
    }
    @Override
    public final void run() {
        clickListener.activity.importToken();
    }
}
