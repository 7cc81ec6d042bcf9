/*
 * Example caller: decodes a logger's circular buffer dumped from target memory and prints its
 * records. Run after the build as
 *   java -cp target/classes examples/DecodeBuffer.java META DUMP READ WRITE
 * where DUMP holds target memory from address 0 and READ and WRITE are target addresses.
 */
import java.nio.file.Files;
import java.nio.file.Paths;

import ti.uia.runtime.LoggerCircBufDecoder;
import xdc.rov.MemoryImage;
import xdc.rta.HostEvent;
import xdc.rta.MetaData;

public class DecodeBuffer {

    public static void main(String[] args) throws Exception {
        MetaData meta = new MetaData(args[0]);
        byte[] dump = Files.readAllBytes(Paths.get(args[1]));
        MemoryImage image = new MemoryImage(0, dump, meta.getBitsPerChar());
        LoggerCircBufDecoder decoder = new LoggerCircBufDecoder(meta);

        // Counts the dump in target chars, since readTargetBuffer takes its size in chars: a
        // 32-byte dump with 16-bit chars gives 16.
        int bufSize = dump.length * 8 / meta.getBitsPerChar();
        // The whole dump is taken as the circular buffer at address 0. Long.decode accepts a 0x
        // prefix on READ and WRITE.
        byte[] buffer = decoder.readTargetBuffer(image, 0, bufSize, Long.decode(args[2]), Long.decode(args[3]));

        int offset = 0;
        int length;
        // Stops when less than a 4-byte header word remains, or on a zero length, which would
        // never advance the offset.
        while (offset + 4 <= buffer.length && (length = decoder.getEventLength(buffer, offset)) != 0) {
            HostEvent event = decoder.decodeEvent(buffer, offset, buffer.length);
            // A malformed record gives null, but its length still moves the offset past it.
            if (event != null) {
                System.out.println(decoder.getReadableEvent(event));
                System.out.println(LoggerCircBufDecoder.getDebugMsg(event));
            }
            offset += length;
        }
    }
}
