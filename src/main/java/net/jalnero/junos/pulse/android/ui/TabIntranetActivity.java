/*
 * Lets the user type an intranet address or pick one from two tabs that host the bookmarks and
 * history activities. A valid typed address gets the intranet_http prefix if it has neither
 * prefix. It is rewritten through VpnAppState and recorded in the history database and the
 * app-wide bookmark collection. WebActivity is then launched with the rewritten URL. As a
 * CountdownListener, the activity shows the countdown text from the CountdownTimer it starts in
 * onResume, and when the countdown ends it marks the logo inactive and posts
 * FinishIntranetRunnable. The activity closes itself whenever the stored UI mode is not 0.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Iterator;
import java.util.regex.Pattern;

import net.jalnero.junos.pulse.android.VpnAppState;
import net.jalnero.junos.pulse.android.bookmarks.BookmarkItem;
import net.jalnero.junos.pulse.android.database.JunosDbAdapter;
import net.jalnero.junos.pulse.android.error.ErrorReporter;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.countdown.CountdownListener;
import net.jalnero.junos.pulse.android.util.countdown.CountdownTimer;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class TabIntranetActivity extends TabActivity implements CountdownListener {

	/**
	 * Holds the "History" tab id.
	 */
	private static final String TAB_HISTORY = "history";

	/**
	 * Holds the "Bookmarks" tab id.
	 */
	private static final String TAB_BOOKMARKS = "bookmarks";

	/**
	 * Displays the login link (URL) entered by user.
	 */
	EditText urlEditView;

	/**
	 * Holds the HISTORY database instance.
	 */
	JunosDbAdapter historyStore;

	/**
	 * Builds the views and tabs and creates the session countdown; the history database is only
	 * opened later, around each write.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// finish() only schedules the close, so the rest of onCreate still runs and builds the
		// views and tabs.
		if (PreferenceStore.getUiMode() != 0) {
			finish();
		}

		// Android requires window features to be requested before setContentView; the returned
		// flag decides below whether the custom header gets its title.
		boolean titleSet = requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.tab_intranet_layout);

		// Created here but not opened; openTypedLink opens and closes it around each history
		// write.
		historyStore = new JunosDbAdapter(this);

		TextView headerText = (TextView) findViewById(R.id.header_title);
		if (titleSet && headerText != null) {
			headerText.setText(R.string.intranet_title);
		}

		usernameSessionView = (TextView) findViewById(R.id.username_session);
		usernameView = (TextView) findViewById(R.id.username_view);
		juniperLogo = (ImageView) this.findViewById(R.id.juniper_logo_id);
		goButton = (ImageButton) findViewById(R.id.goButton);
		urlEditView = (EditText) findViewById(R.id.editView);
		urlEditView.setEnabled(true);
		// Must follow the goButton lookup, because bindGoButton dereferences that field.
		bindGoButton();

		clearHistoryButton = (Button) findViewById(R.id.clearHistory);
		// clearHistoryButton is static, so it holds the button of whichever instance ran onCreate
		// last, and getClearHistoryButton returns that one.
		bindClearButton();

		// Tab code
		tabHost = this.getTabHost();
		// Each tab's content is a separate activity started by the TabHost from these intents.
		Intent i1 = new Intent().setClass(this, BookmarksActivity.class);
		Intent i2 = new Intent().setClass(this, HistoryActivity.class);

		// The label text is wrapped in big tags and parsed by Html.fromHtml to enlarge it;
		// bookmarks is added first, so it is the tab shown by default.
		TabHost.TabSpec spec = tabHost
				.newTabSpec(TAB_BOOKMARKS)
				.setIndicator(
						Html.fromHtml("<big>"
								+ this.getResources().getString(
										R.string.bookmarks) + "</big>"))
				.setContent(i1);
		tabHost.addTab(spec);

		spec = tabHost
				.newTabSpec(TAB_HISTORY)
				.setIndicator(
						Html.fromHtml("<big>"
								+ this.getResources().getString(R.string.history)
								+ "</big>")).setContent(i2);
		tabHost.addTab(spec);
		// Tab code ends

		// Initialize session tracking
		sessionTracker = new CountdownTimer(this,
				(VpnAppState) getApplicationContext());
	}

	/**
	 * @return the clearHistoryButton
	 */
	public static Button getClearHistoryButton() {
		// Returns null until some instance has run onCreate.
		return clearHistoryButton;
	}

	/**
	 * Button that opens the typed link
	 */
	private ImageButton goButton;

	/**
	 * Button for clearing history.
	 */
	private static Button clearHistoryButton;

	/**
	 * Text for username
	 */
	private TextView usernameView;

	private TextView usernameSessionView;

	private ImageView juniperLogo;

	/** Sets onClickListener for the goButton button */
	private void bindGoButton() {
		goButton.setOnClickListener(new IntranetClickListener(this));

	}

	/** Sets onClickListener for the clearHistory button */
	private void bindClearButton() {
		clearHistoryButton.setOnClickListener(new TabIntranetClickListener(this));

	}

	/**
	 * Checks that the entered address is not empty and starts with a letter
	 * or digit.
	 * 
	 * @param address
	 *            to validate.
	 * @return true if the entered address is valid.
	 */
	private static boolean isValidAddress(String address) {
		// A null or empty address is rejected before the regex runs.
		if (address == null || address.equals(""))
			return false;

		if (Pattern.matches("^[A-Za-z0-9].*$", address)) {
			return true;
		}

		return false;
	}

	/**
	 * Handler for countdown timer
	 */
	private Handler handler = new Handler();

	/**
	 * tabHost variable that holds the tabs.
	 */
	private TabHost tabHost;

	/**
	 * Finds a bookmark or history entry from the existing bookmarks collection.
	 * 
	 * @param url
	 *            The url to search for.
	 * @return an existing bookmark or null if no bookmark for the specified url
	 *         exists.
	 */
	final BookmarkItem findEntryByUrl(String url) {
		// Linear search of the app-wide bookmark collection with case-sensitive equals; the first
		// match wins, and null means no entry has that URL.
		BookmarkItem result = null;

		Iterator<BookmarkItem> bookmarks = ((VpnAppState) getApplicationContext())
				.getBookmarks().iterator();
		while (bookmarks.hasNext()) {
			BookmarkItem bookmark = (BookmarkItem) bookmarks.next();
			if (bookmark.getUrl().equals(url)) {
				result = bookmark;
				break;
			}
		}

		return result;
	}

	/**
	 * Opens the Intranet link typed by the user.
	 */
	void openTypedLink() {
		// Leading and trailing spaces are dropped, so "  wiki " is handled as "wiki".
		String url = urlEditView.getText().toString().trim();

		// Empty or invalid input does nothing: no history write, no launch and no message.
		if (url != null && url.length() > 0 && isValidAddress(url)) {

			String fullUrl = url;
			// The check is contains, not a prefix test: if either scheme string occurs anywhere in
			// the text, nothing is prepended. Otherwise typing "wiki" becomes intranet_http
			// followed by "wiki".
			if (!url.contains(getString(R.string.intranet_http))
					&& !url.contains(getString(R.string.intranet_https))) {
				fullUrl = getString(R.string.intranet_http) + url;
			}
			// The rewritten URL is both what the entry stores and what WebActivity receives.
			String portString = ((VpnAppState) getApplicationContext())
					.rewriteUrl(fullUrl);

			BookmarkItem entry = new BookmarkItem(url, portString);
			// Opened only for this visit and closed after the insert or update below.
			historyStore.open();

			// Duplicates are detected against the in-memory bookmark collection, not by querying
			// the database.
			BookmarkItem existingEntry = findEntryByUrl(entry.getUrl());
			if (existingEntry != null) {
				// A repeat visit keeps the existing item and only refreshes its last-visit time
				// before updating its row.
				existingEntry.setLastVisit(System.currentTimeMillis());
				historyStore.updateHistory(existingEntry,
						((VpnAppState) getApplicationContext()).getRealm(),
						((VpnAppState) getApplicationContext())
								.getUserNameValue());

				((VpnAppState) getApplicationContext())
						.addBookmark(existingEntry);
			} else {
				// The visit time is set before the insert, so the new row carries it.
				entry.setLastVisit(System.currentTimeMillis());
				historyStore.insertHistory(entry,
						((VpnAppState) getApplicationContext()).getRealm(),
						((VpnAppState) getApplicationContext())
								.getUserNameValue());
				((VpnAppState) getApplicationContext()).addBookmark(entry);
			}

			historyStore.close();

			ErrorReporter.reportError("Link opened: " + portString, 0, this,
					(VpnAppState) getApplicationContext());

			// WebActivity reads the target from the "URL" extra; finishing afterwards keeps this
			// screen off the back stack.
			Intent webIntent = new Intent(this, WebActivity.class);
			webIntent.putExtra("URL", portString);
			startActivity(webIntent);
			finish();
		}
	}

	/**
	 * @return VpnAppState
	 */
	private VpnAppState getPulseApp() {
		// Throws ClassCastException if the application object is not a VpnAppState.
		return ((VpnAppState) this.getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The UI mode is re-checked on every resume, not only on creation.
		if (PreferenceStore.getUiMode() != 0) {
			finish();
		}
		sessionTracker.start();

		String displayName = this.getPulseApp().getUserNameValue();
		// With no user name, the view keeps the text and visibility from the layout.
		if (displayName != null) {
			// set username text
			usernameView.setText(displayName);
			usernameView.setVisibility(View.VISIBLE);
		}
		BurstIconHelper.setBurstIcon((VpnAppState) getApplicationContext(),
				juniperLogo);

	}

	/**
	 * Displays the countdown text on usernameSessionView
	 */
	@Override
	public final void displayText(final String text) {
		// Called by the countdown with each new text; it overwrites the previous value.
		this.usernameSessionView.setText(text);
	}

	/**
	 * When the countdown timer is finished, refreshes the app state and posts
	 * the finishing runnable.
	 */
	@Override
	public final void onFinished() {
		((VpnAppState) this.getApplicationContext()).refresh();

		// The logo switches to the inactive icon at once, while the finishing work is posted to
		// run after the current callback returns.
		juniperLogo.setImageResource(R.drawable.inactive_burst);
		handler.post(new FinishIntranetRunnable(this));
	}

	/**
	 * Hides the soft keyboard.
	 */
	public final void hideKeyboard() {
		// The window token comes from the URL field. HIDE_NOT_ALWAYS leaves the keyboard up if the
		// user forced it open.
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(urlEditView.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/** Tracks the remaining pulse session */
	private CountdownTimer sessionTracker;

	/**
	 * Runs the same lookup, then update-or-insert sequence as openTypedLink for an entry that is
	 * already built, with the database open only for its duration.
	 */
	private void saveHistoryEntry(BookmarkItem entry) {

		historyStore.open();
		String enteredUrl = entry.getUrl();

		BookmarkItem existingEntry = findEntryByUrl(enteredUrl);

		if (existingEntry != null) {
			existingEntry.setLastVisit(System.currentTimeMillis());
			historyStore.updateHistory(existingEntry,
					((VpnAppState) getApplicationContext()).getRealm(),
					((VpnAppState) getApplicationContext()).getUserNameValue());

			((VpnAppState) getApplicationContext())
					.addBookmark(existingEntry);
		} else {
			entry.setLastVisit(System.currentTimeMillis());
			historyStore.insertHistory(entry,
					((VpnAppState) getApplicationContext()).getRealm(),
					((VpnAppState) getApplicationContext()).getUserNameValue());
			((VpnAppState) getApplicationContext()).addBookmark(entry);
		}

		historyStore.close();
	}

	/**
	 * Repeats onCreate's view, listener and tab setup; running it after onCreate would add a
	 * second pair of tabs and rebind both buttons.
	 */
	private void setupViews(boolean titleSet) {

		TextView headerText = (TextView) findViewById(R.id.header_title);
		if (titleSet && headerText != null) {
			headerText.setText(R.string.intranet_title);
		}

		usernameSessionView = (TextView) findViewById(R.id.username_session);
		usernameView = (TextView) findViewById(R.id.username_view);
		juniperLogo = (ImageView) this.findViewById(R.id.juniper_logo_id);
		goButton = (ImageButton) findViewById(R.id.goButton);
		urlEditView = (EditText) findViewById(R.id.editView);
		urlEditView.setEnabled(true);
		bindGoButton();

		clearHistoryButton = (Button) findViewById(R.id.clearHistory);
		bindClearButton();

		// Tab code
		tabHost = this.getTabHost();
		Intent i1 = new Intent().setClass(this, BookmarksActivity.class);
		Intent i2 = new Intent().setClass(this, HistoryActivity.class);

		TabHost.TabSpec spec = tabHost
				.newTabSpec(TAB_BOOKMARKS)
				.setIndicator(
						Html.fromHtml("<big>"
								+ this.getResources().getString(
										R.string.bookmarks) + "</big>"))
				.setContent(i1);
		tabHost.addTab(spec);

		spec = tabHost
				.newTabSpec(TAB_HISTORY)
				.setIndicator(
						Html.fromHtml("<big>"
								+ this.getResources().getString(R.string.history)
								+ "</big>")).setContent(i2);
		tabHost.addTab(spec);
		// Tab code ends

	}

}
