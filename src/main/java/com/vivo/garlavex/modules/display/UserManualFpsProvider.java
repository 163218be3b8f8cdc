/*
 * A ContentProvider that exposes each package's manual fps on/off state, which it reads from
 * device-protected SharedPreferences, and only callers in allowedPackages are served. query on the
 * manual_fps_set URI builds rows from two string sets. update parses a JSON where clause and
 * either stores one package's state or asks UserManualFpsSetting to apply its settings. insert,
 * delete and getType do nothing.
 */
package com.vivo.garlavex.modules.display;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import app.fps.UserManualFpsSetting;
import app.log.TaggedLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManualFpsProvider extends ContentProvider {
    private SharedPreferences prefs;

    // content://com.vivo.garlavex.fpsprovider/manual_fps_set
    private static final UriMatcher uriMatcher;
    /**
     * Compared with getCallingPackage on each query and update.
     */
    private static final List<String> allowedPackages = new ArrayList<>();

    static {
        allowedPackages.add("com.android.settings");
        allowedPackages.add("com.vivo.abe");

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.vivo.garlavex.fpsprovider", "manual_fps_set", 0);
    }

    @Override
    public boolean onCreate() {
        TaggedLog.debug("UserManualFpsProvider", "onCreate ");
        // The same device-protected storage that UserManualFpsSetting writes through BaseApplication.
        prefs = getContext().createDeviceProtectedStorageContext().getSharedPreferences("user_manual_fps_set_prefs", Context.MODE_PRIVATE);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A caller outside the list gets an exception from query, whereas update just returns 0
        // without acting.
        if (!allowedPackages.contains(getCallingPackage())) {
            throw new UnsupportedOperationException("query not supported");
        }
        switch (uriMatcher.match(uri)) {
            case 0:
                return queryFpsState();
            default:
                // Any URI other than manual_fps_set returns no cursor.
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        if (allowedPackages.contains(getCallingPackage())) {
            switch (uriMatcher.match(uri)) {
                case 0:
                    applyUpdate(values, where);
                    break;
                default:
                    break;
            }
        }
        // Returns 0 even when the update was applied.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private MatrixCursor queryFpsState() {
        TaggedLog.debug("UserManualFpsProvider", "queryFpsStateFromPref");
        MatrixCursor mc = new MatrixCursor(new String[]{BaseColumns._ID, "packagename", "state"});

        // An absent key yields an empty set, so the cursor can have zero rows. The returned sets
        // are only iterated, never modified.
        Set<String> ons = prefs.getStringSet("key_prefs_set_pkg_state_on", Collections.emptySet());
        Set<String> offs = prefs.getStringSet("key_prefs_set_pkg_state_off", Collections.emptySet());

        // _ID is a running index shared across both sets, with the on rows first. For ons {a, b}
        // and offs {c}, the rows are (0, a, 1), (1, b, 1), (2, c, 0), and the order inside each
        // set is whatever its iterator gives.
        int count = 0;
        for (String on : ons) {
            mc.addRow(new Object[]{count++, on, 1});
        }

        for (String off : offs) {
            mc.addRow(new Object[]{count++, off, 0});
        }

        return mc;
    }

    private void applyUpdate(ContentValues values, String where) {
        // The substring check skips parsing unless the key appears. A where of {"update_type":0}
        // stores a state, and {"update_type":1} requests an apply.
        if (where != null && where.contains("update_type")) {
            try {
                JSONObject whereJson = new JSONObject(where);
                // A missing or non-numeric update_type becomes -1, and nothing happens.
                int updateType = whereJson.optInt("update_type", -1);
                if (updateType == 0) {
                    // The package name and state come from the ContentValues keys packagename and
                    // state.
                    UserManualFpsSetting.getInstance().putPkgUpdate(values.getAsString("packagename"), values.getAsInteger("state"));
                } else if (updateType == 1) {
                    TaggedLog.debug("UserManualFpsProvider", "updateFpsSettings  UPDATE_TYPE_APPLY");
                    UserManualFpsSetting.getInstance().requestApply();
                }
            } catch (JSONException e) {
                // Parse errors are printed and swallowed, so update still returns 0.
                e.printStackTrace();
            }
        }
    }
}
