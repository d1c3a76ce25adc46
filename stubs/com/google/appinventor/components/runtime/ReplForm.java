package com.google.appinventor.components.runtime;

/** Stand-in for the host framework: the Companion's screen. */
public class ReplForm extends Form {
}
