/*
 * Runs one background sync of a single account against its monitoring server. onHandleWork reads
 * the Account from the intent, obtains and stores a passhash if none is saved, then fetches the
 * server status and writes any changed account fields back through the content provider. It then
 * downloads the probe/group/device tree from getTreeUrl and replaces that account's stored tree
 * rows. getFile supplies local icon paths for these rows. Progress and results go out as EventBus
 * events: a start message, then the status object and a finish message on success, or an error
 * message. The fields are set at the start of each onHandleWork run, so the helper methods are
 * only valid inside it.
 */
package com.telnedor.prtgandroid.services;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.format.Time;
import android.util.Pair;

import androidx.core.app.JobIntentService;

import com.caverock.androidsvg.SVG;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.events.GlobalStatusEvent;
import com.telnedor.prtgandroid.events.MessageEvent;
import com.telnedor.prtgandroid.events.VersionChangeEvent;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.models.ProbeGroupDeviceObject;
import com.telnedor.prtgandroid.network.CoreAPI;
import com.telnedor.prtgandroid.network.CoreNetwork;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.wrappers.TelnedorJsonParser;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class GlobalStatusService extends JobIntentService {

    /**
     * Job id used to enqueue work for this JobIntentService.
     */
    public static int JOB_ID = 5927;
    private Account mAccount;
    private String mServer;
    private CoreAPI mCoreAPI;
    private CoreNetwork mCoreNetwork;
    /**
     * Maps a remote icon URL to the local file already written for it in this run; recreated empty
     * at the start of each onHandleWork.
     */
    private HashMap<String, String> mIconCache;

    private String buildUpdatedMessage() {
        Resources resources = getResources();
        return resources.getString(R.string.message_updated_moments_ago);
    }

    /**
     * Copies the file in 1024-byte chunks and returns false on any IOException, so the caller can
     * fall back to downloading the icon.
     */
    private boolean copyFile(String oldPath, String newPath) {
        try {
            InputStream in = new FileInputStream(oldPath);
            OutputStream out = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];

            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns the local path of the icon for object objid, or "" if it could not be obtained. The
     * file is named by objid, not by fileName, so each object gets its own copy. For example,
     * devices 10 and 11 that both use "server.png" cause one download to folder/10, after which
     * the cache maps the URL to folder/10 and device 11 gets a copy at folder/11.
     */
    private String getFile(int objid, String fileName) {
        String fullPath = mServer + "/icons/devices/" + fileName;
        String storeFilePath = "";

        File elementsIconFolder = Utilities.getIconDirectory(getApplicationContext(), mAccount.mId);
        File f = new File(elementsIconFolder, String.valueOf(objid));
        String path = f.getAbsolutePath();

        // An icon stored by an earlier sync is kept as is and never refreshed here; it is still
        // cached so later objects with the same URL can copy it.
        if (f.exists()) {
            mIconCache.put(fullPath, path);

            return path;
        }
        elementsIconFolder.mkdirs();

        // Reuse an icon already downloaded for another object during this sync
        String cachedIcon = mIconCache.get(fullPath);

        if ((cachedIcon != null) && !cachedIcon.isEmpty()) {
            // If the copy fails, the code falls through and downloads the icon again.
            if (copyFile(cachedIcon, path)) {
                return path;
            }
        }

        try {
            // Special handling for SVG files
            if (fileName.endsWith("svg")) {
                String bitmapString = mCoreNetwork.fetch(fullPath);

                FileOutputStream fos = null;

                try {
                    // SVGs are rasterized into a square ARGB bitmap sized by group_icon_size and
                    // stored as PNG, so every icon file on disk is a bitmap format.
                    int size = (int) getResources().getDimension(R.dimen.group_icon_size);
                    SVG svg = SVG.getFromString(bitmapString);
                    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);

                    svg.renderToCanvas(canvas);


                    File file = new File(f.getAbsolutePath());
                    fos = new FileOutputStream(file.getAbsolutePath());
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    // A failed SVG fetch, parse or render returns "" before the cache is updated,
                    // so the next object with this URL tries again.
                    return storeFilePath;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e1) {
                        }
                    }
                }
            } else {
                mCoreNetwork.saveFile(fullPath, f.getAbsolutePath());
            }

            // Reached only after a successful write; an IOException from either branch leaves
            // storeFilePath as "".
            storeFilePath = f.getAbsolutePath();
            mIconCache.put(fullPath, storeFilePath);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return storeFilePath;
    }

    /**
     * Builds the table request for the object tree: the sensorxref table limited to probe, group
     * and device base types and sorted by probegroupdevice. The listed properties are the fields
     * read into ProbeGroupDeviceObject and stored by onHandleWork.
     */
    private String getTreeUrl() {
        String[] properties = {"objid=textraw", "name", "icon", "basetype",
                "probegroupdevice", "parentid=textraw", "upsens=textraw", "partialdownsens=textraw",
                "downacksens=textraw", "favorite=treejson", "condition=textraw", "downsens=textraw",
                "warnsens=textraw", "pausedsens=textraw",
                "unusualsens=textraw", "undefinedsens=textraw"};
        return mCoreAPI.getTable("sensorxref", properties, -1, "&noraw=1&subcheck=1" +
                "&filter_basetype=probe&filter_basetype=group&filter_basetype=device&sortby=probegroupdevice" +
                "&count=2000000");
    }

    @Override
    public void onHandleWork(Intent intent) {
        EventBus bus = EventBus.getDefault();

        // A fresh cache per run, so icon paths are never reused across syncs.
        mIconCache = new HashMap<>();
        bus.post(new MessageEvent(MessageEvent.MessageType.SYNC_STARTING, getResources().getString(R.string.message_updating)));

        mAccount = intent.getParcelableExtra("account");

        mCoreAPI = new CoreAPI(mAccount);
        mCoreNetwork = new CoreNetwork(mCoreAPI);
        // With no account in the intent the run ends after the start message and posts no finish
        // or error event.
        if (mAccount == null)
            return;

        mServer = mAccount.getUri();

        if (Utilities.isEmpty(mAccount.mPasshash)) {
            // No passhash stored yet, request one with the credentials
            String passhashUrl = CoreAPI.getPasshash(mAccount.getUri());

            try {
                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("username", mAccount.mUsername));
                params.add(new Pair<>("password", mAccount.mPassword));
                // The passhash is fetched with the stored credentials. If the response is
                // non-empty, the account row gets the passhash and its stored password is blanked.
                // Any failure here is only logged and the sync continues.
                String passhash = CoreNetwork.blockingPost(passhashUrl, params).trim();

                if (!Utilities.isEmpty(passhash)) {
                    ContentValues values = new ContentValues();
                    values.put("passhash", passhash);
                    values.put("password", "");

                    getContentResolver().update(Uri.withAppendedPath(PRTGContentProvider.ACCOUNTS_URI, String.valueOf(mAccount.mId)), values, null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        String serverStatusURL = mCoreAPI.getStatus();
        try {
            String serverStatusJSON = mCoreNetwork.fetch(serverStatusURL);
            GlobalStatusEvent globalStatus = TelnedorJsonParser.parseWithZeros(serverStatusJSON, GlobalStatusEvent.class);

            // A status that cannot be parsed ends the run with no error or finish event.
            if (globalStatus == null) {
                return;
            }

            // The server sends these flags as strings; only the exact text "true" counts as true.
            boolean readOnly = globalStatus.ReadOnlyUser.equals("true");
            boolean readOnlyAcknowledge = globalStatus.ReadOnlyAllowAcknowledge.equals("true");

            // Fall back to the stored time zone when the server sends none
            if (Utilities.isEmpty(globalStatus.UserTimeZone) || globalStatus.UserTimeZone.equals("0")) {
                globalStatus.UserTimeZone = mAccount.mUserTimeZone;
            }

            if (!mAccount.mVersion.equals(globalStatus.Version)
                    || (mAccount.mReadOnly != readOnly)
                    || (mAccount.mReadOnlyAllowAcknowledge != readOnlyAcknowledge)
                    || !mAccount.mUserTimeZone.equals(globalStatus.UserTimeZone)
                    || !mAccount.mPrtgGuid.equals(globalStatus.PRTGHost)
                    || !(mAccount.mIsAdmin == globalStatus.IsAdminUser)) {
                mAccount.mIsAdmin = globalStatus.IsAdminUser;
                ContentValues values = new ContentValues();
                values.put("version", globalStatus.Version);
                values.put("read_only", (readOnly ? 1 : 0));
                values.put("read_only_allow_acknowledge", (readOnlyAcknowledge ? 1 : 0));
                values.put("timezone", globalStatus.UserTimeZone);
                values.put("is_admin", globalStatus.IsAdminUser);
                // The guid column is left unchanged when the server sends no host id.
                if (globalStatus.PRTGHost != null) {
                    values.put("guid", globalStatus.PRTGHost);
                }
                getContentResolver().update(Uri.withAppendedPath(PRTGContentProvider.ACCOUNTS_URI, String.valueOf(mAccount.mId)), values, null, null);
                // server changed since last sync
                if (!mAccount.mVersion.equals(globalStatus.Version)) {
                    bus.post(new VersionChangeEvent(mAccount.mId, globalStatus.Version));
                }
            }
            Gson gson = new Gson();
            String treeUrl = getTreeUrl();
            String result = mCoreNetwork.fetch(treeUrl);
            TypeToken<Collection<ProbeGroupDeviceObject>> sensorXrefType = new TypeToken<Collection<ProbeGroupDeviceObject>>() {
            };
            JsonParser parser = new JsonParser();
            JsonObject root = null;
            try {
                // getAsJsonObject throws IllegalStateException for a non-object root; that is
                // caught by the outer handler rather than this one.
                root = parser.parse(result).getAsJsonObject();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                bus.post(new MessageEvent(MessageEvent.MessageType.ERROR, e.getLocalizedMessage()));
                return;
            }
            // A missing "sensorxref" member makes Gson return null, which is turned into a
            // JsonParseException and reported as an error.
            List<ProbeGroupDeviceObject> treeObjects = gson.fromJson(root.get("sensorxref"), sensorXrefType.getType());
            if (treeObjects == null) {
                throw new JsonParseException("Response contains no sensorxref list");
            }

            ContentResolver resolver = getContentResolver();

            Time now = new Time();
            now.setToNow();
            // All rows from one sync share this timestamp.
            long nowMillis = now.toMillis(false);

            ContentValues[] valuesArray = new ContentValues[treeObjects.size()];
            for (int i = 0; i < treeObjects.size(); i++) {
                ProbeGroupDeviceObject pgdo = treeObjects.get(i);
                ContentValues values = new ContentValues();

                values.put("obj_id", pgdo.objid);
                values.put("account_id", mAccount.getId());
                values.put("parent_id", pgdo.parentid);
                // Icons are resolved only for devices with a non-empty, non-absolute icon name.
                // Probes, groups, empty names and names starting with "/" store "". For example, a
                // device with icon "/x.png" gets "".
                values.put("icon", (pgdo.icon.isEmpty() || pgdo.icon.startsWith("/") || "group".equals(pgdo.basetype) || "probe".equals(pgdo.basetype)) ? "" : getFile(pgdo.objid, pgdo.icon));
                if (pgdo.favorite) {
                    values.put("is_favorite", 1);
                } else {
                    values.put("is_favorite", 0);
                }
                values.put("basetype", pgdo.getBasetypeInt());
                values.put("up_sens", pgdo.upsens);
                values.put("down_sens", pgdo.downsens);
                values.put("down_ack_sens", pgdo.downacksens);
                values.put("down_partial_sens", pgdo.partialdownsens);
                values.put("warn_sens", pgdo.warnsens);
                values.put("paused_sens", pgdo.pausedsens);
                values.put("unusual_sens", pgdo.unusualsens);
                values.put("undefined_sens", pgdo.undefinedsens);
                values.put("updated_at", nowMillis);
                values.put("name", Utilities.removeXml(pgdo.name));
                values.put("condition", pgdo.condition);
                valuesArray[i] = values;

            }

            // Deleting this account's rows before the bulk insert makes the stored tree an exact
            // replacement of the server's list, dropping objects that were removed on the server.
            resolver.delete(PRTGContentProvider.PGD_PARENT_OBJECT_URI, "account_id = ?", new String[]{String.valueOf(mAccount.getId())});
            resolver.bulkInsert(PRTGContentProvider.PGD_PARENT_OBJECT_URI, valuesArray);

            // Clears the new-account flag only after the first tree has been stored.
            if (mAccount.mIsNew) {
                ContentValues values = new ContentValues();
                values.put("is_new", 0);
                getContentResolver().update(Uri.withAppendedPath(PRTGContentProvider.ACCOUNTS_URI, String.valueOf(mAccount.mId)), values, null, null);
            }


            bus.post(globalStatus);

        } catch (IOException e) {
            e.printStackTrace();
            bus.post(new MessageEvent(MessageEvent.MessageType.ERROR, e.getLocalizedMessage()));
            return;
        } catch (JsonParseException e) {
            e.printStackTrace();
            bus.post(new MessageEvent(MessageEvent.MessageType.ERROR, e.getLocalizedMessage()));
            return;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            bus.post(new MessageEvent(MessageEvent.MessageType.ERROR, e.getLocalizedMessage()));
        }

        bus.post(new MessageEvent(MessageEvent.MessageType.SYNC_FINISHED, buildUpdatedMessage()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }
}
