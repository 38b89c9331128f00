package justin.ble

import app.hce.HceManager
import logging.Logger
import logging.LoggerFactory

/**
 * <p>Implementation of ISO-7816-4 APDU exchange.</p>
 *
 * <p>ISO-7816-4 is an upper-layer protocol which enforces exchange of command and response packets. A command
 * packet may be sent over multiple request packets, which shall be all answered with a singular data-less packet.
 * Once the command is complete, the response is sent in packets that are as long as expected by the reader, up to
 * 196 bytes each, and the reader asks for the rest of the response until it has been fully sent.</p>
 *
 * <p>An example of exchange would be the following:</p>
 *
 * <pre>
 *     Reader to terminal: MULTI_REQ (CLA 0x10, INS 0xC2) - Payload              => 0x9000
 *     Reader to terminal: MULTI_REQ (CLA 0x10, INS 0xC2) - Payload              => 0x9000
 *     Reader to terminal: SIMPLE_REQ (CLA 0x00) - Payload - Le                  => Chunk + 0x61XX
 *     Reader to terminal: GET_RESP (CLA 0x00, INS 0xC0)                         => Chunk + 0x61XX
 *     Reader to terminal: GET_RESP (CLA 0x00, INS 0xC0)                         => Last chunk + 0x9000
 * </pre>
 *
 * <p>The status word 0x61 is returned when the input data has been fully received but more data has to be
 * returned. Its SW2 byte holds the remaining response size, or 0xFF when that size exceeds 255 bytes. The last
 * packet of the response is followed by the status word 0x9000.</p>
 */
open class Iso7816Layer(connection: Connection?) : StackLayer {

    // The maximum length of a response chunk.
    private val maxLength = 196

    // Constants.
    private val extendedLe = (0xFF).toByte()
    /**
     * The largest remainder that SW2 can state exactly.
     */
    private val maxShortLe = 0xFF

    // The CLAs we'll be working with.
    private val simpleCla = (0x00).toByte()
    private val multiCla = (0x10).toByte()

    // The INSs we'll be working with.
    private val multiIns = (0xC2).toByte()
    private val getRespIns = (0xC0).toByte()

    // Current state machine.
    private lateinit var stateMachine: StateMachineImpl

    // The lower layer.
    private val lowerLayer: HceStackCoordinator

    // Logger.
    private val log: Logger = LoggerFactory.getLogger(Iso7816Layer::class.java)

    // Needed information for the pending response and the currently incoming request.
    private var responseLength: Int = -1
    /**
     * This holds the part of the response not yet sent while in MULTI_SEND.
     */
    private var pendingResponse: ByteArray? = null
    private var pendingData: ByteArray? = null
    /**
     * This is set from the first MULTI_REQ until the closing SIMPLE_REQ merges it into
     * pendingData.
     */
    private var multiReqBuffer: ByteArray? = null

    /**
     * The provider is read once, when the layer is constructed.
     */
    private val keyProvider: DigitalKeyProvider? = HceManager.getKeyRetrieveListener()

    /**
     * Classifies the packet into each of the possible known types.
     *
     * @param data The packet to classify.
     * @return The packet type, or throws an exception if it's an invalid command packet.
     */
    private fun classifyPacket(data: ByteArray): PacketType {
        // Classifies the packet.
        if (data.size < 5) {
            // Five bytes covers CLA, INS, P1, P2 and the Lc or Le byte, which every branch below
            // reads at index 4.
            throw ProtocolException("Invalid ISO-7816-4 packet length")
        }

        // Determine the type by the CLA byte.
        return when {
            data[0] == simpleCla -> {
                if (data[1] == getRespIns) {
                    // First, P1 and P2 must be zero, and the Le must be at least 1.
                    if (data[2] != (0x00).toByte()) {
                        throw ProtocolException("Invalid ISO-7816-4 GET_REST P1 byte")
                    }
                    if (data[3] != (0x00).toByte()) {
                        throw ProtocolException("Invalid ISO-7816-4 GET_REST P2 byte")
                    }
                    // An Le of zero is rejected, so a GET_RESP always asks for at least one byte.
                    if (data[4].toUByte().toInt() < 1) {
                        throw ProtocolException("Invalid ISO-7816-4 GET_REST Le byte")
                    }

                    // Return that it's a GET_RESP instruction.
                    return PacketType.GET_RESP
                } else {
                    // First, the Lc must be at least 1.
                    val lc = data[4].toUByte().toInt()
                    if (lc < 1) {
                        throw ProtocolException("Invalid ISO-7816-4 SIMPLE_REQ Lc byte")
                    }

                    // Check the length again.
                    if (data.size != (5 + 1 + lc)) {
                        throw ProtocolException("Unknown ISO-7816-4 command")
                    }

                    // Return that it's a SIMPLE_REQ instruction.
                    return PacketType.SIMPLE_REQ
                }
            }

            data[0] == multiCla -> {
                // Must have the MULTI_REQ instruction, and the P1 and P2 to zero as well.
                if (data[1] != multiIns) {
                    throw ProtocolException("Invalid ISO-7816-4 MULTI_REQ INS byte")
                }
                if (data[2] != (0x00).toByte()) {
                    throw ProtocolException("Invalid ISO-7816-4 MULTI_REQ P1 byte")
                }
                if (data[3] != (0x00).toByte()) {
                    throw ProtocolException("Invalid ISO-7816-4 MULTI_REQ P2 byte")
                }

                // Check the Lc.
                val lc = data[4].toUByte().toInt()
                if (lc < 1) {
                    throw ProtocolException("Invalid ISO-7816-4 MULTI_REQ Lc byte")
                }

                // Check the packet size again.
                if (data.size != (5 + lc)) {
                    throw ProtocolException("Invalid ISO-7816-4 MULTI_REQ packet length")
                }

                // Return that it's a MULTI_REQ instruction.
                return PacketType.MULTI_REQ
            }

            // If it's none of them, that's it.
            else -> {
                throw ProtocolException("Invalid ISO-7816-4 packet")
            }
        }
    }

