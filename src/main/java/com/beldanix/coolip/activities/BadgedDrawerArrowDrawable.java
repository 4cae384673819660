/*
 * Adds nothing to appcompat's DrawerArrowDrawable; the constructor only passes the context on.
 */
package com.beldanix.coolip.activities;

import android.content.Context;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

/**
 * The drawer toggle's arrow icon.
 */
public class BadgedDrawerArrowDrawable extends DrawerArrowDrawable {
    public BadgedDrawerArrowDrawable(Context context) {
        super(context);
    }
}
