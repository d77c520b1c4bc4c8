/*
 * Hosts an in-app browser. The WebView runs scripts, keeps DOM storage, allows zoom and sends a
 * prefixed user agent, with an address bar, a go button and back/forward menu items. onCreate
 * reads the start URL from the intent, and initViews wires up the clients and loads that URL with
 * a fixed Referer header. The activity also listens to the remote service and the session:
 * depending on the controller's state it may log the session out, and notices are posted through a
 * main-thread Handler. Visited entries are stored once per name, both in the history database and
 * in the application's bookmark list.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.bookmarks.BookmarkItem;
import net.jalnero.junos.pulse.android.database.JunosDbAdapter;
import net.jalnero.junos.pulse.android.error.ErrorReporter;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.session.SessionListener;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.countdown.CountdownListener;
import net.jalnero.junos.pulse.android.util.countdown.CountdownTimer;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Displays content in a Browser-style view.
 */
public class WebActivity extends RemoteServiceActivity implements SessionListener,
	CountdownListener
{
    final String tag = getClass().getName();

    /**
     * History database adapter; recordDetection opens it and closes it around each lookup and
     * insert.
     */
    JunosDbAdapter store;
    
    private TextView sessionView;
    private TextView usernameView;
    private ImageView logoView;
    /**
     * Created lazily on the first resume while connected, started on each connected resume and
     * stopped on each pause.
     */
    private CountdownTimer burstAnimator;

    //widgets for address bar
    EditText addressBar;
    ImageButton goButton;                          

    //the main webview we use for browsing
    WebView webView;
    /**
     * Kept so onDestroy can tell the page client to stop showing dialogs.
     */
    private WebActivityViewClient pageClient;

    //url passed in through the intent
    private String url;
          
    //used to show the progress dialog
    ProgressDialog loadingDialog;

    /** Internal constants ****************************************************/
    private final static int MENU_BACK = 1;
    private final static int MENU_FORWARD = 2;
    /**
     * Must equal the request code the chrome client passes to startActivityForResult, which is 1.
     * It shares its value with MENU_BACK without conflict, because menu ids and request codes are
     * separate.
     */
    private final static int REQUEST_FILE_CHOOSER = 1;

    /**
     * Upload callback waiting for an answer. The chrome client sets it, and it is cleared after
     * one result so the value is delivered only once.
     */
    ValueCallback fileCallback;
    
    // Handler used to post work to the UI thread
    private Handler handler = new Handler();
   
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other requests, or arriving when no upload is waiting, are ignored. A
        // cancelled pick or a missing intent still answers the callback, with null.
        if(requestCode == REQUEST_FILE_CHOOSER && fileCallback != null) {
            Uri result = null;
            if (intent != null && resultCode == RESULT_OK) {
                result = intent.getData();
            }
               
            fileCallback.onReceiveValue(result);
            fileCallback = null;
        }
    }
  
    /**
     * Stores the given entry in the history unless one with the same
     * name is already known.
     */
    void recordDetection(BookmarkItem d) 
    {
        // There is no early return between this open and the close at the end.
        store.open();

        String bmName = d.getName();

        // -1 means no entry with this name was found; a matching entry whose stored visit time is
        // itself -1 is also treated as absent.
        long time = -1;
        // avoid duplicates.
        Iterator<BookmarkItem> listItr = ((JunosApplication)
            this.getApplicationContext()).getBookmarks().iterator ();
        for (; listItr.hasNext();)
        {
            BookmarkItem item = listItr.next ();
            if (item.getName().equals (bmName)) 
            {
                time = item.getLastVisit();
                break;
            }
        }

        // Only a new name gets a timestamp and is written to both the database, with the app's
        // realm and user name, and the in-memory bookmark list, which keeps the two in step. An
        // existing entry is left as it is, visit time included.
        if (time == -1) 
        {
            d.setLastVisit(System.currentTimeMillis());
            store.insertHistory(d, ((JunosApplication)
                this.getApplicationContext()).getRealm(),
                ((JunosApplication)
                this.getApplicationContext()).getUserNameValue());
            ((JunosApplication)
                this.getApplicationContext()).addBookmark(d);
            
        } 

        store.close();
    }

    /**
     * Static pass-through to recordDetection for callers that hold only the activity.
     */
    static void access$3400(WebActivity activity, BookmarkItem d) {
        activity.recordDetection(d);
    }
    

    private void setUpWebView(WebView v) {
	v.setWebChromeClient(new WebActivity$PulseChromeClient(this));
	pageClient = new WebActivityViewClient(this, (byte) 0);
	v.setWebViewClient(pageClient);
    }

    private void initViews(boolean setTitle) {
    	TextView pageTitle = (TextView) findViewById(R.id.header_title);
    	// The title is set only when requestWindowFeature reported success and the layout has a
    	// header view.
    	if(setTitle && (pageTitle != null)) {
        	pageTitle.setText(R.string.web_title);	
    	}

        addressBar = (EditText) findViewById(R.id.editView);
        goButton = (ImageButton) findViewById(R.id.goButton);

        //set up the web browser
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        //tweak user agent string
        String uaSuffix = String.format("%s(Version-%s)%s ",
                getString(R.string.user_agent_suffix_first),
                getString(R.string.app_version_name),
                getString(R.string.user_agent_suffix_last));
        // With the parts A, 1.0 and B, the prefix is "A(Version-1.0)B " and goes in front of the
        // WebView's default agent. The literal text in the format makes the length at least 1, so
        // this check always passes.
        if(uaSuffix.length() > 0) {
             webView.getSettings().setUserAgentString(uaSuffix + webView.getSettings().getUserAgentString());
        }
        webView.setOnTouchListener(new WebViewTouchListener(this));

        //setup WebView
        setUpWebView(webView);

        //load the first page
        if(url != null && url.length() > 0) {
            //add header
            Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
            additionalHttpHeaders.put("Referer", "junospulse://?nav=goback");

            //finally load url
            webView.loadUrl
                (url, additionalHttpHeaders);
        }
        
        //finally set up the go button handler.
        goButton.setOnClickListener
        (
            new UrlBarClickListener(this)
        );

        // onResume uses these header views, so initViews must run before it does; onCreate ensures
        // that.
        sessionView = (TextView) findViewById(R.id.username_session);
        usernameView = (TextView) findViewById(R.id.username_view);
        logoView = (ImageView) findViewById(R.id.juniper_logo_id);
    } 

    static JunosApplication access$3500(WebActivity activity) {
        return activity.getJunosApp();
    }

    static boolean access$3600(String hostname) {
        return isValidHost(hostname);
    }

    static boolean isValidHost(String hostname) {
	// Accepts only a non-null, non-empty name whose first character is an ASCII letter or digit:
	// "host1" passes, while ".host" and "" fail. The rest of the string is not checked.
	return (hostname != null &&
		!hostname.equals("") &&
		// must begin with a letter or a digit
		Pattern.matches("^[A-Za-z0-9].*$", hostname));
    }

    JunosApplication getJunosApp() {
	return (JunosApplication) getApplicationContext();
    }

    private void appendUserAgent(String userAgentSuffix) {
	// Same prefixing as in initViews, applied to the current webView, so webView must already be
	// assigned. An empty suffix leaves the agent unchanged.
	if (userAgentSuffix.length() > 0) {
	    webView.getSettings().setUserAgentString
		(userAgentSuffix + webView.getSettings().getUserAgentString());
	}
    }

    /**
     * If there is a bookmark for this url, return it's time, otherwise
     * return -1.
     *
     */
    private long getDetectionTime (String detectionName) {
        Iterator<BookmarkItem> it = ((JunosApplication)
            this.getApplicationContext()).getBookmarks().iterator ();
        // Returns the first match in list order, so with duplicate names later entries are never
        // seen.
        while (it.hasNext ()) {
            BookmarkItem detection = it.next ();
            if (detection.getName().equals (detectionName))
                return detection.getLastVisit();
        }
        return -1;
    }
    
    final void stopAndReleaseSession() {
        // Stops any page load first. The activity then registers as a listener before logout so
        // that the session's callbacks reach it. With no session, only the load is stopped.
        webView.stopLoading();        
        Session session = getJunosApp().getBookmarkManager();
        if (session != null) {
            session.addListener(this);
            session.logout();
        }
    }
    
    /**
     * Repeats the WebView setup from initViews, but loads no URL and does not touch the address
     * bar or the header views.
     */
    private void initWebView()
    {
        //set up the web browser
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        //tweak user agent string
        String uaSuffix = String.format("%s(Version-%s)%s ",
                getString(R.string.user_agent_suffix_first),
                getString(R.string.app_version_name),
                getString(R.string.user_agent_suffix_last));
        if(uaSuffix.length() > 0) {
             webView.getSettings().setUserAgentString(uaSuffix + webView.getSettings().getUserAgentString());
        }

        webView.setOnTouchListener(new WebViewTouchListener(this));

        //setup WebView
        setUpWebView(webView);        
    }
    
    private void initProgressDialog()
    {
        //set up the loading indicator
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setOnCancelListener(new WebLoadCancelListener(this));
    }
    
    private void handleSessionLost()
    {
        // Acts only while the configuration reports a connection: it refreshes the application and
        // then reports a session-lost error with code 0. When disconnected, nothing happens.
        boolean vpnReady = ((JunosApplication)getApplicationContext()).getConfig().isConnected();
        if (vpnReady)
        {
            ((JunosApplication)getApplicationContext()).refresh();
            
            JunosApplication application = (JunosApplication)getApplicationContext();
            ErrorReporter.reportError(
                "User session lost.",
                 0, this, application);
        }
    }

    static void access$4300(WebActivity activity) {
        activity.handleSessionLost();
    }

    /**
     * Service is ready to be used.
     */
    @Override
    protected final void onServiceConnected() {
        try {
            // The session is torn down only when the app is synchronizing and the controller's
            // retry count plus port is above 0; retry 0 and port 0 leave it alone. A
            // RemoteException from the controller is logged, and nothing else happens.
            boolean vpnReady = ((JunosApplication)getApplicationContext()).isSynchronizing();

            // checking connection or tunnel started if its either started then one needs to stop it
            if (vpnReady && controller.getRetryCount() + controller.getPort() > 0)
            {
                stopAndReleaseSession();
            }
        } catch (RemoteException e) {
            FileLogger.logError(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        
        // finish() does not return from this method, so the layout and views below are still set
        // up even when a non-zero UI mode closes the screen.
        if (PreferenceStore.getUiMode() != 0)
        {
            finish ();
        }
               
        //get rid of the title bar.
        boolean hasTitle = this.requestWindowFeature (Window.FEATURE_NO_TITLE);
        setContentView (R.layout.web_screen);

        //url to load is passed through the intent
        Bundle extras = getIntent().getExtras();

        if (extras != null)
            url = extras.getString ("URL");

        // Created before initViews so the database is ready before any page client can record
        // history.
        store = new JunosDbAdapter(this);
        
        initProgressDialog();
        initViews(hasTitle);
    }

    @Override 
    public boolean onCreateOptionsMenu (Menu menu) 
    {
        //add menu items
        menu.add( 0, MENU_BACK, 0, getString(R.string.back));
        // Back is added before forward, so getItem(0) and getItem(1) in onMenuOpened refer to
        // them; changing the order breaks the enabling.
        menu.add( 0, MENU_FORWARD, 0, getString(R.string.forward));
        return( super.onCreateOptionsMenu(menu) );
    }
    
    @Override 
    public void onDestroy ()
    {
        loadingDialog.dismiss();
        // The page client is told to stop showing dialogs because the activity is going away.
        if(pageClient != null)
            pageClient.suppressDialogs();
        FileLogger.logDebug("onDestroy()");
        super.onDestroy ();
    }


    /**
     * Handles the back and forward menu items.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) 
    {

        // The view moves only when its history allows it; the super call still runs for every
        // item.
        switch (item.getItemId ()) 
        { 
            case MENU_BACK: 
                if (webView.canGoBack())
                    webView.goBack();
                break;
            case MENU_FORWARD: 
                if (webView.canGoForward())
                    webView.goForward();    
                break;
            default:
                break;
        }

        return( super.onMenuItemSelected(featureId, item) );
    }

   
    /**
     * When the menu is opened, enable or disable back/forward depending
     * on the web view's state.
     */
    @Override
    public boolean onMenuOpened (int featureId, Menu menu) 
    {
        //set if back & forwards are enabled or disabled
        boolean backEnabled = webView.canGoBack();
        boolean forwardEnabled = webView.canGoForward();
            
        // These indices depend on the order in which onCreateOptionsMenu added the items.
        menu.getItem (0).setEnabled( backEnabled );
        menu.getItem (1).setEnabled( forwardEnabled );
        return(super.onMenuOpened(featureId, menu));
    }


    @Override
    public void onBackPressed() {
        // Without a portal URL, Back opens TabIntranetActivity and closes this screen. With one,
        // Back walks the WebView history and closes the activity only at the start of that
        // history.
        if( ((JunosApplication)getApplicationContext()).getPortalUrl() == null) {
            getPulseApplication();
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        }
    }

    protected final void getPulseApplication() {
        Intent intent = new Intent(WebActivity.this, TabIntranetActivity.class);
        startActivity(intent);
        
        finish();
    }

    @Override
    protected void onPause()
    {
        super.onPause ();
        if (burstAnimator != null)
            burstAnimator.stop();
    }
    
   
    
    @Override
    protected void onResume () 
    {
        super.onResume ();

        // Checked on every resume as well as in onCreate; returning early skips the header
        // updates.
        if (PreferenceStore.getUiMode() != 0)
        {
            finish ();
            return;
        }
        
        boolean vpnReady = ((JunosApplication)getApplicationContext()).getConfig().isConnected();

        if (vpnReady)
        {
            // One timer is reused across resumes instead of a new one being made each time.
            if (burstAnimator == null)
                burstAnimator = new CountdownTimer(this, (JunosApplication) getApplicationContext());
            burstAnimator.start();

            logoView.setImageResource(R.drawable.active_burst);
                BurstIconHelper.setBurstIcon((JunosApplication)getApplicationContext(), logoView);
                String userName = ((JunosApplication) getApplicationContext()).getUserNameValue();
                // A null user name leaves the username view as it was.
                if (userName != null) {
                    usernameView.setText(userName);
                    usernameView.setVisibility(View.VISIBLE);
                }
     
        }
        else
        {
            // The connected branch does not set sessionView; its text there comes from
            // displayText.
            sessionView.setText(getString(R.string.no_session));
            usernameView.setVisibility(View.GONE);
            logoView.setImageResource(R.drawable.inactive_burst);
        }
    
    }

    @Override
    public void onConnected(final Session session, final int statusCode) {

        // stop listening to session events
        session.removeListener(this);
    }

    @Override
    public void displayText (final String text)
    {
        sessionView.setText(text);
    }

    @Override
    public void onFinished() {
        ((JunosApplication)getApplicationContext()).refresh();
        // Refreshes the application, then posts the finished notice through the main-thread
        // Handler instead of touching views here.
        handler.post(new SessionFinishedNotifier(this));
   }
    
    @Override
    public void onDisconnected(final Session session, final int statusCode) {
        try {
            String toastMsg = null;
            
            // checking connection or tunnel started
            if (controller != null
                    && controller.getRetryCount() + controller.getPort() > 0)
            {
                toastMsg = getString(R.string.security_issues_detected);
            }
            else {
                toastMsg = getString(R.string.cert_dialog_session_disconnect_title);
            }

            handler.post(new SessionDisconnectedNotifier(this, toastMsg));
        } catch (RemoteException e) {
            FileLogger.logError(e);
        }
        
    }
}
