/*
 * Runs one digital-key exchange with a device over Bluetooth Low Energy. onResponse stores the
 * key, creates a JustinStack that uses this object as both its record codec and its key source,
 * registers a broadcast receiver and turns on indications for a characteristic of the first GATT
 * service. The receiver passes each hex payload to processReceivedHex, which feeds it to the stack
 * and writes the stack's reply back to the device; connection and write broadcasts update status
 * flags. A disconnect, a processing failure or stop while running ends in reset, which drops the
 * stack and receiver, reports the outcome through notifyKeyReady and clears the running and
 * connected flags.
 */
package justin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.util.List;
import java.util.UUID;

import errors.BleException;
import keys.AuditTrail;
import keys.DigitalKey;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import logging.Logger;
import logging.LoggerFactory;
import result.ProcessResult;

/**
 * Executes the JustinMobile flow.
 *
 * @constructor          Creates a new instance.
 * @property context [Context] needed for broadcasts.
 * @property justinBleService [JustinBleService] needed for Bluetooth Low Energy communications.
 * @property processCallback Required to notify of the operation status.
 * @property justinProcessStatus tracks status of the flow.
 */
public final class StackCoordinator extends BaseKeyHandler implements RecordCodec, DigitalKeySource {
    /**
     * Receives every outcome: onResult or onFailure from notifyKeyReady, and error 407 from the
     * receiver when a broadcast arrives after the run has stopped.
     */
    private final KeyCallback callback;
    private final Logger logger;
    /**
     * Null until onResponse creates it and null again after reset, so hex data arriving outside
     * that window is rejected by processReceivedHex.
     */
    private JustinStack stack;
    /**
     * Written through setErrorCode and reported by notifyKeyReady when the result tag holds no
     * data; 400 is set at construction, 412 for a stack version error, 413 for other failures.
     */
    private int errorCode;

    /**
     * @constructor          Creates a new instance.
     * @property context [Context] needed for broadcasts.
     * @property justinBleService [JustinBleService] needed for Bluetooth Low Energy communications.
     * @property processCallback Required to notify of the operation status.
     * @property justinProcessStatus tracks status of the flow.
     */
    public StackCoordinator(
        final Context context,
        final JustinBleService justinBleService,
        final KeyCallback processCallback,
        final ProcessStatus justinProcessStatus
    ) {
        // The superclass receives the arguments before the null checks below run, because the
        // super call must come first.
        super(context, justinBleService, justinProcessStatus);
        Intrinsics.checkNotNullParameter(context, "context");

        Intrinsics.checkNotNullParameter(justinBleService, "justinBleService");

        Intrinsics.checkNotNullParameter(processCallback, "processCallback");

        Intrinsics.checkNotNullParameter(justinProcessStatus, "justinProcessStatus");

        this.callback = processCallback;
        this.logger = LoggerFactory.getLogger(StackCoordinator.class);
        setErrorCode(400);
    }

