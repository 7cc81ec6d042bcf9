/*
 * Tests LoggerCircBufDecoder on the records in TestData. It checks decoding of type 0 and type 1
 * headers and that bad headers give null and print an ERROR line. It also covers copying the
 * buffer from the read address to the write address with wraparound, stepping record by record,
 * and formatting events. setUp writes fresh metadata into a JUnit temporary directory before each
 * test.
 */
package ti.uia.runtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ti.uia.runtime.TestData.*;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xdc.rov.TargetType;
import xdc.rta.HostEvent;
import xdc.rta.MetaData;

class LoggerCircBufDecoderTest {

    @TempDir
    Path dir;
    MetaData meta;
    LoggerCircBufDecoder decoder;

    @BeforeEach
    void setUp() throws IOException {
        meta = TestData.meta(dir);
        decoder = new LoggerCircBufDecoder(meta);
    }

    @Test
    void decodesBothHeaderTypes() {
        // The third argument bounds the bytes to decode; TYPE1's timestamp words, low 5 and high
        // 1, give 1 * 2^32 + 5 = 4294967301.
        HostEvent withTime = decoder.decodeEvent(le(TYPE1), 0, 24);
        assertEquals(5, withTime.sequenceNum);
        assertEquals(4294967301L, withTime.timestamp);
        assertEquals(2, withTime.eventId);
        assertEquals(3, withTime.moduleId);
        assertArrayEquals(new int[] {7, -1, 0}, Arrays.copyOf(withTime.args, 3));

        HostEvent plain = decoder.decodeEvent(le(TYPE0), 0, 16);
        assertEquals(6, plain.sequenceNum);
        assertEquals(2, plain.eventId);
        assertEquals(3, plain.moduleId);
        assertArrayEquals(new int[] {7, -1, 0}, Arrays.copyOf(plain.args, 3));
    }

    @Test
    void eventIdZeroSetsUnsignedFormatAddr() {
        // Event 0 makes the first argument a format address read unsigned: 0x80001000 is
        // 2147487744 there but -2147479552 as an int argument.
        HostEvent snapshot = decoder.decodeEvent(le(new int[] {0x000c0008, 0x00000003, 0x80001000}), 0, 12);
        assertEquals(0x80001000L, snapshot.formatAddr);
        assertEquals(0x80001000, snapshot.args[0]);
    }

    @Test
    void rejectsShortHeaderZeroLengthAndOtherType() {
        // 7 bytes cannot hold TYPE0's 8-byte header, and 12 bytes cannot hold TYPE1's 16-byte one;
        // each rejection returns null and prints a line starting with ERROR.
        assertTrue(printed(() -> assertNull(decoder.decodeEvent(le(TYPE0), 0, 7))).startsWith("ERROR"));
        assertTrue(printed(() -> assertNull(decoder.decodeEvent(le(TYPE1), 0, 12))).startsWith("ERROR"));
        assertTrue(printed(() -> assertNull(decoder.decodeEvent(le(new int[] {0x00000006, 0x00020003}), 0, 8)))
                .startsWith("ERROR"));
        assertTrue(printed(() -> assertNull(decoder.decodeEvent(le(new int[] {0x10100006, 0x00020003}), 0, 8)))
                .startsWith("ERROR"));
    }

    @Test
    void readsEmptyInOrderAndWrappedBuffers() throws Exception {
        // Each memory byte holds its own index; read equal to write is empty, and read 24 with
        // write 8 wraps at the 32-byte end, giving bytes 24 to 31 then 0 to 7.
        assertEquals(0, decoder.readTargetBuffer(memory(8), 0, 32, 8, 8).length);
        assertArrayEquals(span(4, 12), decoder.readTargetBuffer(memory(8), 0, 32, 4, 12));
        assertArrayEquals(span(24, 40), decoder.readTargetBuffer(memory(8), 0, 32, 24, 8));
    }

    @Test
    void readsSixteenBitCharsAsBytes() throws Exception {
        LoggerCircBufDecoder wide = new LoggerCircBufDecoder(TargetType.Endianess.LITTLE, 16, meta);
        // Size and addresses count 16-bit chars, so chars 4 to 8 are bytes 8 to 15.
        assertArrayEquals(span(8, 16), wide.readTargetBuffer(memory(16), 0, 16, 4, 8));
    }

    @Test
    void stepsThroughEveryRecord() {
        byte[] buffer = le(TYPE1, TYPE0, SNAPSHOT);
        List<Long> sequence = new ArrayList<>();
        // Offsets advance by 24, 16 and 20, ending exactly at byte 60.
        for (int offset = 0; offset < buffer.length; offset += decoder.getEventLength(buffer, offset)) {
            sequence.add(decoder.decodeEvent(buffer, offset, buffer.length).sequenceNum);
        }
        assertEquals(Arrays.asList(5L, 6L, 7L), sequence);
    }

    @Test
    void showsDebugMessage() {
        assertEquals(DEBUG_MSG, LoggerCircBufDecoder.getDebugMsg(decoder.decodeEvent(le(TYPE1), 0, 24)));
    }

    @Test
    void showsReadableEvent() {
        // The last part of the module's dotted name prefixes its filled format, where -1 prints as
        // ffffffff under %x.
        assertEquals(READABLE, decoder.getReadableEvent(decoder.decodeEvent(le(TYPE1), 0, 24)));
    }

    @Test
    void bigEndianTargetDecodesToSameEvent() {
        LoggerCircBufDecoder big = new LoggerCircBufDecoder(TargetType.Endianess.BIG, 8, meta);
        HostEvent event = big.decodeEvent(bytes(ByteOrder.BIG_ENDIAN, TYPE1), 0, 24);
        assertEquals(DEBUG_MSG, LoggerCircBufDecoder.getDebugMsg(event));
    }
}
