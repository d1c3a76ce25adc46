package com.google.appinventor.components.annotations;

/** Stand-in for the host framework: marks a property block. */
public @interface SimpleProperty {
    PropertyCategory category() default PropertyCategory.BEHAVIOR;
    String description() default "";
}
