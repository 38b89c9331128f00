/*
 * Answers JustIN Mobile protocol packets against a digital key. processCommand picks the command
 * from the first byte and checks it against a two-state machine: READY until OPEN, CONNECTED until
 * CLOSE. It returns a response whose first byte is the result code. OPEN decodes the key and the
 * read/write flag through the RecordCodec. READ TAG and WRITE TAG then read or change that key's
 * tags, gated by tag permissions and the encrypted flag. CLOSE stores an operation-result byte.
 * The key, flag and machine state persist between calls, so OPEN must come first unless
 * construction already connected.
 */
package justin.ble

import justin.ble.ByteUtilsKt.bytesToHex
import justin.ble.FrameCodecKt.encodeFrames as encodeTlvFrames
import keys.DigitalKey
import logging.Logger
import logging.LoggerFactory

open class JustinProtocolLayer(
    private val mStateCoordinator: DigitalKeySource,
    private val outputInstance: RecordCodec
) {
    private val logger: Logger = LoggerFactory.getLogger(JustinProtocolLayer::class.java)

    /**
     * Holds the current NfcState; fire updates it and processCommand reads it through state.state,
     * so it must be the same instance passed to start.
     */
    private lateinit var state: ProtocolState
    private lateinit var stateMachine: StateMachine<ProtocolState>

    /**
     * Null until OPEN decodes a key or construction loads one; every tag operation throws
     * ProtocolException or answers NOT_FOUND while it is null.
     */
    private var key: DigitalKey? = null
    /**
     * Gates WRITE TAG on every tag except the tenCode and elevenCode ones; it is set from the
     * decoded OPEN result or forced true when construction loads the key.
     */
    private var readWriteEnabled = false

    init {
        logger.info("Initializing JustIN Mobile Protocol layer")
        initStateMachine()
        logger.info("JustIN Mobile Protocol layer initialized")
    }

    /**
     * The byte of each value is sent as the first byte of every response.
     */
    private enum class ResultCode(val code: Byte) {
        SUCCESS(0x00),
        GENERIC_ERROR(0x01),
        NOT_FOUND(0x02)
    }

    private enum class CommandType {
        Open, Close, ReadTag, WriteTag
    }

    private inner class ProtocolState : State()

    private enum class NfcState : Describable {
        READY,
        CONNECTED;

        override fun describe(): String {
            return "nfs_state"
        }
    }

    private enum class ConnectionEvent : ProtocolEvent {
        OnOpen,
        OnClose
    }

    private fun initStateMachine() {
        stateMachine = StateMachineBuilder
            .create<ProtocolState>(NfcState.READY)
            .withTransitions(
                StateMachineBuilder.on(ConnectionEvent.OnOpen)
                    .to(NfcState.CONNECTED)
                    .chain(
                        StateMachineBuilder.on(ConnectionEvent.OnClose)
                            .to(NfcState.READY)
                            .build()
                    )
            )
            .build(ActionHandler())

        state = ProtocolState()

        stateMachine.start(state)

        // With any coordinator other than HceStackCoordinator, no OPEN packet is expected. The
        // machine moves straight to CONNECTED and the key comes from getRecord. If that fails, key
        // stays null and tag commands fail later.
        if (mStateCoordinator !is HceStackCoordinator) {
            stateMachine.fire(ConnectionEvent.OnOpen, state)
            try {
                key = outputInstance.getRecord()
                readWriteEnabled = true
            } catch (e: Exception) {
                logger.info("Failed retrieving Key: ${e.localizedMessage}")
                key = null
            }
        }
    }

    /* region - Validations */
    private fun validateOpen(packet: ByteArray): ResultCode {
        // OPEN needs at least 9 bytes, and the whole packet is handed to the codec for decoding.
        if (packet.size < 9) {
            val message = "Invalid OPEN size"
            logger.info(message)
            return ResultCode.GENERIC_ERROR
        }

        if (packet[0] != 0x00.toByte()) {
            val message = "Invalid OPEN Command value"
            logger.info(message)
            return ResultCode.GENERIC_ERROR
        }

        return ResultCode.SUCCESS
    }

    private fun validateClose(packet: ByteArray): ResultCode {
        // CLOSE must be exactly 2 bytes; the second byte is the operation result that
        // processOpResult stores.
        if (packet.size != 2) {
            val message = "Invalid CLOSE size"
            logger.info(message)
            return ResultCode.GENERIC_ERROR
        }

        if (packet[0] != 0x01.toByte()) {
            val message = "Invalid CLOSE Command value"
            logger.info(message)
            return ResultCode.GENERIC_ERROR
        }

        return ResultCode.SUCCESS
    }

    private fun validateReadTag(packet: ByteArray): ResultCode {
        // READ TAG must be exactly 2 bytes: the command byte and one tag id byte.
        if (packet.size != 2) {
            val message = "Invalid READ TAG size"
            logger.info(message)
            return ResultCode.GENERIC_ERROR
        }

        if (packet[0] != 0x02.toByte()) {
            val message = "Invalid READ TAG Command value"
            logger.info(message)
            return ResultCode.GENERIC_ERROR
        }

        return ResultCode.SUCCESS
    }

    private fun validateWriteTag(packet: ByteArray): ResultCode {
        // WRITE TAG needs the command byte and a tag id byte; any further bytes are the payload,
        // which may be empty.
        if (packet.size < 2) {
            val message = "Invalid WRITE TAG size"
            logger.info(message)
            return ResultCode.GENERIC_ERROR
        }

        if (packet[0] != 0x03.toByte()) {
            val message = "Invalid WRITE TAG Command value"
            logger.info(message)
            return ResultCode.GENERIC_ERROR
        }

        return ResultCode.SUCCESS
    }

    private fun identifyCommand(packet: ByteArray): CommandType {
        // Both this check and the unknown-byte case throw ProtocolException before any state is
        // checked, so the caller receives no response bytes.
        if (packet.isEmpty()) {
            throw ProtocolException("Invalid JustIN Mobile Protocol Command size")
        }

        return when(packet[0]) {
            0x00.toByte() -> {
                logger.info("JustIN Mobile Protocol layer, identified command OPEN for packet: ${bytesToHex(packet)}")
                return CommandType.Open
            }
            0x01.toByte() -> {
                logger.info("JustIN Mobile Protocol layer, identified command CLOSE for packet: ${bytesToHex(packet)}")
                return CommandType.Close
            }
            0x02.toByte() -> {
                logger.info("JustIN Mobile Protocol layer, identified command READ TAG for packet: ${bytesToHex(packet)}")
                return CommandType.ReadTag
            }
            0x03.toByte() -> {
                logger.info("JustIN Mobile Protocol layer, identified command WRITE TAG for packet: ${bytesToHex(packet)}")
                return CommandType.WriteTag
            }
            else -> throw ProtocolException("Invalid JustIN Mobile Protocol Command Tag")
        }
    }
    /* endregion */

    /* region - Response encoders */
    private fun encodeOpenResponse(resultCode: ResultCode): ByteArray {
        return byteArrayOf(resultCode.code)
    }

    private fun encodeCloseResponse(resultCode: ResultCode): ByteArray {
        return byteArrayOf(resultCode.code)
    }

    /**
     * Data follows the code only on SUCCESS. For example, SUCCESS with [0xAA, 0xBB] gives [0x00,
     * 0xAA, 0xBB], while NOT_FOUND gives [0x02] and drops the data.
     */
    private fun encodeTagResponse(responseTagData: Pair<ResultCode, ByteArray>): ByteArray {
        var data = byteArrayOf(responseTagData.first.code)

        if(responseTagData.first != ResultCode.SUCCESS) {
            return data
        }

        val objectArray = ByteArray(data.size + responseTagData.second.size)

        System.arraycopy(data, 0, objectArray, 0, data.size)
        System.arraycopy(responseTagData.second, 0, objectArray, data.size, responseTagData.second.size)

        data = objectArray

        return data
    }

    private fun encodeWriteResponse(resultCode: ResultCode): ByteArray {
        return byteArrayOf(resultCode.code)
    }
    /* endregion */

    /* region - Command handling */
    open fun getKeyData(): ByteArray {
        // Returns the raw data of the tag whose id is built from OperationCodes.instance.twoCode;
        // it throws if no key is held or that tag is missing.
        if(key == null) throw ProtocolException("No key selected, cannot provide kN")

        return fetchKeyData()
    }

    /**
     * The encrypted flag relaxes nothing by itself; when it is false, tag reads and writes also
     * need the READ_WITHOUT_SECURITY or WRITE_WITHOUT_SECURITY permission.
     */
    open fun processCommand(input: ByteArray, encrypted: Boolean): ByteArray {
        logger.info("JustIN Mobile Protocol layer, identifying command for packet: ${bytesToHex(input)}")

        val commandType = identifyCommand(input)

        try {
            return when(state.state as NfcState) {
                NfcState.READY -> {
                    if(commandType == CommandType.Open) {
                        logger.info("JustIN Mobile Protocol layer, treating OPEN command: ${bytesToHex(input)}")

                        val commandResult = validateOpen(input)

                        // A failed validation skips decoding. encodeTagResponse with an empty
                        // array still yields a single result-code byte, the same length as a
                        // normal OPEN reply.
                        val response = if(commandResult == ResultCode.SUCCESS) {
                            val opResult = processOpenCommand(input)
                            encodeOpenResponse(opResult)
                        } else {
                            val opResult = Pair(commandResult, ByteArray(0))
                            encodeTagResponse(opResult)
                        }

                        logger.info("JustIN Mobile Protocol layer, responding to OPEN command: ${bytesToHex(response)}")

                        // OnOpen fires whatever the result, so the machine is CONNECTED even when
                        // decoding failed and key is null.
                        stateMachine.fire(ConnectionEvent.OnOpen, state)

                        return response
                    }

                    // In READY, every command other than OPEN gets the single byte 0x01 and leaves
                    // the state unchanged.
                    val response = encodeOpenResponse(ResultCode.GENERIC_ERROR)

                    logger.info("JustIN Mobile Protocol layer, received something aside from OPEN when READY")
                    return response
                }
                NfcState.CONNECTED -> {
                    when(commandType) {
                        CommandType.Open -> {
                            // A second OPEN while CONNECTED is refused with 0x01 and does not
                            // re-decode the key.
                            val response = encodeOpenResponse(ResultCode.GENERIC_ERROR)

                            return response
                        }
                        CommandType.Close -> {
                            logger.info("JustIN Mobile Protocol layer, treating CLOSE command: ${bytesToHex(input)}")

                            val commandResult = validateClose(input)

                            val response = if(commandResult == ResultCode.SUCCESS) {
                                val opResult = processOpResult(input)
                                encodeCloseResponse(opResult)
                            } else {
                                encodeCloseResponse(commandResult)
                            }

                            logger.info("JustIN Mobile Protocol layer, responding to CLOSE command: ${bytesToHex(response)}")

                            // OnClose fires whatever the result, returning to READY so that the
                            // next session must start with OPEN.
                            stateMachine.fire(ConnectionEvent.OnClose, state)

                            return response
                        }
                        CommandType.ReadTag -> {
                            logger.info("JustIN Mobile Protocol layer, treating READ TAG command: ${bytesToHex(input)}")

                            val commandResult = validateReadTag(input)

                            val response = if(commandResult == ResultCode.SUCCESS) {
                                val opResult: Pair<ResultCode, ByteArray> = readTag(input, encrypted)
                                encodeTagResponse(opResult)
                            } else {
                                // On a validation failure, the padding byte is discarded by
                                // encodeTagResponse, so only the code byte is sent.
                                val opResult: Pair<ResultCode, ByteArray> = Pair(commandResult, byteArrayOf(0x00))
                                encodeTagResponse(opResult)
                            }

                            logger.info("JustIN Mobile Protocol layer, responding to READ TAG command: ${bytesToHex(response)}")

                            return response
                        }
                        CommandType.WriteTag -> {
                            logger.info("JustIN Mobile Protocol layer, treating WRITE TAG command: ${bytesToHex(input)}")

                            val commandResult = validateWriteTag(input)

                            val response = if(commandResult == ResultCode.SUCCESS) {
                                val opResult: ResultCode = writeTag(input, encrypted)
                                encodeWriteResponse(opResult)
                            } else {
                                encodeWriteResponse(commandResult)
                            }

                            logger.info("JustIN Mobile Protocol layer, responding to WRITE TAG command: ${bytesToHex(response)}")

                            return response
                        }
                    }
                }
            }
        } catch (e: EventViolationException) {
            val message = e.localizedMessage
            logger.error("Invalid event, logic violation: $message")

            throw ProtocolException(message.toString())
        }
    }

    private fun processOpenCommand(data: ByteArray): ResultCode {
        try {
            // The codec yields the key and the read/write flag together; any exception clears key
            // and answers NOT_FOUND.
            val keyPair = outputInstance.decode(data)

            key = keyPair.first
            readWriteEnabled = keyPair.second

        } catch (e: Exception) {
            val message = e.localizedMessage

            logger.info("Failed processing OPEN Command: $message")

            key = null

            return ResultCode.NOT_FOUND
        }

        return ResultCode.SUCCESS
    }

    private fun processOpResult(data: ByteArray): ResultCode {
        // Without a key (OPEN found none) CLOSE answers NOT_FOUND, and OnClose still fires.
        if (key == null) {
            return ResultCode.NOT_FOUND
        }

        // After validateClose the packet always has 2 bytes, so the second byte is always passed
        // to updateOpResult.
        if (data.size > 1) {
            updateOpResult(data[1])
        }

        return ResultCode.SUCCESS
    }

    private fun readTag(data: ByteArray, encrypted: Boolean): Pair<ResultCode, ByteArray> {
        // Unlike a missing tag, a missing key throws instead of answering with a result code.
        if (key == null) {
            throw ProtocolException("No key is present or requested tag is not valid")
        }

        // The tag id is the single byte after the command byte.
        val tagId = TagId(byteArrayOf(data[1]))

        return getTagData(tagId, encrypted)
    }

    private fun writeTag(data: ByteArray, encrypted: Boolean): ResultCode {
        if (key == null) {
            throw ProtocolException("No key is present or requested tag is not valid")
        }

        val tagId = TagId(byteArrayOf(data[1]))

        // Everything after the command and tag id bytes is the payload. For example, [0x03, 0x05,
        // 0x10, 0x20] writes [0x10, 0x20] to tag 0x05, and a 2-byte packet writes an empty
        // payload.
        val packet = ByteArray(data.size - 2)

        System.arraycopy(data, 2, packet, 0, data.size - 2)

        return addTagData(tagId, packet, encrypted)
    }
    /* endregion */

    /* region - Internal Calls */
    private fun fetchKeyData(): ByteArray {
        // The key-data tag is looked up twice; the first lookup only decides whether to throw.
        val tagId = TagId(OperationCodes.instance.twoCode)

        if (key?.getTag(tagId) == null) throw ProtocolException("Key wasn't initialized")

        return key!!.getTag(tagId)!!.rawData
    }

    private fun getTagData(tagId: TagId, encrypted: Boolean): Pair<ResultCode, ByteArray> {
        val localKey = key ?: throw ProtocolException("Key wasn't initialized")

        logger.info("JustIN Mobile Protocol layer (getTagData)")

        val tag = localKey.getTag(tagId)

        // The checks run in order. A missing tag and a non-readable tag both answer NOT_FOUND,
        // while an unencrypted read without READ_WITHOUT_SECURITY answers GENERIC_ERROR.
        // permissions must be non-null, or the !! throws.
        if (tag == null) {
            logger.info("JustIN Mobile Protocol layer (getTagData): Tag doesn't exist in key")

            return Pair(ResultCode.NOT_FOUND, byteArrayOf(0x00))
        } else if (!tag.permissions!!.contains(FileRecord.Permission.READABLE)) {
            val message = "JustIN Mobile Protocol layer (getTagData - ${bytesToHex(tag.identifier.bytes)}): Tag not readable"
            logger.info(message)

            return Pair(ResultCode.NOT_FOUND, byteArrayOf(0x00))
        } else if (!encrypted && !tag.permissions.contains(FileRecord.Permission.READ_WITHOUT_SECURITY)) {
            val message = "JustIN Mobile Protocol layer (getTagData - ${bytesToHex(tag.identifier.bytes)}): READ_WITHOUT_SECURITY flag missing while not in a session"
            logger.info(message)

            return Pair(ResultCode.GENERIC_ERROR, byteArrayOf(0x00))
        }

        logger.info("JustIN Mobile Protocol layer (getTagData - ${bytesToHex(tag.identifier.bytes)}): Sending ${tag.dataHex}")

        return Pair(ResultCode.SUCCESS, tag.rawData)
    }

    private fun addTagData(tagId: TagId, data: ByteArray, encrypted: Boolean): ResultCode {
        val localKey = key ?: throw ProtocolException("Key wasn't retrieved on initialization")
        logger.info("JustIN Mobile Protocol layer (writeTagData)")

        val tag = localKey.getTag(tagId)

        // Checks run in order: a missing tag answers NOT_FOUND, an enabled tag GENERIC_ERROR, a
        // non-writable tag NOT_FOUND, and an unencrypted write without WRITE_WITHOUT_SECURITY
        // GENERIC_ERROR.
        if (tag == null) {
            logger.info("JustIN Mobile Protocol layer (writeTagData): Invalid tagNum code")

            return ResultCode.NOT_FOUND
        } else if (tag.isEnabled) {
            logger.info("JustIN Mobile Protocol layer (writeTagData - ${bytesToHex(tag.identifier.bytes)}): Forbidden")

            return ResultCode.GENERIC_ERROR
        } else if (!tag.permissions!!.contains(FileRecord.Permission.WRITABLE)) {
            logger.info("JustIN Mobile Protocol layer (writeTagData - ${bytesToHex(tag.identifier.bytes)}): Tag not writable")

            return ResultCode.NOT_FOUND
        } else if (!encrypted && !tag.permissions.contains(FileRecord.Permission.WRITE_WITHOUT_SECURITY)) {
            logger.info("JustIN Mobile Protocol layer (writeTagData - ${bytesToHex(tag.identifier.bytes)}): WRITE_WITHOUT_SECURITY flag missing while not in a session")

            return ResultCode.GENERIC_ERROR
        }

        // The elevenCode tag is written before the readWriteEnabled check, so audit data is stored
        // even when read/write was not enabled at OPEN.
        if(tag.identifier == TagId(OperationCodes.instance.elevenCode)) {
            updateAudit(data)

            return ResultCode.SUCCESS
        }
        // Except for the tenCode tag, writes are refused with NOT_FOUND unless OPEN enabled
        // read/write.
        if (!readWriteEnabled && tagId != TagId(OperationCodes.instance.tenCode)) {
            logger.info("JustIN Mobile Protocol layer (writeTagData - ${bytesToHex(tag.identifier.bytes)}): R/W operation not enabled")
            return ResultCode.NOT_FOUND
        }

        logger.info("JustIN Mobile Protocol layer (writeTagData - ${bytesToHex(tag.identifier.bytes)}): Got ${bytesToHex(data)}")

        when(tag.identifier) {
            TagId(OperationCodes.instance.tenCode) -> {
                updateLegacyAudit(data)
            }
            TagId(OperationCodes.instance.elevenCode) -> {
                updateAudit(data)
            }
            else -> {
                // Any other tag has its raw data replaced with the payload and is stored back into
                // the key.
                tag.setRawData(data)

                localKey.addTag(tag)
            }
        }

        return ResultCode.SUCCESS
    }
    /* endregion */

    /* region - Audit/OpResult Operations */
    private fun updateLegacyAudit(data: ByteArray) {
        val localKey = key ?: throw ProtocolException("Key wasn't retrieved on initialization")

        // A legacy audit is exactly 29 bytes, split 13 + 16 into two TLV frames.
        if (data.size != 29) {
            throw ProtocolException("Invalid legacy audit size")
        }

        try {
            // The result is stored in the elevenCode tag, not in the tenCode tag that was written.
            val tag = localKey.getTag(TagId(OperationCodes.instance.elevenCode))!!
            val correlationId = tag.rawData

            // The first 13 bytes become TLV tag 2, the remaining 16 bytes TLV tag 1
            val objectArray = ByteArray(13)
            System.arraycopy(data, 0, objectArray, 0, 13)

            val frameList: MutableList<Tlv> = ArrayList()
            val onOffFrame = Tlv(2L, objectArray)

            frameList.add(onOffFrame)

            val opResultArray = ByteArray(16)
            System.arraycopy(data, 13, opResultArray, 0, 16)

            val opResultFrame = Tlv(1L, opResultArray)
            frameList.add(opResultFrame)

            val correlationByte: Byte
            // The first byte of the elevenCode tag's current data is reused as the correlation
            // byte, or 0x00 when that data is empty.
            if(correlationId.isNotEmpty()) {
                correlationByte = correlationId[0]
            } else {
                correlationByte = 0x00.toByte()
            }

            val encodedData = FrameEncoder.encode(correlationByte, encodeTlvFrames(frameList))

            val operationReport = OperationReport(encodedData)

            tag.setRawData(operationReport.rawData)

            localKey.addTag(tag)
        } catch (e: Exception) {
            val message = e.localizedMessage
            logger.error("JustIN Mobile Protocol layer, updateAudit: $message")
        }
    }

    private fun updateAudit(data: ByteArray) {
        val localKey = key ?: throw ProtocolException("Key wasn't retrieved on initialization")

        // Unlike the legacy path, failures here are rethrown as ProtocolException and never
        // produce a response code.
        if (data.isEmpty()) {
            throw ProtocolException("Invalid audit and opResult size")
        }

        try {
            val tag = localKey.getTag(TagId(OperationCodes.instance.elevenCode))
            val operationReport = OperationReport(data)

            tag!!.setRawData(operationReport.rawData)

            localKey.addTag(tag)
        } catch (e: Exception) {
            val message = e.localizedMessage
            logger.error("JustIN Mobile Protocol layer, updateAudit: $message")
            throw ProtocolException("Audit not stored: $message")
        }
    }

    private fun updateOpResult(opResult: Byte) {
        val localKey = key ?: throw ProtocolException("Key wasn't retrieved on initialization")

        try {
            val tag = localKey.getTag(TagId(OperationCodes.instance.elevenCode))

            val data = tag?.rawData

            // Empty tag data becomes the single opResult byte. Otherwise only the first byte is
            // overwritten, so [0x07, 0x99] with opResult 0x00 becomes [0x00, 0x99].
            if(data != null && data.isEmpty()) {
                tag.setRawData(byteArrayOf(opResult))
            } else {
                data!![0] = opResult

                tag.setRawData(data)
            }

            localKey.addTag(tag)

            logger.info("JustIN Mobile Protocol layer, updateOpResult set as $opResult")
        } catch (e: Exception) {
            val message = e.localizedMessage
            logger.error("JustIN Mobile Protocol layer,updateOpResult: $message")
        }
    }
    /* endregion */

}
