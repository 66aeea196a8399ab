/*
 * Static helpers shared by the device code: deleting files and directories, extracting zip
 * archives, rounding and unit conversion, MAC and hex string formatting, byte-order and bit
 * manipulation, and recursive conversion of org.json trees into plain maps and lists. json2map and
 * json2list call each other for nested objects and arrays. convertDictToString and
 * convertArrayToString likewise call each other to render nested maps and lists as compact
 * bracketed text. The class holds no state, so calls may come in any order. getBFAType turns a
 * numeric protocol type into an ICConstant enum value and falls back to getDefaultBFAType.
 */
package cn.galvilio.icdevicemanager.common;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICCommon {

    /**
     * A missing path returns false, a regular file goes to deleteFile, and anything else goes to
     * deleteDirectory, which itself returns false if the path is not a directory.
     */
    static public boolean delete(String filePath) {
        File tmp = new File(filePath);
        if (!tmp.exists())
            return false;
        return tmp.isFile() ? deleteFile(filePath) : deleteDirectory(filePath);
    }


    static public boolean deleteFile(String filePath) {
        File tmp = new File(filePath);
        if (tmp.exists() && tmp.isFile())
            return tmp.delete();
        else
            return false;
    }

    /**
     * Deletes depth first, removing the children before the directory, because File.delete fails
     * on a non-empty directory. The first child that cannot be deleted stops the walk and makes
     * the method return false without trying the directory, leaving the remaining entries in
     * place.
     */
    static public boolean deleteDirectory(String dirPath) {

        if (!dirPath.endsWith(File.separator))
            dirPath = dirPath + File.separator;

        File dirFile = new File(dirPath);

        if (!dirFile.exists() || !dirFile.isDirectory())
            return false;

        boolean result = true;

        // listFiles returns null when the directory cannot be read; then no children are visited
        // and only the final delete decides the result.
        File[] allFiles = dirFile.listFiles();
        if (allFiles != null)
            for (File file : allFiles) {
                if (file.isFile()) {
                    result = deleteFile(file.getAbsolutePath());
                    if (!result)
                        break;
                } else if (file.isDirectory()) {
                    result = deleteDirectory(file.getAbsolutePath());
                    if (!result)
                        break;
                }
            }

        return result && dirFile.delete();
    }

    /**
     * Returns true whenever the path already exists, even as a regular file; otherwise returns the
     * result of mkdirs, which also creates missing parents.
     */
    static public boolean mkdirs(String path) {
        File file = new File(path);
        if (!file.exists())
            return file.mkdirs();
        return true;
    }

    /**
     * Keeps one decimal by truncating toward zero through an int cast: 3.78 becomes 37.8, then 37,
     * then 3.7, and -3.78 becomes -3.7.
     */
    static public double ceil(double src) {
        return (double) ((int) (src * 10)) / 10;
    }

    /**
     * Null, non-numeric and out-of-range strings all yield -1, the same value a parsed "-1"
     * returns.
     */
    static public int convertInt(String src) {
        try {
            return Integer.parseInt(src);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Doubles the value, then moves the low byte of the doubled value to bits 16 to 23 and keeps
     * bits 8 to 15 in place, dropping everything above bit 15. For src 0x90, temp is 0x120, giving
     * (0x20 << 16) | 0x100 = 0x200100.
     */
    static public int convertHTADC(int src) {
        int temp = 0;
        temp = src * 2;
        return ((temp & 0x00ff) << 16) | (temp & 0xff00);
    }

    /**
     * Scales by 10^precision, truncates toward zero, and adds one unit when the dropped fraction
     * is at least 0.49. For 1.2345 at precision 2, r is 100 and tmp is 123; the remainder 0.45 is
     * below the threshold, so the result is 1.23. For 1.236 the remainder 0.6 lifts tmp to 124,
     * giving 1.24.
     */
    static public double prettyFloatPrecision(double src, int precision) {
        double r = (int) (Math.pow(10, precision));
        double tmp = (int) (src * r);
        // For negative src the remainder is zero or negative, so such values are only truncated,
        // never rounded up.
        if (r * src - tmp >= 0.49f)
            tmp += 1;

        return tmp / ((1.0) * r);
    }

    /**
     * 70 kg at precision 1 gives about 154.3236 before rounding, then 154.3 after
     * prettyFloatPrecision.
     */
    static public double kg2lb(double src, int precision) {
        double temp = src * 2.204622507095337;
        return prettyFloatPrecision(temp, precision);
    }


    /**
     * Normalises to upper-case pairs joined by colons, so "a1b2c3d4e5f6" and "A1:B2:C3:D4:E5:F6"
     * both become "A1:B2:C3:D4:E5:F6". An odd trailing character is dropped. Input with fewer than
     * two characters leaves nothing to trim, and deleteCharAt then throws
     * StringIndexOutOfBoundsException.
     */
    static public String prettyMacAddr(String macAddr) {
        macAddr = macAddr.replaceAll(":", "");
        macAddr = macAddr.toUpperCase();
        StringBuffer sb = new StringBuffer(16);
        for (int i = 0, len = macAddr.length() / 2; i < len; i++) {
            sb.append(macAddr.substring(0 + i * 2, 2 + i * 2)).append(":");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }


    /**
     * Two addresses are equal when they match ignoring colons and case, or when one holds the
     * other's six bytes in reverse order, so "AA:BB:CC:DD:EE:FF" matches "FF:EE:DD:CC:BB:AA".
     * Anything that is not exactly twelve characters after stripping colons never matches.
     */
    static public boolean isEqualMac(String mac1, String mac2) {
        mac1 = mac1.replaceAll(":", "").toUpperCase();
        mac2 = mac2.replaceAll(":", "").toUpperCase();
        if (mac1.length() != 12 || mac2.length() != 12)
            return false;

        if (mac1.equalsIgnoreCase(mac2))
            return true;
        // Byte i of mac1 is compared with byte 5 - i of mac2.
        for (int i = 0; i < 6; i++) {
            String mac1Item = mac1.substring(i * 2, i * 2 + 2);
            String mac2Item = mac2.substring((5 - i) * 2, (5 - i) * 2 + 2);
            if (!mac1Item.equalsIgnoreCase(mac2Item))
                return false;
        }

        return true;
    }

    /**
     * Spaces are stripped first, so the spaced groups byte2hex produces decode back to the same
     * bytes. Each pair is decoded as an int with a 0x prefix and then narrowed, so "FF" gives 255
     * and then the byte -1. An odd trailing character is ignored, and a non-hex pair throws
     * NumberFormatException.
     */
    static public byte[] hex2byte(String hex) {
        String hex1 = hex.replace(" ", "");
        byte[] rlt = new byte[hex1.length() / 2];
        for (int i = 0; i < rlt.length; i++) {
            rlt[i] = (byte) Integer.decode(
                    "0x" + hex1.substring(i * 2, i * 2 + 1) + hex1.substring(i * 2 + 1, i * 2 + 2)).intValue();
        }
        return rlt;
    }


    /**
     * Writes two upper-case hex digits per byte and a space after every fourth byte. Five bytes 01
     * to 05 give "01020304 05", and a length that is a multiple of four ends with a space.
     */
    static public String byte2hex(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Masking turns a negative byte such as -1 into 255, so the format prints "FF".
            int t = b[i] & 0xff;
            sb.append(String.format("%02X", t));
            if ((i + 1) % 4 == 0)
                sb.append(" ");

        }
        return sb.toString();
    }

    /**
     * Returns null both for null or empty input and when the digest cannot be obtained, so callers
     * must check the result.
     */
    static public byte[] md5(byte[] message) {
        if (message == null || message.length == 0) {
            return null;
        }
        try {
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            return md5Digest.digest(message);
        } catch (Exception e) {
        }

        return null;
    }


    /**
     * Returns true once every entry has been handled. Returns false when either path contains
     * "..", when the archive is missing, or on an IOException part way, in which case files
     * already written stay on disk.
     */
    static public boolean unzip(String zipFile, String unZipDir) {
        if (zipFile.contains("..") || unZipDir.contains("..")) {
            return false;
        }

        if (!new File(zipFile).exists()) {
            return false;
        }

        try {
            ZipFile zip = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> list = zip.entries();
            InputStream is = null;
            OutputStream os = null;
            byte[] buff = new byte[1024];
            int readSize = -1;
            while (list.hasMoreElements()) {
                ZipEntry entry = list.nextElement();
                String entryFileName = entry.getName();

                if (entryFileName.contains("../")) //过滤路径访问
                    continue;

                is = zip.getInputStream(entry);
                // Cutting at the last '/' gives the parent: entry "a/b.txt" yields unZipDir +
                // "/a", and directory entry "a/" also yields unZipDir + "/a", so directories are
                // created here.
                String dirStr = unZipDir + "/" + entryFileName;
                dirStr = dirStr.substring(0, dirStr.lastIndexOf('/'));
                File targetDir = new File(dirStr);
                if (!targetDir.exists())
                    targetDir.mkdirs();

                // A directory entry's path now exists as a directory, so it is skipped rather than
                // opened for writing.
                if (new File(unZipDir + "/" + entryFileName).isDirectory())
                    continue;
                os = new FileOutputStream(unZipDir + "/" + entryFileName);
                while ((readSize = is.read(buff)) > 0) {
                    os.write(buff, 0, readSize);
                }

                is.close();
                os.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }



    /**
     * Draws each character uniformly from the 62 letters and digits using java.util.Random. Zero
     * or negative length gives "".
     */
    static public String randomString(int length) {
        String keyString = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(62);
            sb.append(keyString.charAt(number));
        }
        return sb.toString();

    }

    /**
     * 32 upper-case hex characters.
     */
    static public String generateUUID() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /**
     * Whole seconds since the Unix epoch; ICDeviceInfoCacheTool stores this value as an int.
     */
    static public long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Joins elements with commas and no quoting, recursing into nested maps and lists, so a list
     * holding 1 and a map {a=2} gives "[1,{a:2}]". A null list gives "[]", and a null element
     * prints as "null".
     */
    static public String convertArrayToString(List object) {
        if (object == null) {
            return "[]";
        }
        int index = Integer.valueOf(0);
        StringBuffer sb = new StringBuffer(32);
        sb.append("[");
        int count = object.size();
        for (Object value : object) {
            if (value instanceof Map) {
                value = convertDictToString((Map) value);
            } else if (value instanceof List) {
                value = convertArrayToString((List) value);
            }

            sb.append(value);
            if (index != count - 1) {
                sb.append(",");
            }
            index++;
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * A key whose lookup throws is logged and left out. A null argument gives an empty map, and
     * key order is not kept.
     */
    static public Map<String, Object> json2map(JSONObject jsonObject) {
        Map<String, Object> result = new HashMap<>();
        if (jsonObject == null) {
            return result;
        }

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = null;
            try {
                value = jsonObject.get(key);

                if (value instanceof JSONObject) {
                    value = json2map((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    value = json2list((JSONArray) value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                value = null;
            }

            if (value != null)
                result.put(key, value);
        }

        return result;
    }

    /**
     * Element order is kept; an element whose lookup throws is logged and dropped, so the later
     * elements shift down one place.
     */
    static public List<Object> json2list(JSONArray jsonArray) {
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = null;
            try {
                value = jsonArray.get(i);
                if (value instanceof JSONObject) {
                    value = json2map((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    value = json2list((JSONArray) value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                value = null;
            }

            if (value != null)
                result.add(value);
        }
        return result;
    }


    /**
     * Renders "{key:value,...}" in the map's iteration order without quoting; null gives "{}".
     */
    static public String convertDictToString(Map object) {
        if (object == null) {
            return "{}";
        }
        int index = Integer.valueOf(0);
        StringBuffer sb = new StringBuffer(32);
        sb.append("{");
        int count = object.size();
        for (Object key : object.keySet()) {
            Object value = object.get(key);
            if (value instanceof Map) {
                value = convertDictToString((Map) value);
            } else if (value instanceof List) {
                value = convertArrayToString((List) value);
            }
            sb.append(key).append(":").append(value);
            if (index != count - 1) {
                sb.append(",");
            }
            index++;
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Swaps the two low bytes and discards the rest, so both 0x1234 and 0xAB1234 give 0x3412.
     */
    static public int ConvertShortEndian(int shortvalue) {
        int ret;
        ret = ((shortvalue & 0x00ff) << 8) | ((shortvalue & 0xff00) >> 8);
        return ret;
    }

    /**
     * Swaps within each 16-bit half and exchanges the halves: 0x12345678 gives 0x3412 from the
     * high half and 0x7856 shifted up from the low half, for 0x78563412. Sign extension from the
     * shift is masked off inside ConvertShortEndian.
     */
    static public int ConvertIntEndian(int intval) {
        int temp = intval;
        temp = ConvertShortEndian((temp & 0xffff0000) >> 16) | (ConvertShortEndian(temp & 0xffff) << 16);
        return temp;
    }

    /**
     * The shift uses index modulo 32, and a null argument throws NullPointerException on unboxing.
     */
    static public Integer SetBit(Integer data, Integer index) {
        return data | (1 << index);
    }

    static public Integer ClearBit(Integer data, Integer index) {
        return (data & (~(1 << index)));
    }

    /**
     * For index 31 the arithmetic right shift of a set sign bit gives -1, which is negated to 1,
     * so the result is always 0 or 1.
     */
    static public Integer GetBit(Integer data, Integer index) {
        int state = (data & (1 << index)) >> index;
        if (state < 0) {
            state = -state;
        }
        return state;
    }


    /**
     * Stops at the first zero byte, so a zero-padded buffer yields only its text. Null or empty
     * input gives "", as does any exception during decoding.
     */
    public static String byteToString(byte[] value) {
        if (value == null || value.length == 0) {
            return "";
        }

        String source = "";
        try {
            int length = value.length;
            // 判断字符串是否以\0结束
            for (int i = 0; i < value.length; i++) {
                if (value[i] == 0x0) {
                    length = i;
                    break;
                }
            }
            source = new String(value, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
        return source;
    }

    public static ICConstant.ICBFAType getDefaultBFAType() {
        return ICConstant.ICBFAType.ICBFATypeWLA02;
    }

    /**
     * Protocol numbers not listed, such as 5, keep the WLA02 default.
     */
    public static ICConstant.ICBFAType getBFAType(int protocolType) {
        ICConstant.ICBFAType type = getDefaultBFAType();
        switch (protocolType) {
            case 2:
                type = ICConstant.ICBFAType.ICBFATypeWLA02;
                break;
            case 3:
                type = ICConstant.ICBFAType.ICBFATypeWLA03;
                break;
            case 4:
                type = ICConstant.ICBFAType.ICBFATypeWLA04;
                break;
            case 25:
                type = ICConstant.ICBFAType.ICBFATypeWLA25;
                break;
            case 7:
                type = ICConstant.ICBFAType.ICBFATypeWLA07;
                break;
            case 34:
                type = ICConstant.ICBFAType.ICBFATypeWLA34;
                break;
            case 35:
                type = ICConstant.ICBFAType.ICBFATypeWLA35;
                break;
            case 36:
                type = ICConstant.ICBFAType.ICBFATypeWLA36;
                break;
            case 37:
                type = ICConstant.ICBFAType.ICBFATypeWLA37;
                break;
        }
        return type;
    }
}
