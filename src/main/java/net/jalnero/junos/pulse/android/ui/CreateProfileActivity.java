/*
 * Lets the user create a new connection profile or edit, delete or activate a stored one, with
 * password, certificate-file, key-store certificate or soft-token authentication. onCreate reads
 * defaults and the target database id from the launching intent through readIntentExtras, fills
 * the form from those defaults or from the stored profile, and wires the buttons to listener
 * objects that call back into createProfileAndSignIn, updateProfile and isNameAvailable. Choosing
 * an authentication type in the spinner runs onItemSelected, which shows the matching detail
 * fields through showAuthDetails and may start a helper activity. That activity's result returns
 * in onActivityResult, which stores the chosen certificate path, key path, alias or token in
 * fields that are read when the profile is saved. While a session is connected, onResume starts a
 * countdown timer whose callbacks displayText and onFinished update the session line, and onPause
 * stops it.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.b.c.exception.CodecException;
import com.pridarix.store.ProfileRecord;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.database.JunosDbAdapter;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.error.ErrorReporter;
import net.jalnero.junos.pulse.android.util.ConnectionManager;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.countdown.CountdownListener;
import net.jalnero.junos.pulse.android.util.countdown.CountdownTimer;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class CreateProfileActivity extends Activity implements AdapterView.OnItemSelectedListener, CountdownListener
{
  final String logTag = this.getClass().getName();

  /**
   * Created while the activity is constructed, so runnables posted from onFinished run on that
   * thread's looper rather than on the timer's calling thread.
   */
  private Handler handler = new Handler();

  // Machine drivable mode support
  int command = 0;

  // Defaults taken from the launching intent
  private String url = null;
  /**
   * These defaults are filled only by readIntentExtras, and only when the intent carries command
   * 1; onCreate copies each non-null one into its form field.
   */
  private String username = null;
  private String realm = null;
  private String role = null;
  String certPath = null;
  String keyPath = null;
  String certAlias = null;

  /**
   * Labels in the order the spinner shows them; the key-store entry is present only when
   * supportsKeyStore() is true, so a label's position is not fixed.
   */
  private List authTypeLabels;
  private TokenManager tokenStore;
  private String softTokenName = null;

  /**
   * Holds the launching intent's extras; putProfileExtras writes into it and startSignIn forwards
   * it, so it must be non-null before either runs.
   */
  Bundle extras = null;

  /*
   * Database id of the edited profile, -1 for a new profile.
   */
  long profileId;

  /**
   * Bit 1 of the flags that updateProfile stores; when true, onCreate shows the name and URL as
   * plain text and hides the delete button.
   */
  Boolean readOnly = false;
  /**
   * Secret loaded from the edited profile; a non-empty value sets bit 2 in updateProfile and is
   * written back unchanged.
   */
  String extraAuthData = null;


  // values from the intent that launched us
  int nextAction;
  boolean signInRequested;
  String host;
  String dsid;

  JunosDbAdapter dbHelper;
  ConnectionManager profileStore;

  /*
   * Keeps track of the currently selected authentication type
   */
  int authType = NO_AUTH_TYPE;

  /*
   * Keeps track of the previous selected authentication type
   */
  private int previousAuthType = NO_AUTH_TYPE;

  // created on resume while a session is active
  private CountdownTimer sessionMonitor;

  TextView usernameSessionView;
  TextView usernameView;
  ImageView logoView;

  /**
   * Has the same value 0 as AUTH_PASSWORD, so the starting value of authType and previousAuthType
   * is the password type. The AUTH_* constants below serve three roles: the authType value, the
   * request code passed to startActivityForResult, and a spinner position given to selectPosition.
   */
  public static final int NO_AUTH_TYPE = 0;

  /**
   * Name/password authentication.
   */
  public static final int AUTH_PASSWORD = 0;

  /**
   * Certificate on file authentication.
   */
  public static final int AUTH_CERTIFICATE_FILE = 1;

  /**
   * Certificate in key store authentication.
   */
  public static final int AUTH_CERTIFICATE_KEYSTORE = 2;

  /**
   * Soft token authentication.
   */
  public static final int AUTH_SOFT_TOKEN = 3;

  /**
   * SafeNet token authentication.
   */
  public static final int AUTH_SAFENET_TOKEN = 4;

  /**
   * Extra providing the authentication type.
   */
  public static final String EXTRA_AUTH_TYPE = "auth_type";

  /**
   * Extra providing the name of the previously imported RSA token for
   * {@link CreateProfileActivity} activity.
   */
  public static final String EXTRA_RSA_TOKEN_NAME = "auth_rsa_token_name";

  /**
   * Extra providing the name of the previously imported SafeNet token for
   * {@link CreateProfileActivity} activity.
   */
  public static final String EXTRA_SAFENET_TOKEN_NAME = "auth_safenet_token_name";

  /**
   * Extra providing the certificate path for use with {@link CertificateActivity}
   * activity.
   */
  public static final String EXTRA_CERT_PATH = "auth_cert_path";

  /**
   * Extra providing the certificate key path for use with {@link CertificateActivity}
   * activity.
   */
  public static final String EXTRA_KEY_PATH = "auth_key_path";

  /**
   * Extra providing the certificate alias for use with {@link SelectCertificateActivity}
   * activity.
   */
  public static final String EXTRA_CERT_ALIAS = "auth_cert_alias";

  /**
   * Extra providing the extension.
   */
  public static final String EXTRA_EXTENSION ="extension";

  /**
   * Copies a stored profile into the shared extras under the keys that readIntentExtras reads for
   * command 1, so the sign-in screen gets the saved values. The profile's token field goes out as
   * "Certpath", its password field as "Keypath" and its host field as "CertAlias". A null profile
   * leaves the extras as they are.
   */
  private void putProfileExtras(VpnProfile p){
  	if(p != null) {
  		extras.putString("Url", p.getUrl());
  		extras.putString("Username", p.getUsername());
  		extras.putString("Realm", p.getRealm());
  		extras.putString("Role", p.getRole());
  		extras.putString("Certpath", p.getToken());
  		extras.putString("Keypath", p.getPassword());
  		// passing the alias as identifier
  		extras.putString("CertAlias", p.getHost());
  	}
  }

  /**
   * The extras sent to SignInActivity depend on the command. A valid command of 1 forwards every
   * extra, a valid command of any other value forwards none, and an invalid command forwards HOST
   * and DSID only when both were present in the launching intent.
   */
  private void startSignIn() {
    Intent intent = new Intent(this, SignInActivity.class);

    int cmd = extras.getInt("Junos Pulse Vpn Command");
    if (ExplicitIntentActivity.isValidCommand(cmd)) {
      if (cmd == 1) {
        intent.putExtras(extras);
      }
    } else if (host != null && dsid != null) {
      intent.putExtra("HOST", host);
      intent.putExtra("DSID", dsid);
    }

    startActivity(intent);
  }

  
  
  void createProfileAndSignIn(String displayName, String url, String username, String realm, String role, String certpath, String keypath, String certAlias)
  {
    // Each new profile gets a fresh random UUID string, and the stored id returned here picks the
    // profile back up below.
    int dbId = profileStore.addConnection(url, displayName, username, realm, role, certpath, keypath, UUID.randomUUID().toString(), certAlias);	
    // With sign-in requested, the new profile becomes the one passed to setStartTime before the
    // sign-in screen starts. For command 1 the extras are refreshed from the stored profile, so
    // sign-in sees the saved values and not only the raw intent values.
    if (signInRequested) {
      ((JunosApplication)getApplicationContext()).setStartTime(dbId);
      
      if (command == 1) {
        VpnProfile p = ((JunosApplication)getApplicationContext()).getProfile(dbId);
        putProfileExtras(p);
      }
       	
      int nextAction = this.nextAction;
      startSignIn();

      finish();
    }
    else {
      // Without sign-in, the new profile is passed to setStartTime only when getLastUpdate()
      // returns -1.
      if (((JunosApplication)getApplicationContext()).getLastUpdate() == -1){
        ((JunosApplication)getApplicationContext()).setStartTime(dbId);
      }
      finish();
    }
  }

  void updateProfile(String displayName, String url, String username, String realm, String role, String certpath, String keypath, String certAlias)
  {
    // Packs the profile state into a bit set: 1 for read-only, 2 for an extra secret. For example,
    // a read-only profile with a non-empty secret stores 3, and an editable profile with no secret
    // stores 0.
    int flags = 0;
    
    if (readOnly) {
      flags |= 1;
    }
    if (!TextUtils.isEmpty(extraAuthData)) {
      flags |= 2;
    }
    
    
    // The update is written only for password, certificate-file, key-store and soft-token
    // profiles. For any other type, AUTH_SAFENET_TOKEN included, nothing is stored, yet the
    // activity still finishes.
    switch(authType)
    {
      case AUTH_PASSWORD:
      case AUTH_CERTIFICATE_FILE:
      case AUTH_CERTIFICATE_KEYSTORE:
      case AUTH_SOFT_TOKEN:
        profileStore.updateConnection(profileId, url, displayName, username, realm, role, certpath, keypath, flags, extraAuthData, certAlias);
        break;
      default:
        break;
    }
    finish();
  }

  private void showAuthDetails(int authType)
  {
    // Records the type being left, so onActivityResult can restore it when the helper activity is
    // cancelled.
    previousAuthType = this.authType;
    this.authType = authType;
    TextView nameLabel = (TextView)findViewById(R.id.profile_text_auth_detail);
    EditText nameField = (EditText)findViewById(R.id.profile_edit_auth_detail);
    TextView keyLabel = (TextView)findViewById(R.id.profile_text_auth_detail2);
    EditText keyField = (EditText)findViewById(R.id.profile_edit_auth_detail2);

    // The second detail row is only shown for certificates on file.
    keyLabel.setVisibility(View.GONE);
    // Both second-row views are hidden first, and only the certificate-file case turns them back
    // on, so no other type leaves a stale key-path row on screen.
    keyField.setVisibility(View.GONE);

    switch(authType)
    {
      case AUTH_PASSWORD:
        nameLabel.setVisibility(View.GONE);
        nameField.setVisibility(View.GONE);
        break;

      case AUTH_CERTIFICATE_FILE:
        nameLabel.setVisibility(View.VISIBLE);
        nameLabel.setText(getString(R.string.profile_auth_detail_certificate));
        nameField.setVisibility(View.VISIBLE);
        // The detail fields are filled from the cached certPath, keyPath, certAlias and
        // softTokenName fields, so these must be set before this method runs if the values should
        // appear.
        nameField.setText(certPath);
        
        keyLabel.setVisibility(View.VISIBLE);
        keyLabel.setText(getString(R.string.profile_key_path));
        keyField.setVisibility(View.VISIBLE);
        keyField.setText(keyPath);
        break;

      case AUTH_CERTIFICATE_KEYSTORE:
        nameLabel.setVisibility(View.VISIBLE);
        nameLabel.setText(getString(R.string.profile_auth_certificate_alias));
        nameField.setVisibility(View.VISIBLE);
        nameField.setText(certAlias);
        break;

      case AUTH_SOFT_TOKEN:
        nameLabel.setVisibility(View.VISIBLE);
        nameLabel.setText(getString(R.string.profile_auth_detail_soft_token));
        nameField.setVisibility(View.VISIBLE);
        nameField.setText(softTokenName);
        break;

      default:
        nameLabel.setVisibility(View.GONE);
        nameField.setVisibility(View.GONE);
        break;
    }
  }

  private void readIntentExtras(Intent intent)
  {
    this.extras = intent.getExtras();
    // With no extras every field keeps its starting value; profileId then stays at the field's
    // default of 0 instead of -1.
    if (extras != null) {
      command = extras.getInt("Junos Pulse Vpn Command");
      // A valid command of 1 reads defaults under the keys "Url", "Username" and so on, which
      // match putProfileExtras. Without a valid command only "URL", "HOST" and "DSID" are read.
      if (ExplicitIntentActivity.isValidCommand(command)) {
        if (command == 1) {
          url = extras.getString("Url");
          username = extras.getString("Username");
          realm = extras.getString("Realm");
          role = extras.getString("Role");
          certPath = extras.getString("Certpath");
          keyPath = extras.getString("Keypath");
          certAlias = extras.getString("CertAlias");
        }
      } else {
        url  = extras.getString("URL");
        host = extras.getString("HOST");
        dsid = extras.getString("DSID");
      }

      // A missing "databaseId" gives -1, which the rest of the class treats as a new profile. A
      // missing "next" gives -1.
      this.profileId = extras.getLong("databaseId", -1);
      this.signInRequested = extras.getBoolean("sign_in", false);
      this.nextAction = extras.getInt("next", -1);
    }
  }

  final String toHttpsUrl(String url) {
    String result = url;
    // Comparisons use a lower-cased copy, but the substring is cut from the original, so the rest
    // of the URL keeps its case. If the URL starts with the http prefix, that prefix is removed
    // and the https prefix put in its place; any other URL gets the https prefix added to the
    // front. A URL already starting with the https prefix is returned unchanged. The input must be
    // non-null, which the caller checks.
    if (!url.toLowerCase().startsWith(getString(R.string.intranet_https))) {
      String httpPrefix = getString(R.string.intranet_http);
      if (url.toLowerCase().startsWith(httpPrefix)) {
        // Because startsWith held on the lower-cased string, this index is always 0, so the cut
        // removes exactly the prefix.
        int index = url.toLowerCase().indexOf(httpPrefix);
        result = url.substring(index + httpPrefix.length());
      }
      result = getString(R.string.intranet_https) + result;
    }

    return result;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Preferences must be initialized before getUiMode is read here and in onResume.
    PreferenceStore.initialize(getApplicationContext());

    // Any UI mode other than 0 closes this screen; onResume repeats the check.
    if (PreferenceStore.getUiMode() != 0) {
      finish();
    }

    // The header title is changed below only when the no-title feature was granted and the header
    // view exists.
    boolean featureSet = requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.create_profile);

    this.extras = this.getIntent().getExtras();
    Intent intent = null;

    intent = this.getIntent();
    if (intent != null) {
      readIntentExtras(intent);
    }
    TextView title = (TextView) findViewById(R.id.header_title);
    
    // In edit mode the stored flags, secret and authentication fields are loaded here so the
    // checks further down see them. If the id matches no profile, the title falls back to the
    // new-profile text.
    if(profileId != -1){
        if(featureSet && title != null){
            VpnProfile p  = ((JunosApplication)getApplicationContext()).getProfile(profileId);
        	if(p != null){
        		title.setText(R.string.profile_create_edit);
        		readOnly = p.isFlag1();
                extraAuthData = p.getSecret();
                certPath = p.getToken();
                keyPath = p.getPassword();
                certAlias  = p.getHost();
        	} else {
        		title.setText(R.string.profile_create_new);
        		readOnly = false;
        	}
        }
    }else{
    	if(featureSet && title != null)
    		title.setText(R.string.profile_create_new);
    }
  
    dbHelper = new JunosDbAdapter(this);
    profileStore = new ConnectionManager((JunosApplication) getApplicationContext());

    EditText name = (EditText)findViewById(R.id.profile_name);
    EditText url = (EditText)findViewById(R.id.profile_url);
    EditText username = (EditText)findViewById(R.id.profile_username);
    EditText realm = (EditText)findViewById(R.id.profile_realm);
    EditText role = (EditText)findViewById(R.id.profile_role);
    Button createProfile = (Button)findViewById(R.id.create_profile);
    Button saveProfile = (Button)findViewById(R.id.save_profile);
    Button cancelProfile = (Button)findViewById(R.id.cancel_profile);
    Button makeActiveProfile = (Button)findViewById(R.id.make_active_profile);
    Button deleteProfile = (Button)findViewById(R.id.delete_profile);
    TextView name_value = (TextView)findViewById(R.id.profile_name_value);
    TextView url_value = (TextView)findViewById(R.id.profile_url_value);

    /*
     * Set up the auth type spinner.
     */
    authTypeLabels = new ArrayList();
    // Label text is matched in onItemSelected, so these strings decide which branch a selection
    // takes.
    authTypeLabels.add(this.getResources().getString(R.string.authTypePassword));
    authTypeLabels.add(this.getResources().getString(R.string.authTypeCertificateOnFile));
    if (supportsKeyStore()) {
      authTypeLabels.add(this.getResources().getString(R.string.authTypeCertificateInKeyStore));
    }
    authTypeLabels.add(this.getResources().getString(R.string.authTypeSoftToken));
    ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this,
        android.R.layout.simple_spinner_item, authTypeLabels);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    AuthTypeSpinner spinner = (AuthTypeSpinner)findViewById(R.id.authentication_type_spinner);
    spinner.setAdapter(adapter);
    spinner.setOnItemSelectedListener(this);

    // Open the token store that's used to store soft tokens.
    try {
      // Without the token store, soft-token names cannot be resolved, so the activity closes
      // before any token lookup.
      tokenStore = TokenManager.getInstance(this);
    } catch (CodecException examException) {
      examException.printStackTrace();
      finish();
      return;
    }

    usernameSessionView = (TextView)findViewById(R.id.username_session);
    usernameView = (TextView)findViewById(R.id.username_view);
    logoView = (ImageView)findViewById(R.id.juniper_logo_id);

    // Check for defaults from the intent extras with a new profile.
    if (this.url != null) {
      url.setText("https://" + this.url);
      name.setText(this.url);
    }
    if (this.username != null) {
      username.setText(this.username);
    }
    if (this.realm != null) {
      realm.setText(this.realm);
    }
    if (this.role != null) {
      role.setText(this.role);
    }

    // New profile: a certificate or key path from the intent selects certificate-file
    // authentication. The paths are written into the detail boxes a second time, after the spinner
    // selection.
    if (this.profileId == -1) {
      // A given cert or key takes priority over password authentication.
      if (!TextUtils.isEmpty(certPath) || !TextUtils.isEmpty(keyPath)) {
        showAuthDetails(AUTH_CERTIFICATE_FILE);
        spinner.selectPosition(AUTH_CERTIFICATE_FILE);
        EditText certPathBox = (EditText) findViewById(R.id.profile_edit_auth_detail);
        certPathBox.setText(certPath);
        EditText keyPathBox = (EditText) findViewById(R.id.profile_edit_auth_detail2);
        keyPathBox.setText(keyPath);
      } else {
        showAuthDetails(AUTH_PASSWORD);
      }
      // Only the create button is wired for a new profile; the save, cancel and delete buttons
      // keep their layout visibility.
      createProfile.setOnClickListener(new SaveProfileClickListener(this, name, url, username, realm, role));
    }
    else {
      // Edit mode hides the create button and wires save, cancel and delete. If the profile is
      // missing, those buttons appear with empty fields.
      VpnProfile p  = ((JunosApplication)getApplicationContext()).getProfile(profileId);
      
      createProfile.setVisibility(View.GONE);
      saveProfile.setVisibility(View.VISIBLE);
      cancelProfile.setVisibility(View.VISIBLE);
      deleteProfile.setVisibility(View.VISIBLE);
      
      
      if (p!= null) {
        name.setText(p.getDisplayName());
        name_value.setText(p.getDisplayName());
        url.setText(p.getUrl());
        url_value.setText(p.getUrl());
        username.setText(p.getUsername());
        realm.setText(p.getRealm());
        role.setText(p.getRole());

        /*
         * The token field holds either a certificate path or the
         * Token_RSA / Token_SafeNet indicator of a soft token.
         */

        certPath = p.getToken();
        // keyPath holds the token-store value written by onActivityResult (the record's origin),
        // and resolveTokenSerial turns it back into the record name for display.
        keyPath = p.getPassword();
        certAlias = p.getHost();// host field holds the alias

        softTokenName = resolveTokenSerial(keyPath);

        // Set the displayed auth details, with precedence to the certificate alias,
        // then certificates, password last.
        if (TextUtils.isEmpty(certPath))
        {
          // Authentication type is inferred from stored fields. An empty token with an alias means
          // key store, an empty token with no alias means password, either marker string means a
          // soft token, and any other token value means a certificate path.
          if (!TextUtils.isEmpty(certAlias))
          {
            showAuthDetails(AUTH_CERTIFICATE_KEYSTORE);
            spinner.selectPosition(AUTH_CERTIFICATE_KEYSTORE);
          }
          else
          {
            showAuthDetails(AUTH_PASSWORD);
            spinner.selectPosition(AUTH_PASSWORD);
          }
        }
        else if (certPath.equals("Token_RSA"))
        {
          showAuthDetails(AUTH_SOFT_TOKEN);
          softTokenName = resolveTokenSerial(p.getPassword());
          // the soft token entry moves up when the key store entry is missing
          spinner.selectPosition(supportsKeyStore() ? 3 : 2);
        }
        else if (certPath.equals("Token_SafeNet"))
        {
          showAuthDetails(AUTH_SAFENET_TOKEN);
          softTokenName = resolveTokenSerial(p.getPassword());
          spinner.selectPosition(supportsKeyStore() ? 3 : 2);
        }
        else
        {
          showAuthDetails(AUTH_CERTIFICATE_FILE);
          spinner.selectPosition(AUTH_CERTIFICATE_FILE);
        }
      }
      saveProfile.setOnClickListener(new UpdateProfileClickListener(this, name, url, username, realm, role));

      cancelProfile.setOnClickListener(new CancelClickListener2(this));

      deleteProfile.setOnClickListener(new SaveAndCloseClickListener(this));
            // The make-active button is offered only when this profile is not the one returned by
            // getLastUpdate() and no connection is up.
            if(((JunosApplication)getApplicationContext()).getLastUpdate() != profileId
          && !((JunosApplication)getApplicationContext()).getConfig().isConnected()){
        makeActiveProfile.setVisibility(View.VISIBLE);
        makeActiveProfile.setOnClickListener(new MakeActiveClickListener(this));
      }
    }
    
    // If this is immutable
      if(readOnly) {
        // Read-only profiles show name and URL as fixed text and cannot be deleted; editable ones
        // show the edit fields instead.
        name_value.setVisibility(View.VISIBLE);
        url_value.setVisibility(View.VISIBLE);
        name.setVisibility(View.GONE);
        url.setVisibility(View.GONE);
        deleteProfile.setVisibility(View.GONE);
        
      } else {
        name_value.setVisibility(View.GONE);
        url_value.setVisibility(View.GONE);
        name.setVisibility(View.VISIBLE);
        url.setVisibility(View.VISIBLE);
      }
    
  }

  /**
   * Replaces the value with the name of the matching token record.
   * @param candidateValue value looked up in the token store
   * @return The name of the matching token record; the input is unchanged if
   * no match is found or the match has no name.
   */
  private String resolveTokenSerial(String candidateValue)
  {
    String retVal = candidateValue;
    // The store is looked up with the raw value. When there is a match with a non-empty name, that
    // name is returned; otherwise the input comes back, null included.
    ProfileRecord match = tokenStore.getTokenMetadata(candidateValue);
    if (match != null)
    {
      String serialNum = match.getName();
      if (!TextUtils.isEmpty(serialNum))
      {
        retVal = serialNum;
      }
    }

    return retVal;
  }

  /**
   * Replaces the value with the origin of the matching token record.
   * The input is unchanged only if no match is found.
   */
  private String resolveTokenName(String candidateValue)
  {
    String retVal = candidateValue;
    ProfileRecord match = tokenStore.getTokenMetadata(candidateValue);
    if (match != null)
    {
      // Unlike resolveTokenSerial, a match replaces the value with its origin even when the origin
      // is empty or null.
      retVal = match.getOrigin();
    }

    return retVal;
  }

  private JunosApplication getJunosApp()
  {
    return (JunosApplication)getApplicationContext();
  }

  @Override
  public void onItemSelected(AdapterView<?> aParent, View aView, int aPosition, long aId)
  {
    // Branches compare label text, not positions, because the key-store label may be missing and
    // would shift later positions. Each branch clears the cached values the new type doesn't use,
    // so stale certificate data is not saved with another type.
    if (authTypeLabels.get(aPosition).equals(this.getResources().getString(R.string.authTypePassword)))
    {
      showAuthDetails(AUTH_PASSWORD);
      // No longer care about cert's since we're now using password-based auth.
      this.certPath = null;
      // Switching to password also drops any chosen certificate alias, so saving stores none.
      this.keyPath = null;
      this.certAlias = null;
    }
    else if (authTypeLabels.get(aPosition).equals(this.getResources().getString(R.string.authTypeCertificateOnFile)))
    {
      showAuthDetails(AUTH_CERTIFICATE_FILE);
      // No longer care about certalias since we're now using file-based cert auth.
      this.certAlias = null;

      // Take user to the certificate-specific activity.
      Intent intent = new Intent(this, CertificateActivity.class);
      // The current paths are passed so the certificate screen can start from them; its result
      // comes back under request code AUTH_CERTIFICATE_FILE.
      Bundle extras = new Bundle();
      extras.putString(EXTRA_CERT_PATH, certPath);
      extras.putString(EXTRA_KEY_PATH, keyPath);
      intent.putExtras(extras);
      this.startActivityForResult(intent, AUTH_CERTIFICATE_FILE);

    }
    else if (authTypeLabels.get(aPosition).equals(this.getResources().getString(R.string.authTypeCertificateInKeyStore)))
    {
      showAuthDetails(AUTH_CERTIFICATE_KEYSTORE);
      this.certPath = null;
      this.keyPath = null;

      Intent intent = new Intent(this, SelectCertificateActivity.class);

      // Pass the profile URL in https form to the key chain selection.
      EditText profileUrlElement = (EditText)findViewById(R.id.profile_url);
      // An empty URL is passed through as is, since toHttpsUrl is only applied to non-empty text.
      String profileUrl = profileUrlElement.getText().toString().trim();
      if (!TextUtils.isEmpty(profileUrl))
      {
        profileUrl = toHttpsUrl(profileUrl);
      }
      intent.putExtra("url", profileUrl);

      EditText aliasElement = (EditText)findViewById(R.id.profile_edit_auth_detail);
      String alias = aliasElement.getText().toString().trim();
      intent.putExtra("alias", alias);

      startActivityForResult(intent, AUTH_CERTIFICATE_KEYSTORE);
    }
    else if (authTypeLabels.get(aPosition).equals(this.getResources().getString(R.string.authTypeSoftToken)))
    {
    	showAuthDetails(AUTH_SOFT_TOKEN);

        // With stored tokens, the selection list opens with an import option; with none, the
        // import screen opens directly. Both return under AUTH_SOFT_TOKEN.
        List tokenList = tokenStore.getTokenNicknameList();
        // If we already have tokens, go to the main token list browser, otherwise
        // go straight to the token import activity.
        if (!tokenList.isEmpty()) {
      	Intent intent = new Intent(this, SoftTokenSelectionActivity.class);
      	intent.putExtra("show_import_option", true);
      	this.startActivityForResult(intent, AUTH_SOFT_TOKEN);
        } else {
      	Intent intent = new Intent(this, RSAImportTokenActivity.class);
      	intent.putExtra("show_import_option", false);
      	this.startActivityForResult(intent, AUTH_SOFT_TOKEN);
        }
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> aParent)
  {
    // Intentionally blank.
  }

  /**
   * Names are compared case-sensitively. A profile's own name does not count against it when
   * editing: with profileId 5, a stored profile 5 named "Work" is skipped, but profile 7 named
   * "Work" makes the name unavailable. For a new profile (-1), any profile with the same name
   * makes it unavailable.
   */
  boolean isNameAvailable(String newProfileName)
  {
    boolean isAvailable = true;
    List<VpnProfile> profileList = getJunosApp().getHistory();
    for (VpnProfile profile : profileList) {
      if (profile.getDisplayName().equals(newProfileName) &&
          (this.profileId == -1 || this.profileId != profile.getId())) {
        isAvailable = false;
        break;
      }
    }

    return isAvailable;
  }
  
  @Override
  protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
  {
    super.onActivityResult(aRequestCode, aResultCode, aData);

    // On cancel, the spinner and detail fields return to the type in use before the helper
    // started. Results other than cancel or OK are reported as errors and change nothing.
    if (aResultCode == Activity.RESULT_CANCELED) {
      // Restore the previously selected auth type.
      ((AuthTypeSpinner)findViewById(R.id.authentication_type_spinner)).selectPosition(previousAuthType);
      showAuthDetails(previousAuthType); 
      return;
    }
    else if (aResultCode != Activity.RESULT_OK) {
      String error = "Create profile activity failed with error "+aResultCode+".";
      JunosApplication app = (JunosApplication)getApplicationContext();
      new JunosDbAdapter(this);
      ErrorReporter.reportError(error, 0, this, app);
      return;
    }

    // The request code is the AUTH_* constant used when the helper was started, and it decides
    // which cached fields the returned data fills.
    switch(aRequestCode) {
      case AUTH_CERTIFICATE_FILE:
    	// Obtain both the cert and key from the intent.
        this.certPath = aData.getStringExtra(EXTRA_CERT_PATH);
        this.keyPath = aData.getStringExtra(EXTRA_KEY_PATH);
        EditText certPathBox = (EditText)findViewById(R.id.profile_edit_auth_detail);
        certPathBox.setText(certPath);
        EditText keyPathBox = (EditText)findViewById(R.id.profile_edit_auth_detail2);
        keyPathBox.setText(keyPath);
        break;

      case AUTH_CERTIFICATE_KEYSTORE:
        // The returned alias replaces the cached one and is shown in the detail box.
        this.certAlias = aData.getStringExtra(EXTRA_CERT_ALIAS);
        EditText aliasBox = (EditText)findViewById(R.id.profile_edit_auth_detail);
        aliasBox.setText(certAlias);
        break;

      case AUTH_SAFENET_TOKEN:
        // A returned token name stores a marker in certPath and the token's origin in keyPath, so
        // onCreate can recognise the soft token from these two fields when the profile is edited
        // again.
        this.softTokenName = aData.getStringExtra(EXTRA_SAFENET_TOKEN_NAME);
        if (!TextUtils.isEmpty(softTokenName)) {
      	  this.certPath = "Token_SafeNet"; // need an identifier for the token

      	  this.keyPath = resolveTokenName(softTokenName);

      	  EditText tokenName = (EditText) findViewById(R.id.profile_edit_auth_detail);
      	  tokenName.setText(softTokenName);
        }
        else {
      	  // No token was provided so revert back on the auth spinner.
      	  ((AuthTypeSpinner)findViewById(R.id.authentication_type_spinner)).selectPosition(AUTH_PASSWORD);
    	    // An empty token name drops back to password authentication.
    	    this.showAuthDetails(AUTH_PASSWORD);
        }
        break;

      case AUTH_SOFT_TOKEN:
        // Same handling as the previous case, with the marker that onCreate maps back to
        // AUTH_SOFT_TOKEN.
        this.softTokenName = aData.getStringExtra(EXTRA_RSA_TOKEN_NAME);

        if (!TextUtils.isEmpty(softTokenName))
        {
          this.certPath = "Token_RSA"; // need an identifier for the token

          this.keyPath = resolveTokenName(softTokenName);

          EditText tokenName = (EditText)findViewById(R.id.profile_edit_auth_detail);
          tokenName.setText(softTokenName);
        }
        else
        {
          // No token was provided so revert back on the auth spinner.
          ((AuthTypeSpinner)findViewById(R.id.authentication_type_spinner)).selectPosition(AUTH_PASSWORD);
   	      // An empty token name drops back to password authentication.
   	      this.showAuthDetails(AUTH_PASSWORD);
        }
        break;
    }

  }

  /**
   * The key store entry is offered from API level 14 on.
   */
  private static boolean supportsKeyStore()
  {
    // Key-store certificate selection needs API level 14 or later.
    return Build.VERSION.SDK_INT >= 14;
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // Checked again on each resume, so a UI mode change made elsewhere closes this screen on
    // return.
    if (PreferenceStore.getUiMode() != 0) {
      finish();
      return;
    }

    // Are we in an active state?  Start the countdown timer and update.
    if (((JunosApplication)getApplicationContext()).getConfig().isConnected()) {
      // The timer is created once and restarted on each resume while connected; onPause stops it.
      if (this.sessionMonitor == null) {
        this.sessionMonitor = new CountdownTimer(this,
            (JunosApplication)getApplicationContext());
      }
      // Starting the timer leads to calls to displayText and, when it runs out, onFinished.
      this.sessionMonitor.start();

      logoView.setImageResource(R.drawable.active_burst);
      BurstIconHelper.setBurstIcon((JunosApplication)getApplicationContext(), logoView);
      String username = ((JunosApplication)getApplicationContext()).getUserNameValue();
      if (username != null) {
        usernameView.setText(username);
        usernameView.setVisibility(View.VISIBLE);
      }
    }
    else {
      usernameSessionView.setText(R.string.no_session);
      usernameView.setVisibility(View.GONE);
      logoView.setImageResource(R.drawable.inactive_burst);
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // Stopped here so the timer does not keep updating views of a paused activity.
    if (this.sessionMonitor != null) {
      this.sessionMonitor.stop();
    }
  }

  @Override
  public final void displayText(String aTimeText)
  {
    // Timer callback: the remaining-time text replaces the session line.
    usernameSessionView.setText(aTimeText);

    String logTag = this.logTag;
    FileLogger.logDebug("Updating time : " + aTimeText);
  }


  @Override
  public final void onFinished()
  {
    ((JunosApplication)getApplicationContext()).refresh();
    // After the application state refreshes, the no-session update is posted to the handler
    // created with the activity rather than run directly.
    handler.post(new NoSessionRunnable2(this));
  } 
}
