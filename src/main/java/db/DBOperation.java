package db;

/**
 * Callback that DBMgr's write methods call on the main thread with true.
 */
public interface DBOperation {

    public void complete(Object obj);
}
