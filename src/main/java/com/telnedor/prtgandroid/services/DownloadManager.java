/*
 * Runs a started service that downloads PDF reports over HTTP in the background and saves them to
 * the public Downloads folder, reporting progress through notifications. Each start request
 * carries a url, and one DownloadTask runs per url at a time, tracked in a shared map. On Android
 * 10 and later the file is written through MediaStore and a notification opens it when done; on
 * older releases it is written to the Downloads directory directly and then registered with the
 * system download manager. When the last running task finishes, the service stops itself.
 */
package com.telnedor.prtgandroid.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.wrappers.NetworkWrapper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager extends Service {

    /**
     * Keyed by download url so a second request for a url that is still downloading is ignored;
     * entries are removed in onPostExecute on the main thread.
     */
    private ConcurrentHashMap<String, DownloadTask> mThreadMap;
    private String mDownloadPath;
    private NotificationManager mNotificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mThreadMap = new ConcurrentHashMap<String, DownloadTask>();
        // The directory is created up front because the pre-Android 10 path writes into it with a
        // plain FileOutputStream.
        File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloadDirectory.mkdirs();

        mDownloadPath = downloadDirectory.getAbsolutePath();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent.getStringExtra("url");
        String title = "PRTG Download";
        if (intent.hasExtra("title"))
            title = intent.getStringExtra("title");

        String description = "PRTG Download";
        if (intent.hasExtra("description"))
            description = intent.getStringExtra("description");

        // A url that is already downloading starts no second task, though its start id is still
        // used by the return value below.
        if(!mThreadMap.containsKey(url)) {
            String CHANNEL_ID = "";
            // Notification channels exist only from Android 8, so older builders get an empty
            // channel id.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               CHANNEL_ID = getString(R.string.notification_channel_app);
            }
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this,CHANNEL_ID);
            DownloadTask task = new DownloadTask(url, title, description, startId, notification);
            task.execute();

            mThreadMap.put(url, task);
        }



        return START_REDELIVER_INTENT | START_STICKY;
    }


    /**
     * Carries the task outcome to onPostExecute; bytes is passed on as the file length when
     * registering the download on older releases, and is 0 on failure.
     */
    public static class DownloadResult{
        boolean successful;
        String message;
        long bytes;

        public DownloadResult(boolean successful, String message, long bytes) {
            this.successful = successful;
            this.message = message;
            this.bytes = bytes;
        }
    }

    public class DownloadTask extends android.os.AsyncTask<Void, Integer, DownloadResult> {

        private File mFilePath;
        private String mFilename;
        private String mUrl;
        private String mDownloadTitle;
        private String mDownloadDescription;

        private NotificationCompat.Builder mNotification;
        private int mId;

        /**
         * Every download is stored and opened as a PDF, whatever the server returns.
         */
        private String mMimeTypePdf = "application/pdf";
        private String mEncoding = "UTF-8";

        private int PROGRESS_MAX = 100;
        private int PROGRESS_CURRENT = 0;

        private Uri mUri;

        public DownloadTask(String url, String title, String description, int startId,
                            NotificationCompat.Builder notification) {

            mDownloadTitle = title;
            mDownloadDescription = description;
            mUrl = url;
            mNotification = notification;
            mId = startId;
            mFilename = url.substring(url.lastIndexOf('/'), url.lastIndexOf('?'));
            mFilePath = new File(mDownloadPath + File.separator + mFilename);
        }

        @Override
        public DownloadResult doInBackground(Void... params) {

            OkHttpClient client = NetworkWrapper.getClient();

            Response response;
            Request request = new Request.Builder()
                    .url(mUrl)
                    .addHeader("Accept-Encoding", "")
                    .build();


            InputStream is = null;
            OutputStream os = null;
            try {
                response = client.newCall(request).execute();
                if (response.isSuccessful())
                    is = response.body().byteStream();
                else {
                    // The unused body is closed so the connection is released before returning a
                    // failure carrying the HTTP status message.
                    response.body().close();
                    return new DownloadResult(false, response.message(), 0);
                }

                long total = 0;
                // Use MediaStore API for newer releases on API >=29
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    String path = URLDecoder.decode(mFilename, mEncoding);

                    values.clear();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, path.substring(1));
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mMimeTypePdf);
                    // IS_PENDING 1 hides the new Downloads entry from other apps while it is still
                    // being written; it is cleared to 0 once the copy finishes.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    ContentResolver resolver = getContentResolver();
                    mUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (mUri != null) {
                        os = resolver.openOutputStream(mUri);
                    } else {
                        // Thrown into the catch below so a failed insert reports like any other
                        // I/O error.
                        throw new IOException("MediaStore Uri could not be retrieved.");
                    }

                    byte buf[] = new byte[4096];
                    int count;
                    // contentLength is -1 when the server sends no length, so the guard below
                    // skips progress rather than dividing by it.
                    long fileSize = response.body().contentLength();

                    while ((count = is.read(buf, 0, 4096)) != -1) {
                        os.write(buf, 0, count);
                        total += count;
                        if (fileSize > 0)
                            publishProgress((int) (total / (float) fileSize * 100f));
                    }
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(mUri, values, null, null);
                } else {
                    // Goes through decodedFilePath so the decoded name is checked against the
                    // download directory before anything is written.
                    os = new FileOutputStream(decodedFilePath());
                    byte buf[] = new byte[4096];
                    int count;
                    long fileSize = response.body().contentLength();

                    while ((count = is.read(buf, 0, 4096)) != -1) {
                        os.write(buf, 0, count);
                        total += count;
                        if (fileSize > 0)
                            publishProgress((int) (total / (float) fileSize * 100f));
                    }
                }

                return new DownloadResult(true, "PRTG report downloaded", total);

            } catch (IOException e) {
                // Deletes the partly written MediaStore entry so no pending, incomplete file is
                // left in Downloads; on the older path mUri stays null.
                if (mUri != null)
                    getContentResolver().delete(mUri, null, null);
                return new DownloadResult(false, e.getMessage(), 0);
            } finally {

                // Runs on success, failure and early return alike, so both streams are closed
                // exactly when they were opened.
                try {
                    if (is != null)
                        is.close();

                    if (os != null)
                        os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private File decodedFilePath() throws IOException {
            // Decodes the whole path, so escaped slashes or dots in the name become real path
            // parts.
            File file = new File(URLDecoder.decode(mFilePath.getAbsolutePath(), mEncoding));
            String base = new File(mDownloadPath).getCanonicalPath();
            // Rejects any name whose decoded form resolves outside the download directory, e.g.
            // one decoding to "/../x.pdf"; the added separator also stops a sibling folder that
            // merely shares the prefix from passing.
            if (!file.getCanonicalPath().startsWith(base + File.separator))
                throw new IOException("Invalid file name: " + mFilename);
            return file;
        }

        @Override
        public void onPostExecute(DownloadResult result) {
            // Runs on the main thread after doInBackground; on Android 10 and later the result is
            // shown by reposting the same notification id used for progress.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Use notification to inform user
                if(result.successful) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Uses the MediaStore uri stored during the download; the read-permission flag
                    // lets the viewing app open it.
                    intent.setDataAndType(mUri, mMimeTypePdf);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

                    mNotification.setContentTitle("PRTG Report");
                    mNotification.setContentText("Download Finished.");
                    mNotification.setContentIntent(pi);
                    mNotification.setAutoCancel(true);
                    mNotification.setSmallIcon(R.drawable.notification_icon);
                } else {
                    mNotification.setContentTitle("Download Failed");
                    mNotification.setContentText(result.message);
                    mNotification.setSmallIcon(R.drawable.notification_icon);
                    // A 0,0 progress removes the progress bar from the reposted notification.
                    mNotification.setProgress(0,0,false);
                }
                mNotificationManager.notify(mId, mNotification.build());

            } else { // Use the system DownloadManager for older releases
                if(result.successful) {
                    android.app.DownloadManager manager = (android.app.DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    try {
                        // Registers the already written file with the system download manager,
                        // which then shows its own completion notification, so this service's
                        // notifications are cancelled.
                        manager.addCompletedDownload(mDownloadTitle, mDownloadDescription, true, mMimeTypePdf,
                                URLDecoder.decode(mFilePath.getAbsolutePath(), mEncoding),
                                result.bytes, true);
                        mNotificationManager.cancelAll();
                    } catch (UnsupportedEncodingException e) {
                    }

                } else {
                    mNotification.setContentTitle("Download Failed");
                    mNotification.setContentText(result.message);
                    mNotification.setProgress(0,0,false);
                    mNotificationManager.notify(mId, mNotification.build());
                }

            }
            // Removing the url first lets the same report be downloaded again and makes the
            // emptiness check count only other running tasks.
            mThreadMap.remove(mUrl);
            if(mThreadMap.isEmpty())
                stopSelf(mId);
        }

        @Override
        public void onPreExecute() {
            try {
                // On Android 10 and later a separate builder posts the initial progress
                // notification under the same id, which progress updates later replace with
                // mNotification.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.notification_channel_app))
                            .setContentTitle("PRTG Report")
                            .setContentText(URLDecoder.decode(mFilename, mEncoding).substring(1))
                            .setSmallIcon(R.drawable.notification_icon)
                            .setProgress(PROGRESS_MAX, PROGRESS_CURRENT, false);

                    NotificationManagerCompat.from(getApplicationContext())
                            .notify(mId, builder.build());
                } else {
                    mNotification.setContentTitle("PRTG Report");
                    // Below Android 10 the fields are only set here; nothing is shown until the
                    // first progress update or a failure posts the notification.
                    mNotification.setContentText(mFilename);
                    mNotification.setSmallIcon(R.drawable.notification_icon);
                }
            } catch(UnsupportedEncodingException ex) {
            }
        }

        @Override
        public void onProgressUpdate (Integer... values){
            // values[0] is the percentage published in doInBackground, shown against a fixed
            // maximum of 100.
            mNotification.setProgress(100, values[0], false);
            mNotification.setSmallIcon(R.drawable.notification_icon);
            mNotificationManager.notify(mId, mNotification.build());

        }
    }
}
