/*
 * Puts a secured layer in front of a JustinProtocolLayer: processPacket reads the flag bits in
 * byte 0, decrypts and CRC-checks encrypted packets, then hands control packets to handleControl
 * and data packets to handleData, which passes commands to the manager. Control opcodes 1 and 2
 * run a random-number exchange that moves a state machine from READY through AUTH_STEP_1 to
 * IN_SESSION and derives a session key. Encrypted frames carry a CRC-16 and 0x80-then-zeros
 * padding inside AES-CBC. The key and IV are shared fields, and the IV chains across packets, so
 * packets must be handled one at a time in arrival order.
 */
package justin.ble

import java.lang.System.arraycopy
import java.security.SecureRandom
import java.util.Arrays
import justin.ble.ByteUtilsKt.byteToHex
import justin.ble.ByteUtilsKt.bytesToHex
import justin.ble.ByteUtilsKt.concat
import logging.Logger
import logging.LoggerFactory

/**
 * One instance holds one session: the manager, IV, key and both random challenges are fields
 * shared by every handler below.
 */
class SecureProtocolManager(justinManager: JustinProtocolLayer) {
    private val log: Logger = LoggerFactory.getLogger(this.javaClass)
    private val manager: JustinProtocolLayer
    /**
     * Starts as 16 zero bytes; each encrypt and each decryptPacket overwrites it with the last 16
     * bytes of ciphertext, so it chains from one packet to the next in both directions.
     */
    private val iv: ByteArray
    private val random: SecureRandom

    /**
     * Unset until opcode 1 loads it from manager.getKeyData(); encrypted traffic before that fails
     * inside decrypt's try, so the uninitialized-property error surfaces as a ProtocolException.
     */
    lateinit private var sessionKey: ByteArray
    /**
     * randomB is generated in step 1 and checked in step 2; randomA arrives from the peer in step
     * 2; both feed the derived session key.
     */
    lateinit private var randomB: ByteArray
    lateinit private var randomA: ByteArray

    /**
     * handleControl reads context.state to gate each opcode, and machine.handle is what moves it.
     */
    lateinit private var machine: StateMachine<SessionContext>
    lateinit private var context: SessionContext

    init {
        log.info("Initializing Brightlock Security Protocol layer")
        this.manager = justinManager
        initStateMachine()
        this.iv = ByteArray(16)
        this.iv.fill(0)
        this.random = SecureRandom()
        log.info("Brightlock Security Protocol layer initialized")
    }

    /**
     * The three session states; handleControl casts context.state to this type before comparing.
     */
    private enum class SSPState : Describable {
        READY,
        AUTH_STEP_1,
        IN_SESSION ;

        override fun describe(): String {
            return this.toString()
        }
    }

    private enum class SessionEvent : ProtocolEvent {
        OpenSessStep1,
        OpenSessCompleted,
        OpenSessError
    }

    private fun initStateMachine() {
        // READY goes to AUTH_STEP_1 on OpenSessStep1, and the chained transitions send
        // OpenSessError back to READY and OpenSessCompleted on to IN_SESSION.
        this.machine = StateMachineBuilder.create<SessionContext>(SSPState.READY)
                .withTransitions(StateMachineBuilder
                        .on(SessionEvent.OpenSessStep1).to(SSPState.AUTH_STEP_1)
                        .chain(StateMachineBuilder.on(SessionEvent.OpenSessError)
                                .to(SSPState.READY).build(),

                                StateMachineBuilder.on(SessionEvent.OpenSessCompleted)
                                        .to(SSPState.IN_SESSION)
                        )
                )
                .build(ActionHandler())

        // The machine is started on this context, which then carries the current state for every
        // later check.
        context = SessionContext()
        this.machine.start(context)
    }

    /**
     * Bit 0 of the first byte marks a control packet: 0x01 and 0x03 are control, 0x02 is data.
     */
    private fun isControlPacket(input: ByteArray): Boolean {
        return (input[0].toInt() and 0x01) == 1
    }

