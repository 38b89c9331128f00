package justin.ble;

import android.app.Activity;
import android.os.Bundle;

/**
 * Lifecycle callbacks that do nothing; subclasses override only the events they need.
 */
public class ActivityLifecycleAdapter implements ActivityCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Each override still rejects a null activity, even though it does nothing else.
        fe.l_2.e(activity, "activity");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        fe.l_2.e(activity, "activity");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        fe.l_2.e(activity, "activity");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        fe.l_2.e(activity, "activity");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        fe.l_2.e(activity, "activity");
    }
}
