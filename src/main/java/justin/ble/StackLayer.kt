package justin.ble

/**
 * A layer of the card emulation stack: it takes each command packet and gives the response.
 */
interface StackLayer {

    /**
     * Processes one command packet and returns the response packet.
     */
    fun processInput(input: ByteArray): ByteArray

    /**
     * Releases the layers below and returns to the initial state.
     */
    fun cleanUp()

    /**
     * Sets the expected length value passed to the layers below.
     */
    fun setExpectedLength(le: Int)

    /**
     * Ends the session, reporting its result.
     */
    fun reset()
}
