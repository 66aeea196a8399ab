/*
 * Reads and writes binary values at a cursor over a byte array. createWithData wraps a copy of
 * existing bytes for reading, with a fixed capacity. createWithSize makes an empty buffer that
 * writes may grow. m_nPos is the cursor and m_nSize is the end of valid data: reads stop at
 * m_nSize, and each write pushes m_nSize up to the cursor. Multi-byte values go through ICCommon
 * endian conversion unless the stream is marked little-endian, which it is not by default.
 */
package cn.galvilio.icdevicemanager.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ICStreamBuffer {
    /**
     * Length of m_pCur; write checks compare against it.
     */
    private Integer m_nCapacity;
    private Integer m_nPos;
    /**
     * Only buffers made by createWithSize may grow; writes that would run past capacity on the
     * others return 0.
     */
    private boolean m_bCanFree;
    /**
     * High-water mark of the data; it bounds reads, GetBuffer and isEOF.
     */
    private Integer m_nSize;
    private byte[] m_pCur;
    private boolean m_bLittle;

    public static ICStreamBuffer createWithData(byte[] data) {
        ICStreamBuffer streamBuffer = new ICStreamBuffer();
        streamBuffer.initWithData(data);
        return streamBuffer;
    }

    public static ICStreamBuffer createWithSize(Integer capacity) {
        ICStreamBuffer streamBuffer = new ICStreamBuffer();
        streamBuffer.initWithSize(capacity);
        return streamBuffer;
    }

    private void innerInit() {
        m_nCapacity = 0;
        m_nPos = 0;
        m_bCanFree = false;
        m_nSize = 0;
        m_bLittle = false;
    }

    private void initWithData(byte[] data) {
        innerInit();
        m_bCanFree = false;
        m_nSize = m_nCapacity = data.length;
        // Copies the bytes, so later changes to the caller's array do not show through.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(m_nSize);
        baos.write(data, 0, data.length);
        m_pCur = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initWithSize(Integer capacity) {
        innerInit();
        m_bCanFree = true;
        m_nCapacity = capacity;
        m_pCur = new byte[capacity];
    }

    public enum ICStreamBufferSeek {
        IC_STREAM_BUFFER_SEEK_BEGIN, IC_STREAM_BUFFER_SEEK_CUR, IC_STREAM_BUFFER_SEEK_END
    }

    public void Clear() {
        m_nPos = 0;
        m_nSize = 0;
    }

    /**
     * Nulls the array whatever m_bCanFree is, so the buffer must not be read or written after
     * Close.
     */
    public void Close() {
        Clear();
        if (m_bCanFree) {
            m_pCur = null;
        }
        m_nCapacity = 0;
        m_nSize = 0;
        m_nPos = 0;
        m_pCur = null;
    }

    public byte[] GetBuffer() {
        return GetBuffer(0, m_nSize);
    }

    public int GetCapacity() {
        return m_nCapacity;
    }

    public int GetPosition() {
        return m_nPos;
    }

    public int GetSize() {
        return m_nSize;
    }

    public boolean IsLittleEndian() {
        return m_bLittle;
    }

    public int Read(byte[] data, Integer size) {
        // Clamps to the bytes left between cursor and size; a cursor at or past the end gives 0
        // and leaves data untouched.
        int readSize = (m_nSize - m_nPos) > size ? size : (m_nSize - m_nPos);
        if (readSize <= 0) {
            return 0;
        }
        for (int i = m_nPos; i < m_nPos + readSize; i++) {
            data[i - m_nPos] = m_pCur[i];
        }
        m_nPos += readSize;
        return readSize;
    }

    public int ReadByte() {
        if (isEOF()) {
            // A 0 returned here cannot be told apart from a real zero byte; callers rely on isEOF
            // or on 0 being a stop value.
            return 0;
        }
        byte value = m_pCur[m_nPos];
        m_nPos += 1;
        return value & 0xff;
    }

    public int ReadInt() {
        // With fewer than four bytes left it returns 0 and does not move the cursor.
        if (m_nPos + 4 > m_nSize) {
            return 0;
        }
        // The bytes are assembled most-significant first, then passed through ConvertIntEndian
        // when not little-endian.
        int val = m_pCur[m_nPos] & 0xff;
        val <<= 8;
        val |= (m_pCur[m_nPos + 1] & 0xff);
        val <<= 8;
        val |= (m_pCur[m_nPos + 2] & 0xff);
        val <<= 8;
        val |= (m_pCur[m_nPos + 3] & 0xff);
        if (!m_bLittle) {
            val = ICCommon.ConvertIntEndian(val);
        }
        m_nPos += 4;
        return val;
    }

    public int ReadShort() {
        if (m_nPos + 2 > m_nSize) {
            return 0;
        }
        int val = m_pCur[m_nPos] & 0xff;
        val <<= 8;
        val |= (m_pCur[m_nPos + 1] & 0xff);
        if (!m_bLittle) {
            val = ICCommon.ConvertShortEndian(val);
        }
        // Masks the result to 16 bits so it is never negative.
        val = val & 0xffff;
        m_nPos += 2;
        return val;
    }

    public void RecordSize() {
        // Called after each write so m_nSize grows with the cursor but never shrinks.
        if (m_nPos > m_nSize) {
            m_nSize = m_nPos;
        }
    }

    public boolean Resize(int increaseSize) {
        // Roughly doubles: capacity 18 plus 128 gives 146 / 4 * 8 = 288. Only the first m_nSize
        // bytes are carried over.
        int newCapacity = (m_nCapacity + increaseSize) / 4 * 8;
        byte[] pNew = new byte[newCapacity];
        System.arraycopy(m_pCur, 0, pNew, 0, m_nSize);
        m_nCapacity = newCapacity;
        m_pCur = pNew;
        return true;
    }

    public void Rewind() {
        m_nPos = 0;
    }

    /**
     * The cursor is not clamped, so a seek past m_nSize makes isEOF true and reads return 0.
     */
    public int Seek(ICStreamBufferSeek where, int seek) {
        switch (where) {
            case IC_STREAM_BUFFER_SEEK_BEGIN: {
                m_nPos = 0;
                m_nPos += seek;
                break;
            }
            case IC_STREAM_BUFFER_SEEK_CUR: {
                m_nPos += seek;
                break;
            }
            case IC_STREAM_BUFFER_SEEK_END: {
                m_nPos = m_nSize;
                m_nPos += seek;
                break;
            }
        }
        return m_nPos;
    }

    public void SetLittleEndian(boolean endian) {
        m_bLittle = endian;
    }

    public void Skip(int num) {
        // Not clamped either; ICScanRecord depends on an overshoot leading to EOF.
        m_nPos += num;
    }

    public int WriteByte(byte data) {
        // Uses >= so growth happens one byte early: in a buffer of capacity 18, the write at
        // position 17 triggers Resize(128).
        if (m_nPos + 1 >= m_nCapacity) {
            if (!m_bCanFree) {
                return 0;
            }
            if (!Resize(128)) {
                return 0;
            }
        }
        m_pCur[m_nPos] = data;
        m_nPos += 1;
        RecordSize();
        return 1;
    }

    public int WriteData(byte[] data) {
        int size = data.length;
        // An empty array also takes this branch; a fixed buffer then returns 0, and a growable one
        // resizes and writes nothing.
        if (size <= 0 || (m_nPos + size >= m_nCapacity)) {
            if (!m_bCanFree) {
                return 0;
            }
            if (!Resize(size)) {
                return 0;
            }
        }
        for (int i = 0; i < data.length; i++) {
            m_pCur[m_nPos + i] = data[i];
        }
        m_nPos += size;
        RecordSize();
        return size;
    }

    public int WriteInt(int data) {
        if (m_nPos + 4 >= m_nCapacity) {
            if (!m_bCanFree) {
                return 0;
            }
            if (!Resize(128)) {
                return 0;
            }
        }
        if (!m_bLittle) {
            data = ICCommon.ConvertIntEndian(data);
        }
        // Writes the converted value high byte first.
        m_pCur[m_nPos] = (byte) ((data & 0xff000000) >> 24);
        m_pCur[m_nPos + 1] = (byte) ((data & 0x00ff0000) >> 16);
        m_pCur[m_nPos + 2] = (byte) ((data & 0x0000ff00) >> 8);
        m_pCur[m_nPos + 3] = (byte) ((data & 0x000000ff));
        m_nPos += 4;
        RecordSize();
        return 4;
    }

    public int WriteShort(short data) {
        if (m_nPos + 2 >= m_nCapacity) {
            if (!m_bCanFree) {
                return 0;
            }
            if (!Resize(128)) {
                return 0;
            }
        }
        int val = (data & 0xffff);
        if (!m_bLittle) {
            val = ICCommon.ConvertShortEndian(data);
        }
        m_pCur[m_nPos] = (byte) ((val & 0x0000ff00) >> 8);
        m_pCur[m_nPos + 1] = (byte) ((val & 0x000000ff));
        m_nPos += 2;
        RecordSize();
        return 2;
    }

    public boolean isEOF() {
        return m_nPos >= m_nSize;
    }


    public byte[] GetBuffer(int offset, int length) {
        // Returns null when the range runs past m_nSize; otherwise it returns a new copy.
        if (offset + length > m_nSize) {
            return null;
        }
        byte[] tmp = new byte[length];
        System.arraycopy(m_pCur, offset, tmp, 0, length);
        return tmp;
    }
}
