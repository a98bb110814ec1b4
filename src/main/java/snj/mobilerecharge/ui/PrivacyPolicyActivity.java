package snj.mobilerecharge.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import pref.Preference;

import snj.mobilerecharge.R;

/**
 * Shows the privacy policy. Accepting it is one of the two conditions of
 * {@link Preference#collectUsageData()}; the other is the opt-in in {@link Settings}.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        ((Toolbar) findViewById(R.id.toolbar)).setTitle(R.string.title_privacy);

        findViewById(R.id.btnAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Preference.savePrivacyAccept(true);
                finish();
            }
        });
    }
}
