/*
 * Base list adapter that creates each row once through a subclass-supplied view binding and keeps
 * that binding in the row view's tag. When a row is reused, the binding is read back from the tag,
 * so subclasses only bind data in handleData.
 */
package com.beldanix.coolip.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.viewbinding.ViewBinding;

public abstract class ViewBindingBaseAdapter<T extends ViewBinding> extends BaseAdapter {
    private final LayoutInflater inflater;

    public ViewBindingBaseAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Wraps the binding so it can travel in the row view's tag.
     */
    class ViewHolder {
        private final T binding;

        public ViewHolder(T binding) {
            this.binding = binding;
        }
    }

    protected abstract T getBinding(LayoutInflater inflater, ViewGroup parent);
    protected abstract void handleData(int position, T binding);

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        T binding = null;
        ViewHolder viewHolder = null;
        if (view == null) {
            binding = this.getBinding(inflater, parent);
            viewHolder = new ViewHolder(binding);
            view = binding.getRoot();
            view.setTag(viewHolder);
        } else {
            // Assumes each recycled view was created by this adapter; a view with any other tag
            // fails the cast.
            viewHolder = (ViewHolder) view.getTag();
        }
        this.handleData(position, viewHolder.binding);
        return view;
    }
}
