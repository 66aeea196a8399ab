/*
 * Checks protocol type 4 with fixed 11-byte frames. A valid frame, a checksum mismatch, a wrong
 * first byte, frames one byte short or long, and null each get their status. Two bodies are then
 * decoded field by field, including a negative temperature.
 */
package cn.galvilio.icbleprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Map;

import packet.PacketResult;
import packet.PacketStatus;

public class ICBleProtocolType4Test {
    /**
     * JUnit makes a new instance of the test class for each test method, so every test gets a
     * fresh parser.
     */
    private final ICBleProtocol bm15 = ICBleProtocol.create(4);

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void framing() {
        // locked 70.0 kg, 500 ohm, 25 deg C; checksum 0x8C = low byte of the sum of bytes 0-9
        PacketResult ok = bm15.parsePacket(hex("BC01010101" + "02BC" + "01F4" + "19" + "8C"));
        assertEquals(PacketStatus.ICBlePacketStatusPerfect, ok.status);
        // data is the frame without its first and last bytes: the nine bytes between the header
        // and the checksum.
        assertArrayEquals(hex("0101010102BC01F419"), ok.data);

        assertEquals(PacketStatus.ICBlePacketStatusVerifyError, bm15.parsePacket(hex("BC0101010102BC01F4198D")).status);
        // A failed check returns no body at all.
        assertNull(bm15.parsePacket(hex("BC0101010102BC01F4198D")).data);
        assertEquals(PacketStatus.ICBlePacketStatusError, bm15.parsePacket(hex("BD0101010102BC01F4198D")).status);
        // Frames one byte short or one byte long are Error, not Imperfect, so this type does not
        // wait for more bytes.
        assertEquals(PacketStatus.ICBlePacketStatusError, bm15.parsePacket(hex("BC0101010102BC01F419")).status);
        assertEquals(PacketStatus.ICBlePacketStatusError, bm15.parsePacket(hex("BC0101010102BC01F4198C00")).status);
        // The cast gives null the byte[] type, so the call resolves to the byte[] parameter.
        assertEquals(PacketStatus.ICBlePacketStatusError, bm15.parsePacket((byte[]) null).status);
    }

    @Test
    public void decodedValues() {
        // decodeData reads the body returned by parsePacket, not the raw frame.
        Map<String, Object> m = bm15.decodeData(bm15.parsePacket(hex("BC0101010102BC01F4198C")).data, 0).get(0);
        assertEquals(1, m.get("package_type"));
        assertEquals(1, m.get("state"));
        assertEquals(1, m.get("precision"));
        assertEquals(1, m.get("kg_scale_division"));
        assertEquals(1, m.get("lb_scale_division"));
        // Doubles are compared with a tolerance of 1e-9; the int fields must match exactly as
        // Integers.
        assertEquals(70.0, (Double) m.get("weight_kg"), 1e-9);
        assertEquals(70000, m.get("weight_g"));
        assertEquals(154.3, (Double) m.get("weight_lb"), 1e-9);
        // 154.3 lb splits into 11 st (154 lb) with 0.3 lb over.
        assertEquals(11, m.get("weight_st"));
        assertEquals(0.3, (Double) m.get("weight_st_lb"), 1e-9);
        assertEquals(500.0, (Double) m.get("adc"), 1e-9);
        assertEquals(25, m.get("temp"));

        // live 68.35 kg at two decimals, no impedance, -10 deg C (signed byte)
        byte[] body = hex("00020A141AB30000F6");
        // A body can be decoded without framing; this one is built directly.
        Map<String, Object> live = bm15.decodeData(body, 0).get(0);
        assertEquals(0, live.get("state"));
        assertEquals(68.35, (Double) live.get("weight_kg"), 1e-9);
        // 68.35 kg is 150.686 lb, which shows as 150.69, the same two decimals as the weight.
        assertEquals(150.69, (Double) live.get("weight_lb"), 1e-9);
        assertEquals(0.0, (Double) live.get("adc"), 1e-9);
        assertEquals(-10, live.get("temp"));

        // A two-byte body is too short to decode and gives an empty list.
        assertTrue(bm15.decodeData(hex("0001"), 0).isEmpty());
    }
}
