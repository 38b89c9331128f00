/*
 * Runs one key exchange with a connected Bluetooth device as a chain of states: onResponse stores
 * the digital key, registers a broadcast receiver and fires the first event, and each state's
 * callback writes the next message to the device. Broadcasts from the Bluetooth service drive the
 * machine forward: a descriptor write moves it to sending the first key tag, and data replies are
 * checked and turned into acknowledgement events. The shared ProtocolState session holds the
 * current state, the session id taken from the device's first reply and the final OperationReport.
 * The run ends either in handleProcessOk, which reports the outcome, or in resetState, which
 * reports failure 406. Both return the session to IDLE.
 */
package justin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import errors.BleException;
import logging.Logger;
import logging.LoggerFactory;
import keys.AuditTrail;
import keys.DigitalKey;
import result.ProcessResult;

/**
 * Handles Justin secure features.
 * It implements the complete communication flow with an external device that supports Justin technology.
 */
public final class JustinProcess extends BaseKeyHandler {

    /**
     * Shared by every callback and by the static handleProcessOk, which reaches it through the
     * process argument.
     */
    private final Logger logger = LoggerFactory.getLogger(JustinProcess.class);

    /**
     * Receives the final report through onResult, or a BleException through onFailure (codes 406,
     * 407, or the one mapped from the device's result code).
     */
    private final KeyCallback processCallback;

    /**
     * Built once in the constructor; it stays null only if createStateMachine is skipped, and then
     * setupCallbacks attaches nothing.
     */
    private StateMachine<ProtocolState> processChain;

    //This object holds all required data to complete the communication ongoing
    private ProtocolState session;

    /**
     * Handles the flow of the Justin process.
     *
     * @param context             Application context.
     * @param callback            Callback to return operation results.
     * @param justinBleService Required for bluetooth communications.
     */
    public JustinProcess(final Context context,
                         final JustinBleService justinBleService,
                         final KeyCallback callback,
                         final ProcessStatus justinProcessStatus) {
        // createStateMachine must run before setupCallbacks, because setupCallbacks attaches its
        // handlers only when processChain is already set.
        super(context, justinBleService, justinProcessStatus);
        processCallback = callback;
        createStateMachine();
        setupCallbacks();
        // The session is created after the callbacks are attached; this works because the
        // callbacks read it only when they fire, not when they are registered.
        session = new ProtocolState();
    }

