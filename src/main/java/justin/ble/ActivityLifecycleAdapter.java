/*
 * Gives empty defaults for five activity lifecycle callbacks, so a subclass overrides only the
 * ones it needs. Each default only checks that the activity argument is non-null.
 */
package justin.ble;

import android.app.Activity;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

public class ActivityLifecycleAdapter implements ActivityCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // The bundle may be null and is not checked. A null activity throws from the Kotlin
        // parameter check before any subclass code runs.
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }
}
