package model;

/**
 * What the app is asked a key for: the key id and, for the second protocol versions, the device id.
 */
public class DigitalKeyRetrieveParams {
    private final String keyId;
    /**
     * Null when only the key id was given.
     */
    private final String deviceId;

    /**
     * For first-version keys, which carry no device id.
     */
    public DigitalKeyRetrieveParams(String keyId) {
        this(keyId, null);
    }

    public DigitalKeyRetrieveParams(String keyId, String deviceId) {
        this.keyId = keyId;
        this.deviceId = deviceId;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
