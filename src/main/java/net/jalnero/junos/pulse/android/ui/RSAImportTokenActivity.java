package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.b.c.exception.CodecException;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Screen for importing a software token by one of three mechanisms chosen with radio buttons: a
 * CTK/IP URL with activation code, a CTF string with password, or a token file with password. On
 * success it returns RESULT_OK with the chosen token name under "auth_rsa_token_name".
 */
public class RSAImportTokenActivity extends Activity {
    final String logTag = getClass().getName();	
    Context activityContext;
    TokenManager tokenManager;
    private RadioButton fileImportButton;
    RadioButton norvarixImportButton;
    RadioButton ctfImportButton;
    EditText tokenNameField;
    EditText firstInputField;
    EditText secondInputField;
    CheckBox allowUntrustedCheckBox;
    Button pickPathButton;
    
    /**
     * One listener is shared by all three radio buttons, so each click goes through the same
     * handler whichever mechanism is picked.
     */
    View.OnClickListener clickListener = new ImportButtonClickListener(this);
    
    private Handler mainHandler = new Handler();

    /**
     * Performs the same view wiring that onCreate does inline. It must run after setContentView,
     * because every findViewById here returns null before the layout is set.
     */
    private void initViews() {
  	  // find and setup norvarix radio button
    	norvarixImportButton = (RadioButton) findViewById(R.id.norvarixImport);
    	norvarixImportButton.setOnClickListener(clickListener);
    	allowUntrustedCheckBox = (CheckBox) findViewById(R.id.allowUntrustedCertCB);
        // find and setup ctf radio button
        ctfImportButton = (RadioButton) findViewById(R.id.ctfImport);
        ctfImportButton.setOnClickListener(clickListener);
        // find and setup file radio button
        fileImportButton = (RadioButton) findViewById(R.id.fileImport);
        fileImportButton.setOnClickListener(clickListener);

        // set up the various input fields
        tokenNameField = (EditText) findViewById(R.id.importName);
        firstInputField = (EditText) findViewById(R.id.importText1);
        secondInputField = (EditText) findViewById(R.id.importText2);
        tokenNameField.setHint(R.string.tokenNameHint);
        firstInputField.setHint(R.string.ctfHint);
        secondInputField.setHint(R.string.ctfPasswrodHint);

        pickPathButton = (Button) findViewById(R.id.pick_path);

        // set up the bottom 'import' button
        Button importButton = (Button) findViewById(R.id.importTokenButton);
        // The import button starts disabled. The watcher below enables it only once the first
        // input field has text, so importToken is not reached with an empty primary field.
        importButton.setEnabled(false);
        importButton.setOnClickListener(new TokenNicknameClickListener(this));
        // magic to enable import button only on field validation
        firstInputField.addTextChangedListener(new NonEmptyTextWatcher(this, importButton));
        pickPathButton.setOnClickListener(new PickFileClickListener(this));
        
        CheckBox showpassword = (CheckBox) findViewById(R.id.show_password);
        IdentityTransformationMethod show_password 
        	= new IdentityTransformationMethod(this);
        PasswordTransformationMethod hide_password 
        	= PasswordTransformationMethod.getInstance();
        showpassword.setOnClickListener(new PasswordVisibilityListener(this, showpassword,
        												show_password,hide_password));
      }