    /**
     * Computes a 16-bit CRC one nibble at a time, low nibble before high, from the start value in
     * the comment, and returns it low byte first; empty input returns that start value as bytes
     * 0x63, 0x63.
     */
    private fun crc16(d: ByteArray): ByteArray {
        var crc = 25443 // 0x00006363
        for (b in d) {
            var l: Int
            // Infix and/shr group left to right, so this is the high nibble of b.
            val high = 0xFF and b.toInt() shr 4

            l = ((0x000F and crc xor (0x0F and b.toInt())) * 4225) xor (crc shr 4)
            crc = (0x000F and (l xor high)) * 4225 xor (l shr 4)
        }
        crc = 0xFFFF and crc
        val bb = ByteArray(2)
        bb[0] = (crc and 0xFF).toByte()
        bb[1] = (crc shr 8 and 0xFF).toByte()
        return bb
    }

    /**
     * Dispatches on input[1], the opcode after the flag byte. Replies start with a flag byte: 0x03
     * sets both the control and encrypted bits tested by isControlPacket and isPlainText, while
     * opcode 4 replies with 0x01, control and plain.
     */
    private fun handleControl(input: ByteArray, encrypted: Boolean): ByteArray {
        val opCode = input[1]
        val response: ByteArray

        when {
            opCode.toInt() == 0 -> throw ProtocolException("SSP Error - Received SSPError Control packet")
            opCode.toInt() == 1 -> {
                val currentState = context.state as SSPState

                if (currentState != SSPState.READY) {
                    throw ProtocolException("SSP Error - Inconsistent machine state")
                }

                if (encrypted) {
                    throw ProtocolException("SSP Error - SSPOpenSessionStep1 shouldn't have been encrypted")
                }

                // The step-1 and step-2 replies are both encrypted with this manager key; the
                // derived key replaces it only at the end of step 2.
                sessionKey = this.manager.getKeyData()
                randomB = ByteArray(16)
                random.nextBytes(randomB)
                val cmd = ByteArray(17)
                cmd[0] = 0x01.toByte()

                arraycopy(randomB, 0, cmd, 1, randomB.size)

                val crc = crc16(cmd)
                log.info("SSP layer, Step 1, crc: " + ByteUtils.INSTANCE.toHexString(crc))

                // A 17-byte command plus a 2-byte CRC gives 19 bytes, which pad grows to 32, so
                // the response is 1 flag byte plus 32 = 33 bytes.
                val content = ByteArray(19)
                arraycopy(cmd, 0, content, 0, cmd.size)
                arraycopy(crc, 0, content, cmd.size, crc.size)

                val encryptedCmd = encrypt(pad(content))
                // The IV moves only after encrypting, so this reply used the previous IV and the
                // next packet chains from this reply's last block.
                arraycopy(encryptedCmd, encryptedCmd.size - 16, iv, 0, 16)
                log.info("SSP layer, Step 1, IV is now: " + bytesToHex(iv))

                var idx = 0
                response = ByteArray(encryptedCmd.size + 1)
                response[idx++] = (0x03).toByte()
                arraycopy(encryptedCmd, 0, response, idx, encryptedCmd.size)

                try {
                    // On success the machine enters AUTH_STEP_1, the only state in which opcode 2
                    // is accepted.
                    machine.handle(SessionEvent.OpenSessStep1, context)
                } catch(cause: Exception) {
                    throw ProtocolException("SSP Error - SSPSetKeyValue shouldn't have been encrypted")
                }
            }
            opCode.toInt() == 2 -> {
                val currentState = context.state as SSPState

                if (currentState != SSPState.AUTH_STEP_1) {
                    throw ProtocolException("SSP Error - Inconsistent machine state")
                }

                if (!encrypted) {
                    throw ProtocolException("SSP Error - SSPOpenSessionStep2 should've been encrypted")
                }

                // Expects cleartext laid out as [flag, 0x02, randomA(16), rotated randomB(16)], at
                // least 34 bytes; a shorter packet makes arraycopy throw.
                randomA = ByteArray(16)
                System.arraycopy(input, 2, randomA, 0, 16)

                val swappedRandomB = ByteArray(16)
                arraycopy(input, 18, swappedRandomB, 0, 16)

                // The peer must return randomB rotated right; on the first differing byte the
                // machine falls back to READY before the exception is thrown.
                val testB = ByteUtils.INSTANCE.rotate(randomB, Side.RIGHT)
                for (i in 0 until 16) {
                    if (testB!![i] != swappedRandomB[i]) {
                        machine.handle(SessionEvent.OpenSessError, context)
                        throw ProtocolException("SSP Error - RandomB' mismatch")
                    }
                }
                var idx = 0
                // The reply mirrors the check: randomA rotated the same way, for the peer to
                // verify.
                val swappedRandomA = ByteUtils.INSTANCE.rotate(randomA, Side.RIGHT)!!

                val cmd = ByteArray(17)
                cmd[idx++] = (0x02).toByte()
                arraycopy(swappedRandomA, 0, cmd, idx, swappedRandomA.size)

                val crc = crc16(cmd)
                log.info("SSP layer, Step 2, crc: " + bytesToHex(crc))

                val content: ByteArray
                content = ByteArray(19)
                arraycopy(cmd, 0, content, 0, cmd.size)
                arraycopy(crc, 0, content, cmd.size, crc.size)

                val encryptedCmd = encrypt(pad(content))

                arraycopy(encryptedCmd, encryptedCmd.size - 16, iv, 0, 16)
                log.info("SSP layer, Step 2, IV is now: " + bytesToHex(iv))

                idx = 0
                response = ByteArray(encryptedCmd.size + 1)
                response[idx++] = (0x03).toByte()
                arraycopy(encryptedCmd, 0, response, idx, encryptedCmd.size)

                try {
                    // IN_SESSION must be reached before the key swap below; the reply above is
                    // already encrypted with the step-1 key.
                    machine.handle(SessionEvent.OpenSessCompleted, context)
                } catch(cause: Exception) {
                    throw ProtocolException("SSP Error - SSPSetKeyValue shouldn't have been encrypted")
                }

                // Takes 4 bytes from each end of both randoms: key bytes 0-3 from randomA 0-3, 4-7
                // from randomB 0-3, 8-11 from randomA 12-15, and 12-15 from randomB 12-15.
                this.sessionKey = ByteArray(16)

                System.arraycopy(randomA, 0, this.sessionKey, 0, 4)
                System.arraycopy(randomB, 0, this.sessionKey, 4, 4)
                System.arraycopy(randomA, 12, this.sessionKey, 8, 4)
                System.arraycopy(randomB, 12, this.sessionKey, 12, 4)
            }
            opCode.toInt() == 3 -> {
                val currentState = context.state as SSPState

                if (currentState != SSPState.IN_SESSION) {
                    throw ProtocolException("SSP Error - Inconsistent machine state")
                }

                if (!encrypted) {
                    throw ProtocolException("SSP Error - SSPSetKeyValue should've been encrypted")
                }

                // The sixteen bytes from index 3 become the key before the reply is encrypted, so
                // the acknowledgement already uses the new key.
                System.arraycopy(input, 3, this.sessionKey, 0, 16)

                val cmd = byteArrayOf(0x03)

                val crc = crc16(cmd)

                // Add CRC16!
                val content = ByteArray(3)

                arraycopy(cmd, 0, content, 0, 1)
                arraycopy(crc, 0, content, 1, crc.size)

                // 3 bytes (opcode and CRC) pad to one 16-byte block, giving a 17-byte response;
                // the state does not change.
                val encryptedCmd = encrypt(pad(content))

                arraycopy(encryptedCmd, encryptedCmd.size - 16, iv, 0, 16)

                log.info("SSP layer, SetKeyValue, IV is now: " + bytesToHex(iv))
                response = ByteArray(encryptedCmd.size + 1)
                response[0] = (0x03).toByte()
                arraycopy(encryptedCmd, 0, response, 1, encryptedCmd.size)
            }
            // Accepted in any state but only in plaintext; the reply is a fixed four-byte control
            // packet.
            opCode.toInt() == 4 -> {
                if (encrypted) {
                    throw ProtocolException("SSP Error - SSPSetKeyValue shouldn't have been encrypted")
                }
                response = byteArrayOf(0x01, 0x04, 0x01, 0x02)
            }
            else -> throw ProtocolException("SSP Error - Unknown Control OpCode 0x" + byteToHex(opCode))
        }

        return response
    }

