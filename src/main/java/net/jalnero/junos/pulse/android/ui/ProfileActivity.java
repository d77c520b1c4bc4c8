package net.jalnero.junos.pulse.android.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Vector;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.database.JunosDbAdapter;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.error.ErrorReporter;
import net.jalnero.junos.pulse.android.util.ConnectionManager;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.countdown.CountdownListener;
import net.jalnero.junos.pulse.android.util.countdown.CountdownTimer;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Lists the profiles from the application's connection history and shows the active session's
 * countdown in the header while a session is ready.
 */
public class ProfileActivity extends ListActivity implements CountdownListener{

	private final String tag = getClass().getName();
	private JunosDbAdapter profileManager;
	public static final String DATABASE_ID_KEY = "databaseId";
	
	TextView usernameSession;
	TextView usernameView;
	ImageView logoView;

	ProfileListAdapter adapter;
	private CountdownTimer statusMonitor;

	private Handler handler = new Handler();
	@Override
	public final void displayText(String text) {
		usernameSession.setText(text);
		FileLogger.logDebug("Updating time : " + text);
	}

	@Override
	public final void onFinished() {
		((JunosApplication) getApplicationContext()).refresh();
		handler.post(new ProfileNoSessionRunnable(this));
	}


	/*
	 * profiles are the data source for this list activity
	 */
	List profiles = new Vector();
	

    
	/* 
	 * Creates the menu items
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;	
	    
	    // Permission is looked up by display name; when it holds, the profile opens read-only just
	    // like a locked or read-only profile.
	    boolean hasPermission = ((JunosApplication) getApplicationContext()).hasPermission(((VpnProfile)profiles.get(info.position)).getDisplayName());
	    MenuInflater inflater = getMenuInflater();
	    // Build the menu from layout menu/profile_context_menu.xml
	    inflater.inflate(R.menu.profile_context_menu, menu);    
	    
	    // Set the context menu header
	    VpnProfile profile = (VpnProfile)profiles.get(info.position);
	    menu.setHeaderTitle(profile.getDisplayName());
	    menu.setHeaderIcon(R.drawable.vpn_icon_small);
	    
	    // Sign in is not enabled if there is already an active session. When a user is connected to a Pulse connection, 
	    // he or she cannot connect to another connection until the current connection (session) is disconnected.
	    MenuItem item = (MenuItem) menu.findItem(R.id.profile_menu_connect);
	    // Connect stays hidden while the configuration reports ready, so a second session cannot
	    // be started from this menu.
	    item.setVisible(!((JunosApplication) getApplicationContext()).getConfig().isConnected());
	    
	    // Edit and delete are offered only to profiles without that permission that are neither
	    // locked nor read-only; every other profile gets view alone.
	    if (!hasPermission && !profile.isFlag16() && !profile.isFlag1()){
	        item = (MenuItem) menu.findItem(R.id.profile_menu_edit);
	        item.setVisible(true);
	        item = (MenuItem) menu.findItem(R.id.profile_menu_view);
	        item.setVisible(false);
	        item = (MenuItem)menu.findItem(R.id.profile_menu_delete);
	        item.setVisible(true);
	    }else{
	        item = (MenuItem) menu.findItem(R.id.profile_menu_edit);
	        item.setVisible(false);
	        item = (MenuItem) menu.findItem(R.id.profile_menu_view);
	        item.setVisible(true);
	        item = (MenuItem)menu.findItem(R.id.profile_menu_delete);
	        item.setVisible(false);
	    }
	    
	    //Hides the Default action on default profile if a session is active.
	    //Disable make default connection if the connection being set as default is already the last active connection
        boolean hideDefault = profile.getId() != ((JunosApplication) getApplicationContext()).getLastUpdate();
        // Make-default shows only when this profile differs from the id returned by getLastUpdate
        // and no session is ready.
        hideDefault = hideDefault && !((JunosApplication) getApplicationContext()).getConfig().isConnected();
	    item = (MenuItem)menu.findItem(R.id.profile_menu_default);
	    item.setVisible(hideDefault);
    }
	
	/* (non-Javadoc)
	 * Callback function invoked when user clicks on an item in the list
	 * Create a view profile intent to display the profile in a ready-only mode 
	 *  
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int index, long id) {
		super.onListItemClick(l, v, index, id);
		VpnProfile profile = (VpnProfile) profiles.get(index);

		JunosApplication application = (JunosApplication) getApplicationContext();

		// Same rule as the context menu: a permission, lock or read-only flag sends a tap to the
		// read-only view, otherwise to the editor.
		if(application.hasPermission(((VpnProfile)profiles.get(index)).getDisplayName())|| (profile != null && (profile.isFlag16() || profile.isFlag1()))){
			viewProfile(index);
		}else{
			editProfile(index);
		}
	}
	
	/**
	 * Invoked when an item of the profile context menu is selected.
	 * Based on the menu selected, executes appropriate application logic, for example delete a 
	 * profile.
	 *  @param item - the context menu item that was clicked 
	 *  @return boolean - true if the menu item was handled, false otherwise
	 */
@Override
public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    Intent intent;
    ConnectionManager connectionManager;

