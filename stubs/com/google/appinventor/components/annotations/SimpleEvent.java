package com.google.appinventor.components.annotations;

/** Stand-in for the host framework: marks a block. */
public @interface SimpleEvent {
    String description();
}
