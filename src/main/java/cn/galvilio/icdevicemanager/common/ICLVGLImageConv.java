/*
 * Converts an ARGB_8888 bitmap into a byte array: a 4-byte header followed by pixel data in a
 * true-colour layout (codes 0 to 3), with an optional alpha byte. initWithImage must run first,
 * because it records the size, row stride and pixels, allocates the per-channel error rows and
 * resets the write index. convert then sizes the output, writes the header and visits pixels row
 * by row. For each pixel, conv_px has dith_next quantize the channels into r_act, g_act and b_act,
 * then appends them in the format's byte order through addOut. The error-diffusion branch runs
 * only when dith is true, and initWithImage sets it false.
 */
package cn.galvilio.icdevicemanager.common;

import android.graphics.Bitmap;

public class ICLVGLImageConv {
    /**
     * Format codes passed to convert. Codes 0 to 3 select a pixel byte layout, 12 and 13 make
     * convert return null, and the rest only change the header format number.
     */
    public static final int CF_ALPHA_1_BIT = 4;
    public static final int CF_ALPHA_2_BIT = 5;
    public static final int CF_ALPHA_4_BIT = 6;
    public static final int CF_ALPHA_8_BIT = 7;
    public static final int CF_INDEXED_1_BIT = 8;
    public static final int CF_INDEXED_2_BIT = 9;
    public static final int CF_INDEXED_4_BIT = 10;
    public static final int CF_INDEXED_8_BIT = 11;
    public static final int CF_RAW = 12;
    public static final int CF_RAW_ALPHA = 13;
    public static final int CF_RAW_CHROMA = 12;
    public static final int CF_TRUE_COLOR = 100;
    public static final int CF_TRUE_COLOR_332 = 0;
    public static final int CF_TRUE_COLOR_565 = 1;
    public static final int CF_TRUE_COLOR_565_SWAP = 2;
    public static final int CF_TRUE_COLOR_888 = 3;
    public static final int CF_TRUE_COLOR_ALPHA = 101;
    public static final int CF_TRUE_COLOR_CHROMA = 102;
    boolean alpha;
    /**
     * Quantized channel values for the current pixel, written by dith_next and read by conv_px.
     */
    int b_act;
    /**
     * Error rows offset by one: slot x+1 holds the error pending for column x, so the slots for
     * x-1 and x+1 always exist.
     */
    byte[] b_earr;
    /**
     * Error carried from the previous pixel to the next one in the same row.
     */
    int b_nerr;
    int cf;
    String chroma;
    byte[] d_out;
    /**
     * Next write position in d_out. Only initWithImage resets it, and convert does not, so each
     * convert call needs a fresh initWithImage.
     */
    int d_out_index;
    int d_out_length;
    int earr_length;
    int g_act;
    byte[] g_earr;
    int g_nerr;
    Bitmap img;
    int[] imgData;
    String out_name;
    String path;
    int r_act;
    byte[] r_earr;
    int r_nerr;
    /**
     * Row stride in bytes from getRowBytes; conv_px divides it by 4 to get ints per row.
     */
    int rowBytesLength;
    boolean dith = false;
    int w = 0;
    int h = 0;

    /**
     * Stores the low 8 bits of value; writing past d_out_length throws
     * ArrayIndexOutOfBoundsException.
     */
    private void addOut(int value) {
        byte[] out = this.d_out;
        int index = this.d_out_index;
        out[index] = (byte) value;
        this.d_out_index = index + 1;
    }

    // rounds a channel value down to the step size of the given bit depth
    private int classify_pixel(int value, int bits) {
        int step = 1 << (8 - bits);
        // value / step is integer division, so with 3 bits the step is 32 and 200 becomes 6 * 32 =
        // 192.
        int round = Math.round(value / step) * step;
        // Negative sums can come from dithered error; the top of the range is capped by the
        // callers.
        if (round < 0) {
            return 0;
        }
        return round;
    }

