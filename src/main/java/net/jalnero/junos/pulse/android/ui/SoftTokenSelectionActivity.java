/*
 * Shows a list of installed soft token nicknames and returns the one tapped under
 * "auth_rsa_token_name" with RESULT_OK. When the SHOW_IMPORT_OPTION_KEY extra is true, an import
 * row is added after the tokens; tapping it starts RSAImportTokenActivity for a result, and a
 * successful import passes its token name back to this activity's caller the same way.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.database.JunosDbAdapter;
import net.jalnero.junos.pulse.android.error.ErrorReporter;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class SoftTokenSelectionActivity extends Activity implements AdapterView.OnItemClickListener
{
    private TokenManager tokenStore;  
    public static final int importRequestCode = 0; 
    public static final int selectionRequestCode = 1; 
    /**
     * Boolean extra that adds the import row; every caller must send at least one extra, because
     * onCreate reads getExtras without a null check.
     */
    public static final String SHOW_IMPORT_OPTION_KEY = "show_import_option";
    
    /**
     * Builds one row for the SimpleAdapter: a map with a single key bound to the list item's text
     * view.
     */
    private static HashMap newSingleEntryMap(String tag, String value) {
        HashMap element = new HashMap();
        element.put(tag, value);
        return element;
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the import is started from here, so this handles its result; request codes are not
		// checked.
		if (resultCode != RESULT_OK && resultCode != RESULT_CANCELED)
		{
			String sError = "Soft token selection activity failed with error " + resultCode + ".";
    		JunosApplication app = (JunosApplication) this.getApplicationContext();
            JunosDbAdapter dbAdapter = new JunosDbAdapter(this);	
            ErrorReporter.reportError(sError, 0, this, app);        	
		}
		else 
			if ((resultCode == RESULT_OK)) 
		    {
			// A successful import ends this screen too, passing the imported token's name to the
			// caller.
			String tokenName = data.getStringExtra("auth_rsa_token_name");			
			Intent response = new Intent();
			response.putExtra("auth_rsa_token_name", tokenName);
			setResult(RESULT_OK, response);
			finish();
		}
			else{
				// A canceled import leaves the list open so the user can pick another entry.
				super.onActivityResult(requestCode, resultCode, data);
			}
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	   super.onCreate(savedInstanceState);
	    setContentView(R.layout.soft_token_selection);                                  
	    TextView title = (TextView) findViewById(R.id.header_title);
	    title.setText(getResources().getString(R.string.selectToken));
	    List display = null;
	    try {
	    	tokenStore = TokenManager.getInstance(this);
	    } catch (com.b.c.exception.CodecException e1) {
	    	e1.printStackTrace();
	    	finish();        	
	    	return;
	    }
	    // If getInstance failed, finish was called and the method returned before reaching this
	    // line.
	    display = (List)tokenStore.getTokenNicknameList();
	    ListView lv = (ListView) findViewById(R.id.soft_token_list);
	    lv.setOnItemClickListener(this);
	    List content = new ArrayList();
	
	    // fill elements of list
	    for(int i = 0; i < display.size()  ; ++i)
	    {
	        HashMap element = newSingleEntryMap("soft_token_element", (String)display.get(i));
	        content.add(element);                 
	    }
	    Bundle bundle = getIntent().getExtras();
	    if(bundle.getBoolean(SHOW_IMPORT_OPTION_KEY))
	    {
	    	HashMap element = newSingleEntryMap("soft_token_element", this.getResources().getString(R.string.importToken));
		    content.add(element);
	    }
	    
	    // create SimpleAdapter
	    SimpleAdapter adapter = new SimpleAdapter(this, content, R.layout.soft_token_list_item, new String[]{"soft_token_element"}, new int[]{R.id.soft_token_item});
	    // Attach to ListView
	    lv.setAdapter(adapter);        
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) 
	{
		// the item after the last token is the import option
		int tokenCount = tokenStore.getTokenNicknameList().size();
		// With 3 tokens, rows 0 to 2 are tokens and row 3 is import; without the import row only 3
		// rows exist, so this branch is never taken.
		if (position == tokenCount)
		{
			// import rsa token from soft token selection
	    	Intent importToken = new Intent(this, RSAImportTokenActivity.class);	    	  
	    	startActivityForResult(importToken, importRequestCode);     
		}
		else
		{
	        // return the selected token name
	        String o1 = ((HashMap)parent.getItemAtPosition(position)).get("soft_token_element").toString();
                                
	        Intent data = new Intent();
			data.putExtra("auth_rsa_token_name", o1);
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
