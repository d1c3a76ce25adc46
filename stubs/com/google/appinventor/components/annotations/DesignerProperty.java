package com.google.appinventor.components.annotations;

/** Stand-in for the host framework: a property set in the designer. */
public @interface DesignerProperty {
    String editorType();
    String defaultValue();
}
