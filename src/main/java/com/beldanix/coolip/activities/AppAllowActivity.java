/*
 * Shows AppAllowFragment in the shared single-fragment layout, with an up arrow that closes the
 * screen.
 */
package com.beldanix.coolip.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.beldanix.coolip.R;
import com.beldanix.coolip.fragments.AppAllowFragment;

/**
 * Hosts the allowed-apps screen under an action bar.
 */
public class AppAllowActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Adds the fragment only on first creation; after a recreation the fragment manager
        // restores it, and adding another would stack two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new AppAllowFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes, returning to whatever screen started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
