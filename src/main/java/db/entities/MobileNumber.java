package db.entities;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;

/**
 * A saved number. An id of 0 stands for an unsaved entity (and for the user's own number).
 */
@Entity
public class MobileNumber {

    @PrimaryKey(autoGenerate = true)
    public int id;

    public String name;

    public String number;

    public MobileNumber() {
    }

    @Ignore
    public MobileNumber(String name, String number) {
        this.name = name;
        this.number = number;
    }
}
