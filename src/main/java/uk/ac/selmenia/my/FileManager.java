/*
 * Checks and requests WRITE_EXTERNAL_STORAGE for downloads, and keeps one download request waiting
 * while the user answers. The caller parks the request in the static field, calls
 * requestStoragePermission, and acts on the answer that later arrives for request code 40.
 */
package uk.ac.selmenia.my;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Storage permission for downloads, and the download request parked while it is asked for.
 */
public class FileManager {

    /**
     * The download waiting for the storage permission; Activity_MyLjmu enqueues it once granted.
     */
    static DownloadManager.Request NonPermittedDownloadRequest;

    /**
     * Asks the system on every call and caches nothing, so a grant or revoke shows on the next
     * call.
     */
    public static boolean getStoragePermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns at once; the answer arrives later through the activity's onRequestPermissionsResult,
     * not as a return value.
     */
    public static void requestStoragePermission(Activity activity, Context context) {
        // Request code 40 is the one Activity_MyLjmu.onRequestPermissionsResult answers.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 40);
    }
}
