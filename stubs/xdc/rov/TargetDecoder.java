/*
 * Stand-in for the outside class xdc.rov.TargetDecoder, which the host program supplies at run
 * time. It turns bytes read from a target into numbers, in the target's byte order.
 */
package xdc.rov;

public class TargetDecoder {

    private TargetType.Endianess endianess;

    public TargetDecoder(TargetType.Endianess endianess, int bitsPerChar) {
        this.endianess = endianess;
    }

    /**
     * Returns the value of size bytes from offset. With signed true it is sign-extended, else it
     * lies in 0 .. 2^(8*size)-1.
     */
    public long decodeBytes(byte[] buffer, int offset, int size, boolean signed) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            int index = endianess == TargetType.Endianess.BIG ? offset + i : offset + size - 1 - i;
            value = (value << 8) | (buffer[index] & 0xff);
        }
        if (signed && size < 8) {
            int shift = 64 - 8 * size;
            value = (value << shift) >> shift;
        }
        return value;
    }
}
