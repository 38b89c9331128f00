/*
 * Runs the connection handshake with a lock over BLE as a state machine. onFlowInit builds the
 * transitions IDLE → CONNECTED_WITH_SERVICES → READ_PROTOCOL_INFO → HANDLE_PROTOCOL_VERSION, with
 * a disconnect edge back to IDLE. onFlowStart attaches a callback to each state and to the
 * disconnect event. handleIntent turns GATT broadcast intents into events. State is shared through
 * the inherited session object (lastError, BLE parameters) and the connected and running status
 * flags. The protocol characteristic read in READ_PROTOCOL_INFO comes back as a data broadcast, is
 * parsed into BleParameters, and leads to key creation and a protocol handler; failures fire
 * disconnect, whose handler ends the execution.
 */
package justin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.util.List;
import java.util.UUID;

import errors.BleException;
import keys.DigitalKey;
import kotlin.jvm.internal.Intrinsics;
import logging.Logger;
import logging.LoggerFactory;
import model.DigitalKeyRetrieveParams;

public final class BleConnectionFlow extends MasterDeviceManager {
    private final Logger logger = LoggerFactory.getLogger(BleConnectionFlow.class);

    public BleConnectionFlow(
            Context context,
            JustinBleService justinBleService,
            DeviceInfo justinBluetoothDevice
    ) {
        super(context, justinBleService, justinBluetoothDevice);
        // Java requires super(...) first, so the superclass receives the arguments before these
        // null checks run; a null argument fails here only after the superclass constructor has
        // finished.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(justinBleService, "justinBleService");
        Intrinsics.checkNotNullParameter(justinBluetoothDevice, "justinBluetoothDevice");
    }

    /**
     * Handles the GATT broadcasts sent by the BLE service and drives the state machine.
     */
    @Override
    protected void handleIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");

