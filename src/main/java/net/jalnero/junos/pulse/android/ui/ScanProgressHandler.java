package net.jalnero.junos.pulse.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.logging.ScanLog;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Turns scan messages into DetectionsActivity UI updates, switching on msg.what. Three cases store
 * the message's Bundle in savedScanState and feed a progress Bundle to updateScanProgress. The two
 * ending cases reset progress and refresh the detection list, and unknown codes go to
 * handleUnknownMessage. The two initialization cases rewrite initMax and initCurrent into the keys
 * updateScanProgress reads, with zero app counts and an empty current file.
 */
final class ScanProgressHandler extends Handler {
	final DetectionsActivity activity;


	ScanProgressHandler(DetectionsActivity activity) {
		this.activity = activity;
	}


	@Override
	public final void handleMessage(Message msg) {
		// Clearing first means that only the cases that store data leave a saved state. After
		// completion, cancellation or an unknown code, it stays null.
		activity.savedScanState = null;
		
		switch (msg.what) {
		  // scan progress
		  case -559038736:
		  {
              activity.scanPercentageText.setVisibility(View.VISIBLE);
              activity.scanCountText.setVisibility(View.VISIBLE);
		      
		      // The Bundle is passed on unchanged, so it must carry the keys that
		      // updateScanProgress reads.
		      activity.savedScanState = msg.getData();
		      activity.updateScanProgress(activity.savedScanState);
		      break;
		  }
		  
		  // scan completed
		  case -559038734:
		  {
			  FileLogger.logDebug("Received DONE");
			  DetectionsActivity.resetScanProgress(activity);
			  
              // A positive skipped count shows a notice, so 3 skipped files fill vg_skipped_count
              // with 3. Zero hides the notice, so a count from an earlier scan does not remain.
              int skippedFiles = ScanLog.getSkippedFiles();
              
              TextView skippedTextView = (TextView) activity.findViewById(R.id.detections_alert_skipped);
              
              if (skippedFiles > 0)
              {
                  skippedTextView.setText(activity.getString(R.string.vg_skipped_count, skippedFiles));
                  skippedTextView.setVisibility(View.VISIBLE);
              }
              else
              {
                  skippedTextView.setVisibility(View.GONE);
              }
              
              msg.getData();
              DetectionsActivity.refreshDetectionsList(activity);
              break;
          }
		
		  // initialization progress
		  case -559038735:
            {
              activity.scanPercentageText.setVisibility(View.VISIBLE);
              activity.scanCountText.setVisibility(View.VISIBLE);
              
              activity.savedScanState = msg.getData();
              
              // Missing keys read as 0 or false, because Bundle getters default that way.
              int maxFiles = activity.savedScanState.getInt("initMax");
              int currentFile = activity.savedScanState.getInt("initCurrent");
              boolean scanCancelled = activity.savedScanState.getBoolean("scanCancelled");
              
              // For example, initMax 200 and initCurrent 50 become fileCount 200 and filesScanned
              // 50, with both app counts at 0.
              Bundle bundle = new Bundle();
              bundle.putInt("appCount", 0);
              bundle.putInt("appsScanned", 0);
              bundle.putInt("fileCount", maxFiles);
              bundle.putInt("filesScanned", currentFile);
              bundle.putString("currentFile", "");
              bundle.putBoolean("scanCancelled", scanCancelled);
              activity.updateScanProgress(bundle);
              break; 
            }
		  
		  // initialization started
		  case -559038737:
		    {
              // Resetting first clears the previous scan's display before preparing a new one.
              DetectionsActivity.resetScanProgress(activity);
              
              activity.scanDescriptionText.setText(R.string.vg_preparing_scan);
              activity.findViewById(R.id.scan_progress_layout).setVisibility(View.VISIBLE);
              activity.findViewById(R.id.device_clean_layout).setVisibility(View.GONE);
              
              activity.savedScanState = msg.getData();
              
              int maxFiles = activity.savedScanState.getInt("initMax");
              int currentFile = activity.savedScanState.getInt("initCurrent");
              
              // A zero initMax hides the percentage and count and sends no progress, so the
              // description keeps the preparing text.
              if (maxFiles == 0)
              {
                  activity.scanPercentageText.setVisibility(View.GONE);
                  activity.scanCountText.setVisibility(View.GONE);
              }
              else
              {
                  String initMessage = activity.savedScanState.getString("initMessage");
                  boolean scanCancelled = activity.savedScanState.getBoolean("scanCancelled");
                  
                  activity.scanPercentageText.setVisibility(View.VISIBLE);
                  activity.scanCountText.setVisibility(View.VISIBLE);
                  
                  Bundle bundle = new Bundle();
                  bundle.putInt("appCount", 0);
                  bundle.putInt("appsScanned", 0);
                  bundle.putInt("fileCount", maxFiles);
                  bundle.putInt("filesScanned", currentFile);
                  bundle.putString("currentFile", "");
                  bundle.putBoolean("scanCancelled", scanCancelled);
                  activity.updateScanProgress(bundle);
                  
                  // A cancelled scan keeps the preparing text instead of the initialization
                  // message.
                  if ( ! scanCancelled)
                  {
                      activity.scanDescriptionText.setText(initMessage);
                  }
              }
              
              break; 
		    }
		    
		  // scan cancelled
		  case -559038733:
		  {
              FileLogger.logDebug("Received CANCELLED");
		      
              DetectionsActivity.resetScanProgress(activity);
              
              // in minimal mode, offer the upgrade instead of the scan button
              if (activity.minimalMode)
              {
                  View upgradeLayout = activity.findViewById(R.id.foot_upgrade_layout);
                  View scanButtonLayout = activity.findViewById(R.id.scan_button_layout);
                  
                  // The scan button is hidden and the upgrade layout shown, and neither is
                  // restored here.
                  scanButtonLayout.setVisibility(View.GONE);
                  
                  upgradeLayout.setVisibility(View.VISIBLE);
              }
              
              msg.getData();
              DetectionsActivity.refreshDetectionsList(activity);
              break;
          }
		  
		  default:
		    {
		  	  // Unrecognized codes return without touching the detection list.
		  	  DetectionsActivity.handleUnknownMessage(activity);
			  return;
		    }
		}
	}
	
}
