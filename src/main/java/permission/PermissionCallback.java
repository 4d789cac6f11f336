package permission;

import java.util.List;

/**
 * Receives the answer to a permission request.
 */
public interface PermissionCallback {
    void onPermissionGranted();

    /**
     * Receives the permissions that were refused.
     */
    void onPermissionDenied(List<String> permissions);
}