    private void conv_px(int x, int y) {
        int pixel = this.imgData[(y * this.rowBytesLength / 4) + x];
        // addOut keeps only the low byte of whichever value is chosen.
        int alphaByte = this.alpha ? 16777471 : 255;
        int red = (pixel & 16711680) >> 16;
        int green = (pixel & 65280) >> 8;
        int blue = pixel & 255;
        dith_next(red, green, blue, x);
        int format = this.cf;
        if (format == 0) {
            // r_act already sits in bits 7-5, g_act >> 3 fills bits 4-2 and b_act >> 6 fills bits
            // 1-0; (224,224,192) packs to 255.
            int color = this.r_act | (this.g_act >> 3) | (this.b_act >> 6);
            this.d_out[this.d_out_index] = (byte) color;
            addOut(color);
            if (this.alpha) {
                addOut(alphaByte);
            }
        } else if (format == 1) {
            // RGB565: red in bits 15-11, green in 10-5, blue in 4-0, written low byte first; pure
            // red 0xF800 gives 0x00 then 0xF8.
            int color = (this.r_act << 8) | (this.g_act << 3) | (this.b_act >> 3);
            addOut(color & 255);
            addOut((color >> 8) & 255);
            if (this.alpha) {
                addOut(alphaByte);
            }
        } else if (format == 2) {
            // Same packing as code 1, but written high byte first.
            int color = (this.r_act << 8) | (this.g_act << 3) | (this.b_act >> 3);
            addOut((color >> 8) & 255);
            addOut(color & 255);
            if (this.alpha) {
                addOut(alphaByte);
            }
        } else if (format == 3) {
            // Code 3 is always four bytes, B, G, R and alpha byte, whether or not alpha is set,
            // matching the 4 bytes per pixel that convert reserves.
            addOut(this.b_act);
            addOut(this.g_act);
            addOut(this.r_act);
            addOut(alphaByte);
        }
    }

