/*
 * Runs the about screen's WebView so that taps on links go to other apps instead of loading in the
 * view, then redraws the activity's HTML. Mail links are split into a recipient and a decoded
 * subject. Other links open in an external viewer only while a network is connected; otherwise a
 * popup reports the missing connection. The activity's reloadContent flag ties the two callbacks
 * together: a tapped link sets it, and the next about:blank page start clears it and reloads the
 * HTML once.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class AboutPageClient extends WebViewClient
{
    final AboutActivity activity;
    
    AboutPageClient (AboutActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        if (url.equalsIgnoreCase("about:blank"))
        {
            // The flag is cleared before loading, so the reload happens once and a later
            // about:blank start does not reload again.
            if (activity.reloadContent)
            {
                activity.reloadContent = false;
                view.loadDataWithBaseURL(null, activity.
                                         getPageHtml(), "text/html", "utf-8", null);
            }
        }
        super.onPageStarted(view, url, favicon);
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if (url.startsWith("mailto:"))
        {
            int subjectIndex = url.indexOf("Subject=");
            String recipIp = url.substring(0,subjectIndex-1);
            String subject = url.substring(subjectIndex+"Subject=".length());
            
            try
            {
                subject = URLDecoder.decode(subject, "UTF-8");
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(recipIp));
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                activity.startActivity(i);
            }
            catch (UnsupportedEncodingException e)
            {
                FileLogger.logDebug("UnsupportedEncoding Exception" +
                                    e.getMessage()); 
            }
            
            // The page is redrawn even when decoding failed and no mail intent was started.
            view.loadDataWithBaseURL(null, activity.
                                     getPageHtml(), "text/html", "utf-8", null);
            
        } 
        else
        {
            if(DeviceUtils.isNetworkConnected(activity))
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                activity.startActivity(i);
            } 
            else
            {
		        Intent intent1 = null;
                intent1 = new Intent(activity, UnregisterHomeScreen.class);
                
                Intent dialog = new Intent (activity, GenericPopupActivity.class);
                dialog.putExtra ("title", activity.getString(R.string.app_name));
             	dialog.putExtra ("message", activity.getString(R.string.no_network_connection_message));
               	activity.startActivity (dialog);
      	    }
        }
        activity.reloadContent = true;
        // Returning true stops the WebView from loading the tapped URL itself.
        return true;
    }
}
