package com.google.appinventor.components.runtime;

/** Stand-in for the host framework: a component with no view, on its screen. */
public abstract class AndroidNonvisibleComponent {
    protected final Form form;

    protected AndroidNonvisibleComponent(Form form) {
        this.form = form;
    }
}
