/*
 * Checks protocol type 2 end to end: the framing status for whole, corrupt, short and split
 * frames, the values decoded from several kinds of frame, and the bytes encoded for two commands.
 * Each test creates its own parser with ICBleProtocol.create(2). The split-frame case relies on
 * one parser keeping the first half between parsePacket calls.
 */
package cn.galvilio.icbleprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import packet.PacketResult;
import packet.PacketStatus;

public class ICBleProtocolType2Test {
    /**
     * Two hex digits make one byte; an odd trailing digit is dropped and a non-hex pair throws
     * NumberFormatException. Values above 7F wrap to negative bytes.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void framesAndChecks() {
        ICBleProtocol p = ICBleProtocol.create(2);
        assertEquals(PacketStatus.ICBlePacketStatusPerfect, p.parsePacket(hex("AA010002BE00006B")).status);
        // The same frame with its last byte one higher, so only the checksum fails.
        assertEquals(PacketStatus.ICBlePacketStatusVerifyError, p.parsePacket(hex("AA010002BE00006C")).status);
        // A frame cut short counts as not belonging to this protocol, rather than as incomplete.
        assertEquals(PacketStatus.ICBlePacketStatusError, p.parsePacket(hex("AA010002BE00")).status);
        // a long frame's second half without its first
        assertEquals(PacketStatus.ICBlePacketStatusError, p.parsePacket(new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}).status);

        // A 40-byte frame sent as two 20-byte halves; the last byte of the second half is the
        // checksum, computed below.
        byte[] first = hex("AC02FF01F400DE00C800B4001402BC001E02370F");
        byte[] second = hex("0100A00618000000000000000000000000000000");
        // The checksum is the low byte of the sum of all 39 earlier bytes, each read as unsigned.
        int sum = 0;
        for (byte x : first) sum += x & 0xff;
        for (int i = 0; i < 19; i++) sum += second[i] & 0xff;
        // One more than the true checksum, to force a VerifyError.
        second[19] = (byte) (sum + 1);
        // The first half alone is incomplete; a wrong checksum shows only once the second half
        // arrives.
        assertEquals(PacketStatus.ICBlePacketStatusImperfect, p.parsePacket(first).status);
        assertEquals(PacketStatus.ICBlePacketStatusVerifyError, p.parsePacket(second).status);
        second[19] = (byte) sum;
        // The first half is sent again before the corrected second half, so the two halves pair up
        // afresh on the same parser.
        p.parsePacket(first);
        PacketResult r = p.parsePacket(second);
        assertEquals(PacketStatus.ICBlePacketStatusPerfect, r.status);
        // decodeData returns a list of records; this frame yields at least one, read at index 0.
        Map<String, Object> m = p.decodeData(r.data, 0).get(0);
        // assertEquals compares boxed objects, so each value must have exactly the type written:
        // Integer for package_type and physicalAge, Double for adc, bmi and bmr.
        assertEquals(1, m.get("package_type"));
        assertEquals(500.0, m.get("adc"));
        assertEquals(22.2, m.get("bmi"));
        assertEquals(15, m.get("physicalAge"));
        assertEquals(1560.0, m.get("bmr"));
    }

    @Test
    public void decodesWhatTheWorkersRead() {
        ICBleProtocol p = ICBleProtocol.create(2);
        Map<String, Object> w = p.decodeData(p.parsePacket(hex("AA010002BE00006B")).data, 0).get(0);
        assertEquals(0xAA, w.get("package_type"));
        assertEquals(70.2, w.get("weight_kg"));
        // 70.2 kg is 154.77 lb, so the expected pound value is rounded to one decimal.
        assertEquals(154.8, w.get("weight_lb"));
        assertEquals(70200, w.get("weight_g"));

        Map<String, Object> body = p.decodeData(p.parsePacket(hex("AB00FD010001F49E")).data, 0).get(0);
        assertEquals(0xFD, body.get("type"));
        // Body-composition frames nest their values under data and give the frame kind in type
        // rather than in package_type.
        assertEquals(500.0, ((Map<?, ?>) body.get("data")).get("adc"));

        Map<String, Object> centre = p.decodeData(p.parsePacket(hex("C40100015C016285")).data, 0).get(0);
        assertEquals(0xC4, centre.get("package_type"));
        assertEquals(34.8, centre.get("weight_kg_l"));
        assertEquals(49.6, centre.get("weight_percent_l"));

        // BM02 passes bytes 12-19 of its manufacturer data
        byte[] adv = hex("AC00D03E7D12345600000000AE010002B1000062");
        // copyOfRange excludes index 20, so frame holds the eight bytes at indexes 12 to 19.
        byte[] frame = Arrays.copyOfRange(adv, 12, 20);
        assertEquals(68.9, p.decodeData(p.parsePacket(frame).data, 0).get(0).get("weight_kg"));
        // Seven bytes give an empty list, not null and not an exception.
        assertTrue(p.decodeData(new byte[7], 0).isEmpty());
    }

    @Test
    public void encodesTheCommands() {
        ICBleProtocol p = ICBleProtocol.create(2);
        Map<String, Object> user = new HashMap<>();
        user.put("device_type", 2);
        user.put("user_index", 0);
        user.put("sex", 1);
        user.put("age", 35);
        user.put("height", 178);
        // encodeData takes the field map and a command number and returns a list of packets; this
        // user command gives one 8-byte packet.
        assertArrayEquals(hex("0302000123B200DB"), p.encodeData(user, 2).get(0));
        Map<String, Object> point = new HashMap<>();
        point.put("device_type", 2);
        // Command 5 needs only device_type in the map.
        assertArrayEquals(hex("0502000000000007"), p.encodeData(point, 5).get(0));
    }
}
