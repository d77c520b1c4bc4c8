/*
 * Declares the application-wide state the UI reads and updates: connection and lifecycle flags,
 * session persistence, credentials, realm, bookmarks and history, key managers, and access to
 * session objects. The bookmark and history adapters reach it by casting the application context
 * to this type, so the Android Application object must implement it. When a visit is recorded they
 * read getBookmarks to look for a matching URL, pass getRealm and getUserNameValue to the
 * database, and then call addBookmark. getBookmarkManager supplies the Session whose bookmark
 * lists BookmarkAdapter shows.
 */
package net.jalnero.junos.pulse.android;

import java.net.URL;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.KeyManager;

import net.jalnero.junos.pulse.android.bookmarks.BookmarkItem;
import net.jalnero.junos.pulse.android.database.LogEntry;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.vpn.SessionInfo;
import net.jalnero.junos.pulse.android.vpn.VpnServiceConnection;

public interface VpnAppState {
  public static final int RECONNECT_DELAY = 30;
  public static final int SESSION_TIMEOUT = 300;
  /**
   * Interface fields are implicitly public, static and final, so this constant is visible to
   * implementers and callers alike.
   */
  static final boolean IS_TEST_MODE = false;
  
  public void stopService();
  public void startService();
  public boolean isConnected();
  public boolean isSuspended();
  public boolean isRunning();
  public boolean isSecured();
  public boolean isLocked();
  public boolean isEnabled();
  public String getUserName2();
  public String getMessage(int code);
  public VpnProfile getProfile(long rowId);
  public void saveSession(long rowId, String server, String resource, String host, String cookie, String realm, 
    String role, String browser, int status, String nonce, String subject, String efs);
  public void saveSessionState(long rowId, String server, String resource, String host, String cookie, String realm, 
    String role, String browser, boolean group, String subject);
  public void setServerUrl(String serverUrl);
  public void putCredential(String realm, String credential);
  /**
   * Raw List and Vector types carry no element type, so callers must cast, as the adapters do with
   * Vector<BookmarkItem>.
   */
  public void setHistory(List history);
  public void setTunnels(Vector tunnels);
  public void addBookmark(BookmarkItem item);
  public void setConnected(boolean connected);
  public void setKeyManagers(KeyManager[] keys);
  public boolean isReady();
  public String rewriteUrl(String url);
  public void clearState();
  public void setAutoConnect(boolean connected);
  public void setLastActive(long time);
  public String getServerUrl();
  public void setStartTime(long time);
  public void setRemembered(boolean active);
  public boolean isAllowedHost(String host);
  public ConnectionStateApi getConfig();
  public SecurityControl getSecurityControl();
  public void setDebug(boolean debug);
  public boolean isTrusted(String url);
  public String getRealm();
  public void setRealm(String realm);
  public void setSsl(boolean connected);
  public URL getPortalUrl();
  public boolean hasPermission(String permission);
  public void refresh();
  public void setUserAgent(String userAgent);
  public Session getBookmarkSource(String server);
  public KeyManager[] getKeyManagers();
  /**
   * Passed together with getRealm to every history insert and update made by the adapters.
   */
  public String getUserNameValue();
  public void setUserName(String userNamePassword);
  public boolean isInitialized();
  public boolean isClosed();
  public long getConnectTime();
  public long getBytesSent();
  public List getHistory();
  public long getLastUpdate();
  public int getStatus();
  public String getHostname();
  public void reload();
  /**
   * The adapters iterate this Vector as BookmarkItem elements, so any other element type would
   * throw ClassCastException during their loops.
   */
  public Vector getBookmarks();
  public LogEntry getSettings();
  public boolean isConnecting();
  public String getSessionId();
  public SessionInfo getTunnel();
  public VpnServiceConnection getConnection();
  public boolean isSynchronizing();

  /**
   * Callers check for null and then show no session bookmarks.
   */
  public Session getBookmarkManager();
}
