/*
 * Byte buffer for one server message with little-endian accessors. Readers index from the start of
 * the whole message, header included, so body fields begin at offset 8.
 */
package unnamed;

/**
 * 服务器消息. 前8字节为消息头: 类型和消息体长度; 所有整数均为小端序.
 */
public final class Packet {

    public byte[] data;

    public Packet(int size) {
        data = new byte[size];
    }

    public final void putInt(int offset, int value) {
        // Low byte first; for example, 261 is stored as 05 01 00 00.
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >> 24);
    }

    public final void putBytes(int offset, byte[] bytes, int length) {
        System.arraycopy(bytes, 0, data, offset, length);
    }

    public final int getInt(int offset) {
        // The top byte is left signed, so negative values read back as written.
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
            | (data[offset + 2] & 0xff) << 16 | data[offset + 3] << 24;
    }

    public final byte getByte(int offset) {
        return data[offset];
    }

    public final short getShort(int offset) {
        // The high byte is sign-extended, so bytes FF FF read as -1.
        return (short) ((data[offset] & 0xff) | data[offset + 1] << 8);
    }

    /**
     * 复制 length 个字节; 消息较短时只复制到消息末尾.
     */
    public final void getBytes(int offset, byte[] bytes, int length) {
        // Copies at most what remains after offset and never a negative count. Bytes past the
        // copied part keep their old contents.
        System.arraycopy(data, offset, bytes, 0, Math.max(0, Math.min(length, data.length - offset)));
    }

    /**
     * 从 offset 到第一个0字节或消息末尾的文本.
     */
    public final String getText(int offset) {
        return ByteUtil.fromBytes(data, offset);
    }

    /**
     * 最长 length 字节的文本, 以0字节结束.
     */
    public final String getString(int offset, int length) {
        byte[] bytes = new byte[length];
        getBytes(offset, bytes, length);
        return ByteUtil.fromBytes(bytes, 0);
    }
}
