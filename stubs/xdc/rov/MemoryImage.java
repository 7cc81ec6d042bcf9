/*
 * Stand-in for the outside class xdc.rov.MemoryImage, which the host program supplies at run
 * time. It holds target memory as a dump of bytes that starts at a target address.
 */
package xdc.rov;

import java.util.Arrays;

public class MemoryImage {

    private long startAddr;
    private byte[] bytes;
    private int bitsPerChar;

    /* startAddr counts target chars of bitsPerChar bits each. */
    public MemoryImage(long startAddr, byte[] bytes, int bitsPerChar) {
        this.startAddr = startAddr;
        this.bytes = bytes;
        this.bitsPerChar = bitsPerChar;
    }

    /**
     * Returns length bytes from the target address addr, which counts target chars. A range
     * outside the dump throws an Exception naming the address.
     */
    public byte[] readBytes(long addr, int length, boolean addrCheck) throws Exception {
        long start = (addr - startAddr) * (bitsPerChar / 8);
        if (start < 0 || start + length > bytes.length) {
            throw new Exception("Cannot read " + length + " bytes at 0x" + Long.toHexString(addr)
                    + ": outside target memory");
        }
        return Arrays.copyOfRange(bytes, (int) start, (int) start + length);
    }
}
