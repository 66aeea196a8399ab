/*
 * Computes the standard CRC-16/MODBUS checksum, with reflected polynomial 0xA001 and start value
 * 0xFFFF, using a 256-entry table built by initCrc16Tab on first use. The result is the raw 16-bit
 * register, with no final inversion.
 */
package cn.galvilio.icdevicemanager.common;

public class ICCrc {

    private final static int CRC_POLY_16 = 0xA001;
    private static final int CRC_START_MODBUS = 0xFFFF;
    private static int[] crcTable = new int[256];
    private static boolean crcTableInitialized = false;

    public static int crc_modbus(byte[] data) {
        // Null or empty data returns 0 rather than the start value.
        if (data == null || data.length == 0) {
            return 0x0;
        }

        int len = data.length;
        if (!crcTableInitialized)
            initCrc16Tab();

        int crc = CRC_START_MODBUS;
        for (int i = 0; i < len; i++) {
            // The register's low byte XOR the data byte selects the table entry, while the
            // register's high byte shifts down.
            int c = (crc ^ (data[i] & 0xff)) & 0xff;
            crc = (crc >> 8) ^ crcTable[c];
        }
        return crc;
    }

    private static void initCrc16Tab() {
        if (crcTableInitialized)
            return;

        for (int i = 0; i < 256; i++) {
            int crc = 0;
            int c = i;
            for (int j = 0; j < 8; j++) {
                if (((crc ^ c) & 0x01) > 0)
                    crc = (crc >> 1) ^ CRC_POLY_16;
                else
                    crc = crc >> 1;

                c = c >> 1;
            }
            crcTable[i] = crc;
        }
        crcTableInitialized = true;
    }
}
