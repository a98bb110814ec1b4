/*
 * Builds a list of the saved numbers with the user's own number put in front, and returns the
 * tapped entry to the calling activity. onCreate reads the numbers from DBMgr, inserts
 * App.getMyMobileNum() at index 0, and builds one display string per entry in that same order.
 * Because nothing is skipped, a list position is also an index into mobileNumbers, which the click
 * listener relies on.
 */
package snj.mobilerecharge.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import db.DBMgr;
import db.entities.MobileNumber;

import java.util.ArrayList;
import java.util.List;

import snj.mobilerecharge.App;
import snj.mobilerecharge.R;

/**
 * Lists the user's own number, then the saved numbers. The chosen one goes back to the caller as
 * the "name" and "number" extras with RESULT_OK.
 */
public class NumberSelectionActivity extends AppCompatActivity {

    /**
     * Kept as a field so the click listener can map a tapped position back to its entry. Index 0
     * is the own number and the saved numbers follow it.
     */
    List<MobileNumber> mobileNumbers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_selection);
        ((Toolbar) findViewById(R.id.toolbar)).setTitle(R.string.change_number);

        mobileNumbers = DBMgr.getAllNumbers();
        // Inserting at 0 shifts every saved number down by one. Saved number k therefore shows in
        // row k + 1.
        mobileNumbers.add(0, App.getMyMobileNum());
        List<String> items = new ArrayList<>();
        for (MobileNumber m : mobileNumbers) {
            // The own number is empty, so only its name shows.
            items.add(m.number.isEmpty() ? m.name : m.name + "\n" + m.number);
        }

        ListView listSelectNumbers = findViewById(R.id.listSelectNumbers);
        listSelectNumbers.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        listSelectNumbers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This index is valid only because items was built from mobileNumbers one-to-one.
                // Filtering or reordering items alone would return the wrong entry.
                MobileNumber selected = mobileNumbers.get(position);
                Intent data = new Intent();
                data.putExtra("name", selected.name);
                data.putExtra("number", selected.number);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
