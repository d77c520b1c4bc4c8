/*
 * Checks one URL on its own thread. It asks the decider whether the URL is blocked; if it is, it
 * removes the URL from browser history, opens the newest other bookmark URL and then opens the
 * redirect page. The dispatcher builds one worker per URL and may call cancel from its own thread.
 * The cancel flag is read only after the decider has answered, so a cancelled check still asks the
 * decider but starts no activities.
 */
package net.jalnero.junos.pulse.android.urlfilter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Browser;
import android.util.Log;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 *
 * Worker thread to check a url
 *
 */
public final class UrlCheckWorker implements Runnable {

    /*
     * back pointer to the owner
     */
    final UrlCheckDispatcher owner;

    /*
     * Reference to logic to use to determine blocking
     */
    UrlBlockDecider decider;

    /*
     * Has the worker been cancelled
     */
    boolean cancelled;

    /*
     * Url being checked
     */
    String url;

    public UrlCheckWorker(UrlCheckDispatcher owner, UrlBlockDecider decider, String url) {
        this.owner = owner;
        this.decider = null;
        cancelled = false;
    	this.decider = decider;
    	this.url = url;
    }

	/**
	 * Queries the browser bookmarks provider for the row with the largest _id and returns its url,
	 * unless that url equals the given one, ignoring case. In that case, or on any exception such
	 * as a null cursor, it returns the redirect string it started with. For example, if the newest
	 * row holds the URL being blocked, the redirect string is returned.
	 */
	private static String getPreviousUrl(Context context, String url){
		String previousURL = context.getString(R.string.url_redirect);
		Cursor cur = null;
		try{
	        Uri uri = Uri.parse("content://browser/bookmarks");
	        cur = context.getContentResolver().query(uri,
	                        new String[] { "max(_id), url" }, null, null, null);

	        // The max(_id) aggregate yields a single row, so only the first row is read.
	        if (cur.moveToNext()){
	        	if(!url.equalsIgnoreCase(cur.getString(1))){
	        		previousURL = cur.getString(1);
	        	}
	        }

		}catch(Exception e){
            // NOP
		}
		finally{
			// Runs whether or not the query threw, so the cursor is closed on every path.
			Log.d("SecurityShield", "Previous URL: " +  previousURL);
			if (cur != null) {
				cur.close();
			}
		}

		return previousURL;
	}

    /**
     * Has an effect only if run has not yet passed the cancelled check after the decision.
     */
    public final void cancel() {
        cancelled = true;
    }

    @Override
    public final void run() {
		// Looper.prepare may be called only once per thread; each worker runs on a new Thread, so
		// this holds.
		Looper.prepare();

		Log.i("URLFILTER", "incoming url " +  this.url);

		// A URL equal to the redirect string is never checked.
		if(!this.url.equalsIgnoreCase(owner.context.getString(R.string.url_redirect))){
    		Boolean value = decider.isBlocked(this.url);
            // Null means the decider has no answer: nothing is launched and nothing is logged.
            if (value != null) {
            	if(value == true){
            		// Cancellation is checked only for blocked URLs, just before any side effect.
            		if(cancelled){
            			return;
            		}
            		// The history entry is deleted before any activity is launched.
            		Browser.deleteFromHistory(owner.context.getContentResolver(), this.url);

            		// Launch the previous URL
            		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getPreviousUrl(owner.context,url)));
            		i.putExtra("com.android.browser.application_id","com.android.browser");
            		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		// The previous URL is started first and the redirect page second.
            		owner.context.startActivity(i);

            		// Launch the Block URL for currently blocked URL.
            		i = new Intent(Intent.ACTION_VIEW, Uri.parse(owner.context.getString(R.string.url_redirect)));
            		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		i.putExtra("com.android.browser.application_id","com.android.browser");
            		owner.context.startActivity(i);

            		Log.i("URLFILTER", this.url + " is blocked");
            	} else {
                    Log.i("URLFILTER", this.url + " is NOT blocked");
            	}
	    	}
		}
	}
}
