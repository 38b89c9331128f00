package justin.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import errors.BleException;
import keys.DigitalKey;
import kotlin.jvm.internal.Intrinsics;
import logging.Logger;
import logging.LoggerFactory;
import model.DigitalKeyRetrieveParams;

/**
 * Coordinates different flow instances according to the needs.
 * @property context [Context]
 * @property justinBleService [JustinBleService]
 * @property device [DeviceInfo]
 */
public abstract class MasterDeviceManager implements UnlockSession {
    private Context context;
    private JustinBleService service;

    // Listeners
    private final KeyCallback internalCallback;
    private StateMachine<BleSession> stateListener;
    private BroadcastReceiver receiver;

    private final Logger logger;

    private BleSession state;
    private ProcessStatus status;
    /**
     * Set to null at the start of every unlock; subclasses are expected to assign it in onFlowInit
     * or onFlowStart.
     */
    private BaseKeyHandler flow;

    private DeviceInfo device;
    private DigitalKey currentKey;
    private KeyCallback callback;

    protected abstract void onFlowInit();

    protected abstract void onFlowStart();

    protected abstract void handleIntent(Intent intent);

    public Context getContext() {
        return context;
    }

    public JustinBleService getService() {
        return service;
    }

    public BleSession getState() {
        return state;
    }

    public ProcessStatus getStatus() {
        return status;
    }

    public KeyCallback getInternalCallback() {
        return internalCallback;
    }

    public StateMachine<BleSession> getStateListener() {
        return stateListener;
    }

    public void setStateListener(StateMachine<BleSession> stateMachine) {
        stateListener = stateMachine;
    }

    public void setFlow(BaseKeyHandler baseKeyHandler) {
        flow = baseKeyHandler;
    }

    public BaseKeyHandler getFlow() {
        return flow;
    }

    /**
     * Creates a MasterDeviceManager
     * @param context [Context]
     * @param justinBleService [JustinBleService]
     * @param device [DeviceInfo]
     */
    public MasterDeviceManager(Context context, JustinBleService justinBleService, DeviceInfo device) {
        Intrinsics.checkNotNullParameter(context, "context");

        Intrinsics.checkNotNullParameter(justinBleService, "justinBleService");

        Intrinsics.checkNotNullParameter(device, "device");

        this.context = context;
        this.service = justinBleService;
        this.device = device;
        this.logger = LoggerFactory.getLogger(MasterDeviceManager.class);
        this.state = new BleSession();
        this.status = new ProcessStatus();
        // Every client-facing notification goes through this wrapper. The running flag is cleared
        // before the callback is forwarded, so only the first onFailure or onResult of a run
        // reaches the client.
        this.internalCallback = new KeyCallback() {


            /**
             * Reports a failure to the client callback.
             * @param ex [BleException] exception if the operation failed user-side.
             * @param t [DigitalKey]
             */
            @Override
            public void onFailure(BleException ex, DigitalKey t) {
                Intrinsics.checkNotNullParameter(ex, "ex");
                if (getStatus().isRunning()) {
                    getStatus().setRunning(false);
                    KeyCallback currentCallback = callback;
                    if (currentCallback != null) {
                        currentCallback.onFailure(ex, t);
                    }
                }
            }

            /**
             * Reports the operation result to the client
             * @param opResultReportData [OperationReport].
             */
            @Override
            public void onResult(OperationReport opResultReportData) {
                Intrinsics.checkNotNullParameter(opResultReportData, "opResultReportData");
                if (getStatus().isRunning()) {
                    getStatus().setRunning(false);
                    KeyCallback currentCallback = callback;
                    if (currentCallback != null) {
                        currentCallback.onResult(opResultReportData);
                    }
                }
            }

            /**
             * Creates a [DigitalKey]
             * @param digitalKeyRetrieveParams [DigitalKeyRetrieveParams] necessary by client to create the [DigitalKey]
             */
            @Override
            public DigitalKey createDigitalKey(DigitalKeyRetrieveParams digitalKeyRetrieveParams) {
                Intrinsics.checkNotNullParameter(digitalKeyRetrieveParams, "digitalKeyRetrieveParams");
                // Returns null once the run has stopped or when no client callback is set.
                if (getStatus().isRunning()) {
                    KeyCallback currentCallback = callback;
                    if (currentCallback != null) {
                        return currentCallback.createDigitalKey(digitalKeyRetrieveParams);
                    }
                }
                return null;
            }
        };
    }

