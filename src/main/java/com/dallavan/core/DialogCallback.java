package com.dallavan.core;

/**
 * Answer of a DialogBuilder dialog: called when the user confirms.
 */
public interface DialogCallback {
    void onConfirm();
}
