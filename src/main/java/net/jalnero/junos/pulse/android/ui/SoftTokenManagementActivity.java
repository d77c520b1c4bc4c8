/*
 * Runs the soft token management screen: import a token, show its codes, or delete or rename one.
 * Delete and rename first open SoftTokenSelectionActivity for a result, and the token name it
 * returns is looked up in tokenStore in onActivityResult. A delete is refused while any saved VPN
 * profile in the application history has a password equal to the token's origin; otherwise a
 * yes/no dialog hands the work to DeleteTokenListener. Rename shows a dialog with an edit field
 * and passes it to RenameTokenListener.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.database.JunosDbAdapter;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.error.ErrorReporter;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class SoftTokenManagementActivity extends Activity 
{
    /**
     * Obtained in onCreate; if getInstance throws, it stays null and the activity finishes.
     */
    TokenManager tokenStore;    
    /**
     * The button actions are named by second (delete) and third (rename), but launchTokenSelection
     * starts the selection with first and second, which are the codes onActivityResult switches
     * on.
     */
    private final int firstRequestCode = 0;
    private final int secondRequestCode = 1;
    private final int thirdRequestCode = 2;
    
    private void setHeaderTitle() {
        // set the header title
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText(getString(R.string.token_mgm));
     }
    
	public void onImportTokenClicked(View view) {
        Intent mgmt_intent = new Intent(this, RSAImportTokenActivity.class);      
    	startActivity(mgmt_intent);     
	}

	/** The code screen: the current one-time code of each token, after its PIN. */
	public void onShowCodeClicked(View view) {
		startActivity(new Intent(this, RSASecurIDActivity.class));
	}

	public void onDeleteTokenClicked(View view) 
	{
	    launchTokenSelection(secondRequestCode);
	}
    
	public void onRenameTokenClicked(View view) 
	{
		launchTokenSelection(thirdRequestCode);
	}

	/**
	 * Needs at least one token, otherwise only a toast shows; the list is opened without its
	 * import row. For example, a delete click passes 1 and the selection starts with request code
	 * 0, which onActivityResult treats as delete; any other value starts nothing.
	 */
	private void launchTokenSelection(int requestCode) 
	{
        if (tokenStore.getTokenNicknameList().size() > 0) 
        {
        	Intent launch_sel_intent = new Intent(this, SoftTokenSelectionActivity.class);
        	launch_sel_intent.putExtra(SoftTokenSelectionActivity.SHOW_IMPORT_OPTION_KEY, false);
       		switch (requestCode)
       		{
       		case secondRequestCode: // delete
                	startActivityForResult(launch_sel_intent, firstRequestCode);      
                	break;
       		case thirdRequestCode: // rename
                	startActivityForResult(launch_sel_intent, secondRequestCode);      
                	break;
       		}

        } 
        else 
        {
        	// tell the user no RSA tokens are installed
        	Toast toast=Toast.makeText(this, getString(R.string.noTokenInstalled), Toast.LENGTH_SHORT);
        	toast.show();                    
        }
	}
        
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.soft_token_management);                                  
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText(getString(R.string.token_mgm));
        try 
        {
        	// On CodecException finish is called but the rest of onCreate still runs, and the
        	// screen closes after onCreate returns.
        	tokenStore = TokenManager.getInstance(this);
        } 
        catch (com.b.c.exception.CodecException e1) 
        {
        	e1.printStackTrace();
        	finish();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }   
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
				
		// Results other than OK and CANCELED are reported through ErrorReporter; a canceled
		// selection does nothing.
		if (resultCode != RESULT_OK && resultCode != RESULT_CANCELED)
		{
			String sError = "Soft token management activity failed with error " + resultCode + ".";
    		JunosApplication app = (JunosApplication) this.getApplicationContext();
            JunosDbAdapter dbAdapter = new JunosDbAdapter(this);	
            ErrorReporter.reportError(sError, 0, this, app);        	
		}
		else if (resultCode == RESULT_OK) 
		{
			// On RESULT_OK the selection activity always puts the chosen name under this key.
			String selectedTokenName = data.getStringExtra("auth_rsa_token_name");
			com.pridarix.store.ProfileRecord tokenMetadata = tokenStore.getTokenMetadata(selectedTokenName);
			switch (requestCode)
			{
			// delete Token
			case firstRequestCode: 
		
				Iterator<VpnProfile> profilesHistoryIt = ((JunosApplication)this.getApplicationContext()).getHistory().iterator();
				boolean found = false;
				// Stops at the first history profile that refers to the token.
				while(profilesHistoryIt.hasNext() && !found)
				{	
					VpnProfile samplePwd = profilesHistoryIt.next();
					String savedPwd = samplePwd.getPassword(); 
					String tbdPwd = tokenMetadata.getOrigin();
					// if saved pwd matches the tbd pwd, cant delete the token
					if(savedPwd != null && savedPwd.equals(tbdPwd))
					{
						// The alert names the first profile found and offers only an OK button.
						AlertDialog cantDeleteTokenAlreadyInUse = new AlertDialog.Builder(this).create();
						cantDeleteTokenAlreadyInUse.setTitle(getString(R.string.softTokenCannotDeleteRefTokenTitle));
						cantDeleteTokenAlreadyInUse.setMessage(getString(R.string.softTokenCannotDeleteRefTokenMessage)
						                                       +"\n\n" + samplePwd.getDisplayName() + "\n");
						cantDeleteTokenAlreadyInUse.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new TokenDialogCancelListener(this));
	                    cantDeleteTokenAlreadyInUse.show();
	                    found = true;
					}
				}
				if(!found)
				{
					// The error dialog is built here and handed to DeleteTokenListener, which also
					// gets the metadata and a database adapter; No goes to a neutral listener.
					final AlertDialog deleteConfirmationDialog = new AlertDialog.Builder(this).create();
					deleteConfirmationDialog.setTitle(getString(R.string.softTokenDeleteConfirmationTitle));
					deleteConfirmationDialog.setMessage(getString(R.string.softTokenDeleteConfirmationMessage));
					JunosDbAdapter dbAdapter = new JunosDbAdapter(this);
					Toast deleteErrorToast = Toast.makeText(this, getString(R.string.softTokenDeleteFailed), Toast.LENGTH_SHORT);
					final AlertDialog errorDialog = new AlertDialog.Builder(this).create();
					errorDialog.setTitle(getString(R.string.softTokenErrorDialogTitle));
					errorDialog.setMessage(getString(R.string.softTokenDeleteFailed));
					errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new TokenDialogDismissListener(this));
					deleteConfirmationDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DeleteTokenListener(this, tokenMetadata, dbAdapter, errorDialog));
		            deleteConfirmationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new TokenDialogNeutralListener(this));
		            deleteConfirmationDialog.show();		            
				}
			    break;
// rename token
			case secondRequestCode: 
				// For rename we need to get the new name from the user
            	final AlertDialog dialog = new AlertDialog.Builder(this).create();
            	dialog.setTitle(R.string.renameDialogTitle);
            	dialog.setMessage(getString(R.string.renameDialogMessage));
            	// The field starts with the token's current name; setView adds 20 pixels of
            	// spacing on the left, right and bottom and none on top.
            	final EditText editText = new EditText(this);
            	editText.setText(tokenMetadata.getName());
            	dialog.setView(editText, 20,0,20,20);
            	final JunosDbAdapter dbAdapter = new JunosDbAdapter(this);
            	final AlertDialog errorDialog = new AlertDialog.Builder(this).create();
            	errorDialog.setTitle(getString(R.string.softTokenErrorDialogTitle));
            	errorDialog.setMessage(getString(R.string.softTokenRenameFailed));
            	errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new TokenDialogIgnoreListener(this));            	
				// RenameTokenListener reads the new name from the field on OK and gets the error
				// dialog for a failed rename.
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new RenameTokenListener(this, editText, dbAdapter, errorDialog, tokenMetadata));
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new TokenDialogCloseListener(this));
	            dialog.show();
	            break;
			}
		}
	}
}
