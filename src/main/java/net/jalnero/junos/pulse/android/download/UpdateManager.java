package net.jalnero.junos.pulse.android.download;

import android.content.Context;
import android.os.Handler;

import net.jalnero.junos.pulse.android.http.SoapClient;

/**
 * Class to manage the lifecycle of the SoapClient for 
 * checking for application updates.
 */
public final class UpdateManager {

  // The instance of the client checking for updates.
  private static SoapClient checker = null;
  // The instance of the client downloading the update.
  private static DownloadTask downloader = null;
  // Threads for the client and the downloader.
  private static Thread checkThread = null;
  private static Thread downloadThread = null;

  public static boolean isDownloading() {
    // A canceled download reads as not running even while its thread is still alive, so a new
    // download can start right after a cancel.
    if (downloadThread != null && downloader != null && !downloader.isCancelled()) {
      return downloadThread.isAlive();
    }

    return false;
  }

  /**
   * Verify if another update check is running. If not start a new one.
   * 
   * @return true if the thread was started, otherwise false
   */
  public static boolean startUpdateCheck(final Context context, final Handler handler) {
    boolean started = false;
    
    if (!isCheckRunning()) {
      checker = new SoapClient(context,handler,37,null);
      checkThread = new Thread(checker,"App Update Check"); 
      checkThread.start();

      started = true;
    }

    return started;
  }

  /**
   * Verify if another download is running. If not start a new one.
   * 
   * @return true if the thread was started, otherwise false
   */
  public static boolean startDownload(final Context context, final Handler handler, 
      final String url) {
    
    boolean started = true;

    if (isDownloading()) {
      started = false;
    } else {
      // A fresh task for every download; its result reaches the handler as a message with what set
      // to 38.
      downloader = new DownloadTask(context,handler,
          38,
          url,"AppUpdate.apk",1);
      downloadThread = new Thread(downloader,"App Update Download"); 
      downloadThread.start();
    }

    return started;
  }

  public static boolean isCheckRunning() {
    if (checkThread != null) {
      return checkThread.isAlive();
    }

    return false;
  }

  /**
   * Cancels the running update check and drops its thread.
   */
  public static void stopUpdateCheck() {
    if (isCheckRunning()) {
      checker.cancel();
      // Dropping the thread makes isCheckRunning() false at once, so a new check may start while
      // the canceled one is still finishing.
      checkThread = null;
    }
  }

  public static void cancelDownload() {
    // Does nothing when no download is running or the running one was already canceled.
    if (isDownloading()) {
      downloader.cancel();
    }
  }
}
