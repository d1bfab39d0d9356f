package ir.zalbenia.ledcontroller;

// Forwards permission calls to the ledControl activity's platform methods.
public final class PermissionApi {
    /**
     * This forwards directly with no SDK check, and the activity method exists from API 23.
     */
    public static int checkSelfPermission(ledControl activity, String permission) {
        return activity.checkSelfPermission(permission);
    }
    public static void requestPermissions(ledControl activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
