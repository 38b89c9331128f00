/*
 * Single-method contract for objects that return a text description.
 */
package justin.ble;

public interface Describable {
    String describe();
}
