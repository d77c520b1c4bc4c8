package net.jalnero.junos.pulse.android.error;

import android.content.Context;

import net.jalnero.junos.pulse.android.VpnAppState;
import net.jalnero.junos.pulse.android.database.JunosDbAdapter;
import net.jalnero.junos.pulse.android.database.LogEntry;

public final class ErrorReporter {

	public static final int RESULT_PASS = 0;
	public static final int RESULT_LISTED = 1;

	/**
	 * Return error message by given exception and string resources id
	 * @param ex - exception
	 * @param resId - resource string id
	 * @param ctx - context
	 * @return exception message or string by resource id or exception class name
	 */
	public static String getErrorMessage(Throwable ex, int resId, Context ctx) {
		String errMessage = ex.getMessage();
		if (null == errMessage) {
			try {
				errMessage = ctx.getResources().getString(resId);
			} catch (Exception e) {
				errMessage = ex.getClass().getName();
			}
		}
		return errMessage;
	}
	
	/**
	 * Put the error to the log db.
	 * @param errCaption - error message
	 * @param caption - caption id
	 * @param ctx - context
	 * @param app - application state
	 */
	public static void reportError(String errCaption, int caption, Context ctx, VpnAppState app) {
		LogEntry le = app.getSettings();
		le.populate(errCaption, caption, ctx);
		JunosDbAdapter db = new JunosDbAdapter(ctx);
		// Errors are not propagated. On failure the database is closed once more and any error
		// from that is ignored.
		try {
			db.open();
			db.insertLog(le);
			db.close();
		} catch (Exception e) {
			try { db.close(); } catch (Exception e1) { }
		}
	}

}
