package com.google.appinventor.components.runtime;

/** Stand-in for the host framework: hands a component's event to its screen's handler;
 * with none set, nothing happens. */
public final class EventDispatcher {
    /**
     * Returns nothing here; the real dispatcher returns whether the event was handled.
     */
    public static void dispatchEvent(Component component, String eventName, Object... args) {
        Form form = ((AndroidNonvisibleComponent) component).form;
        if (form.eventHandler != null) {
            form.eventHandler.dispatchEvent(component, eventName, args);
        }
    }
}
