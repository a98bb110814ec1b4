/*
 * Sets up the main layout and switches its content area between three screens from the bottom
 * navigation bar. showScreen maps a menu id to a new fragment and swaps it in.
 */
package snj.mobilerecharge.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import snj.mobilerecharge.R;
import snj.mobilerecharge.ui.fragments.NumbersFragment;
import snj.mobilerecharge.ui.fragments.PhotoFragment;
import snj.mobilerecharge.ui.fragments.ScanFragment;

/**
 * The launcher: hosts the Scan, Photo and Numbers screens, Scan first, behind a bottom bar.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                showScreen(item.getItemId());
                // Returning true marks the tapped item as selected in the bar.
                return true;
            }
        });
        // After a recreation the fragment manager restores the screen that was shown.
        if (savedInstanceState == null) {
            // On first launch the Scan screen is shown without any tap.
            showScreen(R.id.navigation_scan);
        }
    }

    /**
     * Any id other than photo or numbers falls back to Scan, so an unknown id still shows a
     * screen.
     */
    void showScreen(int itemId) {
        Fragment fragment;
        if (itemId == R.id.navigation_photo) {
            fragment = new PhotoFragment();
        } else if (itemId == R.id.navigation_numbers) {
            fragment = new NumbersFragment();
        } else {
            fragment = new ScanFragment();
        }
        // replace removes the fragment in R.id.content and adds a new instance, so a screen's
        // state is not kept when switching back to it. commit applies the change later on the main
        // thread, not at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }
}