    /**
     * Appends the "more data available" status word (0x61) to a response chunk.
     *
     * @param response The response chunk.
     * @param length The length of the response data still pending.
     * @return The valid APDU response.
     */
    private fun appendResponseStatus(response: ByteArray, length: Int): ByteArray {
        // First, the return byte array.
        val status = byteArrayOf((0x61).toByte(), (if (length > maxShortLe) extendedLe.toInt() else length).toByte())
        val apdu = ByteArray(response.size + 2)
        System.arraycopy(response, 0, apdu, 0, response.size)
        System.arraycopy(status, 0, apdu, response.size, 2)
        return apdu
    }

    /**
     * Returns the success status.
     *
     * @return The success status.
     */
    private fun successStatus(): ByteArray {
        // This status word carries no data, which is how each MULTI_REQ chunk is acknowledged.
        return byteArrayOf((0x90).toByte(), 0)
    }

    /**
     * Returns the SW_BUSY status word.
     *
     * @return The busy status word.
     */
    private fun getBusyStatus(): ByteArray {
        // SW_BUSY is 0x6F00, the answer to every error and the default result.
        return byteArrayOf((0x6f).toByte(), (0x00).toByte())
    }

    /**
     * Appends the success status word to the response.
     *
     * @param response The response data.
     */
    private fun appendSuccess(response: ByteArray): ByteArray {
        val status = byteArrayOf((0x90).toByte(), 0)
        val apdu = ByteArray(response.size + 2)
        System.arraycopy(response, 0, apdu, 0, response.size)
        System.arraycopy(status, 0, apdu, response.size, 2)
        return apdu
    }

    /**
     * Extracts the data out of the input.
     *
     * @param data The input data to extract the data out of.
     * @return The extracted data.
     */
    private fun extractData(data: ByteArray): ByteArray {
        if (data.size < (5 + 1)) {
            throw ProtocolException("Trying to extract data but it's not long enough to have data!")
        }
        val length = data[4].toUByte().toInt()
        if (length < 1) {
            throw ProtocolException("Trying to extract data but size is invalid!")
        }
        val pending = ByteArray(length)
        // The data starts after the five-byte header and spans Lc bytes.
        System.arraycopy(data, 5, pending, 0, pending.size)
        return pending
    }

    /**
     * Resets the state machine and clears the buffered request and the pending response.
     */
    private fun resetState() {
        // The state is set directly, without going through an event transition, so a reset works
        // from any state.
        stateMachine.setState(LayerState.SELECTED)
        multiReqBuffer = null
        pendingResponse = null
        responseLength = -1
    }

    // Constructor.
    init {
        // Build the state machine and the lower layer.
        log.info("Initializing ISO-7816-4 layer")
        // This must run before resetState, which uses stateMachine.
        buildStateMachine()
        // A null connection or key provider throws here. The state machine is built first because
        // resetState below uses the lateinit stateMachine.
        lowerLayer = HceStackCoordinator(connection!!, keyProvider!!)
        resetState()
        log.info("ISO-7816-4 layer initialized")
    }