    /**
     * Attaches one handler per state plus one for the disconnect event; every handler that cannot
     * continue fires disconnect instead of throwing, so a failure anywhere falls back to IDLE
     * through the disconnect handler.
     */
    private void setupCallbacks() {
        if (processChain != null) {
            // On entering ENABLE_INDICATION, indications are turned on so that the device's
            // replies arrive as ACTION_DATA_AVAILABLE broadcasts; the descriptor-write broadcast
            // then fires writeIddAndAt.
            processChain.onState(BleState.ENABLE_INDICATION, new ProcessCallback<ProtocolState>() {
                        @Override
                        public void onResult(final ProtocolState protocolState) {
                            logger.info(String.format("CALLBACK RANDOM NONCE READ: %s",
                                    protocolState != null ? protocolState.getSessionId() : null));

                            final List<BluetoothGattService> services = getBleService().getGattServices();
                            // Exactly one GATT service is accepted; zero services, more than one,
                            // or a null list all lead to disconnect.
                            if (services != null && services.size() == 1) {
                                final BluetoothGattService gattService = services.get(0);
                                BluetoothGattCharacteristic characteristic = gattService
                                        .getCharacteristic(UUID.fromString
                                                ("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
                                // A false result from setCharacteristicIndication means the
                                // replies could not be received, so the run is abandoned.
                                if (getBleService().setCharacteristicIndication(characteristic, true)) {
                                    logger.info("INDICATION SUCCESSFULLY ENABLED");
                                } else {
                                    logger.info("Impossible to enable indications, disconnecting...");
                                    if (protocolState != null) {
                                        protocolState.fire(ProcessEvent.disconnect);
                                    }
                                }
                            } else {
                                logger.info("GATT services not found, disconnecting...");
                                if (protocolState != null) {
                                    protocolState.fire(ProcessEvent.disconnect);
                                }
                            }
                        }
                    }
            ).onState(BleState.WRITE_IDD_AND_AT,
                    new ProcessCallback<ProtocolState>() {
                        // Sends the key tag selected by getOneCode as the first message; the reply
                        // to it must carry the session id used in the next step.
                        @Override
                        public void onResult(final ProtocolState protocolState) {
                            final List<BluetoothGattService> services = getBleService().getGattServices();
                            final TagId tagId = new TagId(OperationCodes.instance.getOneCode());
                            final TagList tags = getDigitalKey();
                            FileRecord tag = null;
                            // With no digital key, tag stays null and the else branch disconnects.
                            if (tags != null) {
                                tag = tags.getTag(tagId);
                            }
                            if (services != null && services.size() == 1 && tag != null) {
                                final BluetoothGattService gattService = services.get(0);
                                final BluetoothGattCharacteristic characteristic = gattService
                                        .getCharacteristic(UUID.fromString
                                                ("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));
                                // Byte.parseByte("02") yields 2, which FrameEncoder.encode places
                                // as the frame's leading type byte ahead of the tag's raw bytes.
                                characteristic.setValue(FrameEncoder.encode(
                                        Byte.parseByte("02"), tag.getRawData()));
                                if (!getBleService().writeCharacteristic(characteristic)) {
                                    if (protocolState != null) {
                                        protocolState.fire(ProcessEvent.disconnect);
                                    }
                                }
                                String stateDescription = null;
                                if (protocolState != null) {
                                    final Describable state = protocolState.getState();
                                    if (state != null) {
                                        stateDescription = state.describe();
                                    }
                                }
                                logger.info("WROTE IDD AND AT: " + stateDescription);
                            } else {
                                if (protocolState != null) {
                                    protocolState.fire(ProcessEvent.disconnect);
                                }
                            }
                        }
                    }
            ).onState(BleState.READ_RANDOM_NONCE,
                    protocolState -> queueWriteRandomSigned(protocolState)
            ).onState(BleState.WRITE_SIGNED_RANDOM,
                    new ProcessCallback<ProtocolState>() {
                        // Runs after the session id reply has been accepted, and sends the second
                        // key tag encrypted under that id.
                        @Override
                        public void onResult(final ProtocolState protocolState) {
                            logger.info("NOTIFICATION WROTE CALLBACK RECEIVED");
                            final List<BluetoothGattService> services = getBleService().getGattServices();
                            if (services != null
                                    && services.size() == 1
                                    && (protocolState != null ? protocolState.getSessionId() : null) != null) {
                                final BluetoothGattService gattService = services.get(0);
                                final BluetoothGattCharacteristic characteristic = gattService
                                        .getCharacteristic(UUID.fromString
                                                ("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));
                                final OperationCodes opCodes = OperationCodes.instance;
                                final TagId tagId = new TagId(opCodes.getTwoCode());
                                final TagList tags = getDigitalKey();
                                // If the key or the tag is missing, nothing is written and no
                                // event is fired, so the machine waits in WRITE_SIGNED_RANDOM
                                // until a broadcast or stop moves it.
                                if (tags != null) {
                                    final FileRecord tag = tags.getTag(tagId);
                                    if (tag != null) {
                                        //Encrypt the tag data in CBC mode, keyed with the session id
                                        final byte[] rawData = tag.getRawData();
                                        // The key is the session id decoded from hex: a
                                        // 32-character id becomes 16 bytes, which is an AES-128
                                        // key length.
                                        final byte[] encryptedData = AesCipherUtil.Companion.encryptWithDefaults(
                                                AesCipherUtil.companion,
                                                HexStringsKt.hexToBytes(protocolState.getSessionId()),
                                                rawData,
                                                AesCipherUtil.getAllOnesBlock(),
                                                AesCipherUtil.CipherMode.CBC,
                                                null,
                                                16,
                                                null);

                                        // Type byte 4 frames the ciphertext in the same way that
                                        // type 2 framed the first tag.
                                        characteristic.setValue
                                                (FrameEncoder.encode(Byte.parseByte("04"), encryptedData));
                                        if (!getBleService().writeCharacteristic(characteristic)) {
                                            protocolState.fire(ProcessEvent.disconnect);
                                        }
                                        logger.info("ENCRYPTED RANDOM WROTE");
                                    }
                                }
                            } else {
                                if (protocolState != null) {
                                    protocolState.fire(ProcessEvent.disconnect);
                                }
                            }
                        }
                    }
            ).onState(BleState.PROCESS_OK,
                    protocolState -> handleProcessOk(JustinProcess.this, protocolState)
            ).onEvent(ProcessEvent.disconnect,
                    protocolState -> {
                        // resetState reports failure only if the state is not already IDLE, and
                        // the key is cleared afterwards so the failure callback can still receive
                        // it while the process is active.
                        resetState();
                        setDigitalKey(null);
                    }
            );
        }
    }

    /**
     * Fires writeRandomSigned on the same session whose state triggered the callback.
     */
    private static void queueWriteRandomSigned(final ProtocolState protocolState) {
        protocolState.fire(ProcessEvent.writeRandomSigned);
    }

    private void resetState() {
        // The IDLE check makes repeated calls harmless: a disconnect event followed by an
        // ACTION_GATT_DISCONNECTED broadcast reports failure 406 only once, and a run already
        // finished by handleProcessOk or stop reports nothing.
        if (session.getState() != BleState.IDLE) {
            session.setState(BleState.IDLE);
            unregisterReceiverSafely();
            processCallback.onFailure(
                    new BleException(406),
                    isActive() ? getDigitalKey() : null);
        }
    }

    /**
     * Each chain lists the transitions out of the state named by the enclosing to call: IDLE goes
     * to ENABLE_INDICATION, then WRITE_IDD_AND_AT, then WRITE_SIGNED_RANDOM, then PROCESS_OK.
     * Every level accepts disconnect back to IDLE, and WRITE_SIGNED_RANDOM also accepts
     * unexpectedResponse back to IDLE.
     */
    private void createStateMachine() {
        if (processChain == null) {
            final StateMachineBuilder<ProtocolState> builder
                    = StateMachineBuilder.create(BleState.IDLE);
            processChain = builder.withTransitions(
                    builder.on(ProcessEvent.enableIndication)
                            .to(BleState.ENABLE_INDICATION)
                            .chain(
                                    builder.on(ProcessEvent.writeIddAndAt)
                                            .to(BleState.WRITE_IDD_AND_AT)
                                            .chain(
                                                    builder.on(ProcessEvent.writeIddAndAtAck)
                                                            .to(BleState.WRITE_SIGNED_RANDOM)
                                                            .chain(
                                                                    builder.on(ProcessEvent.writeRandomSignedAck)
                                                                            .to(BleState.PROCESS_OK)
                                                                            .chain(
                                                                                    builder.on(ProcessEvent.disconnect)
                                                                                            .to(BleState.IDLE)
                                                                            ),
                                                                    builder.on(ProcessEvent.unexpectedResponse)
                                                                            .to(BleState.IDLE),
                                                                    builder.on(ProcessEvent.disconnect)
                                                                            .to(BleState.IDLE)
                                                            ),
                                                    builder.on(ProcessEvent.disconnect)
                                                            .to(BleState.IDLE)
                                            ),
                                    builder.on(ProcessEvent.disconnect)
                                            .to(BleState.IDLE)

                            )
            ).build(new ActionHandler());
        }
    }

    /**
     * Creates a new BroadcastReceiver used to handle events received during the process
     * Registers it in the context.
     *
     */
    private void registerReceiver() {
        // The receiver is created once and reused by later runs; only the registration at the end
        // is repeated on each call.
        if (getReceiver() == null) {
            setReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    //If the Gatt is NULL, the app is not connected to any device
                    if (!getProcessStatus().isConnected()) {
                        // When the process status is not connected, every broadcast, including a
                        // connect broadcast, is answered with failure 407 and no key, and the
                        // intent is not handled.
                        processCallback.onFailure(new BleException(407), null);
                    } else {
                        String intentAction = intent.getAction();
                        if (intentAction != null) {
                            // Read when the broadcast arrives, so it is the session prepared by
                            // the latest onResponse.
                            final ProtocolState protocolState = JustinProcess.this.session;
                            switch (intentAction) {
                                case "com.saltosystems.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR":
                                    logger.info("ACTION_GATT_WROTE_DESCRIPTOR received");
                                    // This broadcast is the completion of the indication setup
                                    // started in ENABLE_INDICATION.
                                    protocolState.fire(ProcessEvent.writeIddAndAt);
                                    break;
                                case "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE":
                                    final String data = intent
                                            .getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA");
                                    logger.info("ACTION_DATA_AVAILABLE: " + data
                                            + " when " + protocolState.getState());
                                    final Describable state = protocolState.getState();
                                    // A reply is interpreted by the current state; in any other
                                    // state the data is only logged.
                                    if (state == BleState.WRITE_IDD_AND_AT) {
                                        // A valid reply is 34 hex characters starting with "03",
                                        // and the remaining 32 characters become the session id,
                                        // for example "03" followed by 32 hex digits gives a
                                        // 16-byte key.
                                        if (data != null
                                                && data.length() == 34
                                                && data.substring(0, 2).equals("03")) {
                                            session.setSessionId(data.substring(2));
                                            protocolState.fire(ProcessEvent.writeIddAndAtAck);
                                        } else {
                                            protocolState.fire(ProcessEvent.unexpectedResponse);
                                        }
                                    } else if (state == BleState.WRITE_SIGNED_RANDOM) {
                                        // The id is copied before it is cleared, so the reply is
                                        // parsed with it while the session no longer holds it
                                        // afterwards.
                                        final String sessionId = session.getSessionId();
                                        session.setSessionId(null);
                                        // The reply must be at least "05" plus two hex digits; for
                                        // example "05A1" gives the result code byte 0xA1 with no
                                        // payload.
                                        if (data == null || data.isEmpty() || data.length() < 4 || !data.substring(0, 2).equals("05")) {
                                            protocolState.fire(ProcessEvent.disconnect);
                                            break;
                                        }
                                        final String keyHex = data.substring(2, 4);
                                        final Byte resultCodeOrNull = HexStringsKt.isHexString(keyHex) ? HexStringsKt.hexToByte(keyHex) : null;
                                        if (resultCodeOrNull == null) {
                                            protocolState.fire(ProcessEvent.disconnect);
                                            break;
                                        }
                                        final List<Tlv> tlvPayload = new ArrayList<Tlv>();
                                        byte[] encodedPayload = null;
                                        try {
                                            // Payload frames start at index 4 and are decoded only
                                            // when at least one more byte (two hex characters)
                                            // follows the result code.
                                            if (data.length() >= 6) {
                                                for (final Tlv tlv : FrameCodecKt.decodeFrames(
                                                        HexStringsKt.hexToBytes(data.substring(4)), 0, 0)) {
                                                    // A TLV is kept only if its tag is 1, its length is
                                                    // 16 and the session id has at least 26 characters;
                                                    // the first 26 characters give 13 bytes stored as
                                                    // tag 2 beside it.
                                                    if (tlv.getTag() == 0x01L && (sessionId != null ? sessionId.length() : 0) >= 26 && tlv.getLength() == 16) {
                                                        final byte[] sessionIdBytes = HexStringsKt.hexToBytes(sessionId.substring(0, 26));
                                                        final Tlv keyTlv = new Tlv(0x02L, sessionIdBytes);
                                                        tlvPayload.add(tlv);
                                                        tlvPayload.add(keyTlv);
                                                        // Re-encoded after each match, so the payload holds
                                                        // every qualifying TLV found so far along with its
                                                        // key entry.
                                                        encodedPayload = new TlvCodec().encodeAll(tlvPayload);
                                                    }
                                                }
                                            }
                                        } catch (final Exception e) {
                                            // A decoding error is logged and not rethrown; the
                                            // report then contains whatever was encoded before the
                                            // error, or just the result code.
                                            logger.warn("Error parsing audits: " + e.getLocalizedMessage());
                                        }
                                        // Without a qualifying TLV the report is the single result
                                        // code byte; otherwise the result code frames the encoded
                                        // TLVs.
                                        session.setSession(
                                                new OperationReport(encodedPayload == null
                                                        ? new byte[]{resultCodeOrNull}
                                                        : FrameEncoder.encode(resultCodeOrNull, encodedPayload)));
                                        protocolState.fire(ProcessEvent.writeRandomSignedAck);
                                    }
                                    break;
                                case "com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED":
                                    // Clears the active flag, which decides whether resetState
                                    // passes the digital key to onFailure.
                                    setBusy(false);
                                    logger.info("ACTION_DATA_WRITE_FINISHED");
                                    break;
                                case "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED":
                                    logger.info("ACTION_GATT_DISCONNECTED received");
                                    // The status is marked disconnected first so that later
                                    // broadcasts fail with 407, and resetState then reports 406 if
                                    // the run was still in progress.
                                    getProcessStatus().setConnected(false);
                                    setBusy(false);
                                    resetState();
                                    break;
                                case "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED":
                                    getProcessStatus().setConnected(true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            });
        }
        // Registration happens on every call; onResponse unregisters the previous registration
        // first, so the receiver is not registered twice.
        ReceiverCompat.registerReceiver(getContext(), getReceiver(),
                ProtocolFactory.INSTANCE.createIntentFilter());
    }

    /**
     * Static, so it reaches instance state only through the process argument captured by the
     * PROCESS_OK handler.
     */
    private static void handleProcessOk(
            final JustinProcess process,
            final ProtocolState protocolState) {
        //Notify caller with ProcessResult
        process.logger.info("ENTER PROCESS_OK");
        final OperationReport report = protocolState.getSession();
        ProcessResult.Outcome auditResult;
        // A missing report, a missing audit trail, or a result code that fromCode does not
        // recognize all become UNKNOWN_RESULT.
        if (report != null) {
            final AuditTrail auditTrail = report.toAuditTrail();
            if (auditTrail != null) {
                auditResult = ProcessResult.Companion.fromCode(auditTrail.getResultCode());
                if (auditResult == null) {
                    auditResult = ProcessResult.Outcome.UNKNOWN_RESULT;
                }
            } else {
                auditResult = ProcessResult.Outcome.UNKNOWN_RESULT;
            }
        } else {
            auditResult = ProcessResult.Outcome.UNKNOWN_RESULT;
        }
        // ACCEPTED and REJECTED both count as a completed exchange and go to onResult; any other
        // outcome goes to onFailure with the error mapped from the raw code, which may be null.
        if (auditResult == ProcessResult.Outcome.ACCEPTED || auditResult == ProcessResult.Outcome.REJECTED) {
            process.processCallback.onResult(protocolState.getSession());
        } else {
            final OperationReport failedReport = protocolState.getSession();
            final AuditTrail failedAuditTrail = failedReport != null ? failedReport.toAuditTrail() : null;
            final Integer resultCode = failedAuditTrail != null ? failedAuditTrail.getResultCode() : null;
            process.processCallback.onFailure(ErrorCodes.INSTANCE.fromCode(resultCode), null);
        }
        // The cleanup order leaves the state at IDLE before a disconnect can arrive, so resetState
        // will not add a 406 failure after this result.
        process.unregisterReceiverSafely();
        process.getProcessStatus().setRunning(false);
        process.session.setState(BleState.IDLE);
        process.setDigitalKey(null);
    }

    //***** GETTERS & SETTERS *****//

    /**
     * Marks the bluetooth process as busy while a communication is ongoing.
     *
     * @param b whether a communication is ongoing.
     */
    private void setBusy(final boolean b) {
        // Busy and active are the same flag here, set by onResponse and cleared by write-finished
        // and disconnect broadcasts.
        setActive(b);
    }

    @Override
    public void onResponse(final DigitalKey response) {
        //Initialize status
        setDigitalKey(response);
        setActive(true);

        // Unregisters any receiver left from an earlier run before registering again, so the new
        // run receives each broadcast once.
        unregisterReceiverSafely();
        registerReceiver();
        // Clears the previous session before starting, and the state is forced to IDLE because the
        // first transition, enableIndication, starts from IDLE.
        session.reset();
        session.setState(BleState.IDLE);
        if (processChain != null) {
            processChain.start(session);
        }
        // Fired even when processChain is null, in which case no handler runs.
        session.fire(ProcessEvent.enableIndication);
    }

    /**
     * Stops the process and resets the protocol state.
     */
    @Override
    public void stop() {
        // Setting IDLE after super.stop means a later disconnect broadcast finds the state IDLE
        // and reports no 406 failure.
        super.stop();
        session.setState(BleState.IDLE);
    }
}
