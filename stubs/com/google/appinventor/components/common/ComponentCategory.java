package com.google.appinventor.components.common;

/** Stand-in for the host framework: the designer's palette group. */
public enum ComponentCategory {
    EXTENSION
}
