/*
 * Runs MobileNumber database work off the main thread with AsyncTask and reaches the DAO through
 * App.getInstance().db. Writes do not block the caller and report back through a DBOperation
 * callback on the main thread. Reads block the caller until the background query returns its list.
 */
package db;

import android.os.AsyncTask;

import db.entities.MobileNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import lib.utils.ExceptionUtil;

import snj.mobilerecharge.App;

public class DBMgr {

    /**
     * Inserts in the background; once the insert returns, onPostExecute calls
     * operation.complete(true) on the main thread.
     */
    public static void saveNumber(final MobileNumber mobileNumber, final DBOperation operation)
    {
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                App.getInstance().db.mobileNumberDao().insert(mobileNumber);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                operation.complete(true);
            }
        }.execute();
    }

    /**
     * Blocks the calling thread on get() until the search finishes. If the wait is interrupted or
     * the query fails, the error goes to ExceptionUtil and an empty list is returned instead.
     */
    public static List<MobileNumber> getNumbers(final String name)
    {
        try {
            return new AsyncTask<Void,Void,List<MobileNumber>>(){
                @Override
                protected List<MobileNumber> doInBackground(Void... voids) {
                    // Wrapping the name in % makes a substring match: name "ra" becomes "%ra%",
                    // which matches any stored name containing ra.
                    return App.getInstance().db.mobileNumberDao().filterNumbers("%"+name+"%");
                }
            }.execute().get();
        } catch (InterruptedException | ExecutionException e) {
            ExceptionUtil.handleError(e);
        }
        return new ArrayList<>();
    }

    public static List<MobileNumber> getAllNumbers()
    {
        try {
            return new AsyncTask<Void, Void, List<MobileNumber>>() {
                @Override
                protected List<MobileNumber> doInBackground(Void... voids) {
                    return App.getInstance().db.mobileNumberDao().getAll();
                }
            }.execute().get();
        }catch (InterruptedException | ExecutionException e){
            ExceptionUtil.handleError(e);
        }
        return new ArrayList<>();
    }

    /**
     * Deletes the row whose id matches number's id, then reports true to operation on the main
     * thread.
     */
    public static void removeMobileNumber(final MobileNumber number,final DBOperation operation)
    {
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                App.getInstance().db.mobileNumberDao().delete(number);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                operation.complete(true);
            }
        }.execute();
    }
}
