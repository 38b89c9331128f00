package justin.ble;

import app.hce.HceManager;
import keys.DigitalKey;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import logging.Logger;
import logging.LoggerFactory;
import model.DigitalKeyRetrieveParams;
import result.ProcessResult;

import java.util.Objects;

// HceStackCoordinator is used for pulling together all the different
// layers
public class HceStackCoordinator implements RecordCodec, DigitalKeySource {
    /**
     * Holds the id of the last retrieved key, compared against the key's id again when the request
     * completes.
     */
    private String keyId;
    private DigitalKey key;
    private DigitalKeyRetrieveParams request;
    private final Connection stackVersion;
    private final DigitalKeyProvider keyRetriever;
    private int defaultErrorCode;
    private final Logger log;
    private JustinStack stack;

    public HceStackCoordinator(Connection stackVersion, DigitalKeyProvider keyRetriever) {
        this.stackVersion = stackVersion;
        this.keyRetriever = keyRetriever;
        // Used as the error code reported when the result tag carries no data;
        // setDefaultErrorCode replaces it.
        defaultErrorCode = 400;
        log = LoggerFactory.getLogger(HceStackCoordinator.class);
        log.info("Initializing HceStackCoordinator layer");

        // Based on the detected stack version, instantiate the correct stack
        switch (stackVersion) {
            // Both supported versions share one stack; any other version leaves the stack null, so
            // exchangeApdu throws until a stack exists.
            case STACK_0100:
            case STACK_0200:
                stack = new JustinStack(this, this);
                log.info("HceStackCoordinator booting JustIN Mobile Protocol v1");
                break;
            case STACK_UNKNOWN:
                log.error("HceStackCoordinator error: Unknown stack version");
                break;
            default:
                break;
        }

        log.info("HceStackCoordinator layer initialized");
    }

    // This is called after a valid key is retrieved.
    // Send the callback to provide information to the user
    private final void completeRequest() {
        DigitalKey current = this.key;
        if (current == null) {
            log.info("HceStackCoordinator error: Process completed prior to obtaining a key");
            return;
        }

        OperationCodes codes = OperationCodes.instance;
        // The result tag must be present before any callback is chosen; without it nothing is
        // reported.
        if (!current.hasTag(new TagId(codes.getElevenCode()))) {
            log.error("HceStackCoordinator error: Key doesn't contain no result nor audit data!");
            return;
        }

        // Prepare callback function
        KeyListener callback = HceManager.Companion.getResultListener();
        if (callback == null) {
            // We don't have user's callback thus we cannot continue
            log.error("HceStackCoordinator error: No user callback defined!");
            return;
        }

        // request is set by decode, so completing before a decode ends here without a callback.
        if (request == null) {
            log.error("HceStackCoordinator error: Unlocking failed prior to selecting a key!");
            return;
        }

        FileRecord targetObject = Objects.requireNonNull(this.key).getTag(new TagId(codes.getElevenCode()));
        String savedKeyId = Objects.requireNonNull(this.keyId);
        String currentKeyId = Objects.requireNonNull(this.key).getId();

        // onResult is sent only to HceCallback listeners, and only when the saved id differs from
        // the current key's id ignoring case.
        if (!savedKeyId.equalsIgnoreCase(currentKeyId) && callback instanceof HceCallback) {
            ((HceCallback) callback).onResult(Objects.requireNonNull(this.key), Objects.requireNonNull(request));
        }

        byte[] tagData;
        // A missing tag, null data or empty data all fall through to the default error code.
        if (targetObject != null && (tagData = targetObject.getRawData()) != null && tagData.length != 0) {
            OperationReport report = new OperationReport(targetObject.getRawData());
            int status = report.toAuditTrail().getResultCode();
            ProcessResult.Outcome code = ProcessResult.Companion.fromCode(status);

            // Only ACCEPTED and REJECTED count as audit trails; every other status is reported as
            // an error built from the same status.
            if (code == ProcessResult.Outcome.ACCEPTED || code == ProcessResult.Outcome.REJECTED) {
                callback.onKeyReceived(report.toAuditTrail());
                return;
            }
            callback.onError(ErrorCodes.INSTANCE.fromCode(report.toAuditTrail().getResultCode()));
            return;
        }

        // The result tag carries no data: report the default code
        callback.onError(ErrorCodes.INSTANCE.fromCode(defaultErrorCode));
    }

    @Override
    public Pair<DigitalKey, Boolean> decode(byte[] data) {
        // The leading byte is skipped before the key data is parsed
        DigitalKeyRetrieveParams keyInfo;
        try {
            DigitalKeyRetrieveParams parsed = null;
            switch (stackVersion) {
                case STACK_0100: {
                    // Drops the first byte of the input before decoding the key data.
                    byte[] nfcData = CollectionsKt.toByteArray(ArraysKt.drop(data, 1));
                    String lockerId = new KeyData(nfcData, ProtocolVersion.VERSION_NFC_1).getKeyId();
                    parsed = new DigitalKeyRetrieveParams(lockerId);
                    break;
                }
                case STACK_0200: {
                    byte[] nfcData = CollectionsKt.toByteArray(ArraysKt.drop(data, 1));
                    KeyData keyData = new KeyData(nfcData, ProtocolVersion.VERSION_NFC_2);
                    String lockerId = keyData.getKeyId();
                    String deviceId = keyData.getDeviceId();
                    parsed = new DigitalKeyRetrieveParams(lockerId, deviceId);
                    break;
                }
                default:
                    break;
            }
            keyInfo = parsed;
        } catch (Throwable e) {
            throw new UnsupportedOperationException("Cannot parse key data: " + e.getMessage(), e);
        }

        // Save it for the completion callback
        request = keyInfo;
        DigitalKey retrieved;
        try {
            retrieved = keyRetriever.retrieveKey(Objects.requireNonNull(keyInfo));
        } catch (Throwable e) {
            throw new ProtocolException("Cannot retrieve Key: " + e, e);
        }
        this.key = retrieved;
        // And save the keyId for comparison in a callback
        this.keyId = Objects.requireNonNull(retrieved).getId();

        // The result pairs the key with whether the manager is enabled at decode time.
        boolean enabled = HceManager.Companion.isEnabled();
        return new Pair<>(Objects.requireNonNull(this.key), enabled);
    }

    public void onKeyReady() {
        completeRequest();
    }

    // Sets the code reported when the result tag has no data
    public void setDefaultErrorCode(int code) {
        this.defaultErrorCode = code;
    }

    // Passes the input to the active stack and returns its response
    public byte[] exchangeApdu(byte[] input) {
        JustinStack current = this.stack;
        if (current != null) {
            byte[] response = current.process(input);
            // A null response from the stack is treated the same as having no stack.
            if (response != null) {
                return response;
            }
        }
        throw new ProtocolException("HceStackCoordinator error: NO stack initialized");
    }

    // Releases the stack
    public void releaseStack() {
        stack = null;
    }

    // Not supported by this version
    @Override
    public DigitalKey getRecord() {
        throw new UnsupportedOperationException("This version only supports rw keys");
    }
}
