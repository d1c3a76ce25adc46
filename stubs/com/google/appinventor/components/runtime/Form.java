package com.google.appinventor.components.runtime;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host framework: a screen, its own container, that tells its listeners
 * when it is destroyed and hands its components' events to the handler its code set. */
public class Form extends Activity implements ComponentContainer {
    public interface EventHandler {
        void dispatchEvent(Component component, String eventName, Object... args);
    }

    /**
     * The real Form has no such field; code here sets it to see events.
     */
    public EventHandler eventHandler;
    private final List<OnDestroyListener> onDestroyListeners = new ArrayList<>();

    public Form $form() {
        return this;
    }

    public Activity $context() {
        return this;
    }

    public void registerForOnDestroy(OnDestroyListener listener) {
        onDestroyListeners.add(listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (OnDestroyListener listener : onDestroyListeners) {
            listener.onDestroy();
        }
    }
}
