/*
 * Lifecycle events an app receives through LifecycleCallbacksAdapter, which forwards each Android
 * activity callback here with the same activity and bundle.
 */
package justin.ble;

import android.app.Activity;
import android.os.Bundle;

/**
 * The activity lifecycle events; resumed and paused do nothing unless overridden.
 */
public interface ActivityCallbacks {
    void onActivityCreated(Activity activity, Bundle bundle);

    void onActivityStarted(Activity activity);

    default void onActivityResumed(Activity activity) {
    }

    default void onActivityPaused(Activity activity) {
    }

    void onActivityStopped(Activity activity);

    /**
     * The bundle is the one Android is saving the activity's state into.
     */
    void onActivitySaveInstanceState(Activity activity, Bundle bundle);

    void onActivityDestroyed(Activity activity);
}
