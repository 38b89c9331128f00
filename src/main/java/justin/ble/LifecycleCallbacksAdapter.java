/*
 * Lets an ActivityCallbacks be used where Android expects Application.ActivityLifecycleCallbacks,
 * forwarding each of the seven events unchanged to the wrapped callbacks.
 */
package justin.ble;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Hands Android's activity lifecycle events to the wrapped callbacks; equal when they are equal.
 */
public final class LifecycleCallbacksAdapter implements Application.ActivityLifecycleCallbacks {
    /**
     * Must not be null, since equals and hashCode call methods on it.
     */
    private final ActivityCallbacks callbacks;

    public LifecycleCallbacksAdapter(ActivityCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        callbacks.onActivityCreated(activity, bundle);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        callbacks.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resumed and paused reach the interface defaults unless the wrapped callbacks override
        // them.
        callbacks.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        callbacks.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        callbacks.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        callbacks.onActivitySaveInstanceState(activity, bundle);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        callbacks.onActivityDestroyed(activity);
    }

    @Override
    public boolean equals(Object other) {
        // Equality is delegated so that a second adapter built around the same callbacks matches
        // the first in equals-based lookups, even though the two adapters are different objects.
        return other instanceof LifecycleCallbacksAdapter
                && callbacks.equals(((LifecycleCallbacksAdapter) other).callbacks);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: equal adapters wrap equal callbacks and so share a hash code.
        return callbacks.hashCode();
    }
}
