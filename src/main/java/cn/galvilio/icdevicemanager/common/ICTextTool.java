/*
 * Renders text into bitmaps and packs bitmaps into 1-bit-per-pixel byte arrays. text2Image cuts
 * the text to fit a width with getTextInMaxWidth and draws it in white bold on a black image from
 * createImageWithColor. image2Bitmap or image2BitmapFont can then pack it. Packing sets a bit for
 * each light pixel, most significant bit first, and pads every row to whole bytes.
 * image2BitmapFont puts an 18-byte header, built with ICStreamBuffer, in front of the pixel bits.
 */
package cn.galvilio.icdevicemanager.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

public class ICTextTool {

    public static Bitmap createImageWithColor(int color, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint rectPaint = new Paint();
        rectPaint.setColor(color);
        Rect rect = new Rect(0, 0, width, height);
        canvas.drawRect(rect, rectPaint);
        return result;
    }

    /**
     * Measures ever longer prefixes with the same bold font and size that text2Image uses. It
     * returns the longest prefix whose width is at most maxWidth, or the whole text if it fits.
     */
    private static String getTextInMaxWidth(String text, int textSize, int maxWidth) {
        if (text == null) {
            return "";
        }
        Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        String result = "";
        Paint testPaint = new Paint();
        testPaint.setTypeface(font);
        testPaint.setTextSize(textSize);
        testPaint.setAntiAlias(true);
        for (int i = 0; i < text.length(); ++i) {
            result = text.substring(0, i + 1);
            float textWidth = testPaint.measureText(result);
            if (textWidth > maxWidth) {
                // Drops the character that overflowed; if even the first character is too wide the
                // result is empty.
                result = text.substring(0, i);
                return result;

            }
        }
        return result;
    }

    public static byte[] image2Bitmap(Bitmap image) {
        int w, h;
        w = image.getWidth();
        h = image.getHeight();

        // Only ARGB_8888 images are packed; any other config gives null.
        if (image.getConfig() != Bitmap.Config.ARGB_8888) {
            return null;
        }
        int[] bits = new int[w * h];
        image.getPixels(bits, 0, w, 0, 0, w, h);

        // Bytes per row, rounded up: a width of 20 gives 3 bytes, with the last 4 bits of each row
        // unused.
        int w2 = (w / 8) + ((w % 8 != 0) ? 1 : 0);
        StringBuffer sb = new StringBuffer();

        byte[] rst = new byte[w2 * h];
        int p = 0;
        int b = 0;

        int bitv = 7;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = bits[y * w + x];
                long r = (c) & 0x00FFFFFF;    //抛弃透明度取RGB值
                // The packed 24-bit RGB value is compared with 128, so the black background (0)
                // gives a 0 bit and white text gives a 1 bit.
                if (r > 128) {
                    b |= 1 << bitv;

                    sb.append("1");
                } else {
                    sb.append("0");
                }
                bitv--;
                if (bitv < 0) {
                    rst[p] = (byte) (b & 0xFF);
                    p++;
                    bitv = 7;
                    b = 0;
                }
            }
            // Flushes a part-filled byte so each row starts on a byte boundary.
            if (bitv != 7) {
                rst[p] = (byte) (b & 0xFF);
                p++;
                bitv = 7;
                b = 0;
            }
            sb.append("\n");

        }
        System.out.println(sb.toString());
        Log.e("TTTTT", sb.toString());
        return rst;
    }

    public static byte[] image2BitmapFont(Bitmap image) {
        int w, h;
        w = image.getWidth();
        h = image.getHeight();
        image.getRowBytes();

        if (image.getConfig() != Bitmap.Config.ARGB_8888) {
            return null;
        }
        int[] bits = new int[w * h];
        image.getPixels(bits, 0, w, 0, 0, w, h);

        int w2 = (w / 8) + ((w % 8 != 0) ? 1 : 0);

        // The header is exactly 18 bytes, but WriteByte grows the buffer at position 17, so the
        // capacity no longer matches the header size. Only GetSize bytes are copied out.
        ICStreamBuffer buffer = ICStreamBuffer.createWithSize(18);
        buffer.SetLittleEndian(false);
        buffer.WriteByte((byte) 0x41);
        buffer.WriteByte((byte) 0);
        buffer.WriteByte((byte) 0x41);
        buffer.WriteByte((byte) 0);
        buffer.WriteInt(1);
        buffer.WriteInt(12);
        // Row width in bits, then height, each cast to a byte, so only the low 8 bits are kept.
        buffer.WriteByte((byte) (w2 * 8));
        buffer.WriteByte((byte) (w2 * 8));
        buffer.WriteByte((byte) (h));
        buffer.WriteByte((byte) (0));
        buffer.WriteByte((byte) (0));
        buffer.WriteByte((byte) (0));

        // The header is followed by w2 * h bytes of pixel rows, filled from offset p.
        byte[] result = new byte[w2 * h + 18];
        System.arraycopy(buffer.GetBuffer(), 0, result, 0, buffer.GetSize());

        int p = buffer.GetSize();

        int b = 0;

        int bitv = 7;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = bits[y * w + x];
                long r = 0x00FFFFFF & (c);
                if (r > 128) {
                    b |= 1 << bitv;

                }
                bitv--;
                if (bitv < 0) {
                    result[p] = (byte) (b & 0xFF);
                    p++;
                    bitv = 7;
                    b = 0;
                }
            }
            if (bitv != 7) {
                result[p] = (byte) (b & 0xFF);
                p++;
                bitv = 7;
                b = 0;
            }
        }
        return result;
    }

    /**
     * Prints packed rows back as 0s and 1s; bytes must hold at least h * w2 entries.
     */
    public static void printBitmap(int h, int w2, byte[] bytes) {
        StringBuffer s = new StringBuffer();
        s.append("\n");
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w2; x++) {
                byte t = bytes[y * w2 + x];
                for (int i = 7; i >= 0 ; i --) {
                    s.append(((t >> i) & 0x01) > 0 ? "1" : "0");
                }
            }
            s.append("\n");
        }
        s.append("\n");
        Log.e("TTTTTTT", s.toString());
    }

    public static Bitmap text2Image(String text, int textSize, int h, int maxW) {
        if (text == null) {
            return null;
        }
        int textColor = 0xFFFFFFFF;
        Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        Paint textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTypeface(font);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        String getText = getTextInMaxWidth(text, textSize, maxW);
        float textWidth = textPaint.measureText(getText);
        // The width is at least 1 so that an empty string still makes a valid bitmap.
        Bitmap bitmap = createImageWithColor(0xFF000000, Math.max(1, (int) textWidth), h);
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        Canvas canvas = new Canvas(bitmap);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        Rect rect = new Rect(0, 0, bw, bh);
        // Centres the text vertically. For h 24, top -20 and bottom 5 it gives 12 + 12.5 - 5 =
        // 19.5, which truncates to a baseline of 19.
        int baseline = (int) ((rect.bottom - rect.top) / 2 + (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom);
        canvas.drawText(getText, 0, baseline, textPaint);
        return bitmap;
    }
}
