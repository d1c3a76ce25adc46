package com.google.appinventor.components.annotations;

/** Stand-in for the host framework: the permissions a component needs. */
public @interface UsesPermissions {
    String permissionNames();
}
