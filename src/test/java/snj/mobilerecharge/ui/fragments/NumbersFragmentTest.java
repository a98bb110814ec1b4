/*
 * Drives the Numbers tab of MainActivity through its add form and saved-number list.
 * openNumbersTab selects the tab and idles the main looper so the fragment is committed, and the
 * tests then read that fragment's fields directly. The first test checks the empty state,
 * validation of name and mobile, and a save that swaps the helper text for the list, then removal
 * from a row. The second checks that closing the form brings back the add button, helper and
 * toolbar.
 */
package snj.mobilerecharge.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import db.DBMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import snj.mobilerecharge.R;
import snj.mobilerecharge.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NumbersFragmentTest {
    /**
     * Kept as a field because the form's views are found through the activity, not through the
     * fragment.
     */
    MainActivity activity;

    NumbersFragment openNumbersTab() {
        activity = Robolectric.setupActivity(MainActivity.class);
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_numbers);
        shadowOf(Looper.getMainLooper()).idle();
        return (NumbersFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void numbersAreAddedListedAndRemoved() {
        NumbersFragment numbers = openNumbersTab();
        assertEquals("Add a number", numbers.toolbar.getTitle().toString());
        assertEquals(View.VISIBLE, numbers.tvHelper.getVisibility());
        assertEquals(View.GONE, numbers.listNumbers.getVisibility());

        // The form is a child fragment placed in formFrame, and idling commits it before its views
        // are looked up.
        numbers.fabAddNum.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View save = activity.findViewById(R.id.btnSave);
        TextInputLayout tilName = activity.findViewById(R.id.tilName);
        TextInputLayout tilMobile = activity.findViewById(R.id.tilMobile);
        EditText etMobile = activity.findViewById(R.id.etMobile);
        // The add button stays hidden while the form is open.
        assertEquals(View.GONE, numbers.fabAddNum.getVisibility());
        // Saving with an empty name sets an error on the name field.
        save.performClick();
        assertTrue(tilName.getError().length() > 0);
        ((EditText) activity.findViewById(R.id.etName)).setText("Mum");
        // A six-digit number is refused, and nothing is written to the database.
        etMobile.setText("123456");
        save.performClick();
        assertTrue(tilMobile.getError().length() > 0);
        assertTrue(DBMgr.getAllNumbers().isEmpty());

        // A number with the +679 prefix is accepted. DBMgr's read waits behind the write, so the
        // count is 1 at once, but the list and title change only after the main looper runs.
        etMobile.setText("+6797654321");
        save.performClick();
        assertEquals(1, DBMgr.getAllNumbers().size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved numbers", numbers.toolbar.getTitle().toString());
        assertEquals(View.GONE, numbers.tvHelper.getVisibility());
        assertEquals(View.VISIBLE, numbers.listNumbers.getVisibility());
        // After a successful save the form fragment is removed from formFrame.
        assertNull(numbers.getChildFragmentManager().findFragmentById(R.id.formFrame));
        // Row 0 is the only row, and it shows the name and number as entered, prefix included.
        View row = numbers.listNumbers.getChildAt(0);
        assertEquals("Mum", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals("+6797654321", ((TextView) row.findViewById(R.id.tvNumber)).getText().toString());

        // The remove button deletes from the database straight away. The adapter count drops to 0
        // only after the looper is idled.
        row.findViewById(R.id.btnRemove).performClick();
        assertTrue(DBMgr.getAllNumbers().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, numbers.listNumbers.getAdapter().getItemCount());
    }

    @Test
    public void closedFormShowsTheListAgain() {
        NumbersFragment numbers = openNumbersTab();
        numbers.fabAddNum.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing without saving, then idling, must undo every change that opening the form made.
        activity.findViewById(R.id.btnClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, numbers.fabAddNum.getVisibility());
        assertEquals(View.VISIBLE, numbers.tvHelper.getVisibility());
        assertEquals(View.VISIBLE, numbers.toolbar.getVisibility());
    }
}