    /**
     * Every path either writes the stack's reply and returns, or ends in reset. A JustinException
     * sets 412 and returns early. A ProtocolException or any other exception falls through to the
     * 413 code at the end.
     */
    private void processReceivedHex(String hex) {
        try {
            if (stack == null) {
                throw new ProtocolException("StackCoordinator error: NO stack initialized");
            }

            if (!HexStringsKt.isHexString(hex)) {
                throw new ProtocolException("StackCoordinator error: Received non-hex data!");
            }
            // Process hex data
            JustinStack myStack = stack;
            Intrinsics.checkNotNull(myStack);
            // The stack turns the decoded bytes into the reply that is written back below.
            byte[] response = myStack.process(HexStringsKt.hexToBytes(hex));

            // Send response back
            List<BluetoothGattService> myServices = getBleService().getGattServices();
            // Exactly one GATT service must be present; a null list, an empty list or two or more
            // services throw, and the run ends with 413.
            boolean isWrongNumberOfServices = myServices == null || myServices.size() != 1;
            if (isWrongNumberOfServices) {
                throw new Exception("Gatt service not found");
            }

            BluetoothGattService saltoService = myServices.get(0);
            BluetoothGattCharacteristic saltoBleCharacteristic =
                saltoService.getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));
            // The value is set on the characteristic first because writeCharacteristic sends
            // whatever value the characteristic currently holds.
            saltoBleCharacteristic.setValue(response);
            JustinBleService service = getBleService();
            Intrinsics.checkNotNullExpressionValue(saltoBleCharacteristic, "saltoBleCharacteristic");
            // A refused write becomes a ProtocolException, so it is logged and the run ends with
            // 413 through the shared tail below.
            if (!service.writeCharacteristic(saltoBleCharacteristic)) {
                throw new ProtocolException("StackCoordinator error: Couldn't write Bluetooth Low Energy characteristic");
            }
            return;
        } catch (ProtocolException e) {
            logger.error("Unrecoverable stack error: " + e.getLocalizedMessage());
        } catch (JustinException e) {
            logger.error("Unknown stack version identified");
            setErrorCode(412);
            reset();
            return;
        } catch (Exception e) {
            logger.error("Unknown Bluetooth Low Energy error");
        }
        // Reached only from the ProtocolException and generic Exception handlers; the
        // JustinException path has already set 412 and returned.
        setErrorCode(413);
        reset();
    }

    /**
     * Enables indications on a characteristic of the first listed service; unlike
     * processReceivedHex, it does not require exactly one service.
     */
    private void subscribeIndication() {
        List<BluetoothGattService> myServices = getBleService().getGattServices();
        // An empty list returns quietly, but a null list is not covered by this test and stops at
        // the checkNotNull below with an exception.
        boolean isEmpty = myServices != null && myServices.isEmpty();

        if (isEmpty) {
            return;
        }

        Intrinsics.checkNotNull(myServices);
        BluetoothGattService saltoService = myServices.get(0);
        BluetoothGattCharacteristic saltoCharacteristicIndicationResult =
            saltoService.getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
        JustinBleService service = getBleService();
        Intrinsics.checkNotNullExpressionValue(saltoCharacteristicIndicationResult, "saltoCharacteristicIndicationResult");
        service.setCharacteristicIndication(saltoCharacteristicIndicationResult, true);
    }

    /**
     * The stack is dropped first so that late data is rejected. The receiver is unregistered
     * before the outcome is reported, so no further broadcasts are handled. The status flags are
     * cleared last, after notifyKeyReady has run.
     */
    private void reset() {
        stack = null;

        unregisterReceiverSafely();
        notifyKeyReady();

        ProcessStatus processStatus = getProcessStatus();
        processStatus.setConnected(false);
        processStatus.setRunning(false);
    }



    /**
     * An existing receiver is reused; otherwise a new one is created. Registration happens on
     * every call, which is why onResponse unregisters before calling this.
     */
    private void registerGattReceiver() {
        if (getReceiver() == null) {
            setReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Intrinsics.checkNotNullParameter(context, "context");
                    Intrinsics.checkNotNullParameter(intent, "intent");

                    // Once the run is no longer marked running, each broadcast reports error 407
                    // and its action is ignored.
                    if (!getProcessStatus().isRunning()) {
                        callback.onFailure(new BleException(407), null);
                        return;
                    }
                    final String action = intent.getAction();
                    if (action != null) {
                        switch (action) {
                            case "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE": {
                                String hexString =
                                    intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA");
                                if (hexString == null) {
                                    // This exception is thrown inside onReceive itself, outside
                                    // the error handling of processReceivedHex, so no error code
                                    // is set and reset does not run.
                                    throw new ProtocolException("StackCoordinator error: Received null data!");
                                }
                                logger.debug("Data received");
                                logger.debug("ACTION_DATA_AVAILABLE: " + hexString);
                                processReceivedHex(hexString);
                                return;
                            }
                            case "com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED":
                                logger.debug("Data correctly written");
                                // Clears the active flag that onResponse set when the exchange
                                // began.
                                setActive(false);
                                break;

                            case "com.saltosystems.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR":
                                logger.debug("Descriptor write received");
                                return;

                            case "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED":
                                logger.debug("ACTION_GATT_DISCONNECTED received");
                                // A dropped connection ends the run, and reset reports the outcome
                                // stored in the key so far.
                                reset();
                                break;
                            case "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED":
                                logger.debug("ACTION_GATT_CONNECTED received");
                                // Marks the link as up; actions not listed in this switch are
                                // ignored.
                                getProcessStatus().setConnected(true);
                                return;
                        }
                    }
                }
            });
        }

        ReceiverCompat.registerReceiver(getContext(), getReceiver(), ProtocolFactory.INSTANCE.createIntentFilter());
    }

    /**
     * Decodes the stored key.
     * @param data [ByteArray] containing the key.
     */
    @Override
    public Pair<DigitalKey, Boolean> decode(byte[] data) {
        Intrinsics.checkNotNullParameter(data, "data");
        // Throws for every input, so this coordinator can never decode a stored key.
        throw new UnsupportedOperationException("This version only supports non RW keys");
    }

    /**
     * Stores the [DigitalKey] on response.
     * @param digitalKey [DigitalKey]
     */
    @Override
    public void onResponse(DigitalKey digitalKey) {
        Intrinsics.checkNotNullParameter(digitalKey, "digitalKey");
        // The key is stored before the stack is built, because getRecord returns it to the stack,
        // which receives this object as its key source.
        setDigitalKey(digitalKey);
        setActive(true);
        stack = new JustinStack(this, this);

        // Clears any earlier registration so the fresh one below is the only one.
        unregisterReceiverSafely();
        registerGattReceiver();
        subscribeIndication();
    }

    /**
     * Gets the stored [DigitalKey].
     */
    @Override
    public DigitalKey getRecord() {
        return getDigitalKey();
    }

    /**
     * Stops all operations.
     */
    @Override
    public void stop() {
        super.stop();

        // reset runs only while the run is marked running, and reset clears that flag. A second
        // stop, or a stop after a disconnect, therefore reports nothing again.
        if (getProcessStatus().isRunning()) {
            reset();
        }
    }

    /**
     * Reports the operation result stored in the [DigitalKey] to the callback.
     */
    public void notifyKeyReady() {
        // The outcome is read from the key's tag built from getElevenCode(). A missing key or a
        // missing tag fails the checkNotNull below with an exception.
        TagList tagList = getDigitalKey();

        FileRecord fileRecord = null;
        if (tagList != null) {
            TagId tagId = new TagId(
                OperationCodes.instance.getElevenCode()
            );

            fileRecord = tagList.getTag(tagId);
        }
        Intrinsics.checkNotNull(fileRecord);
        byte[] rawData = fileRecord.getRawData();
        // The lock wrote no result: report the stored error code
        if (rawData.length == 0) {
            callback.onFailure(ErrorCodes.INSTANCE.fromCode(errorCode), null);
            return;
        }
        // The raw tag bytes become a report whose audit trail result code selects the outcome.
        OperationReport report = new OperationReport(rawData);

        AuditTrail auditTrail = report.toAuditTrail();

        ProcessResult.Outcome result = ProcessResult.Companion.fromCode(auditTrail.getResultCode());

        ProcessResult.Outcome noCountResult = ProcessResult.Outcome.ACCEPTED;
        // ACCEPTED and REJECTED both count as a completed exchange and go to onResult; any other
        // outcome becomes onFailure with an error built from the same result code.
        if (result == noCountResult || result == ProcessResult.Outcome.REJECTED) {
            callback.onResult(report);
        } else {
            callback.onFailure(ErrorCodes.INSTANCE.fromCode(auditTrail.getResultCode()), null);
        }
    }

    /**
     * Error variable to send elsewhere
     * @param errorCode error code got when the SDK fails.
     */
    public void setErrorCode(int errorCode) {
        // Overwrites any earlier value; only the last code set before notifyKeyReady runs is
        // reported.
        this.errorCode = errorCode;
    }

}
