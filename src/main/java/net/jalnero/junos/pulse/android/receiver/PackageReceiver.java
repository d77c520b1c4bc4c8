package net.jalnero.junos.pulse.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse.android.util.NotificationHelper;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

/**
 * PackageReceiver.java
 * This class receives broadcast events when applications are added, removed or replaced.
 *        When an application is installed, it is scanned for Malware, if enabled.
 * 
 */

public class PackageReceiver extends BroadcastReceiver{

	/**
	 * onReceive
	 * Called when a package is added, removed or replaced.
	 * 
	 * Description: 
	 *         When a new non-system application is installed, the Malware scanner
	 *         is invoked for it, if enabled.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The data string has the form "package:<name>"; removing the prefix leaves the bare
		// package name.
		String pkgName = intent.getDataString().replace("package:", "");
		
		if(intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED)){
			if(pkgName.equalsIgnoreCase(context.getPackageName()))
			{
				AppLog.logDebug("Removed: " + pkgName);
				NotificationHelper.removePulseNotification(context,4);
			}
			// A location submit starts for every removed package, not only this app, on a
			// minimum-priority thread.
			Runnable task = new SubmitLocationRunnable(this,context,pkgName);
			Thread submitLocThread = new Thread(task);
			submitLocThread.setPriority(Thread.MIN_PRIORITY);
			submitLocThread.start();			
		}
		else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED)){
        	PackageManager pm = context.getPackageManager();
        	
        	try {
				ApplicationInfo applicationInfo = pm.getApplicationInfo( pkgName,
	                                            PackageManager.GET_META_DATA);
				// Preferences are initialized before the enabled and scan checks read them.
				PreferenceStore.initialize(context);
				if(PreferenceStore.isApplicationEnabled()){
					// Only non-system apps are sent for a scan, and only while both the
					// application and file scanning are enabled.
					if(PreferenceStore.isScanFile() && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0){
								
							Intent startRemote = new Intent( context,RemoteService.class );
							startRemote.setFlags( 29 );
							startRemote.putExtra( "action",14 );
							startRemote.putExtra("pkgName", pkgName);
							context.startService( startRemote );
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				// When the package can't be found, no scan is requested.
				AppLog.logError2 ("Couldn't find the package Application Info");
			}
			
		}
		else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_MY_PACKAGE_REPLACED)){
			AppLog.logDebug("Replaced: " + pkgName);
			NotificationHelper.removePulseNotification(context,4);
		}
	}

}