    /**
     * Reads the fields of the selected mechanism and asks the token manager to import. A null
     * serial number from any branch counts as failure.
     */
    void importToken() {
        String sn = null;
  	  
  	  
  	  // try to import the token from whichever import option is selected
  	  if (this.norvarixImportButton.isChecked()) {
  		 //if you are importing a CTK/IP token
  		//get the CTK/IP URL and activation code from the text fields
  	    String norvarixURL = firstInputField.getText().toString().trim();
  	    String activationCode = secondInputField.getText().toString().trim();
  	    boolean allowSelfSigned = this.allowUntrustedCheckBox.isChecked();
  	    // import it
  	    sn = tokenManager.importTokenFromNORVARIX(norvarixURL, activationCode, allowSelfSigned);
      }else if (this.ctfImportButton.isChecked()) {
        //if you are importing a CTF string
        //get the CTF string and password
        String ctfToken = firstInputField.getText().toString().trim();
        // A CTF string must be exactly 81 characters after trimming. Any other length shows the
        // import error dialog and returns before the token manager is called.
        if(ctfToken.length() != 81)
         {
        	FileLogger.logDebug(getString(R.string.ctfstringerrormessage));
            runOnUiThread(new ImportErrorDialogRunnable(this)); 
            return;
         }
        String tokenPassword = secondInputField.getText().toString().trim();
        // import it
        sn = tokenManager.importTokenFromCTF(ctfToken, tokenPassword);
        
      } else {
    	//otherwise if you are importing a file
        //get the file path and password
        String tokenFile = firstInputField.getText().toString().trim();
        String tokenFilePass = secondInputField.getText().toString().trim();
        // import it
        sn = tokenManager.importTokenFromFile(tokenFile, tokenFilePass);
      }

      // if failed, instruct the user to try again
      if (sn == null) {
    	FileLogger.logDebug("import failed");
        runOnUiThread(new SoftTokenErrorDialogRunnable(this)); 
      } else {
        Intent returnIntent = new Intent();
        //if successful, get the nickname for the token
        String nickname = tokenNameField.getText().toString().trim();
        FileLogger.logDebug("import succeeded.");
        //if nickname is empty
        if (TextUtils.isEmpty(nickname)) {
        	FileLogger.logDebug("no user defined token name.");
          // With no nickname typed, the serial number stands in. The equality check below then
          // replaces it with the token manager's stored nickname.
          nickname = sn; //use serial number instead
        } else {
          //set the nickname for the token
        	FileLogger.logDebug("use user defined token name" + nickname);
          if (!tokenManager.renameToken(sn, nickname)) {
        	  FileLogger.logDebug("failed to set token name. use serail number instead.");
            // If renaming fails, the code falls back to the serial number and takes the same
            // stored-nickname path as an empty name.
            nickname = sn; // use serial number instead.
          }
        }

        // This also matches when the user typed a nickname identical to the serial number. That
        // case is likewise replaced by the stored nickname.
        if (nickname.equals(sn)) {
            // no user defined nickname in use;
            // ask the token manager for the nickname
            nickname = tokenManager.getTokenNickname(sn);
            FileLogger.logDebug("use admin defined token name"+ nickname);
      }
        
        returnIntent.putExtra("auth_rsa_token_name", nickname);
     // set the result code and assoc. data
        ((RSAImportTokenActivity) activityContext).setResult(Activity.RESULT_OK,
  			  										  	   returnIntent);
        // return to main activity
        ((RSAImportTokenActivity) activityContext).finish();
      }
  }

  /**
   * Clears both inputs and relabels them for the selected mechanism. The file-picker button is
   * shown only for file import, and the untrusted-certificate box only for CTK/IP.
   */
  void updateImportFields() {
	// update the UI to represent changing import mechanism
    // first, get a ref. to the token import related text views
	  	  TextView importLabel1 = (TextView) findViewById(R.id.importLabel1);
	  	  TextView importLabel2 = (TextView) findViewById(R.id.importLabel2);
	  	  // update the input fields to reflect appropriate file type
	  	  firstInputField.setText("");
	  	  secondInputField.setText("");

	  	  if (this.ctfImportButton.isChecked()) {
	  		importLabel1.setText(R.string.ctfLabel);
	  		firstInputField.setHint(R.string.ctfHint);
	  	    firstInputField.setEnabled(true);
	  	    importLabel2.setText(R.string.passwordLabel);
	  	    secondInputField.setHint(R.string.ctfPasswrodHint);
	  	    secondInputField.setVisibility(View.VISIBLE);
	  	    secondInputField.setEnabled(true);

	  	    // For CTF, the picker is removed from layout (GONE), but the checkbox is only
	  	    // INVISIBLE, so the space it takes is kept.
	  	    pickPathButton.setVisibility(View.GONE);
	  	    allowUntrustedCheckBox.setVisibility(View.INVISIBLE);
	  	  } else if(this.norvarixImportButton.isChecked()) {
	  		  importLabel1.setText(R.string.norvarixURL);
	    		 firstInputField.setHint(R.string.norvarixURLHint);
	    	     firstInputField.setEnabled(true);
	    	     importLabel2.setText(R.string.norvarixActivationCode);
	    	     secondInputField.setHint(R.string.norvarixActivationCodeHint);
	    	     secondInputField.setVisibility(View.VISIBLE);
	    	     secondInputField.setEnabled(true);
	    	     pickPathButton.setVisibility(View.GONE);
	    	     allowUntrustedCheckBox.setVisibility(View.VISIBLE);
	    		 
	  	  }
	  	  else {
	  	    importLabel1.setText(R.string.fileLabel);
	  	    firstInputField.setHint(R.string.fileHint);

	  	    importLabel2.setText(R.string.passwordLabel);
	  	    secondInputField.setHint(R.string.filePasswordHint);
	  	    secondInputField.setVisibility(View.VISIBLE);

	  	    pickPathButton.setVisibility(View.VISIBLE);
	  	    allowUntrustedCheckBox.setVisibility(View.INVISIBLE);
	  	 }
  }