    /**
     * Bit 1 clear means plaintext: 0x01 is plain, while 0x02 and 0x03 are encrypted.
     */
    private fun isPlainText(input: ByteArray): Boolean {
        return ((input[0].toInt() and 0x02) != 0x02)
    }

    /**
     * Uses the current key and IV in CBC mode with no library padding; pad and unpad handle
     * padding.
     */
    private fun decrypt(cipherText: ByteArray): ByteArray {
        val clearText: ByteArray
        try {
            clearText = AesCipherUtil.companion.decrypt(cipherText, sessionKey, iv, AesCipherUtil.CipherMode.CBC, AesCipherUtil.CipherPadding.NoPadding)
        } catch (cause: Exception) {
            throw ProtocolException("SSP Error - decrypt error")
        }

        return clearText
    }

    /**
     * Byte 0 is set aside and echoed unchanged as byte 0 of the response; only the remaining bytes
     * go to manager.processCommand, together with the encrypted flag.
     */
    private fun handleData(input: ByteArray, encrypted: Boolean): ByteArray {
        val response: ByteArray

        if (encrypted) {
            val currentState = context.state

            // Encrypted data is refused outside IN_SESSION, while plaintext data passes in any
            // state.
            if (currentState != SSPState.IN_SESSION) {
                throw ProtocolException("SSP Error - Encrypted data received without a session in progress")
            }
        }

        if (encrypted) {
            var idx = 0
            // Extract the command ID, so we can reassemble it on the response
            val pdu = input[idx++]
            val cmd = ByteArray(input.size - 1)

            arraycopy(input, 1, cmd, 0, input.size - 1)

            val respCmd = this.manager.processCommand(cmd, true)

            val content = ByteArray(respCmd.size + 2)

            arraycopy(respCmd, 0, content, 0, respCmd.size)

            // Add CRC16!

            val crc = crc16(respCmd)

            arraycopy(crc, 0, content, respCmd.size, crc.size)

            val encryptedResp = encrypt(pad(content))

            arraycopy(encryptedResp, encryptedResp.size - 16, iv, 0, 16)

            log.info("SSP layer, encrypted data processing, IV is now: " + bytesToHex(iv))

            idx = 0
            response = ByteArray(encryptedResp.size + 1)
            response[idx++] = pdu
            arraycopy(encryptedResp, 0, response, idx, encryptedResp.size)
        } else {
            var idx = 0
            val pdu = input[idx++]
            val cmd = ByteArray(input.size - 1)

            arraycopy(input, 1, cmd, 0, input.size - 1)
            val respCmd = this.manager.processCommand(cmd, false)

            // Plaintext replies carry no CRC or padding: just the flag byte followed by the
            // manager's bytes.
            idx = 0
            response = ByteArray(respCmd.size + 1)
            response[idx++] = pdu
            arraycopy(respCmd, 0, response, idx, respCmd.size)
        }
        return response
    }

