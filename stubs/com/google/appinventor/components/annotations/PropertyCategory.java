package com.google.appinventor.components.annotations;

/** Stand-in for the host framework: the designer's group of a property. */
public enum PropertyCategory {
    BEHAVIOR
}
