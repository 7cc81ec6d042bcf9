/*
 * Tests LoggerStopModeDecoder with the same cases as the probe-point decoder. It decodes
 * timestamped records, and it refuses short headers, zero lengths and untimed type 0 records by
 * returning null and printing ERROR. It also checks a wrapped copy from 16-bit-char memory, record
 * stepping, and both message formats. Fresh metadata is written to a JUnit temporary directory
 * before every test.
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

class LoggerStopModeDecoderTest {

    @TempDir
    Path dir;
    MetaData meta;
    LoggerStopModeDecoder decoder;

    @BeforeEach
    void setUp() throws IOException {
        meta = TestData.meta(dir);
        decoder = new LoggerStopModeDecoder(meta);
    }

    @Test
    void decodesTimestampedRecord() {
        // The timestamp joins low word 5 and high word 1 into 4294967301.
        HostEvent event = decoder.decodeEvent(le(TYPE1), 0, 24);
        assertEquals(5, event.sequenceNum);
        assertEquals(4294967301L, event.timestamp);
        assertEquals(2, event.eventId);
        assertEquals(3, event.moduleId);
        assertArrayEquals(new int[] {7, -1, 0}, Arrays.copyOf(event.args, 3));
        // Event 0 turns the first argument into formatAddr, kept as the unsigned 0x80001000.
        assertEquals(0x80001000L, decoder.decodeEvent(le(SNAPSHOT), 0, 20).formatAddr);
    }

    @Test
    void rejectsShortHeaderZeroLengthAndUntimedType() {
        // A limit of 15 bytes cuts into the 16 bytes a timestamped header needs.
        assertTrue(printed(() -> assertNull(decoder.decodeEvent(le(TYPE1), 0, 15))).startsWith("ERROR"));
        // A complete 16-byte header whose length is zero, as the test's name says.
        assertTrue(printed(() -> assertNull(decoder.decodeEvent(le(new int[] {0x08000005, 5, 1, 3}), 0, 16)))
                .startsWith("ERROR"));
        // Type 0 lacks the timestamp words, so even a full TYPE0 is rejected.
        assertTrue(printed(() -> assertNull(decoder.decodeEvent(le(TYPE0), 0, 16))).startsWith("ERROR"));
    }

    @Test
    void readsWrappedBufferOfSixteenBitChars() throws Exception {
        LoggerStopModeDecoder wide = new LoggerStopModeDecoder(TargetType.Endianess.LITTLE, 16, meta);
        // Read char 12 starts at byte 24; the copy wraps after byte 31 and ends before write char
        // 4, byte 8.
        assertArrayEquals(span(24, 40), wide.readTargetBuffer(memory(16), 0, 16, 12, 4));
    }

    @Test
    void stepsThroughEveryRecord() {
        byte[] buffer = le(TYPE1, SNAPSHOT, TYPE1);
        List<Long> sequence = new ArrayList<>();
        // Each step adds the header's length: 24, 20, 24, for 68 bytes.
        for (int offset = 0; offset < buffer.length; offset += decoder.getEventLength(buffer, offset)) {
            sequence.add(decoder.decodeEvent(buffer, offset, buffer.length).sequenceNum);
        }
        assertEquals(Arrays.asList(5L, 7L, 5L), sequence);
    }

    @Test
    void showsDebugMessage() {
        assertEquals(DEBUG_MSG, LoggerStopModeDecoder.getDebugMsg(decoder.decodeEvent(le(TYPE1), 0, 24)));
    }

    @Test
    void showsReadableEvent() {
        assertEquals(READABLE, decoder.getReadableEvent(decoder.decodeEvent(le(TYPE1), 0, 24)));
    }

    @Test
    void bigEndianTargetDecodesToSameEvent() {
        // The explicit BIG byte order decodes big-endian words into the same debug message.
        LoggerStopModeDecoder big = new LoggerStopModeDecoder(TargetType.Endianess.BIG, 8, meta);
        HostEvent event = big.decodeEvent(bytes(ByteOrder.BIG_ENDIAN, TYPE1), 0, 24);
        assertEquals(DEBUG_MSG, LoggerStopModeDecoder.getDebugMsg(event));
    }
}