    /**
     * Expects [flag, payload..., crc low, crc high] and recomputes the CRC over everything between
     * the flag byte and the last two bytes; for a 20-byte input it covers bytes 1 to 17 and
     * compares against bytes 18 and 19.
     */
    private fun verifyCrc(input: ByteArray): Boolean {
        val receivedCrc = ByteArray(2)
        arraycopy(input, input.size - 2, receivedCrc, 0, 2)
        val receivedPayload = ByteArray(input.size - 3)
        arraycopy(input, 1, receivedPayload, 0, input.size - 3)

        val calculatedCrc = crc16(receivedPayload)
        for (i in 0 until 2) {
            if (receivedCrc[i] != calculatedCrc[i]) {
                log.warn("SSP layer, incorrect CRC: ReceivedCrc " + bytesToHex(receivedCrc)
                        + ", - calculatedCRC: " + bytesToHex(calculatedCrc)
                        + " - receivedContent: " + bytesToHex(receivedPayload))
                return false
            }
        }
        return true
    }

    /**
     * The flag byte stays in the clear and the rest is decrypted after it, so the result has the
     * input's length and still holds padding and CRC.
     */
    private fun decryptPacket(input: ByteArray): ByteArray {
        var idx = 0
        val pdu = input[idx++]
        val cipherText = ByteArray(input.size - 1)
        arraycopy(input, idx, cipherText, 0, input.size - 1)

        var clearText: ByteArray
        try {
            clearText = decrypt(cipherText)
        } catch(cause: Exception) {
            throw ProtocolException("SSP Error - Cannot decrypt package")
        }

        val decryptedCmd = ByteArray(input.size)
        idx = 0
        decryptedCmd[idx++] = pdu
        arraycopy(clearText, 0, decryptedCmd, idx, clearText.size)

        // Must follow decrypt, which used the old IV; the next packet chains from this packet's
        // last cipher block.
        arraycopy(input, input.size - 16, iv, 0, 16)

        return decryptedCmd
    }