    /**
     * Quantizes one pixel into r_act, g_act and b_act for the current format. The levels are
     * capped at 224/224/192 for 332, 248/252/248 for 565 and 255 for 888. With dith on, it first
     * adds carried error and then spreads the new error.
     */
    private void dith_next(int red, int green, int blue, int x) {
        if (!this.dith) {
            int format = this.cf;
            if (format == 0) {
                int redLevel = classify_pixel(red, 3);
                this.r_act = redLevel;
                int greenLevel = classify_pixel(green, 3);
                this.g_act = greenLevel;
                int blueLevel = classify_pixel(blue, 2);
                this.b_act = blueLevel;
                if (redLevel > 224) {
                    this.r_act = 224;
                }
                if (greenLevel > 224) {
                    this.g_act = 224;
                }
                if (blueLevel > 192) {
                    this.b_act = 192;
                }
                return;
            }
            if (format == 1 || format == 2) {
                int redLevel = classify_pixel(red, 5);
                this.r_act = redLevel;
                int greenLevel = classify_pixel(green, 6);
                this.g_act = greenLevel;
                int blueLevel = classify_pixel(blue, 5);
                this.b_act = blueLevel;
                if (redLevel > 248) {
                    this.r_act = 248;
                }
                if (greenLevel > 252) {
                    this.g_act = 252;
                }
                if (blueLevel > 248) {
                    this.b_act = 248;
                }
                return;
            }
            if (format == 3) {
                int redLevel = classify_pixel(red, 8);
                this.r_act = redLevel;
                int greenLevel = classify_pixel(green, 8);
                this.g_act = greenLevel;
                int blueLevel = classify_pixel(blue, 8);
                this.b_act = blueLevel;
                if (redLevel > 255) {
                    this.r_act = 255;
                }
                if (greenLevel > 255) {
                    this.g_act = 255;
                }
                if (blueLevel > 255) {
                    this.b_act = 255;
                }
            }
            return;
        }
        int next = x + 1;
        // The sum is the pixel value plus the error from the left neighbour and the error left in
        // this column by the previous row. The slot is cleared after reading so that this row can
        // refill it for the next row.
        int redWithError = this.r_nerr + red + this.r_earr[next];
        this.r_act = redWithError;
        this.r_earr[next] = 0;
        this.g_act = this.g_nerr + green + this.g_earr[next];
        this.g_earr[next] = 0;
        this.b_act = this.b_nerr + blue + this.b_earr[next];
        this.b_earr[next] = 0;
        int format = this.cf;
        if (format == 0) {
            int redLevel = classify_pixel(redWithError, 3);
            this.r_act = redLevel;
            int greenLevel = classify_pixel(this.g_act, 3);
            this.g_act = greenLevel;
            int blueLevel = classify_pixel(this.b_act, 2);
            this.b_act = blueLevel;
            if (redLevel > 224) {
                this.r_act = 224;
            }
            if (greenLevel > 224) {
                this.g_act = 224;
            }
            if (blueLevel > 192) {
                this.b_act = 192;
            }
        } else if (format == 1 || format == 2) {
            int redLevel = classify_pixel(redWithError, 5);
            this.r_act = redLevel;
            int greenLevel = classify_pixel(this.g_act, 5);
            this.g_act = greenLevel;
            int blueLevel = classify_pixel(this.b_act, 5);
            this.b_act = blueLevel;
            if (redLevel > 248) {
                this.r_act = 248;
            }
            if (greenLevel > 252) {
                this.g_act = 252;
            }
            if (blueLevel > 248) {
                this.b_act = 248;
            }
        } else if (format == 3) {
            int redLevel = classify_pixel(redWithError, 8);
            this.r_act = redLevel;
            int greenLevel = classify_pixel(this.g_act, 8);
            this.g_act = greenLevel;
            int blueLevel = classify_pixel(this.b_act, 8);
            this.b_act = blueLevel;
            if (redLevel > 255) {
                this.r_act = 255;
            }
            if (greenLevel > 255) {
                this.g_act = 255;
            }
            if (blueLevel > 255) {
                this.b_act = 255;
            }
        }
        // spread the quantization error to the next pixel and the following row
        int redError = red - this.r_act;
        int greenError = green - this.g_act;
        int blueError = blue - this.b_act;
        // 7/16 of the error goes to the next pixel in the row. Integer division happens before
        // Math.round, so the result truncates toward zero: an error of 31 gives 217 / 16 = 13.
        this.r_nerr = Math.round((redError * 7) / 16);
        this.g_nerr = Math.round((greenError * 7) / 16);
        this.b_nerr = Math.round((blueError * 7) / 16);
        // 3/16 goes to slot x, which is column x-1 of the next row because of the one-slot offset;
        // the byte cast wraps sums outside -128..127.
        this.r_earr[x] = (byte) (Math.round((redError * 3) / 16) + this.r_earr[x]);
        this.g_earr[x] = (byte) (Math.round((greenError * 3) / 16) + this.g_earr[x]);
        this.b_earr[x] = (byte) (Math.round((blueError * 3) / 16) + this.b_earr[x]);
        // 5/16 goes to the pixel directly below.
        this.r_earr[next] = (byte) (Math.round((redError * 5) / 16) + this.r_earr[next]);
        this.g_earr[next] = (byte) (Math.round((greenError * 5) / 16) + this.g_earr[next]);
        this.b_earr[next] = (byte) (Math.round((blueError * 5) / 16) + this.b_earr[next]);
        int afterNext = x + 2;
        // 1/16 goes to the pixel below-right; with earr_length w+2, x+2 stays in range even for
        // the last column.
        this.r_earr[afterNext] = (byte) (Math.round(redError / 16) + this.r_earr[afterNext]);
        this.g_earr[afterNext] = (byte) (Math.round(greenError / 16) + this.g_earr[afterNext]);
        this.b_earr[afterNext] = (byte) (Math.round(blueError / 16) + this.b_earr[afterNext]);
    }

    /**
     * Clears the carried same-row error at the start of each row, so the last pixel's error does
     * not leak into the next row's first pixel.
     */
    private void dith_reset() {
        if (this.dith) {
            this.r_nerr = 0;
            this.g_nerr = 0;
            this.b_nerr = 0;
        }
    }