    /**
     * Overridden function.
     *
     * @see StackLayer#processInput(ByteArray)
     */
    @Suppress("UNCHECKED_CAST")
    override fun processInput(input: ByteArray): ByteArray {
        // By default, return busy.
        var result: ByteArray = getBusyStatus()

        // Set when a completed request must be handled again in the PROCESS state.
        var processAgain = false

        // Handle all
        do {
            // This is cleared at the start of every pass, so only a pass that asks for it again
            // keeps the loop going, and an exception always ends it.
            processAgain = false

            // Retrieve the current state.
            val currentState: LayerState = stateMachine.getState() as LayerState
            try {
                // Before doing anything, classify packets.
                val type = classifyPacket(input)
                when (currentState) {
                    LayerState.SELECTED -> {
                        log.info("ISO-7816-4 layer (SELECTED), treating data: " + ByteUtils.INSTANCE.toHexString(input))
                        when(type){
                            PacketType.SIMPLE_REQ -> {
                                log.info("ISO-7816-4 layer (SELECTED), got SIMPLE_REQ")

                                // Prepare the simple command first.
                                val le = input[input.size - 1].toUByte().toInt()
                                if (le < 1) {
                                    throw ProtocolException("Invalid Le size!")
                                }

                                // This is our intended maximum.
                                responseLength = minOf(le, maxLength)
                                pendingData = extractData(input)

                                // Move to PROCESS and handle the request in the next pass.
                                stateMachine.handle(LayerEvent.onSimpleReq)
                                // The loop runs again with the same input, now in the PROCESS
                                // state, which ignores the input and sends pendingData to the
                                // lower layer. This is set only after the state change succeeds,
                                // so a rejected event ends the loop.
                                processAgain = true
                            }

                            PacketType.MULTI_REQ -> {
                                log.info("ISO-7816-4 layer (SELECTED), got MULTI_REQ")

                                val lc = input[4].toUByte().toInt()
                                if (lc < 1) {
                                    throw ProtocolException("Invalid Lc size!")
                                }

                                // Set the buffer for later, also, set the status already.
                                val data = ByteArray(lc)
                                // The first chunk starts a new buffer and replaces any earlier
                                // one.
                                multiReqBuffer = data
                                System.arraycopy(input, 5, data, 0, data.size)
                                // Each chunk is acknowledged with 0x9000 alone, without any data.
                                result = successStatus()

                                // Change state.
                                stateMachine.handle(LayerEvent.onMultiReq)
                            }

                            PacketType.GET_RESP -> {
                                log.info("ISO-7816-4 layer (SELECTED), got GET_RESP")

                                // Not valid here; the error path resets and answers with SW_BUSY.
                                throw ProtocolException("Invalid command!")
                            }
                        }
                    }

                    LayerState.PROCESS -> {
                        log.info("ISO-7816-4 layer (PROCESS), treating data: " + ByteUtils.INSTANCE.toHexString(input))

                        // Request, response and return.
                        val response = lowerLayer.exchangeApdu(pendingData!!)

                        // Check if it's small enough.
                        if (response.size > responseLength) {
                            // If it isn't, larger response mode would apply.
                            val filling = ByteArray(responseLength)
                            System.arraycopy(response, 0, filling, 0, filling.size)
                            // The remainder is held here until GET_RESP requests drain it in
                            // MULTI_SEND.
                            pendingResponse = ByteArray(response.size - responseLength)
                            System.arraycopy(response, responseLength, pendingResponse, 0, response.size - responseLength)

                            // Build the return value for the moment.
                            result = appendResponseStatus(filling, response.size - responseLength)

                            // Send a multi response event.
                            stateMachine.handle(LayerEvent.onMultiRsp)
                        } else {
                            // If it is small enough, normal mode applies.
                            result = appendSuccess(response)

                            // Send a simple response event.
                            stateMachine.handle(LayerEvent.onSimpleRsp)
                        }
                        log.info("ISO-7816-4 layer (PROCESS), responding data: " + ByteUtils.INSTANCE.toHexString(result))
                    }

                    LayerState.MULTI_RECV -> {
                        log.info("ISO-7816-4 layer (MULTI_RECV), treating data: " + ByteUtils.INSTANCE.toHexString(input))
                        when(type) {
                            PacketType.MULTI_REQ -> {
                                log.info("ISO-7816-4 layer (MULTI_REQ), got MULTI_REQ")

                                // We expect this to be another multi-req packet, so just put the extra
                                // data at the end of the current request buffer.
                                val lc = input[4].toUByte().toInt()
                                if (lc < 1) {
                                    throw ProtocolException("Invalid Lc size!")
                                }

                                // Concatenate both sources, adding the new data.
                                val pending = multiReqBuffer!!
                                // The chunk is appended to the buffer. For example, 100 buffered
                                // bytes plus an Lc of 50 give 150.
                                multiReqBuffer = ByteArray(pending.size + lc)
                                System.arraycopy(pending, 0, multiReqBuffer, 0, pending.size)
                                System.arraycopy(input, 5, multiReqBuffer, pending.size, lc)

                                // Return success right away.
                                result = successStatus()
                            }

                            PacketType.SIMPLE_REQ -> {
                                log.info("ISO-7816-4 layer (MULTI_WRITE), got MULTI_WRITE")

                                // The last chunk of the command, which is then processed as usual.
                                val lc = input[4].toUByte().toInt()
                                if (lc < 1) {
                                    throw ProtocolException("Invalid Lc size!")
                                }

                                val le = input[input.size - 1].toUByte().toInt()
                                if (le < 1) {
                                    throw ProtocolException("Invalid Le size!")
                                }

                                // This is our intended maximum.
                                responseLength = minOf(le, maxLength)

                                // Set the data and the state.
                                val pending = multiReqBuffer!!
                                // The final chunk is joined to the earlier ones. For example, 150
                                // buffered bytes plus an Lc of 20 give a 170 byte command.
                                val sent = ByteArray(pending.size + lc)
                                System.arraycopy(pending, 0, sent, 0, pending.size)
                                System.arraycopy(input, 5, sent, pending.size, lc)
                                pendingData = sent
                                // The merged command now lives in pendingData, so the chunk buffer
                                // is dropped.
                                multiReqBuffer = null

                                // Move to PROCESS and handle the request in the next pass.
                                stateMachine.handle(LayerEvent.onSimpleReq)
                                processAgain = true
                            }

                            PacketType.GET_RESP -> {
                                log.info("ISO-7816-4 layer (MULTI_RECV), got GET_RESP")

                                // Not valid here; the error path resets and answers with SW_BUSY.
                                throw ProtocolException("Invalid command!")
                            }
                        }
                    }

                    LayerState.MULTI_SEND -> {
                        log.info("ISO-7816-4 layer (MULTI_SEND), treating data: " + ByteUtils.INSTANCE.toHexString(input))
                        // Every packet in this state is answered with the next chunk, whatever its
                        // type, as long as it classifies. Chunks keep the size in responseLength
                        // that was fixed when the request arrived. For example, with 304 bytes
                        // pending and a size of 196, this sends 196 bytes, keeps 108 and reports
                        // 0x61 0x6C.
                        if (pendingResponse!!.size > responseLength) {
                            // If it doesn't fit, send the next chunk.
                            val filling = ByteArray(responseLength)
                            System.arraycopy(pendingResponse, 0, filling, 0, responseLength)
                            val newPending = ByteArray(pendingResponse!!.size - responseLength)
                            System.arraycopy(pendingResponse, responseLength, newPending, 0, pendingResponse!!.size - responseLength)

                            // Build the return value for the moment.
                            result = appendResponseStatus(filling, pendingResponse!!.size - responseLength)
                            // The pending buffer is replaced only after the status is built,
                            // because the status uses the size of the old buffer to report what is
                            // left.
                            pendingResponse = newPending
                        } else {
                            // If it is small enough, normal mode applies.
                            result = appendSuccess(pendingResponse!!)

                            // Send a simple response event.
                            stateMachine.handle(LayerEvent.onSimpleRsp)
                        }
                        log.info("ISO-7816-4 layer (MULTI_SEND), responding data: " + ByteUtils.INSTANCE.toHexString(result))
                    }
                }
            } catch (eve: EventViolationException) {
                // Any error releases the lower stack, drops buffered request and response data and
                // answers SW_BUSY, so the next packet starts from SELECTED.
                log.error("ISO-7816-4 layer, event logic violation: " + eve.localizedMessage)
                lowerLayer.releaseStack()
                resetState()
                result = getBusyStatus()
            } catch (pe: ProtocolException) {
                log.error("ISO-7816-4 layer, runtime exception: " + pe.localizedMessage)
                lowerLayer.releaseStack()
                resetState()
                result = getBusyStatus()
            }
            // Loop while there's data to process.
        } while (processAgain)

        // Return whatever it's inside our result buffer.
        return result
    }


