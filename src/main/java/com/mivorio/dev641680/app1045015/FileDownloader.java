/*
 * Runs queued file downloads on the IntentService worker thread, one at a time, and reports each
 * stage as a local broadcast. onHandleIntent reads the request extras, downloadFile resolves the
 * destination and holds a Wi-Fi lock while HttpDownloader writes the file, and ProgressReporter
 * turns progress callbacks into PROGRESS broadcasts. The result becomes DOWNLOADED, ERROR or
 * CANCELLED. Cancel requests arrive on the main thread through onStartCommand or onDestroy and
 * reach the worker through the volatile cancelled flags on the service and on the current
 * ProgressReporter. Outgoing broadcasts copy the request's extras so receivers can match them to
 * their request.
 */
package com.mivorio.dev641680.app1045015;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    // intent actions and params
    public static final String ACTION_CANCEL = "com.mivorio.dev641680.app1045015.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev641680.app1045015.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev641680.app1045015.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev641680.app1045015.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev641680.app1045015.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev641680.app1045015.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev641680.app1045015.extra.OVERWRITE";

    // broadcast actions and params
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev641680.app1045015.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_PROGRESS = "com.mivorio.dev641680.app1045015.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev641680.app1045015.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_ERROR = "com.mivorio.dev641680.app1045015.FileDownloader.broadcast.ERROR";
    public static final String ACTION_CANCELLED = "com.mivorio.dev641680.app1045015.FileDownloader.broadcast.CANCELLED";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev641680.app1045015.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev641680.app1045015.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev641680.app1045015.extra.ERROR_MESSAGE";

    /**
     * Source of the task in progress; onStartCommand reads it on the main thread to decide whether
     * a cancel request targets this task, hence volatile.
     */
    private volatile String fromUri;
    /**
     * Zero means the task has no timestamp, which makes any cancel for the same source pass the
     * age check in onStartCommand.
     */
    private volatile long timestamp;
    /**
     * Set on the main thread and read by the worker after downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download that gets past the overwrite check; a cancel sets its flag too so
     * the running transfer can stop early.
     */
    volatile ProgressReporter progressListener;
    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent originalIntent) {
        
        // A cancel request was handled in onStartCommand; it also lands in the queue.
        if (ACTION_CANCEL.equals(originalIntent.getAction()))
            return;
        // Cleared per task so a cancel aimed at an earlier task doesn't mark this one cancelled.
        cancelled = false;
        fromUri = originalIntent.getStringExtra(EXTRA_FROM_URI);
        timestamp = originalIntent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = originalIntent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = originalIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableTypes = originalIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Missing OVERWRITE means existing files are replaced.
        boolean overwrite = originalIntent.getBooleanExtra(EXTRA_OVERWRITE, true);
        
        // A request without source or destination gets only an ERROR broadcast, and its FROM_URI
        // may be null.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), originalIntent);
            return;
        }
        
        // download the file
        File file = downloadFile(fromUri, toPath, acceptHeader,
                unacceptableTypes, overwrite, originalIntent);
        
        // report the cancellation if the task was cancelled meanwhile
        if (cancelled) {
            sendCancelled(fromUri, originalIntent);
            return;
        }

        // Null means downloadFile already sent ERROR. A file skipped because it exists and
        // overwrite is false is still reported as DOWNLOADED.
        if (file != null)
            sendDownloaded(fromUri, file.getAbsolutePath(), originalIntent);
    }
    
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptableTypes, boolean overwrite, Intent originalIntent) {
    
        if (fromUri == null || toPath == null)
            return null;
        
        File destFile = new File(toPath);
        // For a directory the file name comes from the URI, e.g. a source ending in report.pdf
        // with toPath /sdcard/dl gives /sdcard/dl/report.pdf.
        if (destFile.isDirectory()) {
            // The name is guessed from the source URI.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            destFile = new File(destFile, filename);
        }
        
        // don't download if we are not overwriting files and the file already exists.
        if (!overwrite && destFile.exists()) {
            // Returns before any DOWNLOADING or PROGRESS broadcast and without a network request.
            return destFile;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Without reference counting a single release undoes the acquire, and the finally
                // block releases only when the lock is held.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            toPath =  destFile.getAbsolutePath();
            // toPath now holds the resolved absolute file, so DOWNLOADING reports the real target
            // rather than a directory.
            sendDownloading(fromUri, toPath, originalIntent);
            // The copied intent supplies the extras of every PROGRESS broadcast for this download.
            progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection urlConnection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (urlConnection != null) {
                if (unacceptableTypes != null 
                        && HttpDownloader.isUnacceptableContentType(urlConnection, unacceptableTypes)) {
                    urlConnection.disconnect();
                    // FileNotFoundException is an IOException, so this lands in the catch below:
                    // ERROR with this message, null result, and no DOWNLOADED.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.download(urlConnection, destFile, progressListener);
            }
            return destFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            sendError(fromUri, ex.getMessage(), originalIntent);
            return null;
        } finally {
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
    }

    private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
        
        // collect inputs into intent
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first so the FROM_URI and TO_PATH put after them take precedence.
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        
        // broadcast intent
        broadcastManager.sendBroadcast(intent);
    }
    
    private void sendError(String fromUri, String message, Intent originalIntent) {
        
        // collect inputs into intent
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        
        // broadcast intent
        broadcastManager.sendBroadcast(intent);
    }
    
    private void sendCancelled(String fromUri, Intent originalIntent) {
        
        // collect inputs into intent
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        
        // broadcast intent
        broadcastManager.sendBroadcast(intent);
    }
    
    private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
        
        // collect inputs into intent
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        
        // broadcast intent
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Bridges HttpDownloader callbacks to PROGRESS broadcasts; its cancelled flag is the one the
     * transfer loop sees through onProgress, separate from the service flag checked after the
     * download returns.
     */
    final class ProgressReporter implements HttpDownloader.DownloadProgressListener {
        
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;
        private Intent intent;
        
        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // buffer size should be some percentage of the total file size, from 2 MB up to 8 MB
            return Math.min(Math.max((int)(totalBytes*0.05), 2*1024*1024), 8*1024*1024);
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            
            // continue if we are not cancelled
            if (!cancelled) {
            
	            // send update
	            sendProgress(fromUri, bytesRead, totalBytes, intent);
            }
            
            // tell the downloader whether to stop
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long value) {
            // Feeds both the buffer size and the TOTAL_BYTES of later progress broadcasts.
            totalBytes = value;
        }
    }
    
    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        
        // collect inputs into intent
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        
        // broadcast intent
        broadcastManager.sendBroadcast(intent);
    }
    

    @Override
    public void onDestroy() {

        // cancel any running download
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // if there is an intent and it is to cancel the current task.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            
            // if the intent doesn't have a from URI set 
            // or it matches the current from URI (and is not older than the
            // current task) then the task should be cancelled
            String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
            long timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
            // A zero timestamp on either side skips the age check; otherwise a cancel stamped 5
            // leaves a task stamped 10 running, while one stamped 10 or later cancels it.
            boolean timeOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
            // && binds tighter than ||, so a cancel without FROM_URI cancels any task, an empty
            // FROM_URI never does, and a non-empty one must match the current source and pass the
            // age check.
            if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timeOk) {

                // cancel the running download
                cancelled = true;
                if (progressListener != null)
                    progressListener.cancelled = true;

                // onHandleIntent sends CANCELLED when the download returns and it sees the flag,
                // then goes on with the queued downloads.
            }
        }
                
        // The superclass queues every intent, cancel requests included, which is why
        // onHandleIntent skips CANCEL actions.
        return super.onStartCommand(intent, flags, startId);
    }
}
