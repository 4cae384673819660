package com.beldanix.coolip.activities;

import android.os.Bundle;

import com.beldanix.coolip.R;
import com.beldanix.coolip.fragments.LogFragment;

/**
 * Hosts the log window under an action bar; LogFragment's menu finishes it on the home button.
 */
public class LogActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only on first creation, since a recreated activity gets its fragment back from the
        // fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new LogFragment()).commit();
        }
    }
}
