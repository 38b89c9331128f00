/*
 * Keeps one process-wide HCE manager that adapts a caller's KeyRetriever and EventManager to the
 * SDK's key-provider and result-listener interfaces. The first start call builds the singleton
 * under a class lock, picking a subclass by whether the event manager also takes key updates.
 * Later calls re-point the existing instance through setup. The SDK reads getKeyRetrieveListener
 * and getResultListener, which stay null until setup has assigned the adapters.
 * setPreferredService adds lifecycle callbacks that claim the foreground HCE preference on resume
 * and release it on pause.
 */
package app.hce

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import com.saltosystems.justinmobile.sdk.hce.JustinHceService
import justin.ble.ActivityLifecycleAdapter
import justin.ble.BackendState
import justin.ble.DigitalKeyProvider
import justin.ble.HceCallback
import justin.ble.KeyListener
import justin.ble.LifecycleRegistrar
import justin.ble.TagCodec
import justin.ble.TransportType
import model.DigitalKeyRetrieveParams
import errors.BleException
import keys.DigitalKey
import keys.AuditTrail
import logging.LoggerFactory

abstract class HceManager {

    /**
     * Null until setup runs, and retrieveKey dereferences it with !!, so a key request before
     * setup throws NullPointerException.
     */
    private var keyRetriever: KeyRetriever? = null
    private var eventManager: EventManager? = null

    fun setup(
        keyRetriever: KeyRetriever,
        eventManager: EventManager
    ) {
        this.keyRetriever = keyRetriever
        this.eventManager = eventManager
        // The adapters are published only here, so before setup both listener getters return null
        // even though the adapter objects already exist.
        keyRetrieveListener = keyRetrieveAdapter
        resultListener = resultAdapter
    }

    private var keyRetrieveListener: DigitalKeyProvider? = null
    /**
     * Reads keyRetriever at call time, so a later setup with a new retriever takes effect without
     * replacing this object.
     */
    private val keyRetrieveAdapter = object : DigitalKeyProvider {
        @Throws(BleException::class)
        override fun retrieveKey(params: DigitalKeyRetrieveParams): DigitalKey =
            keyRetriever!!.retrieve(params)
    }

    private var resultListener: KeyListener? = null
    private val resultAdapter = object : HceCallback {
        override fun onResult(newDigitalKey: DigitalKey, params: DigitalKeyRetrieveParams) {
            // Only event managers implementing ResultWithKeyUpdateCallbacks learn of a new key;
            // for others the result is dropped. Unknown tags are removed from the key before it is
            // handed on.
            if (eventManager is ResultWithKeyUpdateCallbacks) {
                TagCodec.INSTANCE.removeUnknownTags(newDigitalKey)
                (eventManager as ResultWithKeyUpdateCallbacks)
                    .onKeyUpdated(newDigitalKey, params)
            }
        }

        // Safe calls mean events that arrive while eventManager is still null are ignored.
        override fun onKeyReceived(result: AuditTrail) {
            eventManager?.onKeyReceived(result)
        }

        override fun onError(ex: BleException) {
            eventManager?.onError(ex)
        }
    }

    // Makes the given service the preferred HCE service while an activity is in the foreground.
    // Equal for the same emulation and service, so a repeated setPreferredService replaces it.
    data class PreferredServiceCallbacks(
        private val emulation: CardEmulation,
        private val cls: Class<out JustinHceService>
    ) : ActivityLifecycleAdapter() {

        override fun onActivityResumed(activity: Activity) {
            // runCatching keeps a failed preference call from escaping into lifecycle dispatch;
            // the failure is only logged.
            runCatching {
                log.debug("setPreferredService onActivityResumed")
                emulation.setPreferredService(activity, ComponentName(activity, cls))
            }
                .onFailure { log.error("setPreferredService error: ", it) }
        }

        override fun onActivityPaused(activity: Activity) {
            runCatching {
                log.debug("unsetPreferredService onActivityPaused")
                emulation.unsetPreferredService(activity)
            }.onFailure {
                log.error("unsetPreferredService error: ", it)
            }
        }
    }

    companion object {

        private val log = LoggerFactory.getLogger(HceManager::class.java)

        /**
         * Defaults to true and is changed only through start or setEnabled; enable and disable do
         * not touch it.
         */
        private var enabled: Boolean = true

        private var busy: Boolean = false

        @Volatile
        private var instance: HceManager? = null

        // Kotlin reads BackendState.Companion as the nested class; this value is the Java field.
        private val backendState: BackendState.Companion = BackendState.Companion

        fun start(
            keyRetriever: KeyRetriever,
            eventManager: EventManager,
            enabled: Boolean
        ) {

            // The write to the volatile instance is visible to threads that take the unlocked
            // first check, and the second check stops two racing callers from both creating an
            // instance.
            if (currentInstance() == null) {
                synchronized(HceManager::class.java) {
                    if (currentInstance() == null) {
                        instance = when (eventManager) {
                            is ResultWithKeyUpdateCallbacks -> KeyUpdateResultHandler(keyRetriever, eventManager)
                            else -> BasicResultHandler(keyRetriever, eventManager)
                        }
                    }
                }
            } else {
                // The existing instance is kept and only its retriever and event manager are
                // swapped, so the subclass picked on the first call stays even if the new event
                // manager's type differs.
                currentInstance()!!.setup(keyRetriever, eventManager)
            }

            // Runs in both branches, so every start call overwrites the enabled flag.
            setEnabled(enabled)
        }

        fun disable() {
            // Changes the backend's HCE transport state, not the flag that isEnabled reports.
            backendState.setState(TransportType.HCE, false)
        }

        fun enable() {
            backendState.setState(TransportType.HCE, true)
        }

        protected fun currentInstance(): HceManager? = instance

        fun isEnabled(): Boolean = enabled

        fun isBusy(): Boolean = busy

        fun setBusy(newValue: Boolean) {
            busy = newValue
        }

        fun setEnabled(newValue: Boolean) {
            enabled = newValue
        }

        fun getKeyRetrieveListener(): DigitalKeyProvider? {
            return instance?.keyRetrieveListener
        }

        fun getResultListener(): KeyListener? {
            return instance?.resultListener
        }

        fun setPreferredService(activity: Activity, cls: Class<out JustinHceService>) {
            val adapter = NfcAdapter.getDefaultAdapter(activity)

            // On devices with no NFC adapter or no HCE feature, this returns without registering
            // anything.
            if (adapter != null &&
                activity.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
            ) {
                val emulation = CardEmulation.getInstance(adapter)
                // Callbacks are registered only when the CATEGORY_OTHER category allows a
                // foreground preference.
                val isPreferredAndroid = emulation.categoryAllowsForegroundPreference(CardEmulation.CATEGORY_OTHER)

                activity.application?.let {
                    if (isPreferredAndroid) {
                        val callbackManager = LifecycleRegistrar.instance
                        val callbacks = PreferredServiceCallbacks(emulation, cls)
                        callbackManager.unregister(it, callbacks)
                        callbackManager.register(it, callbacks)
                    }
                }
            }
        }

        @Throws(BleException::class)
        fun checkHceSupport(context: Context) {
            // Checked without needing an NFC adapter.
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                // Thrown only when the feature is missing; otherwise the method returns normally.
                throw BleException(503)
            }
        }
    }
}
