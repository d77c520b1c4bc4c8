/*
 * Takes scan listener callbacks on behalf of DetectionsActivity and handles each of the four
 * events by writing one fixed debug log line, without touching any screen state or the values
 * passed in.
 */
package net.jalnero.junos.pulse.android.ui;

import net.jalnero.junos.pulse.android.aidl.ScanListenerStub;
import net.jalnero.junos.pulse.android.util.FileLogger;

final class ScanCallbackAdapter extends ScanListenerStub
{
    final DetectionsActivity activity;
    
	ScanCallbackAdapter (DetectionsActivity activity)
	{
		this.activity = activity;
	}

    @Override
    public final void onProgress(int total, int remaining)
    {
        
    	FileLogger.logDebug("scanFinishUpdate");
    }
        
    @Override
    public final void onFound(String message)
    {
        
    	FileLogger.logDebug("scanProgressUpdate");
    }

    @Override
    public final void onError(int code, int remaining)
    {
        
        FileLogger.logDebug ("scanCancelUpdate");
    }
    
    @Override
    public final void onLost(String report)
    {
        
        FileLogger.logDebug ("reportError");
    }
}