    /**
     * Byte sizes: code 0 uses 1 (2 with alpha), codes 1 and 2 use 2 (3 with alpha), and code 3
     * uses 4. Any other code gets 0, so only the header fits, and conv_px writes nothing for such
     * codes.
     */
    public byte[] convert(int cf, boolean alpha) {
        this.cf = cf;
        this.d_out = null;
        this.alpha = alpha;
        int headerFormat = 12;
        if (cf == 12 || cf == 13 || cf == 12) {
            return null;
        }
        int bytesPerPixel = 2;
        if (cf != 0) {
            if (cf == 1) {
                if (alpha) {
                    bytesPerPixel = 3;
                }
            } else if (cf != 2) {
                bytesPerPixel = cf != 3 ? 0 : 4;
            } else if (alpha) {
                bytesPerPixel = 3;
            }
        } else if (!alpha) {
            bytesPerPixel = 1;
        }
        // Codes 0 to 3 fall to the default case, header format 4, or 5 with alpha; CF_ALPHA_2_BIT
        // keeps the starting value 12.
        switch (cf) {
            case CF_ALPHA_1_BIT:
                headerFormat = 11;
                break;
            case CF_ALPHA_2_BIT:
                break;
            case CF_ALPHA_4_BIT:
                headerFormat = 13;
                break;
            case CF_ALPHA_8_BIT:
                headerFormat = 14;
                break;
            case CF_INDEXED_1_BIT:
                headerFormat = 7;
                break;
            case CF_INDEXED_2_BIT:
                headerFormat = 8;
                break;
            case CF_INDEXED_4_BIT:
                headerFormat = 9;
                break;
            case CF_INDEXED_8_BIT:
                headerFormat = 10;
                break;
            case CF_TRUE_COLOR_ALPHA:
                headerFormat = 5;
                break;
            case CF_TRUE_COLOR_CHROMA:
                headerFormat = 6;
                break;
            default:
                headerFormat = alpha ? 5 : 4;
                break;
        }
        // Example: 100x50 with code 1 and alpha gives 100 * 50 * 3 + 4 = 15004 bytes.
        this.d_out_length = (this.w * this.h * bytesPerPixel) + 4;
        this.d_out = new byte[this.d_out_length];
        // 4-byte header: format, width and height
        int header = headerFormat + (this.w << 10) + (this.h << 21);
        addOut(header & 255);
        addOut((header & 65280) >> 8);
        addOut((header & 16711680) >> 16);
        addOut((header & 0xff000000) >> 24);
        for (int y = 0; y < this.h; y++) {
            // The reset must come before each row, since dith_next reads the carried error for the
            // row's first pixel.
            dith_reset();
            for (int x = 0; x < this.w; x++) {
                conv_px(x, y);
            }
        }
        return this.d_out;
    }

    /**
     * Returns false for any config other than ARGB_8888. Width, height and the write index are
     * updated before that check.
     */
    public boolean initWithImage(Bitmap bitmap) {
        this.dith = false;
        this.out_name = null;
        this.w = bitmap.getWidth();
        this.h = bitmap.getHeight();
        this.d_out_index = 0;
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            return false;
        }
        this.rowBytesLength = bitmap.getRowBytes();
        int[] pixels = new int[this.w * this.h];
        bitmap.getPixels(pixels, 0, this.w, 0, 0, this.w, this.h);
        this.imgData = pixels;
        // Two extra slots let the dither write to x+1 and x+2 from the last column.
        this.earr_length = this.w + 2;
        this.r_earr = new byte[this.earr_length];
        this.g_earr = new byte[this.earr_length];
        this.b_earr = new byte[this.earr_length];
        // New Java arrays start at zero, so the error rows are clear whether or not this loop
        // runs.
        if (this.dith) {
            for (int index = 0; index < this.earr_length; index++) {
                this.r_earr[index] = 0;
                this.g_earr[index] = 0;
                this.b_earr[index] = 0;
            }
        }
        this.r_nerr = 0;
        this.g_nerr = 0;
        this.b_nerr = 0;
        return true;
    }
}
