/*
 * Lets the user pick which installed apps the VPN covers. onViewCreated shows the saved
 * include/exclude mode, fills the package list on a background thread behind a loading overlay,
 * and adds a toolbar search box that filters that list. The fragment itself is handed to the
 * adapter as the checkbox listener, so each tick goes through onCheckedChanged, which rewrites the
 * whole allowed-package list in ConfigManager. Both the mode and the list are saved the moment
 * they change; there is no separate save step.
 */
package com.beldanix.coolip.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.beldanix.coolip.R;
import com.beldanix.coolip.core.ConfigManager;
import com.beldanix.coolip.databinding.FragmentAllowedVpnAppsBinding;

import java.util.ArrayList;

/**
 * Chooses which apps use the VPN: the include/exclude mode and the checked packages, both kept in
 * ConfigManager for the next connection.
 */
public class AppAllowFragment extends BaseFragment<FragmentAllowedVpnAppsBinding> implements CompoundButton.OnCheckedChangeListener {
    /**
     * Created in onViewCreated, then used both by the loading thread and by the search listener.
     */
    private PackageAdapter mAdapter;

    @Override
    protected FragmentAllowedVpnAppsBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentAllowedVpnAppsBinding.inflate(inflater, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ConfigManager config = ConfigManager.getInstance(requireContext().getApplicationContext());

        // The saved mode is checked before the listener is attached, so showing it does not write
        // the same value straight back to ConfigManager.
        binding.allowRadioGroup.check(config.getAppAllowIsInclude() ? R.id.allow_include : R.id.allow_exclude);
        binding.allowRadioGroup.setOnCheckedChangeListener((group, checkedId) ->
                config.setAppAllowIsInclude(checkedId == R.id.allow_include));

        mAdapter = new PackageAdapter(requireContext(), this);
        binding.appRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        binding.appRecyclerView.setAdapter(mAdapter);

        binding.loadingContainer.setVisibility(View.VISIBLE);
        // Taken on the UI thread, because requireActivity on the worker thread would throw if the
        // fragment had been detached by then.
        FragmentActivity activity = requireActivity();
        new Thread(() -> {
            mAdapter.populateList(activity);
            // Skips the overlay update when the fragment has left its activity while the list was
            // loading. Views may only be touched on the UI thread, hence runOnUiThread.
            if (getActivity() != null)
                activity.runOnUiThread(() -> {
                    if (binding != null)
                        binding.loadingContainer.setVisibility(View.GONE);
                });
        }).start();

        // Bound to the view lifecycle at RESUMED, so the search item is added only while the
        // screen is resumed and is removed along with the view.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.app_search_menu, menu);
                SearchView searchView = (SearchView) menu.findItem(R.id.app_search).getActionView();
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        mAdapter.getFilter().filter(newText);
                        return false;
                    }
                });
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * Each checkbox carries its package as its tag.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String pkg = (String) buttonView.getTag();
        ConfigManager config = ConfigManager.getInstance(requireContext().getApplicationContext());
        // Read, change, write back. A tick adds the package only if it is absent, so the list
        // holds no duplicates. An untick removes it, and removing an absent package leaves the
        // list unchanged.
        ArrayList<String> allowed = config.getAppAllowList();
        if (isChecked && !allowed.contains(pkg))
            allowed.add(pkg);
        else if (!isChecked)
            allowed.remove(pkg);
        config.setAppAllowList(allowed);
    }
}
