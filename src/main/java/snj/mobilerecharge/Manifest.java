package snj.mobilerecharge;

/**
 * Permission names declared by the app.
 */
public final class Manifest {

    /**
     * App-specific permission names.
     */
    public static final class permission {
        /**
         * Permission name for receiving C2D messages.
         */
        public static final String C2D_MESSAGE = "snj.mobilerecharge.permission.C2D_MESSAGE";
    }
}