    /**
     * Errors from disconnect and close are ignored, so teardown can go on even when there was no
     * connection.
     */
    private void disconnectGatt() {
        logger.debug("tryDisconnectGattIfConnected");
        try {
            getService().disconnect();
            getService().close();
        } catch (Exception e) {
        }
    }

    @Override
    public void close() {
        logger.debug("Canceling MasterDeviceManager processes...");

        getStatus().setRunning(false);
        getStatus().setConnected(false);

        unregisterReceiver();

        callback = null;
        currentKey = null;

        disconnectGatt();

        state.setState(BleState.IDLE);

        if (flow != null) {
            BaseKeyHandler localFlow = flow;
            // flow.stop() runs last, after the callback has been cleared, so any report it
            // triggers does not reach the client.
            localFlow.stop();
        }
        logger.debug("MasterDeviceManager processes cancelled");
    }


    @Override
    public void bindDevice(DeviceInfo justinBluetoothDevice) {
        Intrinsics.checkNotNullParameter(justinBluetoothDevice, "justinBluetoothDevice");

        device = justinBluetoothDevice;
    }

    /**
     * Callbacks the [KeyCallback] parameter when the key is prepared to start the 'unlock' action.
     * @param digitalKey [DigitalKey] the record to unlock purpose.
     * @param retries [Int] connection attempts of the unlock.
     * @param callback [KeyCallback] Holds the server response.
     */
    @Override
    public void startUnlock(DigitalKey digitalKey, int retries, KeyCallback callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");

        // Running must be true before the connection attempt; otherwise the internal callback
        // would swallow the 400 failure below.
        getStatus().setRunning(true);
        getStatus().setConnected(false);

        currentKey = digitalKey;

        this.callback = callback;

        flow = null;

        logger.debug("Starting flow version ");

        // Init/reset flow
        onFlowInit();

        onFlowStart();

        getState().reset();
        getState().setState(BleState.IDLE);

        StateMachine<BleSession> stateMachine = stateListener;
        if (stateMachine != null) {
            stateMachine.start(getState());
        }

        boolean deviceAddressIsEmpty = device.getAddress().length() == 0;
        // An empty address or a refused connect ends the run with 400, unless a disconnect event
        // has already been recorded; an ended run registers no receiver.
        if ((deviceAddressIsEmpty || !service.connect(device.getAddress()))
            && !getState().hasEvent(ProcessEvent.disconnect)) {
            finishExecution(new BleException(400), true, null);
            return;
        }
        // Drops any receiver left from an earlier run, so that only one is registered.
        unregisterReceiver();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                MasterDeviceManager.this.handleIntent(intent);
            }
        };

        ReceiverCompat.registerReceiver(getContext(), receiver, ProtocolFactory.INSTANCE.createIntentFilter());
    }

    protected final DigitalKey getKey() {
        return currentKey;
    }

    /**
     * Finishes the execution of the operation indicating if an exception has occurred and if the GATT connection should be closed.
     * @param justinException [BleException] The exception that has generated the finishing
     * @param newConnection [Boolean] indicates if the GATT connection should be closed.
     * @param digitalKeyWithError [DigitalKey] Digital Key
     */
    public void finishExecution(BleException justinException, boolean newConnection, DigitalKey digitalKeyWithError) {
        Intrinsics.checkNotNullParameter(justinException, "justinException");
        logger.debug("Finishing execution with " + justinException + " and force " + newConnection);

        this.currentKey = null;

        unregisterReceiver();

        getState().setState(BleState.IDLE);

        if (newConnection) {
            disconnectGatt();
        }
        getInternalCallback().onFailure(justinException, digitalKeyWithError);
    }


    protected final void setKey(DigitalKey digitalKey) {
        currentKey = digitalKey;
    }

    /**
     * Returns false when unregistering throws, for example when nothing is registered.
     */
    public boolean unregisterReceiver() {
        try {
            getContext().unregisterReceiver(receiver);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
