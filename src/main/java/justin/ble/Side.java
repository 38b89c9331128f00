/*
 * Two-value enumeration of sides: LEFT and RIGHT only.
 */
package justin.ble;

public enum Side {
    LEFT,
    RIGHT
}
