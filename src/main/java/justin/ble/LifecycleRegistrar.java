/*
 * Registers or unregisters activity lifecycle callbacks on an Application through a shared
 * instance, wrapping the given ActivityCallbacks in a LifecycleCallbacksAdapter.
 */
package justin.ble;

import android.app.Application;

import kotlin.jvm.internal.Intrinsics;

public final class LifecycleRegistrar {
    public final void register(Application application, ActivityCallbacks callback) {
        Intrinsics.checkNotNullParameter(application, "application");
        Intrinsics.checkNotNullParameter(callback, "callback");
        application.registerActivityLifecycleCallbacks(new LifecycleCallbacksAdapter(callback));
    }

    public final void unregister(Application application, ActivityCallbacks callback) {
        Intrinsics.checkNotNullParameter(application, "application");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Like register, each call wraps the callback in a newly created adapter object.
        application.unregisterActivityLifecycleCallbacks(new LifecycleCallbacksAdapter(callback));
    }

    public static final LifecycleRegistrar instance = new LifecycleRegistrar();

    private LifecycleRegistrar() {
    }
}
