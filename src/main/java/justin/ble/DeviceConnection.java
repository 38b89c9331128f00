/*
 * Drives a BLE connection through a state machine that advances on broadcast intents from the BLE
 * service. Discovered services fire connectedWithServices, whose handler moves straight on to
 * writing the app protocol; the write-finished broadcast triggers the protocol-info read; the data
 * broadcast is parsed into BleParameters; and handleProtocolVersion obtains a digital key and
 * hands it to a protocol flow. All steps share the BleSession from getState, which holds the
 * current state, lastError and the parsed parameters, plus the connected and running flags from
 * getStatus. Any failure fires disconnect, and onDisconnect chooses the error and key passed to
 * finishExecution. onFlowInit must build the machine before onFlowStart registers the handlers.
 */
package justin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.util.List;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

import model.DigitalKeyRetrieveParams;

import keys.DigitalKey;

import logging.Logger;
import logging.LoggerFactory;

import kotlin.collections.CollectionsKt;

/**
 * Aux class that manages the device connection.<br/>
 * These phases are executed sequentially to the result of the finite state machine as part of the following sequence:
 *
 * 1. Wait until Bluetooth Gatt services are discovered
 * 2. Write the app protocol to start the communication with JustIN
 * 3. Read back from JustIN's firmware its protocol information/version
 * 4. When the version is supported, the key is obtained and the protocol flow is started
 *
 */
public final class DeviceConnection extends MasterDeviceManager {
    private final Logger logger = LoggerFactory.getLogger(DeviceConnection.class);

