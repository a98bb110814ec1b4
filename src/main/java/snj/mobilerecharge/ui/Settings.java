/*
 * Shows a single switch for sharing usage data, which starts from the stored
 * Preference.shareData() value and passes each change to App.toggleAnalytics.
 */
package snj.mobilerecharge.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;

import pref.Preference;

import snj.mobilerecharge.App;
import snj.mobilerecharge.R;

/**
 * One switch: whether anonymous usage data is shared.
 */
public class Settings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ((Toolbar) findViewById(R.id.toolbar)).setTitle(R.string.title_settings);

        SwitchCompat switchShareData = findViewById(R.id.switchShareData);
        // The stored value is set before the listener is attached, so loading it does not itself
        // call toggleAnalytics.
        switchShareData.setChecked(Preference.shareData());
        switchShareData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // AppTest shows that opting in here is not enough to log events; the privacy
                // policy must also be accepted.
                App.getInstance().toggleAnalytics(isChecked);
            }
        });
    }
}
