package net.jalnero.junos.pulse.android.ui;

import android.os.Handler;
import android.os.Message;

import net.jalnero.junos.pulse.android.util.FileLogger;

/**
 * Handles real-time update messages for DetectionsActivity: what 1 refreshes the detections, and
 * any other value is logged and ignored.
 */
final class RealTimeUpdateHandler extends Handler {
	final DetectionsActivity activity;


	RealTimeUpdateHandler(DetectionsActivity activity) {
		this.activity = activity;
	}


	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		  case 1:
		  {
			  DetectionsActivity.refreshDetections(activity);
			  break;
		  }
		  
		  default:
		  {
			  // Unknown codes never reach the activity.
			  FileLogger.logDebug("onFTRealTimeUpdate: Upexpected event - " + msg.what);
			  return;
		  }
		}
	}

}
