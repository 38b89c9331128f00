/*
 * Keeps a process-wide on/off flag for each TransportType in an EnumMap that is created lazily.
 * Callers go through the Companion. Both setState and isEnabled first call ensureInitialized,
 * which creates the map and the singleton instance once, under a lock on the class. A transport
 * that was never set reads as disabled. The static getters and setters read and write the shared
 * fields directly.
 */
package justin.ble;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.EnumMap;
import java.util.Map;

public final class BackendState {
    public static final Companion Companion = new Companion(null);
    /**
     * Null until ensureInitialized runs. The Companion methods check for null again before every
     * use.
     */
    private static Map<TransportType, Boolean> stateMap;
    /**
     * Volatile so that the unlocked first check in ensureInitialized sees a fully published
     * instance.
     */
    private static volatile BackendState instance;

    private BackendState() {
    }

    public /* synthetic */ BackendState(DefaultConstructorMarker marker) {
        this();
    }

    public static final Map getStateMap() {
        return stateMap;
    }

    public static final BackendState getInstance() {
        return instance;
    }

    public static final void setStateMap(Map map) {
        stateMap = map;
    }

    public static final void setInstance(BackendState backendState) {
        instance = backendState;
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Double-checked locking on the class, so the instance and the map are created only once.
         * Only the instance field is volatile; the map is set before it, so a thread that sees the
         * instance also sees the map.
         */
        private final void ensureInitialized() {
            if (BackendState.getInstance() == null) {
                synchronized (BackendState.class) {
                    if (BackendState.getInstance() == null) {
                        BackendState.setStateMap(new EnumMap(TransportType.class));
                        BackendState.setInstance(new BackendState(null));
                    }
                }
            }
        }

        public final void setState(TransportType backend, boolean enabled) {
            Intrinsics.checkNotNullParameter(backend, "backend");
            ensureInitialized();
            Map map = BackendState.getStateMap();
            // After ensureInitialized this is null only if setStateMap(null) was called. In that
            // case a Kotlin uninitialized-property exception is thrown and the put is never
            // reached.
            if (map == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mStateMap");
                map = null;
            }
            map.put(backend, enabled);
        }

        public final boolean isEnabled(TransportType backend) {
            ensureInitialized();
            Map map = BackendState.getStateMap();
            if (map == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mStateMap");
                map = null;
            }
            // An absent key means the backend was never set, so it reads as disabled. For example,
            // isEnabled on a freshly created state returns false.
            if (!map.containsKey(backend)) {
                return false;
            }
            Object obj = map.get(backend);
            // setState stores only boxed booleans, so a key it wrote maps to a non-null value.
            Intrinsics.checkNotNull(obj);
            return ((Boolean) obj).booleanValue();
        }
    }
}
