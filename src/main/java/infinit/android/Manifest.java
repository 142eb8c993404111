/*
 * Holds the app's custom permission name used for cloud-to-device push messages.
 */
package infinit.android;

public final class Manifest {

    public static final class permission {

        public static final java.lang.String C2D_MESSAGE = "infinit.android.permission.C2D_MESSAGE";

    }
}
