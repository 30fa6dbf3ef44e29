/*
 * Stand-in for the device's wallpaper service: Robolectric 4.18.1's own WallpaperManager shadow
 * can't be loaded on SDK 35 (it names an SDK 36 class). This one keeps the system wallpaper that
 * setBitmap gives it and hands it back from getWallpaperFile as a PNG file, or null when none is set.
 * Set for every run and test in robolectric.properties.
 */
package com.brinedor.weather.stubs;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@Implements(WallpaperManager.class)
public class HostWallpaperManager {

    private static Bitmap systemWallpaper;

    @Resetter
    public static void reset() {
        systemWallpaper = null;
    }

    @Implementation
    protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
        if ((which & WallpaperManager.FLAG_SYSTEM) != 0) {
            systemWallpaper = fullImage;
        }
        return 1;
    }

    @Implementation
    protected ParcelFileDescriptor getWallpaperFile(int which) throws IOException {
        if (which != WallpaperManager.FLAG_SYSTEM || systemWallpaper == null) {
            return null;
        }
        File file = File.createTempFile("wallpaper", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            systemWallpaper.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
