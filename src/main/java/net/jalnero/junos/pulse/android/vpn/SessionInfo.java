/*
 * Holds one snapshot of VPN session figures in public fields. A helper formats the time elapsed
 * since a start instant, using CountdownTimer's padding in the same layout as the countdown text.
 * Member-wise copies are made by copy() and clone().
 */
package net.jalnero.junos.pulse.android.vpn;

import net.jalnero.junos.pulse.android.util.countdown.CountdownTimer;

public final class SessionInfo {

    public int bytesSent;

    public int bytesReceived;

    public String state;

    public String server;

    public String ipAddress;

    public String duration;

    private static String formatElapsedTime(long startTime) {
        long totalSeconds = 0;
		long totalHours = 0;
		long totalMinutes = 0;
		long minutes = 0;
		long seconds = 0;
		long days;
		long hours;
		
		// For example, 260000000 ms elapsed gives 260000 s, which is 4333 min and 20 s, then 72 h
		// and 13 min; 72/24 = 3 > 2, so the result is " 03d 00:13:20".
		totalSeconds = (System.currentTimeMillis()- startTime) / 1000;
		totalMinutes = totalSeconds / 60;
		seconds = totalSeconds % 60;
		totalHours = totalMinutes / 60;
		minutes = totalMinutes % 60; 
		String text = new String();
		if((totalHours/24) > 2){
			days = totalHours/24;
			hours = totalHours%24;
			text = " " + CountdownTimer.padTwoDigits(days)+"d " + CountdownTimer.padTwoDigits(hours) + ":"
					+ CountdownTimer.padTwoDigits(minutes) + ":" + CountdownTimer.padTwoDigits(seconds);
		}else{
			text = " " + CountdownTimer.padTwoDigits(totalHours) + ":"
					+ CountdownTimer.padTwoDigits(minutes) + ":" + CountdownTimer.padTwoDigits(seconds);
		}
		return text;
    }

    
    /**
     * This builds the same field copy as clone(); ipAddress is not carried over in either one.
     */
    private  SessionInfo  copy() {
    	SessionInfo sessionInfoCopy = new SessionInfo();
        
        sessionInfoCopy.bytesSent = bytesSent;
        sessionInfoCopy.bytesReceived = bytesReceived;   
        if (state != null)
            sessionInfoCopy.state = new String(state);
        if (server != null)
            sessionInfoCopy.server = new String(server);
        sessionInfoCopy.duration = duration;
                
        return sessionInfoCopy;
    }
    
   
    @Override
	public final Object clone() {
        // The copy is built by hand instead of through Object.clone, so no Cloneable check or
        // CloneNotSupportedException applies.
        SessionInfo copy = new SessionInfo();
        
        copy.bytesSent = bytesSent;
        copy.bytesReceived = bytesReceived;   
        if (state != null)
            copy.state = new String(state);
        if (server != null)
            copy.server = new String(server);
        copy.duration = duration;
                
        return copy;
    }
    
}
