/*
 * Turns media mount and unmount broadcasts into RemoteService starts: a scan of the mounted path
 * when card scanning is on, or else the pair of actions 40 and 41. Two static fields carry state
 * across broadcasts for the first 120000 ms after boot, a list of paths already seen mounting and
 * a flag set once the 40/41 pair has been sent. Broadcasts with an empty path do nothing.
 */
package net.jalnero.junos.pulse.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.util.List;
import java.util.Vector;

import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

public class SDCardReceiver extends BroadcastReceiver 
{
	
	/**
	 * Within the first 120000 ms after boot, at most one 40/41 pair is sent; afterwards the flag
	 * no longer limits anything.
	 */
	private static boolean startupScanDone = false;
 
	/**
	 * Holds paths whose first mount came within 120000 ms of boot; a later mount of such a path is
	 * allowed to trigger a scan.
	 */
	private static List mountedPaths = new Vector();
	/**
	 * Defaults to true, so on SDK 8 and lower, and for any path other than the primary external
	 * storage directory, every path counts as removable.
	 */
	private static boolean isRemovableStoragePath(String path) {
		boolean isRemovable = true;
    	if (Build.VERSION.SDK_INT > 8){
			 File file = Environment.getExternalStorageDirectory();
			 if(file != null) {
				if (file.getAbsolutePath() != null) {
					if(file.getAbsolutePath().equalsIgnoreCase(path))
					{
						isRemovable = Environment.isExternalStorageRemovable();
					}
				}
			}
    	}
    	return isRemovable;
    }
	
     	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		boolean proceed = false;
		
		String action = intent.getAction();
		String path = intent.getData().getPath();
		long elapsedTime = SystemClock.elapsedRealtime();
		AppLog.logDebug("intent=" + action + " path=" + path +
				" elapsedTime=" + elapsedTime);
		
        if(!TextUtils.isEmpty(path)){
        	if(action.equals(Intent.ACTION_MEDIA_MOUNTED))
        	{
        		// Mounts seen for the first time shortly after boot are only recorded
        		if((elapsedTime < 120000L) && !mountedPaths.contains(path)) {
        			mountedPaths.add(path);
        		} else {
        			proceed = true;
        		}
        	}
        	else
        	{
        		/*
        	 	* Only removable storage is of interest
		 	 	*/
        		if (!isRemovableStoragePath(path)) {
        			AppLog.logDebug("path=" + path + " is not removal");
        		} else {
        			proceed = true;
        		}
        	}
	
			//intent for scan
			Intent scanIntent = new Intent( context,RemoteService.class );
			//create intent for remote service
			Intent startIntent = new Intent( context,RemoteService.class );
			
			if(proceed && action.equals(Intent.ACTION_MEDIA_MOUNTED) && PreferenceStore.isApplicationEnabled() &&
	        		PreferenceStore.isScanCard()){        	        				
				scanIntent.setFlags( 29 );
				scanIntent.putExtra( "action", 1 );
				
				//if external then scan /mnt
				if(path.startsWith("/mnt"))  {
					
					//try to get external path
					String tempPath = path.replace( "/mnt","" );
					
					//try to create a file object for path and check if it is directory
					File testDir = new File( tempPath );
					
					// Example: /mnt/sdcard becomes /sdcard when /sdcard is an existing directory;
					// otherwise the /mnt path is scanned.
					if( testDir.isDirectory() && testDir.exists() ) {
						
						//directory replace the path with tempPath
						path = tempPath;
					} else {
					
						AppLog.logDebug("/mnt retained for path=" + path );
					}
				}
				scanIntent.putExtra("scanPath", path);
				context.startService(scanIntent);
			} else if((action.equals(Intent.ACTION_MEDIA_MOUNTED) ||
					action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) &&
					((elapsedTime >= 120000L) || !startupScanDone)) {
				startupScanDone = true;
				scanIntent.setFlags( 29 );
				scanIntent.putExtra("action", 40);
				context.startService(scanIntent);

                // A second intent is used, so action 41 is a separate service start issued right
                // after action 40.
                startIntent.setFlags(29);
                startIntent.putExtra("action", 41);
                context.startService(startIntent);
			}
        }  		
	}
}
