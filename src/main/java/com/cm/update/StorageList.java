/*
 * Picks one writable storage folder for the app and publishes it through static fields. A
 * StorageList must therefore be constructed before the static getters report anything but the
 * defaults of not mounted and an empty path. Mounted external storage uses the app's external
 * files folder. Otherwise, the first volume from the storage manager gets a folder named after the
 * package. GetStorage then reports the free bytes there.
 */
package com.cm.update;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageList {
    public StorageList(Activity context) {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            isMounted = true;
            mountedPathString = context.getExternalFilesDir(null).getPath()+"/";
            Log.d("Unity", mountedPathString);
            return;
        }
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            // getVolumePaths is hidden API, so it is looked up by reflection
            Method getVolumePathsMethod = storageManager.getClass().getMethod("getVolumePaths");
            String[] volumePath = (String[]) getVolumePathsMethod.invoke(storageManager);
            // Only the first volume is used; an empty array or a missing method leaves the
            // defaults in place.
            if (volumePath.length > 0) {
                isMounted = true;
                mountedPathString = volumePath[0] + "/" + context.getPackageName() + "/";
                File file = new File(mountedPathString);
                // If the folder neither exists nor can be created, the path stays set but is
                // marked not mounted.
                if (!file.exists() && !file.mkdirs())
                    isMounted = false;
                Log.d("Unity", mountedPathString);
            }
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public static boolean IsMounted() {
        return isMounted;
    }

    public static String GetSDPath() {
        return mountedPathString;
    }

    public static long GetStorage() {
        if (!isMounted) {
            return 0;
        }
        StatFs statfs = new StatFs(mountedPathString);
        // Casting to long before multiplying avoids int overflow: 4096-byte blocks times 1,000,000
        // free blocks gives 4,096,000,000, which is above the int limit.
        return (long) statfs.getBlockSize() * statfs.getAvailableBlocks();
    }

    public static String mountedPathString = "";
    public static boolean isMounted = false;

}
