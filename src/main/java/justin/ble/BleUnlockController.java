/*
 * Runs a Bluetooth Low Energy unlock. It binds JustinBleService, marks BLE as in use in the shared
 * backend state, and scans for a reader. It then connects to the device the scanner reports and
 * unlocks it with a key from the DigitalKeyProvider. Scan, connection and key callbacks arrive
 * asynchronously and all end in reportError or reportSuccess. Those post the outcome to the
 * caller's callbacks on the main looper and tear down the service, scanner and session. The BLE
 * flag marks an operation as running: startUnlocking refuses to start while it is set, and scan or
 * connection events that arrive after cleanup clears it are ignored.
 */
package justin.ble;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import callbacks.ConnectionCallbacks;
import callbacks.ReportCallbacks;
import callbacks.UnlockCallbacks;
import errors.BleException;
import keys.DigitalKey;
import logging.Logger;
import logging.LoggerFactory;
import model.DigitalKeyRetrieveParams;
import model.TechnologyVersion;
import params.UnlockingMode;
import params.UnlockingParams;

public class BleUnlockController {

    private final Context context;
    /**
     * Upper bound on unlock attempts with the same device and key; retriesLeft counts down from it
     * in executeConnect's failure callback.
     */
    private final int maxRetries = 3;
    /**
     * Passed to the session's startUnlock as its own retry count, separate from maxRetries.
     */
    private final int unlockRetries = 3;
    /**
     * Used twice: as the scanner's connect timeout and as the delay of the overall timeout posted
     * in startUnlocking, which covers scanning and connecting alike.
     */
    private final int timeoutMillis = 10000;
    /**
     * Reset to maxRetries at each start; a failure that carries a key lowers it by one, and at
     * zero the error is reported instead of retrying.
     */
    private int retriesLeft;

    /**
     * Set by the service connection once bound; cleanup releases and clears it.
     */
    private JustinBleService service;
    private final Logger logger = LoggerFactory.getLogger(BleUnlockController.class);

    /**
     * Scanner of the running operation; cleanup disconnects it unless a failed unlock attempt has
     * already cleared it.
     */
    private BluetoothReaderManager scanner;
    /**
     * Last unlock session; reportError closes it after any error other than 401.
     */
    private UnlockSession connection;
    private final BluetoothPermissionChecker checker;
    private UnlockingParams unlockParams ;

    /**
     * Caller's callbacks for the running operation; cleared once a success report is delivered.
     */
    private UnlockCallbacks callbacks;

    private DigitalKeyProvider keyCallback;

    /**
     * True only while a bind is pending; both connection callbacks clear it.
     */
    private boolean bound;

    /**
     * Main-looper handler created at each start; it carries the timeout and every callback
     * delivery, so all of them run on the main thread.
     */
    private Handler handler;


    /**
     * The permission error is thrown unchecked through sneakyThrow, so callers get it although the
     * constructor declares no exception.
     */
    protected BleUnlockController(Context context) {

        this.context = context;

        unlockParams = new UnlockingParams.Builder().mode( UnlockingMode.STANDARD_MODE).version(TechnologyVersion.V1).build();

        this.checker = new BluetoothPermissionChecker(context);
        final BleException permissionError = checker.checkBluetoothPermissions();
        if (permissionError != null) {
            throw BleUnlockController.<RuntimeException>sneakyThrow(permissionError);
        }
        // Binding starts after the permission check, so a thrown permission error leaves no bind.
        bindToService();
    }


    /**
     * A found device goes straight to the connect step with no key, so the key is fetched from the
     * provider there; a null device means the scanner's timeout passed and is reported as 410, the
     * same code the overall timeout uses.
     */
    private void startScanning(final UnlockingParams unlockingParams) throws BleException {

        logger.info("====== STARTING Bluetooth Low Energy SCANNING ======");
        BluetoothReaderManager readerManager = new BluetoothReaderManager(context);

        readerManager.connect(unlockingParams.getScanParams(), timeoutMillis, new BluetoothReaderManager.ReaderCallback() {
            @Override
            public void onError(BleException justinException) {
                propagateError(BleUnlockController.this, justinException);
            }

            @Override
            public void onSuccess(DeviceInfo deviceInfo) {
                if (deviceInfo != null) {
                    logger.info(String.format("Success called with device: %s - Address: %s - Path Loss: %s", deviceInfo.getName(), deviceInfo.getAddress(), deviceInfo.getPathLoss()));
                    triggerPreDeviceFound(BleUnlockController.this);
                    connectToDevice(BleUnlockController.this, context, deviceInfo, null, unlockingParams);
                } else {
                    logger.info("Timeout reached with no devices found");
                    propagateError(BleUnlockController.this, new BleException(410));
                }
            }
        });
        // Stored only after connect returns, so a scanner whose connect throws is never kept for
        // cleanup.
        scanner = readerManager;
    }