        String action = intent.getAction();
        logger.debug("Action: " + action + " State: " + this.getState().getState());
        // Intents with no action are ignored, and actions not listed in the switch fall through
        // with no effect.
        if (action != null) {
            switch (action) {
                case "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED":
                    // Only the connected flag changes here; the machine is advanced later by
                    // ACTION_GATT_SERVICES_DISCOVERED, which checks this flag.
                    BleConnectionFlow.this.getStatus().setConnected(true);

                    break;
                case "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED":
                    BleConnectionFlow.this.getStatus().setConnected(false);
                    // A disconnect while the machine is IDLE only clears the flag; IDLE has no
                    // disconnect transition in onFlowInit.
                    if (BleConnectionFlow.this.getState().getState() == BleState.IDLE) {
                        break;
                    }

                    logger.debug("ACTION_GATT_DISCONNECTED received");
                    // Code 406 tells the disconnect handler in onFlowStart to pass the key on only
                    // if a protocol handler exists and reports active.
                    BleConnectionFlow.this.getState().lastError = new BleException(406);
                    BleConnectionFlow.this.getState().fire(ProcessEvent.disconnect);
                    break;
                case "com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED":
                    // Both flags must be set, so a discovery broadcast that arrives after a
                    // disconnect, or while the flow is not running, is logged and dropped instead
                    // of restarting the handshake.
                    if (BleConnectionFlow.this.getStatus().isRunning() && BleConnectionFlow.this.getStatus().isConnected()) {
                        logger.debug("Triggering connectedWithServices when: " + BleConnectionFlow.this.getState().getState().describe());

                        BleConnectionFlow.this.getState().fire(ProcessEvent.connectedWithServices);
                    } else {
                        logger.error(String.format("Triggered connectedWithServices when running: %s and connected: %s", BleConnectionFlow.this.getStatus().isRunning(), BleConnectionFlow.this.getStatus().isConnected()));
                    }
                    break;
                case "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE":
                    String extra = intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA");
                    logger.debug("Received data: " + extra + " " + BleConnectionFlow.class.getName());
                    // Data is consumed only while waiting for protocol info; in any other state it
                    // is logged and ignored, and unexpectedResponse is not fired.
                    if (BleConnectionFlow.this.getState().getState() != BleState.READ_PROTOCOL_INFO) {
                        logger.debug("New data and not in READ_PROTOCOL_INFO");
                    } else if (extra != null && extra.length() == 6) {
                        // Only a non-null payload of exactly 6 characters reaches this point; the
                        // try/catch stores either the parsed BleParameters or the thrown exception
                        // in one variable.
                        Object runCatching;
                        try {
                            runCatching = new BleParameters(extra, ProtocolVersion.VERSION_BLE_1);
                        } catch (Throwable th) {
                            runCatching = th;
                        }
                        // A parse failure fires unexpectedResponse, and the cast below then yields
                        // null, so nothing else happens for that payload.
                        if (runCatching instanceof Throwable) {
                            BleConnectionFlow.this.getState().fire(ProcessEvent.unexpectedResponse);
                        }
                        BleParameters protocolInfoParsed = (BleParameters) (runCatching instanceof Throwable ? null : runCatching);
                        if (protocolInfoParsed != null) {
                            BleConnectionFlow.this.getState().setBleParameters(protocolInfoParsed);
                            // The parameters are stored whatever their prefix, but only prefix
                            // "01" fires receivedProtocolInfo; any other prefix leaves the machine
                            // in READ_PROTOCOL_INFO with no event fired.
                            if (protocolInfoParsed.getPrefix().compareTo("01") == 0) {
                                BleConnectionFlow.this.getState().fire(ProcessEvent.receivedProtocolInfo);
                            }
                        }
                    } else {
                        BleConnectionFlow.this.getState().fire(ProcessEvent.unexpectedResponse);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onFlowStart() {
        // Throws if onFlowInit has not yet built the state machine, so onFlowInit must run first.
        StateMachine stateMachine = this.getStateListener();
        Intrinsics.checkNotNull(stateMachine);

        final BleConnectionFlow flow = this;
        stateMachine
                .onState(
                        BleState.IDLE,
                        session -> {
                        }
                )
                .onEvent(
                        ProcessEvent.disconnect,
                        state -> {
                            // Maps the recorded error to the key passed to finishExecution: 409
                            // always passes the current key, 406 passes it only when a protocol
                            // handler exists and reports active, and every other code passes null.
                            // For example, an unsupported version stores 412, so the flow ends
                            // with that error and no key.
                            if (flow.getState().lastError != null) {
                                boolean unknownError;
                                int code = flow.getState().lastError.getCode();
                                if (code != 409) {
                                    if (code == 406) {
                                        unknownError = flow.getFlow() != null && flow.getFlow().isActive();
                                    } else {
                                        unknownError = false;
                                    }
                                } else {
                                    unknownError = true;
                                }
                                flow.finishExecution(flow.getState().lastError, true, unknownError ? flow.getKey() : null);
                            } else {
                                // Paths that fire disconnect without setting lastError, such as a
                                // failed characteristic read or a null protocol handler, end here
                                // with code 400 and no key.
                                flow.finishExecution(new BleException(400), true, null);
                            }
                        })
                .onState(
                        BleState.CONNECTING,
                        session -> {
                        })
                .onState(
                        BleState.CONNECTED_WITH_SERVICES,
                        session -> {
                            logger.debug("CONNECTED AND GOT SERVICES");
                            // No work is done in this state; handling readProtocolInfo moves
                            // straight on to READ_PROTOCOL_INFO.
                            session.handle(ProcessEvent.readProtocolInfo);
                        }
                )
                .onState(
                        BleState.READ_PROTOCOL_INFO,
                        new ProcessCallback<BleSession>() {
                            @Override
                            public void onResult(BleSession context) {
                                Intrinsics.checkNotNullParameter(context, "context");
                                logger.debug("READ_PROTOCOL_INFO");
                                List<BluetoothGattService> services = getService().getGattServices();
                                // Exactly one GATT service must be present; a null list, no
                                // services or several services all end the flow with code 409.
                                if (services == null || services.size() != 1) {
                                    logger.debug("NO_SERVICES_FOUND_ERROR");
                                    context.lastError = new BleException(409);
                                    context.fire(ProcessEvent.disconnect);

                                    return;
                                }

                                // The characteristic is looked up by a fixed UUID on that single
                                // service; if the service lacks it, the not-null check throws
                                // instead of firing disconnect.
                                BluetoothGattCharacteristic protocolCharacteristic = services.get(0).getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
                                Intrinsics.checkNotNullExpressionValue(protocolCharacteristic, "lockBleService.getChara…                        )");
                                // The value is expected back as an ACTION_DATA_AVAILABLE
                                // broadcast, which handleIntent parses while the state is still
                                // READ_PROTOCOL_INFO; a false return fires disconnect without
                                // lastError, so the flow ends with code 400.
                                if (getService().readCharacteristic(protocolCharacteristic)) {
                                    logger.debug("VERSION INFO SUCCESSFULLY READ");
                                } else {
                                    context.fire(ProcessEvent.disconnect);
                                }
                            }
                        }
                )
                .onState(
                        BleState.HANDLE_PROTOCOL_VERSION,
                        new ProcessCallback<BleSession>() {
                            @Override
                            public void onResult(BleSession flowContextGetVersion) {
                                Intrinsics.checkNotNullParameter(flowContextGetVersion, "flowContextGetVersion");
                                logger.debug("HANDLE_PROTOCOL_VERSION");
                                logger.debug("Device version: " + (getState().getBleParameters() != null ? getState().getBleParameters().getKey() : null));
                                // Runs before the version check, so the receiver is unregistered
                                // on both the success path and the 412 path.
                                BleConnectionFlow.this.unregisterReceiver();

                                String receivedVersion = getState().getBleParameters() != null ? getState().getBleParameters().getKey() : null;
                                // The version reported in the parameters must be non-empty and
                                // accepted by ProtocolFactory; otherwise the flow ends with code
                                // 412.
                                if (receivedVersion != null && receivedVersion.length() != 0 && ProtocolFactory.INSTANCE.isSupportedVersion(getState().getBleParameters().getKey())) {
                                    BleParameters bleParameters = getState().getBleParameters();
                                    // The key is requested with the token's key id and device id,
                                    // each null when the parameters carry no token; missing
                                    // parameters give a null key, which ends the flow with code
                                    // 402.
                                    setKey(bleParameters != null ? getInternalCallback().createDigitalKey(new DigitalKeyRetrieveParams(bleParameters.getToken() != null ? bleParameters.getToken().getKeyId() : null, bleParameters.getToken() != null ? bleParameters.getToken().getDeviceId() : null)) : null);
                                    if (getKey() == null) {
                                        logger.debug("Got null digital key");
                                        flowContextGetVersion.lastError = new BleException(402);
                                        flowContextGetVersion.fire(ProcessEvent.disconnect);

                                        return;
                                    }

                                    String deviceVersion = getState().getBleParameters() != null ? getState().getBleParameters().getKey() : null;
                                    Intrinsics.checkNotNull(deviceVersion);
                                    // The protocol handler is chosen by the device version and
                                    // gets this flow's context, service, internal callback and
                                    // status; a null handler fires disconnect without lastError,
                                    // so the flow ends with code 400.
                                    setFlow(ProtocolFactory.INSTANCE.createProtocol(deviceVersion, BleConnectionFlow.this.getContext(), getService(), getInternalCallback(), getStatus()));
                                    if (getFlow() == null) {
                                        flowContextGetVersion.fire(ProcessEvent.disconnect);
                                        return;
                                    }

                                    ResponseCallback flow = getFlow();
                                    Intrinsics.checkNotNull(flow);

                                    DigitalKey digitalKey = getKey();
                                    Intrinsics.checkNotNull(digitalKey);
                                    // Handing the key to the handler is this flow's last step; the
                                    // state machine stays in HANDLE_PROTOCOL_VERSION until a
                                    // disconnect event.
                                    flow.onResponse(digitalKey);
                                } else {
                                    logger.debug("Error managing received version");
                                    flowContextGetVersion.lastError = new BleException(412);
                                    // The message is logged before disconnect; the not-null checks
                                    // throw if the exception carries no message.
                                    Throwable lastError = flowContextGetVersion.lastError;
                                    Intrinsics.checkNotNull(lastError);
                                    String message = lastError.getMessage();
                                    Intrinsics.checkNotNull(message);
                                    logger.error(message);
                                    flowContextGetVersion.fire(ProcessEvent.disconnect);
                                }
                            }
                        }
                );
    }

    @Override
    protected void onFlowInit() {
        // The machine is built once; later calls keep the existing machine and the callbacks that
        // onFlowStart attached to it.
        if (this.getStateListener() != null) {
            return;
        }

        BleState idle = BleState.IDLE;
        StateMachineBuilder builder = StateMachineBuilder.create(idle);
        Transition transition = StateMachineBuilder.on(ProcessEvent.connectedWithServices).to(BleState.CONNECTED_WITH_SERVICES);
        Transition readProtocolInfo = StateMachineBuilder.on(ProcessEvent.readProtocolInfo).to(BleState.READ_PROTOCOL_INFO);
        Transition receivedProtocolInfo = StateMachineBuilder.on(ProcessEvent.receivedProtocolInfo).to(BleState.HANDLE_PROTOCOL_VERSION);
        ProcessEvent disconnect = ProcessEvent.disconnect;

        // Transitions are built from the innermost step outward: this array holds the only exit
        // from HANDLE_PROTOCOL_VERSION, a disconnect back to IDLE.
        Transition[] arr = new Transition[]{
                StateMachineBuilder.on(disconnect).to(idle)
        };
        // From READ_PROTOCOL_INFO, receivedProtocolInfo leads to HANDLE_PROTOCOL_VERSION and
        // disconnect leads to IDLE.
        Transition[] destinations = new Transition[]{
                receivedProtocolInfo.chain(arr),
                StateMachineBuilder.on(disconnect).to(idle)
        };
        // From CONNECTED_WITH_SERVICES, readProtocolInfo leads to READ_PROTOCOL_INFO and
        // disconnect leads to IDLE.
        Transition[] afterConnected = new Transition[]{
                readProtocolInfo.chain(destinations),
                StateMachineBuilder.on(disconnect).to(idle)
        };

        // IDLE gets a single outgoing transition, connectedWithServices, so the full path is IDLE
        // → CONNECTED_WITH_SERVICES → READ_PROTOCOL_INFO → HANDLE_PROTOCOL_VERSION, with
        // disconnect returning to IDLE from each later state.
        this.setStateListener(builder.withTransitions(new Transition[]{transition.chain(afterConnected)}).build(new ActionHandler()));
    }
}
