/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast that carries the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED,
 * ERROR or CANCELLED. onHandleIntent reads the request and calls downloadFile, which resolves the
 * target, holds a Wi-Fi lock and passes a BroadcastProgressCallback to Downloader.download. Cancel
 * intents are acted on in onStartCommand on the main thread before they are queued. They set the
 * shared volatile cancel flags, which the transfer reads through the callback and onHandleIntent
 * checks afterwards. fromUri and timestamp describe the current request so that a cancel can be
 * matched against it.
 */
package com.ixlerel.dev500880.app768176;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

  /**
   * Set in onCreate, and every broadcast goes through it, so no broadcast may be sent before
   * onCreate.
   */
  LocalBroadcastManager broadcastManager;

  /**
   * Written on the worker thread and read by onStartCommand on the main thread, hence volatile.
   */
  private volatile String fromUri;
  private volatile boolean cancelled;

  /**
   * Replaced at the start of each download; onStartCommand and onDestroy set its flag to stop the
   * transfer.
   */
  volatile BroadcastProgressCallback progressListener;
  /**
   * Timestamp extra of the current request, 0 when the request has none.
   */
  private volatile long timestamp;

  /**
   * Returns the written file, or the existing file when overwrite is off and it exists. Returns
   * null when an argument is missing, or when an IOException occurs, after broadcasting ERROR.
   */
  private File downloadFile(String fromUri, String targetPath, String acceptHeader,
      Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
    if (fromUri == null || targetPath == null) {
      return null;
    }
    File file = null;
    File toFile = new File(targetPath);
    // A directory target gets a name guessed from the URL; for example, a URL whose path ends in
    // report.pdf gives report.pdf inside that directory.
    if (toFile.isDirectory()) {
      String guessFileName = URLUtil.guessFileName(fromUri, null, null);
      if (guessFileName == null) {
        throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
      }
      toFile = new File(toFile, guessFileName);
    }
    // Returning here sends no DOWNLOADING broadcast, yet onHandleIntent still reports DOWNLOADED
    // for the existing file.
    if (!overwrite && toFile.exists()) {
      return toFile;
    }
    final WifiManager wifiManager =
        (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiManager.WifiLock wifiLock =
        wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Acme-FileDownloader");
    try {
      if (wifiLock != null) {
        // Not reference counted, so the single release in finally frees the lock.
        wifiLock.setReferenceCounted(false);
        try {
          // Keeps Wi-Fi active for the transfer; if the lock is refused, the download still goes
          // ahead.
          wifiLock.acquire();
        } catch (UnsupportedOperationException e) {
          e.printStackTrace();
        }
      }
      final String toPath = toFile.getAbsolutePath();
      Intent intent = new Intent();
      intent.setAction("com.ixlerel.dev500880.app768176.FileDownloader.broadcast.DOWNLOADING");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      if (originalIntent != null) {
        // The request's extras go in first, so the keys put below replace any of the same name.
        intent.putExtras(originalIntent.getExtras());
      }
      intent.putExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI", fromUri);
      intent.putExtra("com.ixlerel.dev500880.app768176.extra.TO_PATH", toPath);
      broadcastManager.sendBroadcast(intent);
      // Holds a copy of the request intent for its PROGRESS broadcasts and carries the cancel flag
      // that the transfer polls.
      progressListener = new BroadcastProgressCallback(fromUri, new Intent(originalIntent));
      Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes,
              progressListener);
      // Set only if download returns normally; a cancel is reported by onHandleIntent from the
      // flag, whatever this holds.
      file = toFile;
    } catch (IOException e) {
      e.printStackTrace();
      // Only IOException is caught here; other exceptions, such as the one thrown for an unknown
      // file name, leave this method.
      broadcastError(fromUri, e.getMessage(), originalIntent);
    } finally {
      // isHeld is checked because acquire may have failed above.
      if (wifiLock != null && wifiLock.isHeld()) {
        wifiLock.release();
      }
    }
    return file;
  }

  private void broadcastCancelled(String fromUri, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev500880.app768176.FileDownloader.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      intent.putExtras(originalIntent.getExtras());
    }
    intent.putExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI", fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev500880.app768176.FileDownloader.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      intent.putExtras(originalIntent.getExtras());
    }
    intent.putExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI", fromUri);
    intent.putExtra("com.ixlerel.dev500880.app768176.extra.ERROR_MESSAGE", errorMessage);
    broadcastManager.sendBroadcast(intent);
  }

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The callback's flag is the one the transfer polls, so both flags are set to stop it.
    cancelled = true;
    if (progressListener != null) {
      progressListener.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent originalIntent) {
    // A cancel was handled in onStartCommand; queued here it is no download and must not end in
    // ERROR.
    if ("com.ixlerel.dev500880.app768176.FileDownloader.action.CANCEL".equals(originalIntent.getAction())) {
      return;
    }
    // A cancel of an earlier download does not reach the ones queued behind it.
    cancelled = false;
    fromUri = originalIntent.getStringExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI");
    // A 0 here makes onStartCommand skip the timestamp test for cancels.
    timestamp = originalIntent.getLongExtra("com.ixlerel.dev500880.app768176.extra.TIMESTAMP", 0);
    final String toPath = originalIntent.getStringExtra("com.ixlerel.dev500880.app768176.extra.TO_PATH");
    final String acceptHeader =
        originalIntent.getStringExtra("com.ixlerel.dev500880.app768176.extra.ACCEPT_HEADER");
    final ArrayList<String> unacceptable = originalIntent.getStringArrayListExtra(
        "com.ixlerel.dev500880.app768176.extra.UNACCEPTABLE_MIME_TYPES");
    final boolean overwrite = originalIntent.getBooleanExtra("com.ixlerel.dev500880.app768176.extra.OVERWRITE",
        true);
    // The ERROR broadcast carries a null URI when the URI is the missing value.
    if ((fromUri == null) || (toPath == null)) {
      broadcastError(fromUri, this.getString(R.string.error_invalid_parameters), originalIntent);
      return;
    }
    final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptable, overwrite,
        originalIntent);
    // Checked before success, so a cancel during the transfer reports CANCELLED even if a file
    // came back; onStartCommand has already sent one CANCELLED, so receivers may get two.
    if (cancelled) {
      broadcastCancelled(fromUri, originalIntent);
      return;
    }
    // A null here means ERROR has already been broadcast.
    if (toFile != null) {
      final String downloadedPath = toFile.getAbsolutePath();
      Intent intent = new Intent();
      intent.setAction("com.ixlerel.dev500880.app768176.FileDownloader.broadcast.DOWNLOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      if (originalIntent != null) {
        intent.putExtras(originalIntent.getExtras());
      }
      intent.putExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI", fromUri);
      intent.putExtra("com.ixlerel.dev500880.app768176.extra.TO_PATH", downloadedPath);
      broadcastManager.sendBroadcast(intent);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (action != null) {
        if (action.equals("com.ixlerel.dev500880.app768176.FileDownloader.action.CANCEL")) {
          String cancelFromUri = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI");
          long cancelTimestamp = intent.getLongExtra("com.ixlerel.dev500880.app768176.extra.TIMESTAMP", 0);
          // Passes when either side has no timestamp or the cancel is not older than the current
          // request; for example, a cancel at 500 against a current 400 passes, while 300 does
          // not.
          boolean timestampOk = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
          // A null URI cancels whatever is running, and an empty one never matches; otherwise the
          // URI must equal the current one.
          if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && timestampOk)) {
            cancelled = true;
            if (progressListener != null) {
              progressListener.cancelled = true;
            }
            broadcastCancelled(fromUri, intent);
          }
        }
      }
    }
    // Every intent, a cancel included, is still queued by super; onHandleIntent then returns at
    // once for cancels.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Given to Downloader.download; it turns progress into PROGRESS broadcasts and returns the
   * cancel flag so that the transfer can stop.
   */
  final class BroadcastProgressCallback implements Downloader.ProgressCallback {

    private String fromUri;
    private Intent originalIntent;
    private long totalBytes;
    /**
     * Set on the main thread and read on the worker thread.
     */
    volatile boolean cancelled;

    BroadcastProgressCallback(String fromUri, Intent originalIntent) {
      this.fromUri = fromUri;
      this.originalIntent = originalIntent;
    }

    // 5% of the total size, but never less than 2 MiB
    @Override
    public final int getChunkSize() {
      // For example, a 100 MiB total gives 5 MiB, while 10 MiB gives 0.5 MiB, raised to 2 MiB;
      // before setTotalBytes is called it is 2 MiB.
      return Math.max((int) (0.05d * totalBytes), 2 * 1024 * 1024);
    }

    @Override
    public final boolean onProgress(long numBytes) {
      if (cancelled) {
        // Once cancelled, this returns true without broadcasting.
        return cancelled;
      }
      Intent intent = new Intent();
      intent.setAction("com.ixlerel.dev500880.app768176.FileDownloader.broadcast.PROGRESS");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      if (originalIntent != null) {
        intent.putExtras(originalIntent.getExtras());
      }
      intent.putExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI", fromUri);
      intent.putExtra("com.ixlerel.dev500880.app768176.extra.PROGRESS_BYTES", numBytes);
      intent.putExtra("com.ixlerel.dev500880.app768176.extra.TOTAL_BYTES", totalBytes);
      broadcastManager.sendBroadcast(intent);
      return cancelled;
    }

    @Override
    public final void setTotalBytes(long totalBytes) {
      // Until this is called, totalBytes is 0 and PROGRESS reports a total of 0.
      this.totalBytes = totalBytes;
    }
  }
}