    switch (item.getItemId()) {
            case R.id.profile_menu_connect:               
                // connect the vpn connection associated with this profile
               intent = new Intent(this, net.jalnero.junos.pulse.android.ui.SignInActivity.class);
               intent.putExtra("profileName", ((VpnProfile)profiles.get(info.position)).getDisplayName());
               startActivity(intent);
               return true;
            case R.id.profile_menu_view:
                // Pull up the view profile screen for the profile selected
                viewProfile(info.position);
                return true;
            case R.id.profile_menu_edit:
                // Pull up the edit profile screen for the profile selected
                editProfile(info.position);
                return true;
            case R.id.profile_menu_delete:
                // Delete the profile selected
                connectionManager = new ConnectionManager();
                // The stored connection is deleted first and the in-memory row second; removing
                // the row first would shift the position and pick the wrong profile.
                connectionManager.deleteConnection(((VpnProfile)
                profiles.get(info.position)).getId());
                profiles.remove(info.position);
                adapter.notifyDataSetChanged();
                return true;
            case R.id.profile_menu_default:
                // Save the profile as default
                if(!((JunosApplication) getApplicationContext()).getConfig().isConnected()){
                    ErrorReporter.reportError(
                            "Default connection selected: " + ((VpnProfile)profiles.get(info.position)).getUrl(),
                            0, this, (JunosApplication) getApplicationContext());
                    
                    ((JunosApplication) getApplicationContext()).setStartTime(((VpnProfile)profiles.get(info.position)).getId());
                    
                    adapter.notifyDataSetChanged();
                }else{
                    Toast.makeText(this, 
                            getString(R.string.profile_make_active_warn), 
                            Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return false;
    }
}

	/**
	 * Both viewProfile and editProfile pass the profile's database id under DATABASE_ID_KEY; the
	 * target screens reload the profile by that id.
	 */
	private void viewProfile(int index) {
		Intent intent;
		intent = new Intent( this, ViewProfileActivity.class);
		intent.putExtra( DATABASE_ID_KEY, ((VpnProfile)profiles.get( index )).getId() );
		startActivity( intent );
	}

	private void editProfile(int index) {
		Intent intent;
		intent = new Intent( this, CreateProfileActivity.class);
		intent.putExtra( DATABASE_ID_KEY, ((VpnProfile)profiles.get( index )).getId() );
		startActivity( intent );
	}

	/**
	 * The activity is created for the first time. It creates view components 
     * for the UI (profile listing) such as list view, list adapters, context menu, header and footer.
     * It also initialize profile databases for the manager.
	 * @param savedInstanceState - saved state data
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_screen);
        // Create and set the List Adapter for rendering all profile buttons
 		adapter = new ProfileListAdapter(this);
        setListAdapter(adapter);
        // Create and register the context menu
        registerForContextMenu(getListView());
        
        // Initialize the header
        initViews();  
        //Create and initialize database
        profileManager = new JunosDbAdapter(this);
        // Opens the database only long enough to sync stored profiles into the application;
        // onResume then reads that copy through getHistory.
        profileManager.open();
        profileManager.syncProfilesToApp();
        profileManager.close();
    }
    /**
     * Initialize the header of profile screen
     */
    private void initViews(){
        // Initialize header
        TextView profilesTitle = (TextView) this.findViewById(R.id.header_title);
        profilesTitle.setText(R.string.profiles_title);
        profilesTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vpn_icon_small, 0, 0, 0);
        Button newProfile = (Button) this.findViewById(R.id.new_profile);
        newProfile.setOnClickListener(new NewProfileClickListener(this));
        usernameSession = (TextView) findViewById(R.id.username_session);
        usernameView = (TextView) findViewById(R.id.username_view);
        logoView = (ImageView) findViewById(R.id.juniper_logo_id);
    }
    
	/**
	 * Called when the activity is paused.
	 * It stops the countdown timer.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (statusMonitor != null) {
			statusMonitor.stop();
		}
	}

	/**
	 * Called when the activity is resumed.
	 * It starts the countdown timer when a session is active.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (((JunosApplication) getApplicationContext()).getConfig().isConnected()) {
			// The timer is made once and reused; onPause stops it so it never runs while hidden.
			if (statusMonitor == null) {
				statusMonitor = new CountdownTimer(ProfileActivity.this,
					(JunosApplication) getApplicationContext());
                        }
			statusMonitor.start();
			logoView.setImageResource(R.drawable.active_burst);
			// The active logo is set first and BurstIconHelper then adjusts it for the session.
			BurstIconHelper.setBurstIcon((JunosApplication) getApplicationContext(), logoView);

			String value = ((JunosApplication) getApplicationContext())
				.getUserNameValue();

			// With no stored user name the user-name view keeps its earlier visibility.
			if (value != null) {
				usernameView.setText(value);
				usernameView.setVisibility(View.VISIBLE);
			}

		} else {
			usernameSession.setText(getString(R.string.no_session));
			usernameView.setVisibility(View.GONE);
			logoView.setImageResource(R.drawable.inactive_burst);
		}

		// Rebuilt on every resume so additions, deletions and default changes made on other
		// screens appear.
		profiles.clear();

		profiles.addAll(((JunosApplication) getApplicationContext()).getHistory());

		adapter.notifyDataSetChanged();
	}
}