    /**
     * Dispatches on the action string; switching on hashCode and then calling equals keeps an
     * unrelated string with the same hash from matching. A null or unknown action is ignored.
     */
    @Override
    protected void handleIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        String data;
        switch (action.hashCode()) {
            case -2059499628:
                if (!action.equals("com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED")) {
                    return;
                }

                // A write completion only advances the flow while the app protocol write is
                // pending; completions in other states are ignored.
                if (this.getState().getState() == BleState.WRITE_APP_PROTOCOL) {
                    this.getState().fire(ProcessEvent.readProtocolInfo);
                }
                break;
            case -1721975097:
                if (!action.equals("com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE")) {
                    return;
                }

                data = intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA");
                this.logger.info("Received data: " + (data == null ? "nulls" : data));
                // Data is parsed only while the session waits for protocol info; null data, or
                // data shorter than six characters, fires unexpectedResponse.
                if (this.getState().getState() == BleState.READ_PROTOCOL_INFO) {
                    ProcessEvent event;
                    if (data != null && data.length() >= 6) {
                        Object result;
                        // A parse failure is captured as the Throwable instead of propagating; it
                        // then fires unexpectedResponse and returns without storing parameters.
                        try {
                            BleParameters param = new BleParameters(data, ProtocolVersion.VERSION_BLE_2);
                            result = param;
                        } catch (Throwable e) {
                            result = e;
                        }

                        Object value = result;
                        if (result instanceof Throwable) {
                            this.getState().fire(ProcessEvent.unexpectedResponse);
                        }

                        if (value instanceof Throwable) {
                            value = null;
                        }

                        BleParameters parameters = (BleParameters) value;
                        if (parameters == null) {
                            return;
                        }

                        // Parameters are stored even when the prefix check below fails; in that
                        // case no event fires and the session stays in READ_PROTOCOL_INFO.
                        BleSession session = this.getState();
                        session.setBleParameters(parameters);
                        // A compareTo result of zero means the prefix equals "01" exactly; for
                        // example, a prefix of "02" is stored but does not advance the flow.
                        if (parameters.getPrefix().compareTo("01") == 0) {
                            session = this.getState();
                            event = ProcessEvent.receivedProtocolInfo;
                            session.fire(event);
                        }
                    } else {
                        event = ProcessEvent.unexpectedResponse;
                        this.getState().fire(event);
                    }
                }
                break;
            case -607902163:
                if (!action.equals("com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED")) {
                    return;
                }

                // The flag is cleared in every state, but the error is recorded and disconnect
                // fired only outside IDLE, so a disconnect while idle does not finish execution
                // again.
                this.getStatus().setConnected(false);
                if (this.getState().getState() != BleState.IDLE) {
                    this.logger.info("ACTION_GATT_DISCONNECTED received");
                    this.getState().lastError = new errors.BleException(406);
                    this.getState().fire(ProcessEvent.disconnect);
                }
                break;
            case 1071916183:
                if (!action.equals("com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED")) {
                    return;
                }

                // Services count only after ACTION_GATT_CONNECTED has set the connected flag and
                // the run is active; otherwise the broadcast is only traced.
                if (this.getStatus().isRunning() && this.getStatus().isConnected()) {
                    data = "\u04ff Connected with services, elapsed: " + ElapsedTimer.instance.getElapsedSeconds() + " sec";
                    logger.verbose(data);
                    this.logger.info("Triggering connectedWithServices when: " + this.getState().getState().describe());
                    this.getState().fire(ProcessEvent.connectedWithServices);
                } else {
                    this.logger.trace("Triggered connectedWithServices when running: " + this.getStatus().isRunning() + " and connected: " + this.getStatus().isConnected());
                }
                break;
            case 1428670519:
                if (!action.equals("com.saltosystems.bluetooth.ACTION_GATT_CONNECTED")) {
                    return;
                }

                // Connection alone does not move the state machine; it waits for service
                // discovery.
                this.getStatus().setConnected(true);
                break;
            default:
                return;
        }

    }

    /**
     * Builds the state machine once; a later call finds the listener already set and returns.
     */
    @Override
    protected void onFlowInit() {
        if (this.getStateListener() != null) {
            return;
        }

        BleState rootState = BleState.IDLE;
        StateMachineBuilder stateMachineBuilder = StateMachineBuilder.create(rootState);
        // The transition tree is assembled from the innermost step outward, and each chained array
        // holds what follows that step. This gives connectedWithServices, writeAppProtocol,
        // readProtocolInfo and receivedProtocolInfo in order, with a disconnect back to IDLE
        // beside every step from the app protocol write onward.
        Transition[] rootTransitions = new Transition[1];
        Transition servicesDiscovered = StateMachineBuilder.on(ProcessEvent.connectedWithServices).to(BleState.CONNECTED_WITH_SERVICES);
        Transition[] servicesTransitions = new Transition[1];
        Transition appProtocolWritten = StateMachineBuilder.on(ProcessEvent.writeAppProtocol).to(BleState.WRITE_APP_PROTOCOL);
        Transition[] appProtocolTransitions = new Transition[2];
        Transition protocolInfoRead = StateMachineBuilder.on(ProcessEvent.readProtocolInfo).to(BleState.READ_PROTOCOL_INFO);
        Transition[] protocolInfoTransitions = new Transition[2];
        Transition protocolInfoReceived = StateMachineBuilder.on(ProcessEvent.receivedProtocolInfo).to(BleState.HANDLE_PROTOCOL_VERSION);
        Transition[] versionTransitions = new Transition[1];
        ProcessEvent disconnect = ProcessEvent.disconnect;
        versionTransitions[0] = StateMachineBuilder.on(disconnect).to(rootState);
        protocolInfoTransitions[0] = protocolInfoReceived.chain(versionTransitions);
        protocolInfoTransitions[1] = StateMachineBuilder.on(disconnect).to(rootState);
        appProtocolTransitions[0] = protocolInfoRead.chain(protocolInfoTransitions);
        appProtocolTransitions[1] = StateMachineBuilder.on(disconnect).to(rootState);
        servicesTransitions[0] = appProtocolWritten.chain(appProtocolTransitions);
        rootTransitions[0] = servicesDiscovered.chain(servicesTransitions);
        this.setStateListener(stateMachineBuilder.withTransitions(rootTransitions).build(new ActionHandler()));
    }

    /**
     * Needs onFlowInit to have run first, since the listener is asserted non-null. Binds a handler
     * to each state and to the disconnect event; the CONNECTING exit handler does nothing.
     */
    @Override
    protected void onFlowStart() {
        StateMachine<BleSession> stateMachine = this.getStateListener();
        Intrinsics.checkNotNull(stateMachine);
        stateMachine.onState(BleState.IDLE, DeviceConnection::onIdle).onEvent(ProcessEvent.disconnect, (callback) -> onDisconnect(this, callback)).onStateExit(BleState.CONNECTING, DeviceConnection::onConnecting).onState(BleState.CONNECTED_WITH_SERVICES, (callback) -> onServicesDiscovered(this, callback)).onState(BleState.WRITE_APP_PROTOCOL, (callback) -> writeAppProtocol(this, callback)).onState(BleState.READ_PROTOCOL_INFO, (callback) -> readProtocolInfo(this, callback)).onState(BleState.HANDLE_PROTOCOL_VERSION, (callback) -> handleProtocolVersion(this, callback));
    }

    /**
     * Final step: requires exactly one GATT service, drops the broadcast receiver, checks that the
     * reported version is non-empty and supported, obtains the digital key for the token's key and
     * device ids, and starts the matching protocol flow with it. Each failure records an error
     * code (or none when the flow cannot be created) and fires disconnect.
     */
    private static final void handleProtocolVersion(DeviceConnection connection, BleSession it) {
        Intrinsics.checkNotNullParameter(connection, "connection");
        List<BluetoothGattService> services = connection.getService().getGattServices();
        boolean hasSingleService;
        // A null service list, or any count other than one, counts as failure with code 409.
        if (services != null && services.size() == 1) {
            hasSingleService = true;
        } else {
            hasSingleService = false;
        }

        if (!hasSingleService) {
            it.lastError = new errors.BleException(409);
            it.fire(ProcessEvent.disconnect);
        } else {
            Logger logger = connection.logger;
            StringBuilder message = (new StringBuilder()).append("Handle protocol version. Device version: ");
            BleParameters parameters = connection.getState().getBleParameters();
            String version;
            if (parameters != null) {
                version = parameters.getKey();
            } else {
                version = null;
            }

            logger.info(message.append(version).toString());
            // The receiver is dropped before handing over to the protocol flow, so later
            // broadcasts no longer reach handleIntent.
            connection.unregisterReceiver();
            parameters = connection.getState().getBleParameters();
            CharSequence versionText;
            if (parameters != null) {
                versionText = parameters.getKey();
            } else {
                versionText = null;
            }

            boolean isEmpty;
            if (versionText != null && versionText.length() != 0) {
                isEmpty = false;
            } else {
                isEmpty = true;
            }

            // An empty or null key skips straight to the 412 error path below, the same as an
            // unsupported version.
            if (!isEmpty) {
                ProtocolFactory factory = ProtocolFactory.INSTANCE;
                parameters = connection.getState().getBleParameters();
                Intrinsics.checkNotNull(parameters);
                if (factory.isSupportedVersion(parameters.getKey())) {
                    connection.logger.info("Finished Bluetooth Low Energy initialization");
                    parameters = connection.getState().getBleParameters();
                    KeyData token;
                    // Without a token, both ids are passed as null to the callback that creates
                    // the key.
                    connection.setKey(parameters != null
                            ? connection.getInternalCallback().createDigitalKey(new DigitalKeyRetrieveParams(
                                    (token = parameters.getToken()) != null ? token.getKeyId() : null,
                                    token != null ? token.getDeviceId() : null))
                            : null);
                    // A null key ends the run with code 402 before any protocol flow is created.
                    if (connection.getKey() == null) {
                        connection.logger.info("Got null digital key");
                        it.lastError = new errors.BleException(402);
                        it.fire(ProcessEvent.disconnect);
                    } else {
                        parameters = connection.getState().getBleParameters();
                        Intrinsics.checkNotNull(parameters);
                        // The flow is chosen by the same version key that passed
                        // isSupportedVersion.
                        connection.setFlow(factory.createProtocol(parameters.getKey(), connection.getContext(), connection.getService(), connection.getInternalCallback(), connection.getStatus()));
                        // No lastError is set here, so onDisconnect reports whatever error is
                        // already recorded, or 400 if there is none.
                        if (connection.getFlow() == null) {
                            it.fire(ProcessEvent.disconnect);
                        } else {
                            BaseKeyHandler flow = connection.getFlow();
                            Intrinsics.checkNotNull(flow);
                            DigitalKey key = connection.getKey();
                            Intrinsics.checkNotNull(key);
                            // From here the protocol flow carries on; this handler fires no
                            // further event.
                            flow.onResponse(key);
                        }
                    }

                    // Returning here keeps a supported version from falling into the 412 path.
                    return;
                }
            }

            connection.logger.info("Error managing received version");
            errors.BleException error = new errors.BleException(412);
            it.lastError = error;
            Intrinsics.checkNotNull(error);
            logger = connection.logger;
            String errorMessage = error.getMessage();
            String text = errorMessage;
            if (errorMessage == null) {
                text = "null";
            }

            logger.trace(text);
            it.fire(ProcessEvent.disconnect);
        }

    }

    private static final void onIdle(BleSession context) {
    }

    /**
     * Picks what finishExecution receives. With no recorded error it gets code 400 and no key.
     * Otherwise the key is passed only for 409, or for 406 while a protocol flow is active; for
     * example, a 406 with no flow, or a 402, passes null.
     */
    private static final void onDisconnect(DeviceConnection connection, BleSession it) {
        Intrinsics.checkNotNullParameter(connection, "connection");
        boolean sendCommand = false;
        if (connection.getState().lastError != null) {
            errors.BleException error = connection.getState().lastError;
            Intrinsics.checkNotNull(error);
            int code = error.getCode();
            boolean keepKey = false;
            boolean flowActive = false;
            switch (code) {
                // 406 falls through to default, so sendCommand ends up equal to whether the flow
                // was active.
                case 406:
                    BaseKeyHandler flow = connection.getFlow();
                    if (flow != null && flow.isActive()) {
                        flowActive = true;
                    } else {
                        flowActive = false;
                    }

                    if (flowActive) {
                        keepKey = true;
                    }
                    // falls through
                default:
                    sendCommand = keepKey;
                    break;
                // 409 always passes the current key, whatever the flow state.
                case 409:
                    sendCommand = true;
            }

            DigitalKey disconnect = null;
            error = connection.getState().lastError;
            Intrinsics.checkNotNull(error);
            if (sendCommand) {
                disconnect = connection.getKey();
            }

            connection.finishExecution(error, true, disconnect);
        } else {
            // the key argument takes its default value
            connection.finishExecution(new errors.BleException(400), true, null);
        }

    }

    private static final void onConnecting(BleSession context) {
    }

    /**
     * Entering CONNECTED_WITH_SERVICES immediately hands the writeAppProtocol event to the
     * session, so this state is passed through without waiting for a broadcast.
     */
    private static final void onServicesDiscovered(DeviceConnection connection, BleSession it) {
        Intrinsics.checkNotNullParameter(connection, "connection");
        connection.logger.info("onServicesDiscovered");
        it.handle(ProcessEvent.writeAppProtocol);
    }

    /**
     * Writes the app protocol to the characteristic and then waits; the state only advances when
     * ACTION_DATA_WRITE_FINISHED arrives in handleIntent.
     */
    private static final void writeAppProtocol(DeviceConnection connection, BleSession it) {
        Intrinsics.checkNotNullParameter(connection, "connection");
        List<BluetoothGattService> services = connection.getService().getGattServices();
        boolean hasSingleService;
        if (services != null && services.size() == 1) {
            hasSingleService = true;
        } else {
            hasSingleService = false;
        }

        // Unlike the other service checks, this failure sets no lastError, so onDisconnect falls
        // back to 400 unless an earlier error was kept.
        if (!hasSingleService) {
            it.fire(ProcessEvent.disconnect);
        } else {
            BluetoothGattCharacteristic characteristic = services.get(0).getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));
            // The payload is a single TLV with tag 0 and the one-byte value 1, encoded as frames
            // before being written.
            byte[] payload = new byte[]{1};
            Tlv tlv = new Tlv(0L, payload);
            characteristic.setValue(FrameCodecKt.encodeFrames(CollectionsKt.listOf(tlv)));
            boolean written = connection.getService().writeCharacteristic(characteristic);
            // A rejected write fires disconnect without recording an error.
            if (!written) {
                connection.logger.info("Write failed, calling disconnect");
                it.fire(ProcessEvent.disconnect);
                return;
            }

            connection.logger.info("SBAPS successfully activated: JustIN Mobile");
        }

    }

    /**
     * Requests the protocol info read; a missing single service records 409, while a rejected read
     * fires disconnect without an error code.
     */
    private static final void readProtocolInfo(DeviceConnection connection, BleSession it) {
        Intrinsics.checkNotNullParameter(connection, "connection");
        List<BluetoothGattService> services = connection.getService().getGattServices();
        boolean hasSingleService;
        if (services != null && services.size() == 1) {
            hasSingleService = true;
        } else {
            hasSingleService = false;
        }

        if (!hasSingleService) {
            it.lastError = new errors.BleException(409);
            it.fire(ProcessEvent.disconnect);
        } else {
            // The reply to this read arrives asynchronously as ACTION_DATA_AVAILABLE and is parsed
            // in handleIntent.
            BluetoothGattCharacteristic characteristic = services.get(0).getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
            boolean read = connection.getService().readCharacteristic(characteristic);
            if (!read) {
                connection.logger.info("Read failed, calling disconnect");
                it.fire(ProcessEvent.disconnect);
                return;
            }

            connection.logger.info("Version info successfully read");
        }

    }

    /**
     * Null checks run only after the superclass constructor has received the arguments.
     */
    public DeviceConnection(Context context, JustinBleService justinBleService, DeviceInfo justinBluetoothDevice) {
        super(context, justinBleService, justinBluetoothDevice);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(justinBleService, "justinBleService");
        Intrinsics.checkNotNullParameter(justinBluetoothDevice, "justinBluetoothDevice");
    }
}
