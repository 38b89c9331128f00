package justin.ble;

/**
 * Marks what a protocol layer gets its digital key from.
 */
public interface DigitalKeySource {
}
