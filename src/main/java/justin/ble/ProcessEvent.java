/*
 * Enumerates the named steps and events of one protocol exchange, used as ProtocolEvent values.
 */
package justin.ble;

public enum ProcessEvent implements ProtocolEvent {
    unexpectedResponse,
    connectedWithServices,
    writeAppProtocol,
    readProtocolInfo,
    receivedProtocolInfo,
    enableIndication,
    writeIddAndAt,
    writeIddAndAtAck,
    writeRandomSigned,
    writeRandomSignedAck,
    disconnect
}
