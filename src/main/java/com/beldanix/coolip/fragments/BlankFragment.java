package com.beldanix.coolip.fragments;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.beldanix.coolip.databinding.FragmentBlankBinding;

/**
 * The empty start screen, shown until MainActivity learns the connection state.
 */
public class BlankFragment extends BaseFragment<FragmentBlankBinding> {
    @Override
    protected FragmentBlankBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        // Not attached to the container here, because the fragment manager adds the returned root
        // itself.
        return FragmentBlankBinding.inflate(inflater, container, false);
    }
}