    /**
     * Releases the lower layer and returns the state machine to SELECTED.
     */
    override fun cleanUp() {
        // Set the state back to SELECTED.
        log.warn("ISO-7816-4 layer, performing full-stack cleanUp")
        lowerLayer.releaseStack()
        // The state is set directly here. This does not go through the event transitions.
        stateMachine.setState(LayerState.SELECTED)
    }

    /**
     * Overridden function.
     *
     * @see StackLayer.setExpectedLength
     */
    override fun setExpectedLength(le: Int) {
        lowerLayer.setDefaultErrorCode(le)
    }

    /**
     * Overridden function.
     *
     * @see StackLayer.reset
     */
    override fun reset() {
        lowerLayer.onKeyReady()
    }

    /**
     * Constructs the state machine.
     *
     * States are:
     * - SELECTED
     * - PROCESS
     * - MULTI_SEND
     * - MULTI_RECV
     *
     * Events are:
     * - onSelect
     * - onSimpleRsp
     * - onMultiRsp
     * - onSimpleReq
     * - onMultiReq
     * - onDisconnected
     */
    private fun buildStateMachine() {
        // Builds the state machine to be used for this implementation of the protocol.
        val stateMachineBuilder = StateMachineBuilder.create<StateMachineImpl>(LayerState.SELECTED)

        // The transition for a simple request message.
        val processDeviceTransition = StateMachineBuilder
            .on(LayerEvent.onSimpleReq).to(LayerState.PROCESS)
            .chain(
                // A response that fits in one packet returns to SELECTED.
                StateMachineBuilder
                    .on(LayerEvent.onSimpleRsp).to(LayerState.SELECTED)
                    .build(),

                // A longer response is sent in chunks.
                StateMachineBuilder
                    .on(LayerEvent.onMultiRsp).to(LayerState.MULTI_SEND)
                    .chain(
                        // The last chunk returns to SELECTED.
                        StateMachineBuilder
                            .on(LayerEvent.onSimpleRsp).to(LayerState.SELECTED)
                            .build(),

                        // Transition to disconnected state.
                        StateMachineBuilder
                            .on(LayerEvent.onDisconnected).to(LayerState.SELECTED)
                            .build()
                    ),

                // Transition to disconnected state.
                StateMachineBuilder
                    .on(LayerEvent.onDisconnected).to(LayerState.SELECTED)
                    .build()
            )


        // The transition for multi-request fetching.
        val multiReqTransition = StateMachineBuilder
            .on(LayerEvent.onMultiReq).to(LayerState.MULTI_RECV).chain(
                // The final chunk of the request starts processing.
                StateMachineBuilder
                    .on(LayerEvent.onSimpleReq).to(LayerState.PROCESS)
                    .build(),

                // Transition to disconnected state.
                StateMachineBuilder
                    .on(LayerEvent.onDisconnected).to(LayerState.SELECTED)
                    .build(),
            )

        // Build all the state.
        stateMachineBuilder
            .withTransitions(multiReqTransition, processDeviceTransition)
            .build(ActionHandler())
            .start(StateMachineImpl().also { stateMachine = it })
    }

