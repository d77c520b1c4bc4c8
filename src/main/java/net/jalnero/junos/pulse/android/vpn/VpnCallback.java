/*
 * Receives session-end notifications from the bound VPN service through the binder callback stub
 * and responds by logging out the application's bookmark session.
 */
package net.jalnero.junos.pulse.android.vpn;

import net.jalnero.junos.pulse.android.VpnAppState;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.vpnservice.IVpnInterfaceCallback$Stub;

final class VpnCallback extends IVpnInterfaceCallback$Stub {

	// Provide a reference to the enclosing object
    final VpnServiceConnection outer;

    VpnCallback(VpnServiceConnection outer) {
        this.outer = outer;
    }

	@Override
	public void vpnSessionEnded(int status) {
		// The cast requires outer.context to be the VpnAppState object; a null bookmark manager
		// skips the logout.
		Session bookmarkSession = ((VpnAppState)outer.context).getBookmarkManager();
		if(bookmarkSession != null){
			bookmarkSession.logout();
		}
	}
}