    /**
     * Copies the bundled asset into app storage once. It returns early when the target already
     * exists, so an existing file is never overwritten.
     */
    private void copyTokenFromAssets() throws IOException {
        InputStream is = null;
        OutputStream os = null;
        // The existence check and the write both use the getFileStreamPath location.
        File appFilesDir = activityContext.getFileStreamPath(tokenFileName);
        if (appFilesDir == null)
          return;
        if (appFilesDir.exists()) {
          return;
        }
        
        is = activityContext.getAssets().open(tokenFileName);
        os = new java.io.FileOutputStream(appFilesDir);
        byte[] b = new byte[1024];    
        int bytesRead;
        // A read result of 0 or -1 ends the loop, so the stream is copied 1024 bytes at a time
        // until end of stream.
        while ((bytesRead = is.read(b)) > 0) {
          os.write(b, 0, bytesRead);
        }
        os.flush();
        os.close();
        is.close();
      }

      @Override
      protected void onActivityResult(int requestCode,
              int resultCode,
              Intent data) {
        if (resultCode == Activity.RESULT_OK) {
          // Only RESULT_OK is handled. Request code 2 puts the picked path into the first field,
          // and any other code is ignored.
          String filePath = data.getStringExtra("file_name").trim();
          switch (requestCode) {
          case 2:
            firstInputField.setText(filePath);
            break;
          default:
            break;
          }
        }
        super.onActivityResult(requestCode, resultCode, data);
      }
      
      private static final String tokenFileName = "demouser_000119076712.sdtid";

      @Override
      public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_screen);
        ((TextView)this.findViewById(R.id.header_title)).setText(getString(R.string.importTokenMenuText));
        activityContext = this;
        try {
          // If the token manager cannot be created, finish() is called, but onCreate continues, so
          // the view setup below still runs.
          tokenManager = TokenManager.getInstance(this);
        } catch (CodecException ex) {
          finish();
        }

        // grab ref. to the 'norvarix' radio button
        norvarixImportButton = (RadioButton) findViewById(R.id.norvarixImport);
        norvarixImportButton.setOnClickListener(clickListener);
        allowUntrustedCheckBox = (CheckBox) findViewById(R.id.allowUntrustedCertCB);
        // grab ref. to the 'ctf' radio button
        ctfImportButton = (RadioButton) findViewById(R.id.ctfImport);
        ctfImportButton.setOnClickListener(clickListener);
        // grab ref. to the 'file' radio button
        fileImportButton = (RadioButton) findViewById(R.id.fileImport);
        fileImportButton.setOnClickListener(clickListener);

        // set up the various input fields
        tokenNameField = (EditText) findViewById(R.id.importName);
        firstInputField = (EditText) findViewById(R.id.importText1);
        secondInputField = (EditText) findViewById(R.id.importText2);
        tokenNameField.setHint(R.string.tokenNameHint);
        firstInputField.setHint(R.string.ctfHint);
        secondInputField.setHint(R.string.ctfPasswrodHint);

        pickPathButton = (Button) findViewById(R.id.pick_path);

        // set up the bottom 'import' button
        Button importButton = (Button) findViewById(R.id.importTokenButton);
        importButton.setEnabled(false);
        importButton.setOnClickListener(new TokenNicknameClickListener(this));
        // magic to enable import button only on field validation
        firstInputField.addTextChangedListener(new NonEmptyTextWatcher(this, importButton));
        pickPathButton.setOnClickListener(new PickFileClickListener(this));
        
        CheckBox showpassword = (CheckBox) findViewById(R.id.show_password);
        IdentityTransformationMethod show_password 
        	= new IdentityTransformationMethod(this);
        PasswordTransformationMethod hide_password 
        	= PasswordTransformationMethod.getInstance();
        showpassword.setOnClickListener(new PasswordVisibilityListener(this, showpassword,
        												show_password,hide_password));
        // An IOException during this copy is silently swallowed. It runs after all listeners are
        // attached.
        try {
            copyTokenFromAssets();
        } catch (IOException e) {
        }

      }

}
