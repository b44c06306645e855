// Stand-in for the maker's LaunchIntentParser (com.bravimex.apps.library), which can't be had:
// reads the file a VIEW intent opens and the path a shortcut intent carries.
package com.bravimex.apps.library;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class LaunchIntentParser {
    public static class LaunchInfo {
        public boolean hasFile;
        public Uri uri;
        public File file;
        public String fileType = "";
        public boolean hasShortcut;
        public String shortcutPath = "";
        public String shortcutData = "";
    }

    public static LaunchInfo parse(Context context, Intent intent) {
        LaunchInfo info = new LaunchInfo();
        if (intent == null)
            return info;

        Uri uri = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null) {
            String name = uri.getLastPathSegment() == null ? "launch_file" : new File(uri.getLastPathSegment()).getName();
            int dot = name.lastIndexOf('.');

            info.hasFile = true;
            info.uri = uri;
            info.fileType = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();

            if ("file".equals(uri.getScheme())) {
                info.file = new File(uri.getPath());
            } else {
                info.file = new File(context.getCacheDir(), name);
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    Files.copy(in, info.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    Log.w("LaunchIntentParser", "Can't copy " + uri, e);
                }
            }
        }

        if (intent.hasExtra("shortcut_path")) {
            info.hasShortcut = true;
            info.shortcutPath = intent.getStringExtra("shortcut_path");
            if (intent.hasExtra("shortcut_data"))
                info.shortcutData = intent.getStringExtra("shortcut_data");
        }

        return info;
    }
}
