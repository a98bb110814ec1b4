/*
 * Checks the DBMgr facade and the Room DAO beneath it on a Robolectric database. The first test
 * writes through DBMgr with a DBOperation that counts its complete callbacks, then reads back,
 * filters by a name fragment and removes one row. The second test drives MobileNumberDao directly
 * on a worker thread, covering generated ids, update, lookup by id, LIKE filtering and delete.
 */
package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import db.dao.MobileNumberDao;
import db.entities.MobileNumber;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import snj.mobilerecharge.App;

@RunWith(RobolectricTestRunner.class)
public class DBMgrTest {

    @Test
    public void savesListsFiltersAndRemoves() {
        // This is a one-element array so the anonymous DBOperation can increment it. Each save or
        // remove is expected to report once.
        final int[] completed = {0};
        DBOperation count = new DBOperation() {
            @Override
            public void complete(Object obj) {
                completed[0]++;
            }
        };
        DBMgr.saveNumber(new MobileNumber("Sriram", "6791234"), count);
        DBMgr.saveNumber(new MobileNumber("Anna", "6795678"), count);
        // The reads queue behind the writes on AsyncTask's serial executor.
        assertEquals(2, DBMgr.getAllNumbers().size());
        // "ram" occurs only inside "Sriram", so the filter matches part of a name rather than the
        // whole name.
        List<MobileNumber> found = DBMgr.getNumbers("ram");
        assertEquals(1, found.size());
        assertEquals("Sriram", found.get(0).name);
        assertEquals("6791234", found.get(0).number);

        DBMgr.removeMobileNumber(found.get(0), count);
        List<MobileNumber> left = DBMgr.getAllNumbers();
        assertEquals(1, left.size());
        assertEquals("Anna", left.get(0).name);
        // The complete callbacks are counted only after the main looper is idled. Two saves plus
        // one remove give 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, completed[0]);
    }

    @Test
    public void daoGivesNewIdsAndNullForAbsentOnes() throws Exception {
        // This is the same DAO that DBMgr writes through, taken from the App's database.
        final MobileNumberDao dao = App.getInstance().db.mobileNumberDao();
        // Room refuses the main thread.
        Executors.newSingleThreadExecutor().submit(new Callable<Void>() {
            @Override
            public Void call() {
                dao.insert(new MobileNumber("Anna", "6795678"));
                MobileNumber saved = dao.getAll().get(0);
                assertNotEquals(0, saved.id);
                saved.number = "6790000";
                dao.update(saved);
                assertEquals("6790000", dao.getMobileNumber(saved.id).number);
                // The only row's id plus one names no row, so the lookup gives null rather than
                // throwing.
                assertNull(dao.getMobileNumber(saved.id + 1));
                // filterNumbers takes the pattern with its % wildcards already in place, so
                // callers wrap the search text themselves.
                assertTrue(dao.filterNumbers("%bob%").isEmpty());
                dao.delete(saved);
                assertTrue(dao.getAll().isEmpty());
                return null;
            }
        }).get();
    }
}
