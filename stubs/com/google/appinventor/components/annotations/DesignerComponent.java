package com.google.appinventor.components.annotations;

import com.google.appinventor.components.common.ComponentCategory;

/** Stand-in for the host framework: marks a component for the designer. */
public @interface DesignerComponent {
    int version();
    String description();
    ComponentCategory category();
    boolean nonVisible();
    String iconName();
    String helpUrl();
}
