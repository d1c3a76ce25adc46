package com.google.appinventor.components.runtime;

/** Stand-in for the host framework: told when its screen is destroyed. */
public interface OnDestroyListener {
    void onDestroy();
}
