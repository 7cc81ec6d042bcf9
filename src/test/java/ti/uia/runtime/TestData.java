package ti.uia.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import xdc.rov.MemoryImage;
import xdc.rta.MetaData;

/* Records, metadata and target memory shared by the decoder tests. */
final class TestData {

    /* Type 1, 24 bytes, #5; timestamp low 5, high 1; event 2 of module 3; arguments 7 and -1. */
    static final int[] TYPE1 = {0x08180005, 5, 1, 0x00020003, 7, -1};
    /* Type 0, 16 bytes, #6; event 2 of module 3; arguments 7 and -1. */
    static final int[] TYPE0 = {0x00100006, 0x00020003, 7, -1};
    /* Type 1, 20 bytes, #7; event 0 of module 3, whose first argument is a format address. */
    static final int[] SNAPSHOT = {0x08140007, 0, 0, 0x00000003, 0x80001000};

    /**
     * cyc is the full 64-bit timestamp. The list shows the first eight argument slots, then an
     * ellipsis.
     */
    static final String DEBUG_MSG = "#5: EvtID=0x2 cyc=4294967301 modID=0x3 "
            + "[0x7, 0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0...]";
    /**
     * Temperature is the last part of module.3's dotted name, followed by event.2's format filled
     * with 7 and -1.
     */
    static final String READABLE = "[4294967301] #5: Temperature reading 7, flags 0xffffffff";

    static byte[] bytes(ByteOrder order, int[]... records) {
        // Four bytes for each 32-bit word of every record.
        ByteBuffer buf = ByteBuffer.allocate(4 * Arrays.stream(records).mapToInt(r -> r.length).sum());
        // The order must be set before the writes, since putInt uses the buffer's current order.
        buf.order(order);
        for (int[] record : records) {
            for (int word : record) {
                buf.putInt(word);
            }
        }
        // The buffer was sized exactly, so its backing array holds only the written words.
        return buf.array();
    }

    static byte[] le(int[]... records) {
        return bytes(ByteOrder.LITTLE_ENDIAN, records);
    }

    static MetaData meta(Path dir) throws IOException {
        Path file = dir.resolve("meta.properties");
        // The ids module 3 and event 2 match the records above. LITTLE with 8-bit chars suits the
        // decoders built from metadata alone and fed le().
        Files.write(file, Arrays.asList("endianess=LITTLE", "bitsPerChar=8",
                "module.3=app.sensors.Temperature", "event.2=reading %d, flags 0x%x"));
        return new MetaData(file.toString());
    }

    /* 32 bytes of target memory from address 0, each byte holding its own index. */
    static MemoryImage memory(int bitsPerChar) {
        byte[] dump = new byte[32];
        for (int i = 0; i < dump.length; i++) {
            // Each byte equals its index, so a read's contents show which addresses it came from.
            dump[i] = (byte) i;
        }
        return new MemoryImage(0, dump, bitsPerChar);
    }

    /* Bytes from..to-1 of that memory, wrapping at its end. */
    static byte[] span(int from, int to) {
        byte[] span = new byte[to - from];
        for (int i = 0; i < span.length; i++) {
            // The modulus of 32 matches the size of memory(), so a span past its end wraps to 0.
            span[i] = (byte) ((from + i) % 32);
        }
        return span;
    }

    /* Runs the call and returns what it printed. */
    static String printed(Runnable call) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush pushes each println into out before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            call.run();
        } finally {
            // This runs in finally, so a failing assertion inside the call still restores
            // System.out for later tests.
            System.setOut(stdout);
        }
        return out.toString();
    }
}
