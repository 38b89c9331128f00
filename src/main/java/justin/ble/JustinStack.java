package justin.ble;

import kotlin.jvm.internal.Intrinsics;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Joins the transport layer and the secure protocol layer that processes incoming packets.
 */
public class JustinStack {
    private final Logger logger = LoggerFactory.getLogger(JustinStack.class);
    private final JustinProtocolLayer transport;
    private final SecureProtocolManager protocol;

    public JustinStack(DigitalKeySource coordinator, RecordCodec output) {
        Intrinsics.checkNotNullParameter(coordinator, "coordinator");
        Intrinsics.checkNotNullParameter(output, "output");
        this.logger.info("Initializing JustinStack0100 layer");

        // Create the transport layer from the coordinator and output
        this.transport = new JustinProtocolLayer(coordinator, output);

        // Create the protocol layer that will process packets
        this.protocol = new SecureProtocolManager(this.transport);

        this.logger.info("JustinStack0100 layer initialized");
    }

    /**
     * Process incoming data through the protocol stack.
     * @param input The incoming data
     * @return The response data
     */
    public byte[] process(byte[] input) {
        Intrinsics.checkNotNullParameter(input, "input");
        // Every packet goes through the protocol layer; its result is returned unchanged.
        return this.protocol.processPacket(input);
    }
}
