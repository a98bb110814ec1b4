/*
 * Declares the Room database that holds the MobileNumber table at schema version 1 and exposes its
 * one DAO.
 */
package db;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

import db.dao.MobileNumberDao;
import db.entities.MobileNumber;

@Database(entities = MobileNumber.class,exportSchema = false,version = 1)
public abstract class AppDatabase extends RoomDatabase {

    public abstract MobileNumberDao mobileNumberDao();
}
