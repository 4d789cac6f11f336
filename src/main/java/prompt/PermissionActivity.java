/*
 * Takes its request from PermissionDialog.pending during creation, so a Builder's show must have
 * set it first. Both the system answer and a cancel end in deliver, which clears pending, calls
 * one of the two callback methods and finishes the activity.
 */
package prompt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Translucent host of PermissionDialog's pending request: shows the explanation, asks the system
 * on confirm, hands the answer to the callback and finishes. Cancelling refuses all.
 */
public class PermissionActivity extends Activity {
    /**
     * Passed with the system request; onRequestPermissionsResult reads only the permissions and
     * their results.
     */
    private static final int REQUEST_CODE = 1;

    private PermissionDialog.Builder request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        request = PermissionDialog.pending;
        // A set string wins over its resource id, so each title and message pair needs at least
        // one of its two values set.
        String title = request.title != null ? request.title : getString(request.titleRes);
        String message = request.message != null ? request.message : getString(request.labelRes);
        // Both the cancel button and the back key reach the cancel listener, which reports every
        // requested permission as refused.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message + "\n\n" + request.explanation)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> requestPermissions(request.permissions, REQUEST_CODE))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> deliver(Arrays.asList(request.permissions)))
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Collects each permission whose result is not granted, in the order the system returned
        // them.
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        deliver(denied);
    }

    private void deliver(List<String> denied) {
        // Cleared before the callback runs, so a callback that starts a new request through show
        // keeps that new pending request.
        PermissionDialog.pending = null;
        if (denied.isEmpty()) {
            request.callback.onPermissionGranted();
        } else {
            request.callback.onPermissionDenied(denied);
        }
        finish();
    }
}
