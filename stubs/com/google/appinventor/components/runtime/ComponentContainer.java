package com.google.appinventor.components.runtime;

import android.app.Activity;

/** Stand-in for the host framework: what components are created in. */
public interface ComponentContainer {
    Form $form();

    Activity $context();
}
