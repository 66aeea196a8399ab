/*
 * Turns an Android bitmap into one binary image buffer. The bitmap is scaled to the target size,
 * and each pixel becomes either a 16-bit RGB565 value or, at depth 8, a two-level black/white
 * value. A palette of up to 256 colours is built along the way. The buffer holds a fixed header,
 * an image descriptor, an optional palette, a block table and the LZ4-compressed pixel blocks,
 * followed by an MD5 digest and a 16-byte trailer. All of it goes through one ICStreamBuffer with
 * little-endian off, and the method returns null for a null bitmap, zero size or failed
 * compression.
 */
package cn.galvilio.icdevicemanager.common;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.galvilio.others.ICLZ4Alg;

import java.util.ArrayList;

public class ICImageTool {
    /**
     * colorDepth 8 stores one palette-index byte per pixel; any other value stores two RGB565
     * bytes per pixel, and only that path uses swapBytes.
     */
    public static byte[] convertToOMBin(Bitmap bitmap, int width, int height, int colorDepth, boolean swapBytes) {
        Bitmap scaledBitmap;
        int color;
        if (bitmap == null || width == 0 || height == 0) {
            return null;
        }
        // Scaling, with filtering on, happens only when the size differs; a bitmap that already
        // matches is read as is.
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        } else {
            scaledBitmap = bitmap;
        }
        int pixelCount = width * height;
        int[] pixels = new int[pixelCount];
        scaledBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The capacity is sized for the 16-bit case, two bytes per pixel, plus room for headers
        // and tables.
        ICStreamBuffer icStreamBuffer = ICStreamBuffer.createWithSize((pixelCount * 2) + 1024);
        icStreamBuffer.SetLittleEndian(false);
        // fixed file header
        icStreamBuffer.WriteData(new byte[]{79, 77, 79, 70, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 48, 0, 0, 0, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, 111, 109, 95, 114, 101, 115, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        int[] palette = new int[256];
        int argbByteCount = pixelCount * 4;
        // argbByteCount / 4 is just pixelCount again, so there is one index byte and two colour
        // bytes per pixel.
        int indexCount = argbByteCount / 4;
        byte[] indexData = new byte[indexCount];
        byte[] colorData = new byte[indexCount * 2];
        int pixelIndex = 0;
        int paletteSize = 0;
        int colorPos = 0;
        int indexPos = 0;
        while (pixelIndex < pixelCount) {
            int pixel = pixels[pixelIndex];
            int red = Color.red(pixel);
            int redValue = red & 255;
            int green = Color.green(pixel);
            int blue = Color.blue(pixel) & 255;
            // At depth 8 only the red channel decides: a pixel of (199,255,255) becomes 0 and
            // (200,0,0) becomes 65535.
            if (colorDepth == 8) {
                if (redValue < 200) {
                    color = 0;
                } else {
                    color = 65535;
                }
            } else {
                // Example: (255,128,0) packs to 0xF800 | 0x0400 | 0 = 0xFC00, and swapping gives
                // 0x00FC.
                color = ((red & 248) << 8) | ((green & 252) << 3) | (blue >> 3);
                if (swapBytes) {
                    color = ((color >> 8) & 255) | ((color & 255) << 8);
                }
            }
            // colorData keeps each colour high byte first, whatever swapBytes did to the value.
            int lowPos = colorPos + 1;
            colorData[colorPos] = (byte) (color >> 8);
            colorPos += 2;
            colorData[lowPos] = (byte) (color & 255);
            // A linear search of the palette; a colour not found once 256 entries exist keeps
            // index -1, which the byte cast stores as 255.
            int paletteIndex = 0;
            while (true) {
                if (paletteIndex >= paletteSize) {
                    paletteIndex = -1;
                    break;
                } else if (palette[paletteIndex] == color) {
                    break;
                } else {
                    paletteIndex++;
                }
            }
            if (paletteIndex == -1 && paletteSize < 256) {
                palette[paletteSize] = color;
                paletteIndex = paletteSize;
                paletteSize++;
            }
            indexData[indexPos] = (byte) paletteIndex;
            indexPos++;
            pixelIndex++;
        }
        int formatByte = colorDepth == 8 ? 1 : 3;
        // Descriptor word: 4 in the low bits, width from bit 10, height from bit 21; 240x240 gives
        // 245760 + 503316480 + 4 = 503562244.
        icStreamBuffer.WriteInt((width << 10) | (height << 21) | 4);
        icStreamBuffer.WriteShort((short) 0);
        if (colorDepth == 8) {
            // At depth 8 this is the palette size in bytes, two per entry.
            icStreamBuffer.WriteShort((short) (paletteSize * 2));
        } else {
            icStreamBuffer.WriteShort((short) 0);
        }
        icStreamBuffer.WriteInt(0);
        icStreamBuffer.WriteByte((byte) 80);
        icStreamBuffer.WriteByte((byte) 65);
        icStreamBuffer.WriteByte((byte) 68);
        icStreamBuffer.WriteByte((byte) formatByte);
        if (colorDepth == 8) {
            // Palette entries are written low byte first, byte by byte, independent of the
            // stream's endian setting.
            for (int entry = 0; entry < paletteSize; entry++) {
                int paletteColor = palette[entry];
                icStreamBuffer.WriteByte((byte) (paletteColor & 255));
                icStreamBuffer.WriteByte((byte) ((paletteColor & 65280) >> 8));
            }
            // The palette is padded to a 16-byte multiple; two entries take 4 bytes and get 12
            // zero bytes.
            int paletteRemainder = (paletteSize * 2) % 16;
            if (paletteRemainder != 0) {
                for (int pad = 0; pad < 16 - paletteRemainder; pad++) {
                    icStreamBuffer.WriteByte((byte) 0);
                }
            }
        }
        // Block size aims at about five rows of data, clamped to 128..1024 bytes. Example: width
        // 240 at 16 bits gives 2400, clamped to 1024, and 1024 / 120 = 8 rows. That makes
        // 3840-byte blocks and 30 blocks for height 240.
        int bytesPerPixel = colorDepth == 8 ? 1 : 2;
        int blockBytes = width * 5 * bytesPerPixel;
        if (blockBytes < 128) {
            blockBytes = 128;
        }
        if (blockBytes > 1024) {
            blockBytes = 1024;
        }
        int rowsPerBlock = Math.max(1, blockBytes / (width / bytesPerPixel));
        int blockCount = height / rowsPerBlock;
        if (height % rowsPerBlock != 0) {
            blockCount++;
        }
        int blockSize = rowsPerBlock * width * bytesPerPixel;
        byte[] reserved = new byte[8];
        icStreamBuffer.WriteShort((short) blockSize);
        icStreamBuffer.WriteShort((short) rowsPerBlock);
        icStreamBuffer.WriteInt(blockCount);
        icStreamBuffer.WriteData(reserved);
        ArrayList<byte[]> blocks = new ArrayList<>(blockCount);
        byte[] pixelData = indexData;
        if (colorDepth != 8) {
            pixelData = colorData;
        }
        int offset = 0;
        // Each block is a fixed-size slice of the pixel data; the last block may copy fewer bytes
        // and leave the rest zero.
        for (int block = 0; block < blockCount; block++) {
            int start = block * blockSize;
            byte[] blockData = new byte[blockSize];
            int copyLength = blockSize;
            if (start + blockSize > pixelData.length) {
                copyLength = pixelData.length - start;
            }
            System.arraycopy(pixelData, start, blockData, 0, copyLength);
            byte[] compressed = ICLZ4Alg.compress(blockData);
            // One failed compression discards the whole image.
            if (compressed == null) {
                return null;
            }
            int length = compressed.length;
            int raw;
            // blocks that do not shrink are stored uncompressed
            if (length >= blockSize) {
                length = blockSize;
                raw = 1;
            } else {
                blockData = compressed;
                raw = 0;
            }
            // Stored blocks are padded to 16 bytes so that the block table can count offsets in
            // 16-byte units.
            int remainder = length % 16;
            if (remainder != 0) {
                byte[] padded = new byte[blockData.length + (16 - remainder)];
                System.arraycopy(blockData, 0, padded, 0, blockData.length);
                blocks.add(padded);
            } else {
                blocks.add(blockData);
            }
            // block table entry: raw flag, data length and offset in 16-byte units
            icStreamBuffer.WriteInt((raw << 31) | ((length << 19) | offset));
            // The offset rounds up to whole 16-byte units: a 100-byte block is stored as 112 bytes
            // and advances the offset by 7.
            offset += remainder == 0 ? length / 16 : (length / 16) + 1;
        }
        // The table of 4-byte entries is padded to 16 bytes; 30 blocks take 120 bytes, followed by
        // 8 zero bytes.
        int tableRemainder = (blockCount * 4) % 16;
        if (tableRemainder != 0) {
            for (int pad = 0; pad < 16 - tableRemainder; pad++) {
                icStreamBuffer.WriteByte((byte) 0);
            }
        }
        for (byte[] data : blocks) {
            icStreamBuffer.WriteData(data);
        }
        // The digest covers what GetBuffer returns at this point, so it is taken over everything
        // before it and written after it.
        icStreamBuffer.WriteData(ICCommon.md5(icStreamBuffer.GetBuffer()));
        for (int pad = 0; pad < 16; pad++) {
            icStreamBuffer.WriteByte((byte) -18);
        }
        return icStreamBuffer.GetBuffer();
    }
}
