/*
 * Drives the main VPN screen. On each resume it registers itself as listener on the application's
 * Session, when one exists, and repaints buttons, status text, footer rows and profile text from
 * the shared VpnAppState; the session callbacks repaint them again when the connection changes.
 * While connected, updateSessionState also reads link-history rows from the database, keeps those
 * matching the current user name, sorts them newest first, trims them to thirty and hands them to
 * the application state. Launch and new intents carry either an ACTION string or a numeric command
 * that signs in to a stored profile matched by host and path, creates a profile, or logs out;
 * intentExtras and pendingIntentHandling carry that request from onCreate or onNewIntent to
 * onResume and onDisconnected.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.VpnAppState;
import net.jalnero.junos.pulse.android.bookmarks.BookmarkItem;
import net.jalnero.junos.pulse.android.database.JunosDbAdapter;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.error.ErrorReporter;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.session.SessionListener;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.countdown.CountdownListener;
import net.jalnero.junos.pulse.android.util.countdown.CountdownTimer;
import net.jalnero.junos.pulse.android.vpn.SessionInfo;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Shows the state of the VPN session. When signed out the UI shows the sign in
 * button; when signed in it offers shortcuts to stop the VPN and to open the
 * intranet, email, connections and status screens.
 */

public class VPNActivity extends Activity implements View.OnClickListener,
		SessionListener, CountdownListener
{
	static final int SESSION_CODE = 1;

	// Tags identifying the clicked view
	private static final int TAG_SIGN_IN = 0;
	private static final int TAG_SIGN_OUT = 1;
	/**
	 * Each tag value is boxed into a view's tag in initViews and read back by onClick's switch, so
	 * the values only need to be distinct from one another.
	 */
	private static final int TAG_INTRANET = 2;
	private static final int TAG_EMAIL = 3;
	private static final int TAG_PROFILES = 5;
	private static final int TAG_STATUS = 6;

	Button signInButton; // UI component signIn
	Button signOutButton; // UI component signOut
	Button intranetButton; // UI component intranet
	Button emailButton; // UI component email
	View profileLayout; // UI component profiles
	View sessionLayout; // UI component session
	/**
	 * Header and message are looked up inside profileLayout, because the status row reuses the
	 * same child ids.
	 */
	TextView profileHeader;
	TextView profileMessage;
	View statusLayout; // UI component status
	/**
	 * Found under statusLayout with the same message id the profile row uses, so the lookup must
	 * stay scoped to its parent layout.
	 */
	TextView statusMessage;

	/**
	 * Shows the text passed to displayText, or the no-session string once signed out.
	 */
	private TextView usernameSessionView;
	/**
	 * Holds the signed-in user name; shown only while connected with a known name, and hidden in
	 * the signed-out branch.
	 */
	private TextView usernameView;
	private ImageView logoImage; // UI component showing burst icon
	/**
	 * Shown when a logout starts from the sign-out button or a stop action; hidden in
	 * onDisconnected, or in onResume when no session is left; dismissed in onDestroy.
	 */
	private ProgressDialog disconnectDialog;

	/**
	 * Created in onCreate; most users open and close it around their own work, but reloadLinkList
	 * and trimOldRecords expect it already open.
	 */
	private JunosDbAdapter databaseHelper;
	/**
	 * Created lazily in the connected branch of updateSessionState and started on every update;
	 * set to null when signed out or paused, so the next connected update builds a fresh timer.
	 */
	private CountdownTimer sessionNotifier;

	final String className = getClass().getName();

	/**
	 * Built during construction, so it posts to the thread that created the activity; onFinished
	 * uses it to defer work until the current callback has returned.
	 */
	private Handler handler = new Handler();
	
    /**
     * Set only in onCreate when the launch intent has extras, and cleared by the first onResume,
     * so the launch request is handled once; later resumes take the other branch instead.
     */
    private boolean pendingIntentHandling = false;
	/**
	 * Extras of the latest intent, set in onCreate and onNewIntent; cleared in onResume (pending
	 * explicit result, or a leftover start action) and in onDisconnected (stop action).
	 */
	private Bundle intentExtras = null;
	
	/**
	 * Helper method to initialize disconnect Dialog
	 */
	private void initDisconnectDialog()
	{
        // Not cancelable, so the user can't dismiss it by back press while logout runs; only code
        // hides it.
        disconnectDialog = new ProgressDialog(this);
        disconnectDialog.setMessage(getString(R.string.disconnecting));
        disconnectDialog.setCancelable(false);
	}
	
	/**
	 * Helper method to update the profile header and message 
	 */
	private void updateProfileText()
	{
		// Three cases: connected with a known host shows that host; otherwise the last used
		// profile, looked up by the id from getLastUpdate, with -1 meaning none; otherwise a
		// prompt to add a profile.
		if (getAppContext().getConfig().isConnected() && getAppContext().getHostname() != null)
		{
			profileHeader.setText(R.string.profiles_title);
			profileMessage.setText(getAppContext().getHostname());
		}
		else
		{
			if (getAppContext().getLastUpdate() >  -1)
			{			
				profileHeader.setText(R.string.profiles_title);
				VpnProfile vpnProfile =  getAppContext().getProfile(getAppContext().getLastUpdate());
				// A stale id whose profile no longer exists gives null, shown as an empty message.
				String profileName = (vpnProfile != null) ? vpnProfile.getDisplayName() : "";
				profileMessage.setText(profileName);
			}
			else
			{
				profileHeader.setText(R.string.profile_add_profile);
				profileMessage.setText(getString(R.string.profile_no_profiles));
			}
		}
	}
	
	/**
	 * Keeps the footer visible, then shows or removes the profile and status rows from the
	 * USE_SERVER and USE_STATUS flags; GONE frees the row's space in the layout.
	 */
	private void updateFooterVisibility()
	{
        LinearLayout footer = (LinearLayout)findViewById(R.id.footer_id);
        if(JunosApplication.USE_SERVER)
        {
			profileLayout.setVisibility(View.VISIBLE);
        }
        else
        {
        	profileLayout.setVisibility(View.GONE);
        }
        
    	footer.setVisibility(View.VISIBLE);
        if(JunosApplication.USE_STATUS)
        {
        	statusLayout.setVisibility(View.VISIBLE);
        }
        else
        {
        	statusLayout.setVisibility(View.GONE);
        }
	}
	/*
	 * Updates the buttons, the link history and the status text for the
	 * current session state
	 */
	final void updateSessionState()
	{
		// The connected branch needs both a Session object and a connected config; anything else
		// takes the signed-out branch at the end.
		Session session = getAppContext().getBookmarkManager();
		if (session != null && getAppContext().getConfig().isConnected())
		{
			// Kept across calls while not null, so repeated updates reuse one timer and only call
			// start again.
			if(sessionNotifier == null){
				sessionNotifier = new CountdownTimer(this, getAppContext());
			}
			
            // read link history records from the database
            try {
                databaseHelper.open();
                
                Vector detections = new Vector();  
                
                Vector processedDetections = new Vector();
                
                BookmarkItem f = null;
                
                FileLogger.logDebug(getAppContext().getRealm());

                // Column names are read once per query so each row's fields can be matched by name
                // instead of by fixed position.
                Cursor cursor = databaseHelper.queryHistory(getAppContext().getRealm());	    	    	
            	int numColumns = cursor.getColumnCount();

            	
            	Vector columnNames = new Vector();
            	
            	for (int i = 0; i < numColumns; i++)
            	{
            		columnNames.add(cursor.getColumnName(i));
            	}
            	
        	    // scan bookmark records to populate link detection arraylist
        	    if (cursor.moveToFirst()) 
        	    {        	    	
            		// Declared outside the row loop, so these two carry over from one row to the
            		// next; only the name, URL and cached user name are reset per row.
            		long foundId = -1;
            		long foundDate = -1;
            		
        	        do 
        	        {
                		String itemName = "";
                		String itemValue = "";
                		
                		String foundCachedUserName =  null;
                		
                		// Columns with other names are ignored; a row lacking link_url keeps an
                		// empty value and is skipped below.
                		for (int i = 0; i < numColumns; i++)
                		{
                			try
                			{
                    			if (((String)columnNames.get(i)).equals("link_url"))
                    			{
                    				itemValue = cursor.getString(i);
                    			}
                    			else if (((String)columnNames.get(i)).equals("link_name"))
                    			{
                    				itemName = cursor.getString(i);
                    			}     
                    			else if (((String)columnNames.get(i)).equals("user_name"))
                    			{
                    				foundCachedUserName = cursor.getString(i);
                    			} 
                    			else if (((String)columnNames.get(i)).equals("_id"))
                    			{
                    				foundId = cursor.getLong(i);
                    			} 
                    			else if (((String)columnNames.get(i)).equals("date"))
                    			{
                    				foundDate = cursor.getLong(i);
                    				FileLogger.logDebug((new Date(foundDate)).toLocaleString());
                    			} 
                			}
                			catch(Exception exception)
                			{
                				// A failing read of one column is reported and the loop moves on
                				// to the next column, so the row keeps whatever was read before
                				// the failure.
                				String reportMessage = ErrorReporter.getErrorMessage(exception, 
										  							 				 R.string.junos_application_exception_toast,
										  							 				 this);
                				ErrorReporter.reportError(reportMessage, 
                								     1, 
                								     this, 
                								     getAppContext());
                			}
                		}
                		
                		// Rows with an empty link URL never become bookmark items.
                		if (itemValue.length() > 0)
                		{
                			// The row's _id is stored as the item's server time; the trimming step
                			// later passes it back to deleteHistory to remove the row.
                			f = new BookmarkItem(itemName, itemValue);
                			f.setServerTime(foundId);
                			f.setLastVisit(foundDate);
                			
                			// User filter: with no current user name only rows without a cached
                			// name are kept; with a name only rows whose cached name equals it.
                			// For current user "a", rows cached as "a" are kept, while rows with
                			// no name or name "b" are dropped.
                			if (getAppContext().getUserNameValue() == null)
                			{
                				// if there is no user credentials add detected entries without 
                				// cached user name to our list
                				if (foundCachedUserName == null)
                				{
                    	            detections.add(f);
                				}
                			}
                			else
                			{
                				// add detected entries with cached user name, which match the supplied user credentials,
                				// to our list
                				if (foundCachedUserName != null)
                    			{
	                				if (foundCachedUserName.equals(getAppContext().getUserNameValue()))
	                				{
	                        	         detections.add(f);
	                				}
                    			}
                			}
                		}
        	        } while (cursor.moveToNext());
        	    }
            	cursor.close();
	            
            	// order our detections from latest to oldest
	            BookmarkItem t;
	            
	            // Insertion sort, newest first: each item goes in front of the first kept item
	            // with a strictly older visit, otherwise at the end. For visits read as 5, 9, 5:
	            // [5], then 9 goes to index 0 giving [9,5], then the second 5 is not newer than 9
	            // or 5 and is appended, giving [9,5,5]; equal times keep read order.
	            for (int i = 0; i < detections.size(); i++)
	            {
	            	t = (BookmarkItem)detections.get(i);
	            	
	            	boolean append = true;
	            	
	            	for (int j = 0; j < processedDetections.size(); j++)
	            	{            	            	
	            		if (t.getLastVisit() <= ((BookmarkItem)processedDetections.get(j)).getLastVisit())
	        			{
	            			continue;
	        			}
	        			else
	        			{
	        				processedDetections.add(j, t);
	        				
	        				append = false;
	        				
	        				break;
	        			}
	            	}
	            	
	            	if (append)
	            	{
	            		processedDetections.add(t);
	            	}
	            }
	            
	            // limit history records to thirty items
	            while (processedDetections.size() > 30)
	            {           
	            	// Positions from 30 on hold the oldest entries; each is deleted from the
	            	// database by its _id before being dropped from the list. With 33 entries the
	            	// loop runs three times, always on index 30.
	            	databaseHelper.deleteHistory(((BookmarkItem)processedDetections.get(30)).getServerTime());
	            	
	            	processedDetections.remove(30);
	            }

	            // add link records to app context from the database
	            getAppContext().setTunnels(processedDetections);
                // Reached only when no SQLException was thrown during the read, sort and trim
                // above.
                databaseHelper.close();	            	        		
            	}
            	catch(SQLException exception)
            	{
            		String packageName = getPackageName();
        	        FileLogger.logDebug("SQL exception " + exception.getMessage());
            	}
            
            // Starts the timer on every connected update, after the history work.
            sessionNotifier.start();
			signInButton.setVisibility(View.GONE);

			// The sign-out button is shown only when the USE_SIGNOUT flag is set.
			if (!JunosApplication.USE_SIGNOUT)
			{
				signOutButton.setVisibility(View.GONE);
			}
			else
			{
				signOutButton.setVisibility(View.VISIBLE);

			}
			// Email button: visible with the USE_EMAIL flag and a non-empty email URL; else
			// INVISIBLE, which keeps its layout space, when intranet is enabled and a connection
			// is in progress; else GONE.
			String emailURL = session.getSessionParameters().getEmailURL();
		
			// Check visibility for Email
			if (JunosApplication.USE_EMAIL && emailURL.length() != 0
					&& getAppContext() != null)
			{
				emailButton.setVisibility(View.VISIBLE);
			}
			else if (JunosApplication.USE_INTRANET
					&& getAppContext().isConnecting())
			{
				int visibility = View.INVISIBLE;
				emailButton.setVisibility(visibility);

			}
			else
			{
				int visibility = View.GONE;
				emailButton.setVisibility(visibility);

			}

			// Check visibility for Intranet
			if (JunosApplication.USE_INTRANET && getAppContext().isConnecting())
			{
				intranetButton.setVisibility(View.VISIBLE);
			}
			else
			{
				intranetButton.setVisibility(View.GONE);
			}

            // update burst icon
            BurstIconHelper.setBurstIcon((VpnAppState)getApplicationContext(), logoImage);
                        
			// Builds the status text from the authenticated string; when the tunnel reports a
			// non-empty state it appends " / ", the state label and the state. A state equal to
			// the FIPS connected string is shown as the plain connected string followed by a
			// separate FIPS line.
			String statusMsg = getString(R.string.vpn_authenticated);
			// Append the VPN state
			SessionInfo sessionInfo = getAppContext().getTunnel();
			if (sessionInfo != null && !TextUtils.isEmpty(sessionInfo.state))
			{
				if (sessionInfo.state.equals(getString(R.string.vpnconnected_fips)))
				{
					statusMsg += " / " + getString(R.string.vpn_state) + " " + getString(R.string.vpnconnected) + "\n" + getString(R.string.vpn_fips_on);
				}
				else
				{
					statusMsg += " / " + getString(R.string.vpn_state) + " " + sessionInfo.state;
				}
			}

	    	// updating username
	        String usernameMsg = getAppContext().getUserNameValue();
	        // With no user name the view keeps its previous text and visibility.
	        if (usernameMsg != null)
	        {
	        	usernameView.setText(usernameMsg);
	        	
	        	usernameView.setVisibility(View.VISIBLE);
	        }
			statusMessage.setText(statusMsg);
		}
		else
		{

			// Stop time elapsed count
			if (sessionNotifier != null)
			{
				// Stopping and clearing the timer lets the next connected update create a fresh
				// one.
				sessionNotifier.stop();
				sessionNotifier = null;
			}
			usernameSessionView.setText(getResources().getString(R.string.no_session));
            statusMessage.setText(getResources().getString(R.string.no_session));
			statusMessage.setText(R.string.no_session);
			// Hide sign in button if it is not supported or if no profiles exist
			if (JunosApplication.USE_SERVER && !getAppContext().getHistory().isEmpty())
			{
				signInButton.setVisibility(View.VISIBLE);
			}
			else
			{
				signInButton.setVisibility(View.GONE);
			}
			signOutButton.setVisibility(View.GONE);
			intranetButton.setVisibility(View.GONE);
			emailButton.setVisibility(Button.GONE);
			usernameView.setVisibility(View.GONE);
			// update burst icon
	        logoImage.setImageResource(R.drawable.inactive_burst);			
		}		
	}

	/**
	 * Method to initialize user interface component with correspond listeners
	 */
	private void initViews()
	{
		usernameSessionView = (TextView) findViewById(R.id.username_session);
		usernameView = (TextView) findViewById(R.id.username_view);
		
		logoImage = (ImageView) findViewById(R.id.juniper_logo_id);
		signInButton = (Button) findViewById(R.id.sign_in);
		signOutButton = (Button) findViewById(R.id.sign_out);
		intranetButton = (Button) findViewById(R.id.intranet);
		emailButton = (Button) findViewById(R.id.email);
		profileLayout = findViewById(R.id.profile_layout);
        profileHeader = (TextView)profileLayout.findViewById(R.id.vpn_item_header);
    	profileMessage = (TextView)profileLayout.findViewById(R.id.vpn_item_msg);
		statusLayout = findViewById(R.id.status_layout);
		statusMessage = (TextView) statusLayout.findViewById(R.id.vpn_item_msg);
		
		// Integer tags are what onClick switches on; a registered view without one would fail the
		// cast there.
		signInButton.setTag(Integer.valueOf(TAG_SIGN_IN));
		signOutButton.setTag(Integer.valueOf(TAG_SIGN_OUT));
		intranetButton.setTag(Integer.valueOf(TAG_INTRANET));
		emailButton.setTag(Integer.valueOf(TAG_EMAIL));
		profileLayout.setTag(Integer.valueOf(TAG_PROFILES));
		statusLayout.setTag(Integer.valueOf(TAG_STATUS));
		
	
		// Without the flag the button gets no listener, so clicks on it do nothing even when it is
		// visible.
		if (JunosApplication.USE_SIGNIN)
		{
			signInButton.setOnClickListener(this);
		}
		if (JunosApplication.USE_SIGNOUT)
		{
			signOutButton.setOnClickListener(this);
		}
		
		intranetButton.setOnClickListener(this);
		emailButton.setOnClickListener(this);
		
		// The profile row becomes clickable, with its header and icon, only when USE_PROFILES is
		// set; the status row is always clickable.
		if (JunosApplication.USE_PROFILES)
		{
			profileLayout.setOnClickListener(this);
			profileHeader.setText(R.string.profiles_title);
	    	((ImageView)profileLayout.findViewById(R.id.vpn_item_icon)).setImageResource(R.drawable.connections_icon_normal);
		}
		

        statusLayout.setOnClickListener(this);
        ((TextView)statusLayout.findViewById(R.id.vpn_item_header)).setText(R.string.status);
	    ((ImageView)statusLayout.findViewById(R.id.vpn_item_icon)).setImageResource(R.drawable.status_icon_normal);
        
	}
    /*
     * Method to open intranet activity.
     */
	private void openIntranet()
	{
		// Does nothing when not connected; a configured portal URL opens WebActivity on that page
		// through the URL extra, otherwise the tabbed intranet screen opens.
		if (getAppContext().getConfig().isConnected())
		{
			if (getAppContext().getPortalUrl() != null)
			{
				// automatically navigate to the Custom startpage
		        String bookmarkURL = getAppContext().getPortalUrl().toString();
				Intent intent = new Intent(this, 
				                           WebActivity.class);
				
		        intent.putExtra("URL", bookmarkURL);
		        
				startActivity(intent);
			}
			else
			{
				startActivity(new Intent(this, TabIntranetActivity.class));
			}
		}
	}
    /*
     * Method to open Email activity.
     */
	private void openEmail()
	{
		// Only while connected; any exception from startActivity is reported and also shown to the
		// user as a long toast.
		if (getAppContext().getConfig().isConnected())
		{
			try
			{
				startActivity(new Intent(this, EmailActivity.class));
			}
			catch (Exception exception)
			{
				String reportMessage = ErrorReporter.getErrorMessage(exception, 
										  							 R.string.junos_connection_exception_toast,
										  							 this);
				ErrorReporter.reportError(reportMessage, 
								     1, 
								     this, 
								     getAppContext());
				
				Toast.makeText(this,
						       getResources().getString(R.string.junos_connection_exception_toast),
						       Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Method to start signing activity for given profile. This method is
	 * invoked when user clicks on the signIn button.
	 */
	private void beginSignIn()
	{
		// A preference string exactly equal to "true" restarts the VPN service before the sign-in
		// decision; a missing value counts as empty and skips the restart.
		String needRestart = PreferenceStore.getStringPref("needToRestartVpnService");
		if(!TextUtils.isEmpty(needRestart) && needRestart.equals("true"))
		{
			getAppContext().getConnection().restartVpnService();
		}
		   
		// Already connected only logs. With no stored profiles the user is sent to profile
		// creation with sign_in set to true. Otherwise, when a trusted server certificate is
		// required, a VpnCertCheckTask runs with argument 0; if not, SignInActivity opens
		// directly.
		if (getAppContext().getConfig().isConnected())
		{
			FileLogger.logError2("signIn called when already signedIn");
		}
		else if (getAppContext().getHistory().size() == 0)
		{
			Intent createProfileIntent = new Intent(this,
					CreateProfileActivity.class);
			createProfileIntent.putExtra("sign_in", true);
			startActivity(createProfileIntent);

		}
		else
		{
			boolean trustedCerts = false;
    		trustedCerts = PreferenceStore.isVpnTrustedServerCertRequired();
			
			FileLogger.logDebug("Trusted server cert required " + trustedCerts);
			if (trustedCerts)
			{
				new VpnCertCheckTask(this, (byte) 0).execute();
			}
			else
			{
				startActivity(new Intent(this, SignInActivity.class));
			}
		}	
	}

	/**
	 * Same as beginSignIn, without the check whether the VPN service has to be
	 * restarted.
	 */
	private void beginSignInRetry()
	{
		// Takes the same three branches as beginSignIn: connected only logs, no profiles opens
		// creation, otherwise a certificate check or SignInActivity.
		if (getAppContext().getConfig().isConnected())
		{
			FileLogger.logError2("signIn called when already signedIn");
		}
		else if (getAppContext().getHistory().size() == 0)
		{
			Intent createProfileIntent = new Intent(this,
					CreateProfileActivity.class);
			createProfileIntent.putExtra("sign_in", true);
			startActivity(createProfileIntent);

		}
		else
		{
			boolean trustedCerts = false;
    		trustedCerts = PreferenceStore.isVpnTrustedServerCertRequired();
			
			FileLogger.logDebug("Trusted server cert required " + trustedCerts);
			if (trustedCerts)
			{
				new VpnCertCheckTask(this, (byte) 0).execute();
			}
			else
			{
				startActivity(new Intent(this, SignInActivity.class));
			}
		}	
	}
	
	/*
	 * Method to open Status activity , call when click on Status button
	 */

	private void openStatus()
	{
		// Opens the status screen with no extras.
		Intent intent = new Intent(this, StatusActivity.class);
		startActivity(intent);
	}
	
	private void openProfiles()
	{
		// Opens the profile list with no extras.
		startActivity(new Intent(this, ProfileActivity.class));
	}
	
	private void openCreateProfile()
	{

		Intent newProfileIntent;
		// The -1L databaseId extra is what CreateProfileActivity receives here.
		newProfileIntent = new Intent(this, CreateProfileActivity.class);
		// Enter create mode
		newProfileIntent.putExtra("databaseId", -1L);
		startActivity(newProfileIntent);
	}

	VpnAppState getAppContext()
	{
		// Every helper here relies on the application object being a VpnAppState; any other type
		// fails this cast with ClassCastException.
		return (VpnAppState) getApplicationContext();
	}

    /*
     * Opens the database, runs the profile sync and closes it again
     */
	private void clearSessionRecords()
	{
        try 
        {
            // Opens the database, runs syncProfilesToApp and closes it; an SQLException from any
            // of the three is only logged.
            databaseHelper.open();

        	databaseHelper.syncProfilesToApp();

            databaseHelper.close();	            	        		
    	}
    	catch(SQLException exception)
    	{
    		String packageName = getPackageName();
	        FileLogger.logDebug("SQL exception " + exception.getMessage());
    	}		
	}

    /*
     * Method to refresh link history
     */
	private void refreshLinkHistory()
	{
		// read link history records from the database
        try 
        {
            // Runs the same read, user filter, newest-first sort and thirty-item trim as the
            // connected branch of updateSessionState, but touches no view and no timer.
            databaseHelper.open();
            
            Vector detections = new Vector();  
            
            Vector processedDetections = new Vector();
            
            BookmarkItem f = null;
            
            FileLogger.logDebug(getAppContext().getRealm());
            
            Cursor cursor = databaseHelper.queryHistory(getAppContext().getRealm());	    	    	
        	int numColumns = cursor.getColumnCount();

        	
        	Vector columnNames = new Vector();
        	
        	for (int i = 0; i < numColumns; i++)
        	{
        		columnNames.add(cursor.getColumnName(i));
        	}
        	
    	    // scan bookmark records to populate link detection arraylist
    	    if (cursor.moveToFirst()) 
    	    {        	    	
        		// As in updateSessionState, id and date carry over between rows that lack those
        		// columns.
        		long foundId = -1;
        		long foundDate = -1;
        		
    	        do 
    	        {
            		String itemName = "";
            		String itemValue = "";
            		
            		String foundCachedUserName =  null;
            		
            		for (int i = 0; i < numColumns; i++)
            		{
            			try
            			{
                			if (((String)columnNames.get(i)).equals("link_url"))
                			{
                				itemValue = cursor.getString(i);
                			}
                			else if (((String)columnNames.get(i)).equals("link_name"))
                			{
                				itemName = cursor.getString(i);
                			}     
                			else if (((String)columnNames.get(i)).equals("user_name"))
                			{
                				foundCachedUserName = cursor.getString(i);
                			} 
                			else if (((String)columnNames.get(i)).equals("_id"))
                			{
                				foundId = cursor.getLong(i);
                			} 
                			else if (((String)columnNames.get(i)).equals("date"))
                			{
                				foundDate = cursor.getLong(i);
                				FileLogger.logDebug((new Date(foundDate)).toLocaleString());
                			} 
            			}
            			catch(Exception exception)
            			{
            				String reportMessage = ErrorReporter.getErrorMessage(exception, 
									  							 				 R.string.junos_application_exception_toast,
									  							 				 this);
            				ErrorReporter.reportError(reportMessage, 1,
                							     this, getAppContext());                				
            			}
            		}
            		
            		// Rows with an empty link URL are skipped; kept rows then pass the user-name
            		// filter.
            		if (itemValue.length() > 0)
            		{
            			f = new BookmarkItem(itemName, itemValue);
            			f.setServerTime(foundId);
            			f.setLastVisit(foundDate);
            			
            			if (getAppContext().getUserNameValue() == null)
            			{
            				// if there is no user credentials add detected entries without 
            				// cached user name to our list
            				if (foundCachedUserName == null)
            				{
                	            detections.add(f);
            				}
            			}
            			else
            			{
            				// add detected entries with cached user name, which match the supplied user credentials,
            				// to our list
            				if (foundCachedUserName != null)
                			{
                				if (foundCachedUserName.equals(getAppContext().getUserNameValue()))
                				{
                        	         detections.add(f);
                				}            					
                			}
            			}
            		}
    	        } while (cursor.moveToNext());
    	    }
        	cursor.close();
            
        	// order our detections from latest to oldest
            BookmarkItem t;
            
            // Descending insertion sort on last visit; ties keep the order they were read in.
            for (int i = 0; i < detections.size(); i++)
            {
            	t = (BookmarkItem)detections.get(i);
            	
            	boolean append = true;
            	
            	for (int j = 0; j < processedDetections.size(); j++)
            	{            	            	
            		if (t.getLastVisit() <= ((BookmarkItem)processedDetections.get(j)).getLastVisit())
        			{
            			continue;
        			}
        			else
        			{
        				processedDetections.add(j, t);
        				
        				append = false;
        				
        				break;
        			}
            	}
            	
            	if (append)
            	{
            		processedDetections.add(t);
            	}
            }
            
            // limit history records to thirty items
            while (processedDetections.size() > 30)
            {           
            	// Deletes every entry past the thirtieth from the database by _id, then from the
            	// list, oldest first.
            	databaseHelper.deleteHistory(((BookmarkItem)processedDetections.get(30)).getServerTime());
            	
            	processedDetections.remove(30);
            }

            // add link records to app context from the database
            getAppContext().setTunnels(processedDetections);
            
            // Closing happens only when no SQLException was thrown before this point.
            databaseHelper.close();	            	        		
    	}
    	catch(SQLException exception)
    	{
    		String packageName = getPackageName();
	        FileLogger.logDebug("SQL exception " + exception.getMessage());
    	}
	}

	/* Trims the diagnostic log records to at most 300, opening and closing
	 * the database around the work
	 */
	private void trimHistoryWithLogging()
	{
        try 
        {
            // Counts the log rows by walking the cursor; above 300 it deletes the surplus, taking
            // the ids in the order queryLogsByMillis returns them.
            databaseHelper.open();
            
            Cursor cursor = databaseHelper.queryLogs();	// get the records
            int numCursor=0;
            
            // check current cursor size of the query
            if ( cursor.moveToFirst() )
            {
            	do
            	{
            		numCursor ++;
            		
            	}while ( cursor.moveToNext() );
            }
            
            if( numCursor > 300)
	        {
	   			FileLogger.logDebug(numCursor + "");		   		
	   			
	   			Cursor idCursor = databaseHelper.queryLogsByMillis();
	   			// Number of rows to remove: 305 rows give 5, so the first five ids from the second
	   			// cursor are collected.
	   			int numDelete = numCursor - 300;		   			
	   			
	   			// create arraylist to hold the row ids
	   			ArrayList<Long> entry_id_delete = new ArrayList<Long>();
	   			
	   			int cntr =0;
	   			
	   			// collect the ids of the oldest records to delete
	   			if( idCursor.moveToFirst() )
	   			{
	   				do
	   				{
	   					cntr ++;
	   					// Column 0 of the second query is read as the row id passed to deleteLog.
	   					long entry_id = idCursor.getLong(0);
	   					entry_id_delete.add( Long.valueOf( entry_id) );
	   					idCursor.moveToNext();
	   					
	   				}while (cntr < numDelete);
	   			}
			       						
	   			// Ids are gathered first and deleted afterwards, so no row is removed while the id
	   			// cursor is being walked.
	   			for (Long id: entry_id_delete)
	   			{
	   				FileLogger.logDebug(id.toString() );
	   				databaseHelper.deleteLog(id.longValue());
	   			}
	   			
	   			idCursor.close();
            }
            cursor.close();
		    
		    // close the database
		    databaseHelper.close();		    
			       
        }
        
        catch( SQLException exception ){
        	
        	String packageName = getPackageName();
	        FileLogger.logDebug("SQL exception " + exception.getMessage());
        } 
            
	}

	/* Same trimming as trimHistoryWithLogging, on an already opened database
	 */
	private void trimOldRecords()
	{
		
        	
            // No open, close or catch here: the caller must open the database first, and an
            // SQLException reaches the caller.
            Cursor cursor = databaseHelper.queryLogs();	// get the records
            int numCursor=0;
            
            // check current cursor size of the query
            if ( cursor.moveToFirst() )
            {
            	do
            	{
            		numCursor ++;
            		
            	}while ( cursor.moveToNext() );
            }
            
            // Same 300-row limit as trimHistoryWithLogging: 320 rows give 20 deletions.
            if( numCursor > 300)
	        {
	   			FileLogger.logDebug(numCursor + "");		   		
	   			
	   			Cursor idCursor = databaseHelper.queryLogsByMillis();
	   			int numDelete = numCursor - 300;		   			
	   			
	   			// create arraylist to hold the row ids
	   			ArrayList<Long> entry_id_delete = new ArrayList<Long>();
	   			
	   			int cntr =0;
	   			
	   			// collect the ids of the oldest records to delete
	   			if( idCursor.moveToFirst() )
	   			{
	   				do
	   				{
	   					cntr ++;
	   					long entry_id = idCursor.getLong(0);
	   					entry_id_delete.add( Long.valueOf( entry_id) );
	   					idCursor.moveToNext();
	   					
	   				}while (cntr < numDelete);
	   			}
			       						
	   			for (Long id: entry_id_delete)
	   			{
	   				FileLogger.logDebug(id.toString() );
	   				databaseHelper.deleteLog(id.longValue());
	   			}
	   			
	   			idCursor.close();
            }
            cursor.close();
	}
	
	private void reloadLinkList()
	{
       // Same read, filter, sort and trim as refreshLinkHistory, but without opening, closing or
       // catching, so the caller must open the database and handle SQLException.
       Vector detections = new Vector();  
       
       Vector processedDetections = new Vector();
       
       BookmarkItem f = null;
       
       FileLogger.logDebug(getAppContext().getRealm());
      	    
       // Rows are restricted to the current realm from the app state.
       Cursor cursor = databaseHelper.queryHistory(getAppContext().getRealm());	    	    	
   	   int numColumns = cursor.getColumnCount();

   	
   	   Vector columnNames = new Vector();
   	
   	   for (int i = 0; i < numColumns; i++)
   	   {
   		   columnNames.add(cursor.getColumnName(i));
   	   }
   	
	    // scan bookmark records to populate link detection arraylist
	    if (cursor.moveToFirst()) 
	    {        	    	
       		long foundId = -1;
       		long foundDate = -1;
       		
	        do 
	        {
       		String itemName = "";
       		String itemValue = "";
       		
       		String foundCachedUserName =  null;
       		
       		for (int i = 0; i < numColumns; i++)
       		{
       			try
       			{
           			if (((String)columnNames.get(i)).equals("link_url"))
           			{
           				itemValue = cursor.getString(i);
           			}
           			else if (((String)columnNames.get(i)).equals("link_name"))
           			{
           				itemName = cursor.getString(i);
           			}     
           			else if (((String)columnNames.get(i)).equals("user_name"))
           			{
           				foundCachedUserName = cursor.getString(i);
           			} 
           			else if (((String)columnNames.get(i)).equals("_id"))
           			{
               			foundId = cursor.getLong(i);
           			} 
           			else if (((String)columnNames.get(i)).equals("date"))
           			{
               			foundDate = cursor.getLong(i);
               			FileLogger.logDebug((new Date(foundDate)).toLocaleString());
           			} 
       			}
       			catch(Exception exception)
       			{
       				String reportMessage = ErrorReporter.getErrorMessage(exception, 
									  							 				 R.string.junos_application_exception_toast,
									  							 				 this);
       				ErrorReporter.reportError(reportMessage, 1,
       								     this, getAppContext());                				
       			}
       		}
       		
       		if (itemValue.length() > 0)
       		{
       			f = new BookmarkItem(itemName, itemValue);
       			f.setServerTime(foundId);
       			f.setLastVisit(foundDate);
       			
       			// Same user rule as the other readers: no current user keeps only unnamed rows; a
       			// current user keeps only rows cached under that exact name.
       			if (getAppContext().getUserNameValue() == null)
       			{
       				// if there is no user credentials add detected entries without 
       				// cached user name to our list
       				if (foundCachedUserName == null)
       				{
           	            detections.add(f);
       				}
       			}
       			else
       			{
       				// add detected entries with cached user name, which match the supplied user credentials,
       				// to our list
       				if (foundCachedUserName != null)
           			{
           				if (foundCachedUserName.equals(getAppContext().getUserNameValue()))
           				{
                   	         detections.add(f);
           				}            					
           			}
       			}
       		}
	        } while (cursor.moveToNext());
	    }
   	cursor.close();
       
   	// order our detections from latest to oldest
       BookmarkItem t;
       
       for (int i = 0; i < detections.size(); i++)
       {
       	t = (BookmarkItem)detections.get(i);
       	
       	boolean append = true;
       	
       	for (int j = 0; j < processedDetections.size(); j++)
       	{            	            	
       		// Items go before the first strictly older item; ties are appended behind the existing
       		// ones.
       		if (t.getLastVisit() <= ((BookmarkItem)processedDetections.get(j)).getLastVisit())
   			{
       			continue;
   			}
   			else
   			{
   				processedDetections.add(j, t);
   				
   				append = false;
   				
   				break;
   			}
       	}
       	
       	if (append)
       	{
       		processedDetections.add(t);
       	}
       }
       
       // limit history records to thirty items
       while (processedDetections.size() > 30)
       {           
       	// Anything past index 29 is deleted from the database by its stored _id, then removed from
       	// the list.
       	databaseHelper.deleteHistory(((BookmarkItem)processedDetections.get(30)).getServerTime());
       	
       	processedDetections.remove(30);
       }
       
       // add link records to app context from the database
       getAppContext().setTunnels(processedDetections);
		
	}
	
	/*
	 * Handle all intent extra options
	 */
	private void handleIntentExtras()
	{
		// Two request formats: without an ACTION string a numeric command is read; with one, the
		// string values start and stop are handled and any other is ignored.
		if(intentExtras == null)
		{
			return;
		}

		String action = intentExtras.getString("ACTION");
		if (action == null)
		{
			// getInt gives 0 when the key is missing, so such an intent matches neither command 1
			// nor 2 and does nothing.
			int commandCode = intentExtras.getInt("Junos Pulse Vpn Command");

			// Command 1 connects to a URL given without a scheme, such as a host optionally
			// followed by a path.
			if (commandCode == 1)
			{
				ExplicitIntentActivity.setPendingResult();
				
				String url = intentExtras.getString("Url");

				if (!TextUtils.isEmpty(url))
				{
				    // remove trailing back slash if it exists
				    if (url.endsWith("/"))
				    {
				        // Only one trailing slash is removed: "h/sales/" becomes "h/sales".
				        url = String.copyValueOf(url.toCharArray(), 0, url.length() - 1);
				    }
				    
                    // first check to see if a connection exists
                    VpnProfile foundProfile = null;
                    // A profile matches when its URL host, plus its path unless the path is empty
                    // or "/", equals the requested url after one trailing slash is removed from
                    // each. A profile URL with host h and path "/sales/" gives "h/sales". Scheme
                    // and port are ignored, the comparison is case-sensitive, and profiles with
                    // malformed URLs are skipped.
                    for (VpnProfile profile : (List<VpnProfile>) getAppContext().getHistory())
                    {

                        String profileUrl = profile.getUrl();

                        URL vpnurl = null;
                        try
                        {
                            vpnurl = new URL(profileUrl);
                        }
                        catch (MalformedURLException e)
                        {
                            continue;
                        }

                        String vpnurlhost = vpnurl.getHost();
                        if (!vpnurl.getPath().equals("/") && !TextUtils.isEmpty(vpnurl.getPath()))
                        {
                            vpnurlhost += vpnurl.getPath();
                        }

                        // remove trailing back slash if it exists
                        if (vpnurlhost.endsWith("/"))
                        {
                        	vpnurlhost = String.copyValueOf(vpnurlhost.toCharArray(), 0, vpnurlhost.length() - 1);
                        }
				
                        if(vpnurlhost.equals(url))
                        {
                            foundProfile = profile;
                            break;	
                        }
                    }

                    // Writes the trimmed url back, so the next activity receives it without the
                    // trailing slash.
                    intentExtras.putString("Url", url);
                    
                    if (foundProfile != null)
                    {
	                    // found a connection
	                    getAppContext().setStartTime(foundProfile.getId());
	
						Intent signInIntent = new Intent(this, SignInActivity.class);
						signInIntent.putExtras(intentExtras);
						startActivity(signInIntent);
		            }
                    else
                    {
                        // no matching connection, so create one through CreateProfileActivity
	                    intentExtras.putBoolean("sign_in", true);
	                    Intent createProfileIntent = new Intent(this, CreateProfileActivity.class);
	                    createProfileIntent.putExtras(intentExtras);
	                    startActivity(createProfileIntent);	
                    }
                    
				}
				else
				{
					FileLogger.logError2("Required field url is empty in the connect command");				
				}							
			}
			else
			{
			   	// Command 2 disconnects: ignored when isSecured reports true; otherwise a pending
			   	// result with code 7 is recorded, the service is started and the session logs out.
			   	// Unlike the stop action, no dialog is shown here.
			   	if (commandCode == 2)	
			   	{
			   		if (getAppContext().isSecured())
			   		{
						// ignore the intent to disconnect VPN in case of per app VPN.
				        String pckName = getPackageName();
				        FileLogger.logDebug( "Explicit intent to disconnect VPN ignored for per app VPN");
			   		}
			   		else
			   		{
						ExplicitIntentActivity.setPendingResult();
										
						Session currentSession = getAppContext().getBookmarkManager();
						
						if (currentSession != null)
						{
							ExplicitIntentActivity.setResultCode(7);
		                    getAppContext().startService();        
							currentSession.logout();
						}
					}
				}
			}
		}
		else
		{
			if (action.equals("start"))
			{
				// first see if a session is established already
				if (getAppContext().getConfig().isConnected())
				{
					// there is currently a session in progress
			        String pckName = getPackageName();
		            FileLogger.logDebug( "Currently signed in");

				}
				else if (intentExtras != null && intentExtras.getString("HOST") != null)
				{
					// required parameter(s) found
					String url = "";
					 
					// The url is HOST plus PATH unless PATH is empty or "/"; HOST "h" with PATH
					// "/x/" gives "h/x/", trimmed below to "h/x".
					if (!TextUtils.isEmpty(intentExtras.getString("PATH")) && !intentExtras.getString("PATH").equals("/"))
					{
						url = intentExtras.getString("HOST") + intentExtras.getString("PATH");
					}
					else
					{
						url = intentExtras.getString("HOST");
					}
					
					// remove trailing back slash if it exists
					if (url.endsWith("/"))
					{
						url = String.copyValueOf(url.toCharArray(), 0, url.length() - 1);
					}
					
					// first check to see if a connection exists
					VpnProfile foundProfile = null;
					// Same host-plus-path matching as command 1, with malformed profile URLs
					// skipped.
					for (VpnProfile profile : (List<VpnProfile>) getAppContext().getHistory())
					{

						String profileUrl = profile.getUrl();

						URL vpnurl = null;
						try
						{
							vpnurl = new URL(profileUrl);
						}
						catch (MalformedURLException e)
						{
							continue;
						}

						String vpnurlhost = vpnurl.getHost();
						if (!vpnurl.getPath().equals("/") && !TextUtils.isEmpty(vpnurl.getPath()))
						{
							vpnurlhost += vpnurl.getPath();
						}

						// remove trailing back slash if it exists
						if (vpnurlhost.endsWith("/"))
						{
						   vpnurlhost = String.copyValueOf(vpnurlhost.toCharArray(), 0, vpnurlhost.length() - 1);
						}
						
						if(vpnurlhost.equals(url))
						{
						   foundProfile = profile;
						   break;	
						}
					}
					
					if (foundProfile != null)
					{
						// found a connection
						getAppContext().setStartTime(foundProfile.getId());

						// Without a DSID the normal sign-in path runs (possible service restart,
						// certificate check); with one, SignInActivity gets all extras directly.
						if (intentExtras.getString("DSID") == null)
						{
							// dsid doesn't exist so go ahead and try to sign
							// in
							// with the current intent
							beginSignIn();
						}
						else
						{
							// dsid exist so went ahead and try to sign in with
							// that dsid
							Intent signInIntent = new Intent(this, SignInActivity.class);
							signInIntent.putExtras(intentExtras);
							startActivity(signInIntent);
						}
					}
					else
					{
						// no matching connection, so create one through CreateProfileActivity
						Intent signInIntent = null;
						
						// No matching profile: profile creation opens with sign_in and the
						// normalised URL; the other extras are copied only when a DSID is present.
						signInIntent = new Intent(this, CreateProfileActivity.class);
						signInIntent.putExtra("sign_in", true);
						signInIntent.putExtra("URL", url);
						if (intentExtras.getString("DSID") != null)
						{
							signInIntent.putExtras(intentExtras);							
						}
						startActivity(signInIntent);
					}
				}					
			}
			else
			{
				if (action.equals("stop"))
				{
					// Stop is ignored when isSecured reports true; otherwise the dialog is shown
					// before logout, and onDisconnected later hides it and clears the stop extras.
					if (getAppContext().isSecured())
					{
						// ignore the intent to disconnect VPN in case of per app VPN.
						FileLogger.logError2("stop VPN request ignored for per App VPN");
					}
					else
					{
						Session currentSession = getAppContext().getBookmarkManager();

						if (currentSession != null)
						{
							FileLogger.logDebug("parseIntentExtras: VPN signing out");
							
							disconnectDialog.show();
							
							getAppContext().startService();
							
							currentSession.logout();
						}
					}
				}
			}
		}
	}
	
	// ---------------------------------------------------------------------------------
	// SessionListener methods
	// ---------------------------------------------------------------------------------
	
	/**
	 * Updates the status text and shows the given text in the session view
	 */
	@Override
	public final void displayText(String text)
	{
		// Rebuilds the status line while connected and puts the given text into the session view.
		// In the FIPS case it joins the parts with ", " where updateSessionState uses " / ".
		if (getAppContext().getConfig().isConnected())
		{
            String statusMsg = getString(R.string.vpn_authenticated);
			// Append the VPN state
			SessionInfo sessionInfo = getAppContext().getTunnel();
			if (sessionInfo != null && !TextUtils.isEmpty(sessionInfo.state))
			{
				if (sessionInfo.state.equals(getString(R.string.vpnconnected_fips)))
				{
					statusMsg += ", " + getString(R.string.vpn_state) + " " + getString(R.string.vpnconnected) + "\n" + getString(R.string.vpn_fips_on);
				}
				else
				{
					statusMsg += " / " + getString(R.string.vpn_state) + " " + sessionInfo.state;
				}
			}

			statusMessage.setText(statusMsg);	        		

			usernameSessionView.setText(text);
		}
		else
		{
			// When no longer connected, the call is treated as a finished session.
			this.onFinished();
		}
	}

	/**
	 * VPN connected successfully.
	 */
	@Override
	public final void onConnected(Session session, int rc)
	{
		// Only return code 0 repaints the screen; other codes are ignored here.
		if (rc == 0)
		{
			updateSessionState();
		}
	}

	/**
	 * Session expired
	 */
	@Override
	public final void onFinished()
	{
		// Refreshes the app state, reports the expiry with level 0, then posts a
		// VpnActivityRunnable that runs after this callback returns on the handler's thread.
		getAppContext().refresh();
		
		ErrorReporter.reportError("Session Expired.", 0,
						     this, getAppContext());

		handler.post(new VpnActivityRunnable(this));
	}
	
	@Override
	public final void onDisconnected(Session session, int error)
	{
		// Logs the error code only; the screen is repainted the same way for every code.
		FileLogger.logDebug("sessionLogoutCompleted with error: "
						+ error);
		
		// Stops further callbacks from this session before the screen is repainted.
		session.removeListener(this);
				
		if(intentExtras != null)
		{
			String action = intentExtras.getString("ACTION");
		
			// Only a stop request is cleared, so it is not handled again on a later resume; other
			// extras stay.
			if(action != null && action.equals("stop"))
			{
				intentExtras = null; 
			}		
		}

		// Repaints in the same order as onResume, then hides the dialog shown when the logout
		// began.
		updateFooterVisibility();
		updateSessionState();
		updateProfileText();
		disconnectDialog.hide();
	}
	
	// ---------------------------------------------------------------------------------
	// View.OnClickListener methods
	// ---------------------------------------------------------------------------------
	/*
	 * Handles clicks on the tagged buttons and layouts.
	 */
	@Override
	public void onClick(View view)
	{
		// Only views given an Integer tag in initViews are registered, so each click maps to one
		// tag constant.
		int tag = ((Integer)view.getTag()).intValue();

		switch (tag)
		{
		case TAG_SIGN_IN:

			// Each handled click is first reported with level 0 as a user event.
			ErrorReporter.reportError("User opened Connect.", 0,
							     this, (VpnAppState)getApplicationContext());
													
		    beginSignIn();

			break;

		case TAG_SIGN_OUT:

			ErrorReporter.reportError("User opened Disconnect.", 0,
							     this, (VpnAppState)getApplicationContext());
			
			Session currentSession = getAppContext().getBookmarkManager();			
			
			// With no session object there is nothing to log out, so the screen is only repainted.
			if (currentSession != null)
			{
				FileLogger.logDebug("VPN signing out");
				
				disconnectDialog.show();
				
				getAppContext().startService();
				
				currentSession.logout();
			}
			else
			{
				updateSessionState();
				updateProfileText();
			}
			break;

		case TAG_INTRANET:
		    {
			ErrorReporter.reportError("User opened Intranet.", 0,
							     this, (VpnAppState)getApplicationContext());
					
			// Same steps as openIntranet: portal URL opens WebActivity, otherwise the tabbed
			// intranet screen; nothing happens when not connected.
			if (getAppContext().getConfig().isConnected())
			{
				if (getAppContext().getPortalUrl() != null)
				{
					// automatically navigate to the Custom startpage
			        String bookmarkURL = getAppContext().getPortalUrl().toString();
					Intent intent = new Intent(this, 
					                           WebActivity.class);
					
			        intent.putExtra("URL", bookmarkURL);
			        
					startActivity(intent);
				}
				else
				{
					startActivity(new Intent(this, TabIntranetActivity.class));
				}
		    }
		}
			break;

		case TAG_EMAIL:
		    {
			ErrorReporter.reportError("User opened Email.", 0,
							     this, (VpnAppState)getApplicationContext());
					
			// Same steps as openEmail: only while connected, with any start failure reported and
			// shown as a toast.
			if (getAppContext().getConfig().isConnected())
			{
				try
				{
					startActivity(new Intent(this, EmailActivity.class));
				}
				catch (Exception exception)
				{
					String reportMessage = ErrorReporter.getErrorMessage(exception, 
											  							 R.string.junos_connection_exception_toast,
											  							 this);
					ErrorReporter.reportError(reportMessage, 1, this, getAppContext());
					
					Toast.makeText(this,
							       getResources().getString(R.string.junos_connection_exception_toast),
							       Toast.LENGTH_LONG).show();					
				}
			}
		}
			break;

		case TAG_PROFILES:
		    {
			ErrorReporter.reportError("User opened Connections.", 0,
							     this, (VpnAppState)getApplicationContext());

			// With no stored profiles the row opens profile creation with databaseId -1; otherwise
			// the profile list.
			if (getAppContext().getHistory().isEmpty())
			{
				Intent intent = new Intent(this,
						CreateProfileActivity.class);
				intent.putExtra("databaseId", -1L);
				startActivity(intent);
			}
			else
			{
				startActivity(new Intent(this, ProfileActivity.class));
			}
		}
			break;

		case TAG_STATUS:
		    {
  		ErrorReporter.reportError("User opened Status.", 0,
		                     this, (VpnAppState)getApplicationContext());
		
		// Status opens regardless of connection state.
		Intent intent = new Intent(this, StatusActivity.class);
		startActivity(intent);
		    }
		    break;

		default:
			int duration = Toast.LENGTH_LONG;
			Toast
					.makeText(this,
							"Invalid activity name for command START_ACTIVITY!",
							duration);
			break;
		}
	}

	// ---------------------------------------------------------------------------------
	// life cycle callbacks
	// ---------------------------------------------------------------------------------

	/*
	 * Sets up the layout, cleans the database on first use, initializes the
	 * views and the disconnect dialog, registers the VPN listener and keeps
	 * the intent extras for handling in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		FileLogger.logDebug("onCreate");

		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call has
		// to stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		setContentView(R.layout.vpn_layout);	
        
		// The adapter must exist before the record cleanup below uses it.
		databaseHelper = new JunosDbAdapter(this);
		
		// When the app state reports ready, profiles are synced, old log rows trimmed to 300, and
		// the state is cleared.
		if (((VpnAppState)getApplicationContext()).isReady())
		{
			clearSessionRecords();

			// trim down old records
			trimHistoryWithLogging();
			
			((VpnAppState)getApplicationContext()).clearState();
		}	    

		initViews();
	    
		initDisconnectDialog();	

		// Starts the VPN service with a listener bound to this activity.
		VpnConnectedListener vpnListener = new VpnConnectedListener(this);
		getAppContext().getConnection().startVpnService(vpnListener);

		// Extras are only stored here; onResume handles them once through pendingIntentHandling.
		intentExtras = getIntent().getExtras();
		 
		if(intentExtras != null)
		{
			pendingIntentHandling = true;
	    }
	}

	/*
	 * Dismisses the disconnect dialog when the activity is destroyed.
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	
		// Dismissed on destroy so the dialog does not outlive the activity's window.
		disconnectDialog.dismiss();
		
		FileLogger.logDebug("onDestroy(), isfinishing " + isFinishing());
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
		// Refresh asks the existing session to connect again; with no session it does nothing.
		case R.id.menu_refresh:

			Session session = getAppContext().getBookmarkManager();
			if (session != null)
			{
				session.connect();
			}
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/*
	 * Stores the new intent and handles its extras.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		FileLogger.logDebug("onNewIntent");
		
		// setIntent makes getIntent return the new intent. Android always calls onResume after
		// onNewIntent, so a start action handled here is then cleared there, because
		// pendingIntentHandling is false.
		setIntent(intent);

		intentExtras = getIntent().getExtras();
		
		if(intentExtras != null)
        {
			// New-intent extras are handled right away rather than deferred to onResume.
			handleIntentExtras();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		if (sessionNotifier != null)
		{
			// Stopping and nulling the timer lets the next connected update create a new one.
			sessionNotifier.stop();
			sessionNotifier = null;
		}

		Session session = getAppContext().getBookmarkManager();
		if (session != null)
		{
			FileLogger.logDebug("onPause removeCallback");
			// Removes the listener while paused; onResume adds it back.
			session.removeListener(this);
		}
		else
		{
			FileLogger.logDebug("onPause currentSession=null");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	    
		if(intentExtras != null)
        {
        	// handleIntentExtras calls setPendingResult for numeric commands; when isResultPending
        	// reports true on a resume with extras still set, the extras are dropped and the
        	// activity finishes.
        	if(ExplicitIntentActivity.isResultPending())
        	{
        		// let ExplicitIntent deal with this
        		intentExtras = null;
        		finish();
        		return;
        	}
    		
    		// when this activity is invoked via explicit intent
    		// bring data/extra to this activity
	        if(pendingIntentHandling)
	        {
	        	// Clearing the flag first makes the launch request run only once, even if handling
	        	// starts other activities and this one resumes later.
	        	pendingIntentHandling = false;
	        	
		    	handleIntentExtras();
	        }
	        else
	        {
				// On later resumes a leftover start action is cleared so it is not repeated; stop
				// extras stay until onDisconnected clears them.
				String action = intentExtras.getString("ACTION");
		    	
		    	if(action != null && action.equals("start"))
		    	{
		    		intentExtras = null;
		    	}
	        }
		}
		Session currentSession = getAppContext().getBookmarkManager();
		if (currentSession != null)
		{
			FileLogger.logDebug("onResume addCallback");
			// Listener registration comes before the repaint, so callbacks arriving after it reach
			// this screen.
			currentSession.addListener(this);
		}else if (disconnectDialog.isShowing()) {
			FileLogger.logDebug2("Session is null. Hiding Disconnecting dialog");
			// With no session left no logout can finish, so a showing disconnect dialog is hidden
			// here.
			disconnectDialog.hide();
	        FileLogger.logDebug("onResume currentSession = null");}

		// Every resume repaints the footer, the session state and the profile text, in that order.
		updateFooterVisibility();
		updateSessionState();
		updateProfileText();
    }

}
