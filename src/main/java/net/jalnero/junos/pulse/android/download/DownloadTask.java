package net.jalnero.junos.pulse.android.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import net.jalnero.junos.pulse.android.util.DeviceUtils;

/**
 * Task downloading content from a URL into a file.
 */
public final class DownloadTask implements Runnable {
  
  // Lock object synchronizing result notification and cancellation.
  private static Object lock = new Object();
  /**
   * Holds the fields for one download; a new task is built for every download.
   */
  private Context context;
  private Handler handler;
  private String url;
  private String fileName;
  private int messageWhat;
  private int variant;
  private final int connectTimeoutMs = 15000;
  private final int readTimeoutMs = 15000;
  /**
   * A one-element array rather than a boolean, so the same flag can be passed to copyStreamToFile
   * and a later cancel() writes into that same array.
   */
  private boolean[] cancelFlag = new boolean[1];
  /**
   * True only while the input stream is open and being copied; cancel() reads it to decide whether
   * to only set the flag or to report at once.
   */
  private boolean downloading = false;
  
  public DownloadTask(Context context, Handler h, int messageWhat,String url,String fileName,
      int variant) {
    
    this.context = context;
    this.handler = h;
    this.url = url;
    this.fileName = fileName;
    this.messageWhat = messageWhat;
    this.variant = variant;
    this.cancelFlag[0] = false;
  }
  
  /**
   * Only spaces are escaped, e.g. "a b.apk" becomes "a%20b.apk"; other characters pass through
   * unchanged, and null stays null.
   */
  private static String encodeSpaces(String orig) {
    return orig != null ? orig.replace(" ", "%20") : null;
  }
  
  /**
   * Notify the waiting handler that the task has completed.
   * 
   * @param result true if the download was successful, otherwise false.
   */
  private void notifyResult(boolean result) {
    synchronized (lock) {
      // Only notify if still attached to the handler.
      if (handler != null) {
        Message msg = handler.obtainMessage(messageWhat);
        Bundle b = new Bundle();
        
        b.putBoolean("result", result);
        // A canceled download arrives as result false with canceled true, so the receiver can tell
        // it apart from a failure.
        b.putBoolean("canceled", cancelFlag[0]);
        
        msg.setData(b);
        handler.sendMessage(msg);
      }
    }
  }
  
  /**
   * Downloads the given URL into the named file.
   * 
   * @param context
   * @param urlString The address to download from
   * @param fileName The name of the destination file
   * @param variant Passed on to the file writer
   * @return true if the download completed, otherwise false
   * @throws IOException
   */
  private boolean download(final Context context, final String urlString, final String fileName,
      final int variant) throws IOException {
    
    InputStream is = null;
    boolean result = false;

    if (urlString != null) {
      URL url = new URL(encodeSpaces(urlString));
      URLConnection conn = url.openConnection();
      
      // Set the timeouts for the connection. If either are uninitialized by the
      // platform, set defaults.
      if (conn.getConnectTimeout() == 0) {
        conn.setConnectTimeout(this.connectTimeoutMs);
      }
      
      if (conn.getReadTimeout() == 0) {
        conn.setReadTimeout(this.readTimeoutMs);
      }
      
      // If we have been canceled, don't read anything.
      if (!this.cancelFlag[0]) {
        // Until the stream is open, a cancel notifies the handler right away.
        synchronized (this) {
          downloading = false;
        }
        is = conn.getInputStream();
        synchronized (this) {
          downloading = true;
        }
        
        // Checked again because cancel() may have run while getInputStream() was blocked on the
        // connection.
        if (!this.cancelFlag[0]) {
          result = DeviceUtils.copyStreamToFile(context,
              fileName, is, variant, this.cancelFlag);
        }
        synchronized (this) {
          downloading = false;
        }
      }
    }
    
    // Stays false for a null URL or a cancel before the copy started.
    return result;
  }
  
  public final boolean isCancelled() {
    return this.cancelFlag[0];
  }
  
  public final void cancel() {
    boolean downloading;
    synchronized (this) {
      downloading = this.downloading;
    }
    // While the stream is being read only the flag is set; run() reports the result.
    if (downloading) {
      this.cancelFlag[0] = true;
    } else {
      synchronized (lock) {
        this.cancelFlag[0] = true;
        // Reports here because no copy is running that would report later; clearing the handler
        // keeps run() from sending a second message.
        notifyResult(false);
        handler = null;
      }
    }
  }
  
  @Override
  public final void run() {
    boolean result = false;
        
    try {
      // Any exception, including a malformed URL or a connection failure, leaves result false.
      result = download(this.context,url,this.fileName,this.variant);
    } catch(Exception e) {
      Log.d("DownloadClient", e.toString());
    }
    
    // Reached after an exception too, so the handler gets exactly one message unless cancel() has
    // already reported and detached it.
    notifyResult(result);
  }
}