    /**
     * Used states.
     */
    private enum class LayerState : Describable {
        /**
         * Waiting for a new request.
         */
        SELECTED,

        /**
         * Receiving a chunked request.
         */
        MULTI_RECV,

        /**
         * Processing data.
         */
        PROCESS,

        /**
         * Sending a chunked response.
         */
        MULTI_SEND;

        override fun describe(): String {
            return ""
        }
    }

    /**
     * Known types of packets.
     */
    private enum class PacketType {
        /**
         * A packet to query the terminal to give us the rest of the response.
         */
        GET_RESP,

        /**
         * A packet to send a command to the terminal.
         */
        SIMPLE_REQ,

        /**
         * A packet carrying one chunk of a longer command.
         */
        MULTI_REQ
    }

    /**
     * The known events this layer may receive.
     */
    private enum class LayerEvent : ProtocolEvent {
        /**
         * The device disconnected.
         */
        onDisconnected,

        /**
         * The AID was selected.
         */
        onSelect,

        /**
         * Received a chunked request.
         */
        onMultiReq,

        /**
         * A complete request was received.
         */
        onSimpleReq,

        /**
         * The response must be sent in chunks.
         */
        onMultiRsp,

        /**
         * The response fits in a single packet.
         */
        onSimpleRsp
    }

    /**
     * An internal state machine implementation to provide type safety.
     */
    @Suppress("UNCHECKED_CAST")
    private inner class StateMachineImpl : State()

    companion object {
        /**
         * Returns the default error return for the application.
         *
         * @return The default error return.
         */
        fun getErrorStatus(): ByteArray {
            // Return warning.
            return byteArrayOf(0x66, 0x00)
        }
    }
}
