/*
 * Declares the MobileNumber operations Room implements: insert, delete and update by entity, plus
 * reads of all rows, of one row by id, and a LIKE search on name.
 */
package db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import db.entities.MobileNumber;

import java.util.List;

@Dao
public interface MobileNumberDao {

    @Insert
    public void insert(MobileNumber mobileNumber);

    @Delete
    public void delete(MobileNumber mobileNumber);

    @Update
    public void update(MobileNumber mobileNumber);

    @Query("SELECT * FROM MobileNumber")
    public List<MobileNumber> getAll();

    @Query("SELECT * FROM MobileNumber WHERE id = :id")
    public MobileNumber getMobileNumber(int id);

    /**
     * The pattern is used exactly as given, so callers add the wildcards themselves, as DBMgr does
     * with %.
     */
    @Query("SELECT * FROM MobileNumber WHERE name LIKE :name")
    public List<MobileNumber> filterNumbers(String name);
}
