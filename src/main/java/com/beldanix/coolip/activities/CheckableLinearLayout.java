/*
 * Delegates checked state to the child CheckBox with id ip_chk, so anything using this layout
 * through Checkable reads and changes that box; the layout stores no state of its own.
 */
package com.beldanix.coolip.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.beldanix.coolip.R;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

    public CheckableLinearLayout(final Context context, final AttributeSet atts) {
        super(context, atts);
    }
    @Override
    public void setChecked(final boolean checked) {
        final CheckBox projectCheckBox = findViewById(R.id.ip_chk);
        // Sets the box only when its state differs from the requested one.
        if (projectCheckBox.isChecked() != checked) {
            projectCheckBox.setChecked(checked);
        }
    }

    @Override
    public boolean isChecked() {
        return ((CheckBox) findViewById(R.id.ip_chk)).isChecked();
    }

    @Override
    public void toggle() {
        CheckBox projectCheckBox = findViewById(R.id.ip_chk);
        // Inverts the box's current state through setChecked.
        setChecked(!projectCheckBox.isChecked());
    }
}
