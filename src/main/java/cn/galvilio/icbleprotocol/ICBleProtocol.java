package cn.galvilio.icbleprotocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import packet.PacketResult;
import packet.PacketStatus;

/**
 * Framing, checks, decoding and encoding of the scales' byte protocols, one protocol type per
 * instance. Each type is a case in create() and in the per-type dispatch of parsePacket,
 * decodeData and encodeData.
 *
 * <pre>
 * Type 4, BM15 broadcast scale. One advertisement's manufacturer data is one whole frame of
 * 11 bytes; multi-byte values are big-endian:
 *   0     0xBC header
 *   1     state: 0 live weight, 1 locked weight, 2 impedance measured
 *   2     precision: decimal places of the weights (0-3)
 *   3     kg scale division
 *   4     lb scale division
 *   5-6   weight, uint16, in kg x 10^precision
 *   7-8   adc: impedance in ohm, uint16, 0 when none was measured
 *   9     temp: temperature in deg C, int8, 0 when the scale has no sensor
 *   10    checksum: low 8 bits of the sum of bytes 0-9
 * parsePacket: another header or length is Error, a wrong checksum VerifyError, otherwise Perfect
 * with data = bytes 1-9. decodeData(data) gives one map: package_type 1, state, precision,
 * kg_scale_division, lb_scale_division, weight_g, weight_kg, weight_lb, weight_st, weight_st_lb
 * (lb and st_lb from kg at the same precision), adc (Double) and temp (Integer).
 * </pre>
 */
public class ICBleProtocol {

    private static final double KG_TO_LB = 2.2046226218;

    /**
     * Largest payload of one written frame; encoders that split commands use it. Workers set it
     * from the connection's MTU.
     */
    public int mtu = 20;

    private final int type;

    private ICBleProtocol(int type) {
        this.type = type;
    }

    /**
     * Creates the handler of one protocol type. Throws IllegalArgumentException for a type not
     * implemented here.
     */
    public static ICBleProtocol create(int type) {
        switch (type) {
            case 4:
                return new ICBleProtocol(type);
            default:
                throw new IllegalArgumentException("unsupported protocol type " + type);
        }
    }

    /**
     * Frames received bytes (see parsePacket(byte[], Map)) without options.
     */
    public PacketResult parsePacket(byte[] data) {
        return parsePacket(data, null);
    }

    /**
     * Frames and checks received bytes. Types whose frames span several notifications keep the
     * bytes of an unfinished frame and answer Imperfect until it is complete. options carry
     * type-specific keys such as a decryption key.
     */
    public PacketResult parsePacket(byte[] data, Map<String, ?> options) {
        switch (type) {
            case 4:
                return parseBM15(data);
            default:
                throw unsupported("framing");
        }
    }

    /**
     * Decodes a frame body (see decodeData(byte[], int, Map)) without parameters.
     */
    public List<Map<String, Object>> decodeData(byte[] data, int flag) {
        return decodeData(data, flag, null);
    }

    /**
     * Decodes the body of a perfect frame into maps of named values; an empty list when the body
     * cannot be decoded. flag and params select and feed type-specific decoding.
     */
    public List<Map<String, Object>> decodeData(byte[] data, int flag, Map<String, ?> params) {
        switch (type) {
            case 4:
                return decodeBM15(data);
            default:
                throw unsupported("decoding");
        }
    }

    /**
     * Encodes the command cmd with the values in params into the frames to write, in order.
     */
    public List<byte[]> encodeData(Map<String, ?> params, int cmd) {
        switch (type) {
            // type 4 only advertises and takes no commands
            default:
                throw unsupported("encoding");
        }
    }

    private UnsupportedOperationException unsupported(String what) {
        return new UnsupportedOperationException("protocol type " + type + " has no " + what);
    }

    private static PacketResult parseBM15(byte[] data) {
        if (data == null || data.length != 11 || (data[0] & 0xff) != 0xBC) {
            return new PacketResult(PacketStatus.ICBlePacketStatusError, null);
        }
        int sum = 0;
        for (int i = 0; i < 10; i++) {
            sum += data[i] & 0xff;
        }
        if ((sum & 0xff) != (data[10] & 0xff)) {
            return new PacketResult(PacketStatus.ICBlePacketStatusVerifyError, null);
        }
        byte[] body = new byte[9];
        System.arraycopy(data, 1, body, 0, 9);
        return new PacketResult(PacketStatus.ICBlePacketStatusPerfect, body);
    }

    private static List<Map<String, Object>> decodeBM15(byte[] body) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (body == null || body.length != 9) {
            return result;
        }
        int precision = body[1] & 0xff;
        double scale = Math.pow(10, precision);
        double kg = ((body[4] & 0xff) << 8 | (body[5] & 0xff)) / scale;
        double lb = Math.round(kg * KG_TO_LB * scale) / scale;
        int st = (int) (lb / 14);
        Map<String, Object> map = new HashMap<>();
        map.put("package_type", 1);
        map.put("state", body[0] & 0xff);
        map.put("precision", precision);
        map.put("kg_scale_division", body[2] & 0xff);
        map.put("lb_scale_division", body[3] & 0xff);
        map.put("weight_g", (int) Math.round(kg * 1000));
        map.put("weight_kg", kg);
        map.put("weight_lb", lb);
        map.put("weight_st", st);
        map.put("weight_st_lb", Math.round((lb - st * 14) * scale) / scale);
        map.put("adc", (double) ((body[6] & 0xff) << 8 | (body[7] & 0xff)));
        map.put("temp", (int) body[8]);
        result.add(map);
        return result;
    }
}