    private fun encrypt(clearText: ByteArray): ByteArray {
        var cipherText: ByteArray

        try {
            cipherText = AesCipherUtil.companion.encrypt(clearText, sessionKey, iv, AesCipherUtil.CipherMode.CBC, AesCipherUtil.CipherPadding.NoPadding)
        } catch (cause: Exception) {
            throw ProtocolException("SSP Error - encrypt error")
        }

        return cipherText
    }

    /**
     * Appends 0x80 and then zeros up to a multiple of 16, always adding at least one byte: 19
     * bytes become 32 with 0x80 at index 19, 3 become 16, and 16 become 32. In the first branch
     * the padding array only supplies the size, since the new array is already zero-filled.
     */
    private fun pad(input: ByteArray): ByteArray {
        var paddedData: ByteArray
        var padding: ByteArray

        if ((input.size % 16) != 0) {
            padding = ByteArray(16 - (input.size % 16))
            padding.fill(0)
            paddedData = ByteArray(input.size + padding.size)
            arraycopy(input, 0, paddedData, 0, input.size)
            paddedData[input.size] = 0x80.toByte()
        } else {
            padding = ByteArray(16)
            padding.fill(0)
            padding[0] = 0x80.toByte()
            paddedData = concat(input, padding)
        }

        return paddedData
    }

    /**
     * Drops the last two bytes, the CRC that verifyCrc has already checked.
     */
    private fun stripCrc(input: ByteArray): ByteArray {
        val outcome = ByteArray(input.size - 2)

        arraycopy(input, 0, outcome, 0, input.size - 2)

        return outcome
    }

    /**
     * Walks back over trailing zeros and then at most one 0x80, so [A, B, 0x80, 0, 0] gives [A,
     * B]; without a 0x80 only the zeros are removed.
     */
    private fun unpad(input: ByteArray): ByteArray {
        var n = input.size - 1
        while (n >= 0 && input[n] == 0x00.toByte()) {
            n--
        }
        if (input[n] == 0x80.toByte()) {
            n--
        }

        return Arrays.copyOf(input, n + 1)
    }

    /**
     * Takes one inbound packet and returns one response, with errors surfacing as
     * ProtocolException. Decrypt, unpad, CRC check and CRC strip must run in that order, since
     * each step expects the layout left by the previous one.
     */
    fun processPacket(input: ByteArray): ByteArray {
        log.info("SSP layer, treating packet: " + ByteUtils.INSTANCE.toHexString(input))
        val response: ByteArray
// Check on the minimum size (1 byte opCode + 1 byte data)
        if (input.size < 2) {
            throw ProtocolException("SSP Error - Invalid SSP packet size")
        }

        val encrypted = !isPlainText(input)

        var clearText = input

        if (encrypted) {
            clearText = decryptPacket(input)

            clearText = unpad(clearText)

            if (!verifyCrc(clearText)) {
                throw ProtocolException("SSP Error - Invalid CRC")
            }
            clearText = stripCrc(clearText)
        }

        // The control/data choice reads the first byte, which decryptPacket leaves unchanged.
        if (isControlPacket(clearText)) {
            response = handleControl(clearText, encrypted)
        } else {
            response = handleData(clearText, encrypted)
        }
        log.info("SSP layer, responding packet: " + ByteUtils.INSTANCE.toHexString(response))
        return response
    }

    /**
     * Session object that the machine updates and handleControl reads through its state property.
     */
    private inner class SessionContext : State()
}
