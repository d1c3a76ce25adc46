package com.google.appinventor.components.runtime;

/** Stand-in for the host framework: what every component is. */
public interface Component {
}