    /**
     * Tears down everything an operation holds; reportError and reportSuccess both call it, and it
     * is what clears the BLE flag that marks an operation as running.
     */
    private void cleanup() {

        logger.info("finishExecutionTasks");
        logger.debug("\u04FF Elapsed time: " + ElapsedTimer.instance.getElapsedSeconds() + " sec");

        if( service != null){
            service.release();
            // Dropped with the unbind below, so the next unlock binds anew.
            service = null;
        }

        // Android throws when unbinding a connection that is not bound, so any failure here is
        // swallowed.
        try {
            context.unbindService(serviceConnection);
        } catch (Throwable ignored) {
        }

        setBleRequired(false);
        cancelTimeout();

        if (scanner != null)
            scanner.disconnect();
    }

    /**
     * Reads the shared BLE flag that startUnlocking sets and cleanup clears; callbacks use it to
     * tell whether the operation is still running.
     */
    private boolean isBleEnabled(){
        return BackendState.Companion.isEnabled(TransportType.BLE);
    }

    /**
     * Posted at start and removed only by cleanup, so it fires when neither success nor error has
     * arrived within timeoutMillis.
     */
    private void onScanTimeout() {

        logger.info("Fired timeout of " + timeoutMillis);
        reportError(new BleException(410));
    }

    private void bindToService() {
        synchronized (this) {
            // Skips binding when a service is already held or a bind is still pending, so repeated
            // calls make one bind at a time.
            if( (service == null) && !bound ) {
                bound = true;
                final Intent mInternalService = new Intent(context, JustinBleService.class);
                context.bindService(mInternalService, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            service = ((JustinBleService.LocalBinder) iBinder).getService();
            // A failed initialize is only logged; the service stays set, so later steps still use
            // it.
            if (service != null && !service.initialize()) {
                logger.error("Unable to initialize Bluetooth");
            }
            bound = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
            bound=false;
        }
    };

    private void setBleRequired(final boolean required) {
        BackendState.Companion.setState(TransportType.BLE ,required);
    }

    /**
     * Does nothing once the operation has ended; onDeviceFound reaches only callbacks that
     * implement ConnectionCallbacks.
     */
    private void handleDeviceFound() {

        if(!isBleEnabled()) {
            return;
        }
        logger.debug("\u04FF Pre device Found: " + ElapsedTimer.instance.getElapsedSeconds() + " sec");

        if (handler != null) {
            handler.post(() -> {
                logger.debug("\u04FF Device Found: " + ElapsedTimer.instance.getElapsedSeconds() + " sec");
                if (callbacks instanceof ConnectionCallbacks) {
                    ((ConnectionCallbacks) callbacks).onDeviceFound();
                }
            });
        }
    }
    /**
     * Delivery and cleanup both happen inside the posted task, so while no handler exists neither
     * the callback nor cleanup runs.
     */
    private  void reportError(final BleException e) {


        logger.error(e.getLocalizedMessage());
        if (handler != null) {

            handler.post(() -> {
                try {
                    if (callbacks != null) {
                        callbacks.onError(e);
                    }
                }finally {
                    // 401: an operation is already running, so its resources are left alone
                    if (e.getCode() != 401) {
                        cleanup();
                        if( connection != null ){
                            connection.close();
                        }
                    }
                }
            });
        }
    }

    /**
     * A success that arrives after cleanup, for instance after the timeout fired, is dropped by
     * the BLE flag check.
     */
    private void reportSuccess(final OperationReport opResultReportData) {

        if(!isBleEnabled()) {
            return;
        }

        // cleanup runs before the post because cancelTimeout removes every pending message;
        // posting first would remove the report along with the timeout.
        cleanup();
        if (handler != null) {
            handler.post(() -> {
                if( callbacks instanceof ReportCallbacks ){
                    ((ReportCallbacks)callbacks).onReport(opResultReportData.toAuditTrail());
                }
                // Cleared after the report so this operation's callbacks receive nothing more.
                callbacks = null;
            });
        }
    }

    private void cancelTimeout() {
        if( handler != null ) {
            // Passing null removes every pending callback and message, so queued device-found or
            // error posts are dropped as well.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Runs one unlock attempt against deviceInfo; key is null on the first attempt and holds the
     * key used before on a retry, so the provider is asked only once per operation.
     */
    private void executeConnect(final Context context, final DeviceInfo deviceInfo, final DigitalKey key , final UnlockingParams unlockingParams) {

        if(!isBleEnabled()){
            logger.info("Executed executeConnectDevice when Running = false");
            return;
        }

        logger.info("\u04FF Connecting to " + deviceInfo.getAddress() + "...");
        logger.debug("\u04FF Scanning finished, connecting...");

        // The service binds asynchronously; if it has not connected by now the attempt fails with
        // 500.
        if (this.service == null) {
            reportError(new BleException(500));
            return;
        }

        UnlockSession mConnection = ConnectionFactory.INSTANCE.createConnection(context, service, deviceInfo);

        mConnection.startUnlock(key, unlockRetries, new KeyCallback() {
            @Override
            public void onFailure(final BleException ee, DigitalKey key ) {
                logger.info("Error startUnlocking onFailure numberOfRetries: " + (maxRetries - retriesLeft));
                // No key was used, so there is nothing to retry with; the error is reported at
                // once.
                if (key == null) {
                    propagateError(BleUnlockController.this, ee);
                    return;
                }
                // With maxRetries 3, the first keyed failure leaves 2 and retries, the second
                // leaves 1 and retries, and the third leaves 0 and reports the error, giving three
                // attempts in all.
                retriesLeft--;
                // Clearing the scanner means the later cleanup does not disconnect it.
                scanner = null;
                if (retriesLeft > 0) {
                    logger.warn("Retrying connection with previous device...");
                    connectToDevice(BleUnlockController.this, context, deviceInfo, key, unlockingParams);
                } else {
                    propagateError(BleUnlockController.this, ee);
                }
            }

            @Override
            public void onResult(OperationReport opResultReportData) {
                logger.info("Success startUnlocking with numberOfRetries: " + (maxRetries - retriesLeft));
                forwardSuccess(BleUnlockController.this, opResultReportData);
            }

            @Override
            public DigitalKey createDigitalKey(DigitalKeyRetrieveParams digitalKeyRetrieveParams) {

                // This key is executeConnect's argument, not onFailure's, so it is non-null only
                // on a retry.
                if( key != null ) {
                    logger.info("Retrying with digital key: " + key.getId() );
                    return key;
                }

                DigitalKey tempKey;
                // Any exception from the provider, checked or not, is treated as no key.
                try {
                    tempKey = keyCallback != null ? keyCallback.retrieveKey(digitalKeyRetrieveParams) : null;
                } catch (Throwable ignored) {
                    tempKey = null;
                }

                if (tempKey != null && tempKey.isValid() ) {
                    // A valid key is tagged with the requested unlocking mode before it is handed
                    // to the session.
                    TagCodec.INSTANCE.addUnlockingModeTag( tempKey, unlockingParams.getUnlockingMode());
                } else {
                    logger.error("Provided key is not valid");
                    // A missing or invalid key posts 402 and returns null to the session.
                    propagateError(BleUnlockController.this, new BleException(402));
                    return null;
                }

                return tempKey;
            }
        });
        // Kept so that reportError can close the session.
        connection = mConnection;
    }

    /**
     * These static forwarders let the anonymous callbacks call the instance methods.
     */
    private static void triggerPreDeviceFound(final BleUnlockController myObj) {
        myObj.handleDeviceFound();
    }

    private static void propagateError(final BleUnlockController myObj, final BleException e) {
        myObj.reportError(e);
    }

    private static void forwardSuccess(final BleUnlockController myObj, final OperationReport opResultReportData ) {
        myObj.reportSuccess(opResultReportData);
    }

    private static void connectToDevice(final BleUnlockController myObj, final Context context, final DeviceInfo deviceInfo, final DigitalKey key , final UnlockingParams unlockingParams) {
        myObj.executeConnect(context, deviceInfo, key , unlockingParams);
    }

    /**
     * Starts one unlock whose outcome arrives on the main thread through callbacks; the BLE flag
     * keeps to one operation at a time.
     */
    protected final void startUnlocking(final DigitalKeyProvider keyCallback, final UnlockCallbacks callbacks, final UnlockingParams unlockingParams) {

        bindToService();
        logger.info("\u04FF Starting access point unlocking...");
        ElapsedTimer.instance.start();


        // The BLE flag is still set while another operation runs, so this call is answered with
        // 401 and no state changes.
        if(isBleEnabled()){
            // Answered on this caller's callbacks; the running unlock keeps its own callbacks.
            final BleException busy = new BleException(401);
            logger.error(busy.getLocalizedMessage());
            new Handler(context.getMainLooper()).post(() -> { if (callbacks != null) callbacks.onError(busy); });
            return;
        }

        final Intent mInternalService = new Intent(context, JustinBleService.class);
        context.bindService(mInternalService, serviceConnection, Context.BIND_AUTO_CREATE);

        // Stored before the handler is created just below, so errors from that point on reach
        // these callbacks.
        this.callbacks = callbacks;
        this.keyCallback = keyCallback;

        handler = new Handler(context.getMainLooper());

        synchronized (this) {

            // Set before the permission check, so a permission error still goes through
            // reportError, whose cleanup clears it again.
            setBleRequired(true);

            final BleException exception = checker.checkPermissions();
            if( exception == null ) {

                // The overall timeout starts here and covers scanning plus connecting; only
                // cleanup cancels it.
                handler.postDelayed(() -> onScanTimeout(), timeoutMillis);
                retriesLeft = maxRetries;

                try {
                    startScanning(unlockingParams);
                } catch (BleException ee) {
                    reportError(ee);
                } catch (Exception ee) {
                    // Unexpected exceptions from starting the scan are mapped to 400.
                    reportError(new BleException(400));
                }
            }else{
                reportError(exception);
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
