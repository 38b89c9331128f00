package justin.ble

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * The reader's service UUID as an advertisement carries it (AD type 0x07): the 16 bytes least
 * significant first.
 */
object LegacyUuid {
    private val uuid: UUID = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17")

    /**
     * Rebuilt on each read, so callers get a new array; it starts 17 CA and ends E6 B6.
     */
    val value: ByteArray
        get() = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(uuid.leastSignificantBits)
            .putLong(uuid.mostSignificantBits)
            .array()
}
