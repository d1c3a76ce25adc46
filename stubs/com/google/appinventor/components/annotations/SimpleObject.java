package com.google.appinventor.components.annotations;

/** Stand-in for the host framework: marks a component class. */
public @interface SimpleObject {
    boolean external();
}
