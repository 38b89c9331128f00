package justin.ble;

/**
 * The protocol stack a reader selects, told by the hex that ends the selected AID.
 */
public enum Connection {
    /**
     * The selected AID ends with these four hex digits (two bytes) when this stack is chosen.
     */
    STACK_0100("0100"),
    STACK_0200("0200"),
    STACK_UNKNOWN("");

    private final String stackAid;

    Connection(String stackAid) {
        this.stackAid = stackAid;
    }

    /**
     * The hex that ends the selected AID, empty for an unknown stack.
     */
    public String getStackAid() {
        return stackAid;
    }
}
