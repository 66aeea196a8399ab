/*
 * Parses a raw BLE advertising payload into service UUIDs, manufacturer data, service data and a
 * local name. The static parse method makes an empty record, copies the input bytes and then runs
 * onParse, which walks the bytes through an ICStreamBuffer. Each advertising structure is read as
 * a length byte, a type byte and a payload of length minus one bytes. A known type is decoded into
 * the matching public field, and any other type is skipped by its length.
 */
package cn.galvilio.icdevicemanager.common;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICScanRecord {
    /**
     * Every manufacturer-specific payload, in the order it appears; manfactureData keeps only the
     * last one.
     */
    public List<byte[]>         manfactureDatas;
    public List<String>         services;
    public byte[]               manfactureData;
    /**
     * Keyed by the 16-bit service UUID as a hex string from ICCommon.byte2hex, with its two bytes
     * swapped before encoding.
     */
    public Map<String, byte[]>  serviceDatas;
    public String               localName;
    private byte[]              scanRecord;


    private void onParse() {
        ICStreamBuffer stream = ICStreamBuffer.createWithData(scanRecord);
        // Each advertising structure is: length, type, payload (length - 1 bytes)
        while (true) {
            // A zero length ends the loop, and ReadByte also returns 0 once the stream is
            // exhausted, so running off the end stops parsing too.
            int len = stream.ReadByte() & 0xff;
            if (len == 0) {
                break;
            }
            int type = stream.ReadByte() & 0xff;
            // The payload is a list of 16-bit UUIDs, so a length byte of 5 gives (5-1)/2 = 2
            // entries.
            if (type == 0x03 || type == 0x02) {
                len--;
                int i = 0;
                int ln = len / 2;
                while (i < ln) {
                    int tmp = stream.ReadShort();

                    // %08X zero-pads the 16-bit value to eight digits, so 0x180D becomes
                    // 0000180D-0000-1000-8000-00805F9B34FB.
                    String clsUUID = String.format("%08X-0000-1000-8000-00805F9B34FB", tmp);
                    services.add(clsUUID);
                    i++;
                }
                continue;
            }
            if (type == 0xff) {
                len--;
                if (len > 0) {
                    manfactureData = new byte[len];
                    stream.Read(manfactureData, manfactureData.length);
                    this.manfactureDatas.add(manfactureData);
                }
                continue;
            }
            if (type == 0xfe) {
                len--;
                stream.Skip(len);
                continue;
            }
            if (type == 0x09) {
                len--;
                if (len > 0) {
                    byte[] tmp = new byte[len];
                    stream.Read(tmp, len);
                    try {
                        localName = new String(tmp, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                continue;
            }
            if (type == 0x16) {
                // The payload is two UUID bytes and then the service data; a length byte of 6
                // leaves 6-3 = 3 value bytes.
                if (len - 1 > 0) {
                    byte[] array = new byte[2];

                    stream.Read(array, array.length);
                    byte tmp = array[0];
                    array[0] = array[1];
                    array[1] = tmp;
                    len -= 3;
                    if (len > 0) {
                        byte[] value = new byte[len];
                        stream.Read(value, len);
                        String key = ICCommon.byte2hex(array);
                        serviceDatas.put(key, value);
                    }
                }
                continue;
            }
            if (type == 0x01) {
                // For this type exactly one payload byte is consumed, whatever the length byte
                // says.
                stream.ReadByte();
                continue;
            }

            // Subtract the type byte, which has already been read, before skipping the payload.
            len--;
            stream.Skip(len);
        }
    }


    public static ICScanRecord parse(byte[] scanRecord) {
        ICScanRecord result = new ICScanRecord();
        result.services = new ArrayList<String>();
        result.manfactureDatas = new ArrayList<byte[]>();
        result.serviceDatas = new HashMap<String, byte[]>();
        // The three collections are non-null even for null or empty input; localName and
        // manfactureData stay null.
        if (scanRecord == null || scanRecord.length <= 0) {
            return result;
        }
        result.scanRecord = Arrays.copyOf(scanRecord, scanRecord.length);
        result.onParse();
        return result;
    }


}
