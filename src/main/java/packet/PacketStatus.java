package packet;

/**
 * Outcome of framing received bytes.
 */
public enum PacketStatus {
    /** A whole frame passed its checks; PacketResult.data holds its body. */
    ICBlePacketStatusPerfect,
    /** Part of a frame; more bytes are needed. */
    ICBlePacketStatusImperfect,
    /** The bytes are not a frame of this protocol type. */
    ICBlePacketStatusError,
    /** A whole frame whose checksum does not match. */
    ICBlePacketStatusVerifyError,
}
