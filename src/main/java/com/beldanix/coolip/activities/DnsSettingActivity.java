/*
 * Edits the custom-DNS choice and address held by ConfigManager's shared instance. The screen is
 * first filled from the stored values, then listeners write each change straight back with no save
 * step, and the up arrow only finishes the activity.
 */
package com.beldanix.coolip.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;

import com.beldanix.coolip.R;
import com.beldanix.coolip.core.ConfigManager;
import com.beldanix.coolip.databinding.FragmentDnsSettingBinding;

/**
 * Custom DNS on or off and its address, kept in ConfigManager; the next connection uses them.
 */
public class DnsSettingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentDnsSettingBinding binding = FragmentDnsSettingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ConfigManager config = ConfigManager.getInstance(getApplicationContext());
        // State is applied before the listeners are attached, so filling in the screen writes
        // nothing back.
        boolean custom = config.getDnsCustom();
        binding.allowRadioGroup.check(custom ? R.id.custom_dns_radio : R.id.not_custom_dns_radio);
        binding.customDns.setText(config.getCustomDnsIP());
        // With custom DNS off, the stored address stays visible but cannot be edited.
        binding.customDns.setEnabled(custom);

        binding.allowRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            boolean on = checkedId == R.id.custom_dns_radio;
            config.setDnsCustom(on);
            binding.customDns.setEnabled(on);
        });
        binding.customDns.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saved after every edit, trimmed, with no check that it is an address.
                config.setCustomDnsIP(s.toString().trim());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
