package permission;

/**
 * Answer to one PermissionHelper.request: granted when every asked permission is held, refused
 * otherwise.
 */
public interface PermissionCallback {
    void permissionGranted();

    void permissionRefused();
}
