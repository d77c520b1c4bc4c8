package net.jalnero.junos.pulse.android.util;

import android.content.Context;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

import net.jalnero.junos.pulse.android.scan.ScanManager;
import net.jalnero.junos.pulse.android.service.RemoteService;

public final class ReportTimer extends TimerTask {

	private Context context = null;

	public static final int REPORT_TYPE_DEVICE_SDK = 0;
	public static final int REPORT_TYPE_ADMIN      = 1;
	public static final int REPORT_TYPE_VIRUS      = 2;

	public static final long DELAY_SHORT_MS            = 2  * 60 * 1000;		//  2 minutes
	public static final long DELAY_LONG_MS             = 15 * 60 * 1000;		// 15 minutes

    private static volatile long sReportTimeMillis = 0;
    private static volatile boolean sReportPending = false;
    private static final Object TIMER_LOCK = new Object();
    private static volatile TimerTask sTimerTask = null;

	// Compliance parameter indices.
	public static final int COMPLIANCE_INDEX_0 = 0;
	public static final int COMPLIANCE_INDEX_1 = 1;
	public static final int COMPLIANCE_INDEX_2 = 2;
	public static final int COMPLIANCE_INDEX_3 = 3;
	public static final int COMPLIANCE_INDEX_4 = 4;
	public static final int COMPLIANCE_INDEX_5 = 5;
	public static final int COMPLIANCE_INDEX_6 = 6;
	public static final int COMPLIANCE_INDEX_7 = 7;
	public static final int COMPLIANCE_INDEX_8 = 8;
	public static final int COMPLIANCE_INDEX_9 = 9;
	public static final int COMPLIANCE_INDEX_10 = 10;

    public static final String[] COMPLIANCE_KEYS = {
    	"deviceSDKLevel",
    	"deviceAdministrator",
    	"virus",
    	"malware",
    	"suspicious",
    	"blacklisted",
    	"lastFullScan",
    	"passwordStatus",
    	"storageEncryption",
    	"rooted"
    };

    private ReportTimer(Context ctx) {
    	context = ctx;
    }

    public static void scheduleReport(Context ctx, long delayInMillis) {
        if (PreferenceStore.isApplicationEnabled() == false) {
        	FileLogger.logDebug("scheduleReportTimer: app not registered");
        	return;
        }
        long currTimeMillis = System.currentTimeMillis();
        long schedTimeMillis = currTimeMillis + delayInMillis;
        boolean fFirst = currTimeMillis > PreferenceStore.getCompliancePostRequestTime() + DELAY_LONG_MS * 4;
        synchronized (TIMER_LOCK) {
	        if (fFirst == false && schedTimeMillis > sReportTimeMillis && sTimerTask != null) {
	    		FileLogger.logDebug("Cancelling current task");
	        	sTimerTask.cancel();
	        	sTimerTask = null;
	        }
	        if (sTimerTask == null) {
	    		sTimerTask = new ReportTimer(ctx);
            	Timer timer = new Timer(true);
	    		try {
	        		timer.schedule(sTimerTask, delayInMillis);
	    			FileLogger.logDebug("New task scheduled delayInSeconds=" + delayInMillis / 1000);
	        		sReportTimeMillis = schedTimeMillis;
	    		}
	    		catch (java.lang.IllegalArgumentException ex_iae) {
	    			FileLogger.logError2("scheduleReportTimer exception: " + ex_iae);
	    		}
	    		catch (java.lang.IllegalStateException ex_ise) {
	    			FileLogger.logError2("scheduleReportTimer exception: " + ex_ise);
	    		}
        	}
    		else {
    			FileLogger.logDebug("keep the current task");
    		}
        }
    }

    public static boolean isReportPending() {
    	return sReportPending;
    }

    public static void clearReportPending() {
    	sReportPending = false;
    }

    private void postComplianceParameters() {
    	if (DeviceUtils.isRoamingAllowed(context) == false || ScanManager.isRunning() == true) {
    		// Cannot report now; mark the report as pending and try again later.
    		long schedTimeMillis = System.currentTimeMillis() + DELAY_LONG_MS;
    		synchronized (TIMER_LOCK) {
    	        sReportTimeMillis = schedTimeMillis;
    		}
    		sReportPending = true;
        	return;
    	}
        if (PreferenceStore.isApplicationEnabled() && PreferenceStore.getComplianceParameterBits() != 0) {
			FileLogger.logDebug("postComplianceParameters compliance parameters changed");
	        Intent intent = new Intent(context, RemoteService.class);
	        intent.setFlags(29);
	        intent.putExtra("action", 58);
	        context.startService(intent);
        }
    }

    @Override
    public final void run() {
    	FileLogger.logDebug("timer woke up");

    	// Done with the timer, so clear it.
    	long currTime = System.currentTimeMillis();
    	boolean fReport = false;
    	synchronized (TIMER_LOCK) {
    		sTimerTask = null;
    		if (sReportTimeMillis > 0 && currTime >= sReportTimeMillis - 10000) {
    			// Allow 10 seconds of slop in case the timer fires slightly
    			// before sReportTimeMillis.
    	    	sReportTimeMillis = 0;
    	    	fReport = true;
    		}
    		else {
    	    	FileLogger.logDebug("run sReportTime=" + sReportTimeMillis + " currTime=" + currTime);
    		}
    	}
    	if (fReport) {
    		if (DeviceUtils.isRoamingAllowed(context) == false || ScanManager.isRunning() == true) {
        		// Cannot report now; mark the report as pending and try again later.
        		long schedTimeMillis = System.currentTimeMillis() + DELAY_LONG_MS;
        		synchronized (TIMER_LOCK) {
        	        sReportTimeMillis = schedTimeMillis;
        		}
        		sReportPending = true;
            	return;
        	}
	        if (PreferenceStore.isApplicationEnabled() && PreferenceStore.getComplianceParameterBits() != 0) {
				FileLogger.logDebug("postComplianceParameters compliance parameters changed");
		        Intent intent = new Intent(context, RemoteService.class);
		        intent.setFlags(29);
		        intent.putExtra("action", 58);
		        context.startService(intent);
	        }
    	}
    }
}
