/*
 * Lets a fragment take back presses before its hosting activity does.
 */
package com.zennetix.sx.ui.activity;

public interface OnBackPressedListener {
    /** Returns true when the back press was handled. */
    boolean onBackPressed();
}
