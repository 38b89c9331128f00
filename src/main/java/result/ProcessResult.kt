package result

/**
 * The result a reader reports at the end of an operation.
 */
class ProcessResult {
    /**
     * fromCode never returns UNKNOWN_RESULT; any other code gives null.
     */
    enum class Outcome { ACCEPTED, REJECTED, UNKNOWN_RESULT }

    companion object {
        /** ACCEPTED for 1, REJECTED for 2, null for any other code (0 is an empty report). */
        @JvmStatic
        fun fromCode(code: Int): Outcome? = when (code) {
            1 -> Outcome.ACCEPTED
            2 -> Outcome.REJECTED
            else -> null
        }
    }
}
