/*
 * Pairs a framing status with a body; both fields are final and set once by the constructor.
 */
package packet;

/**
 * Result of ICBleProtocol framing: the status and, when perfect, the frame body to decode.
 */
public class PacketResult {
    public final PacketStatus status;
    public final byte[] data;

    public PacketResult(PacketStatus status, byte[] data) {
        this.status = status;
        // The array reference is stored as given, so it is shared with the caller.
        this.data = data;
    }
}
