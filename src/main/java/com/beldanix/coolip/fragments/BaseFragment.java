/*
 * Base for fragments whose layout comes from a view binding. onCreateView asks the subclass for
 * the binding, keeps it in binding for use from onViewCreated on, and returns its root.
 */
package com.beldanix.coolip.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBinding;

/**
 * Fragment whose view is a view binding made by the subclass.
 */
public abstract class BaseFragment<T extends ViewBinding> extends Fragment {
    protected T binding;

    protected abstract T getViewBinding(LayoutInflater inflater, ViewGroup container);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Subclasses inflate with attachToParent false, because the fragment manager attaches the
        // returned root itself.
        binding = getViewBinding(inflater, container);
        return binding.getRoot();
    }
}
