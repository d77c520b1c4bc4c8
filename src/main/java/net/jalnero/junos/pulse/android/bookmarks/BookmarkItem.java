/*
 * Holds a bookmark's display name and URL, both fixed at construction, plus two timestamps.
 * lastVisit defaults to 0 until an adapter stamps it with the current time.
 */
package net.jalnero.junos.pulse.android.bookmarks;

public final class BookmarkItem {
  private String name;
  private String url;
  private long lastVisit;
  /**
   * Stays -1 until setServerTime is called.
   */
  private long serverTime = -1;
  
  public BookmarkItem (String name, String url) {
    this.name = name;
    this.url = url;
  }
  
  public final String getName() {
    return name;
  }
   
  public final void setServerTime(long serverTime) {
    this.serverTime = serverTime; 
  }

  public final String getUrl() {
    return url;
  }

  public final void setLastVisit(long lastVisit) {
    this.lastVisit = lastVisit;
  }
  
  public final long getServerTime() {
    return serverTime;
  }
  
  public final long getLastVisit() {
    return lastVisit;
  }
}
