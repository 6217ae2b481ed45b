/*
 * Stand-in for the picturegallery library (com.anhdxy.picturegallery), which no registry here
 * serves. from(activity)...choose() opens the device's picture picker (ACTION_GET_CONTENT for
 * images, several at once with SelectType.MULTI) for result with request code 258.
 * obtainResult(requestCode, resultCode, data) turns that result into the chosen pictures' file
 * paths, at most the maximum set: file: URIs give their path, content: URIs the file the media
 * store names, or else a copy in the app's cache folder.
 */
package com.anhdxy.picturegallery.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Anhdxy {
    private static final int REQUEST_CODE = 258;

    /** Kept from the last choose(), for obtainResult. */
    private static Context appContext;
    private static int lastMaxSelectedSize = Integer.MAX_VALUE;

    private final Activity activity;
    private int maxSelectedSize = Integer.MAX_VALUE;
    private boolean crop = false;
    private SelectType selectType = SelectType.SINGLE;

    private Anhdxy(Activity activity) {
        this.activity = activity;
    }

    public static Anhdxy from(Activity activity) {
        return new Anhdxy(activity);
    }

    public Anhdxy setMaxSelectedSize(int maxSelectedSize) {
        this.maxSelectedSize = maxSelectedSize;
        return this;
    }

    /** With crop, the picker is asked to crop the picture it hands back. */
    public Anhdxy setCrop(boolean crop) {
        this.crop = crop;
        return this;
    }

    public Anhdxy setSelectType(SelectType selectType) {
        this.selectType = selectType;
        return this;
    }

    public void choose() {
        appContext = activity.getApplicationContext();
        lastMaxSelectedSize = selectType == SelectType.MULTI ? maxSelectedSize : 1;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, selectType == SelectType.MULTI);
        if (crop) {
            intent.putExtra("crop", "true");
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** The chosen pictures' paths; empty unless this is a successful result of choose(). */
    public static List<String> obtainResult(int requestCode, int resultCode, Intent data) {
        List<String> paths = new ArrayList<>();
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
            return paths;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
        if (uris.isEmpty() && data.getData() != null) {
            uris.add(data.getData());
        }
        for (Uri uri : uris) {
            if (paths.size() >= lastMaxSelectedSize) {
                break;
            }
            String path = toPath(uri, paths.size());
            if (path != null) {
                paths.add(path);
            }
        }
        return paths;
    }

    private static String toPath(Uri uri, int index) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (appContext == null) {
            return null;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = appContext.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = column >= 0 ? cursor.getString(column) : null;
                if (path != null && new File(path).isFile()) {
                    return path;
                }
            }
        } catch (RuntimeException ignored) {
            // Not a media store URI: fall through to copying it.
        }
        File dir = new File(appContext.getCacheDir(), "picturegallery");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File target = new File(dir, System.currentTimeMillis() + "_" + index + ".jpg");
        try (InputStream in = appContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return target.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
