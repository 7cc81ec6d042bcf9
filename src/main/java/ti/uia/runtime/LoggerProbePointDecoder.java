package ti.uia.runtime;

import xdc.rov.MemoryImage;
import xdc.rov.TargetDecoder;
import xdc.rov.TargetType;
import xdc.rta.HostEvent;
import xdc.rta.IEventMetaData;
import xdc.rta.MetaData;

/**
 * Decodes UIA event records from raw target log bytes. Only header type 1 is accepted: four header
 * words with a 64-bit timestamp, then arguments from byte 16.
 */
public class LoggerProbePointDecoder {

    /* Set this to true to enable debug printouts to stdout */
    static private boolean isDebugPrintEnabled = false;

    /* class data */
    private TargetDecoder targDec;
    private IEventMetaData meta;
    private int bitsPerChar;

    /* EventHeader data: */
    /* Words are 32-bits long */
    private static final int EVENTHDR_HDRTYPE_MASK =        0xf8000000;     /* EventHeader Bits: 27-31 */
    /**
     * These masks are int, so the ones with bit 31 set sign-extend when widened for readVal.
     * Decoded words must hold only 32 bits.
     */
    private static final int EVENTHDR_LENGTH_MASK =         0x07ff0000;     /* EventHeader Bits: 16-26 */
    private static final int EVENTHDR_SEQCOUNT_MASK =       0x0000ffff;     /* EventHeader Bits: 0-15 */
    private static final int EVENTHDR_EVENTID_MASK =        0xffff0000;     /* EventHeader Bits: 16-31 */
    private static final int EVENTHDR_MODULEID_MASK =       0x0000ffff;     /* EventHeader Bits: 0-15 */

    private static final int EVENTHDR_HDRTYPE_EVENT = 0;
    private static final int EVENTHDR_HDRTYPE_EVENTWITHTIMESTAMP = 1;

    /*
     *  ======== LoggerProbePoint constructor ========
     */
    public LoggerProbePointDecoder(MetaData meta) {

        /* Save the meta data from the target that will be used to
           decode the raw ROV logger data from the target. */
        this.meta = meta;

        // bitsPerChar also scales target addresses to byte counts in readTargetBuffer.
        bitsPerChar = meta.getBitsPerChar();
        targDec = new TargetDecoder(meta.getEndianess(), bitsPerChar);
    }

    /**
     * Same setup as above, with endianness and char size supplied by the caller.
     */
    public LoggerProbePointDecoder(TargetType.Endianess endianess, int bitsPerChar, IEventMetaData meta) {
        this.meta = meta;
        this.bitsPerChar = bitsPerChar;
        targDec = new TargetDecoder(endianess, bitsPerChar);
    }

    /*
     *  ======== decodeEvent ========
     */
    public HostEvent decodeEvent(byte[] buffer, int offset, int limit) {
        long word1;
        long word2;
        long word3;
        long word4;
        long eventLength;
        long hdrType;

        // The method prints and returns null if fewer than 16 bytes remain before the exclusive
        // index limit, if the length is zero, or if the header type is not 1.
        HostEvent event = new HostEvent(meta);

        /* we should have enough records for 4 words of the header */
        if (limit < offset + 16) {
            System.out.println("ERROR: event header was less than four words!");
            return null;
        }

        // The word at +4 is the low timestamp half, +8 the high half, and +12 holds the event and
        // module IDs.
        word1 = targDec.decodeBytes(buffer, offset, 4, false);
        debugPrint("UIA: in decodeEvent: word1 = 0x" + Long.toHexString(word1));
        word2 = targDec.decodeBytes(buffer, offset + 4, 4, false);
        debugPrint("UIA: in decodeEvent: word2 = 0x" + Long.toHexString(word2));
        word3 = targDec.decodeBytes(buffer, offset + 8, 4, false);
        debugPrint("UIA: in decodeEvent: word3 = 0x" + Long.toHexString(word3));
        word4 = targDec.decodeBytes(buffer, offset + 12, 4, false);
        debugPrint("UIA: in decodeEvent: word4 = 0x" + Long.toHexString(word4));

        // Example: word1 = 0x08180005 gives hdrType 1, eventLength 24 bytes and sequenceNum 5.
        hdrType = readVal(word1, EVENTHDR_HDRTYPE_MASK);
        eventLength = readVal(word1, EVENTHDR_LENGTH_MASK);
        if (eventLength == 0) {
            System.out.println("ERROR: Decoded event with event length of 0!");
            return null;
        }
        event.sequenceNum = readVal(word1, EVENTHDR_SEQCOUNT_MASK);

        debugPrint("UIA: in decodeEvent: hdrType = " + hdrType +
                ", event length = " + eventLength );

        /* We only support EVENTHDR_HDRTYPE_EVENTWITHTIMESTAMP for LoggerProbePoint */
        if( hdrType != EVENTHDR_HDRTYPE_EVENTWITHTIMESTAMP) {
            System.out.println("ERROR: Only 'EventWithTimestamp' supported!");
            return null;
        }

        /* 64 bit timestamp streamed across 2 32-bit words. */
        /* First word comes (low 32 bits) then second word */
        if( word3 >= (Math.pow(2,31))) {
            // A high word at or above 2^31 would exceed the range of a long, so -1 is stored.
            event.timestamp = -1;
        }
        else {
            // Example: high word 1 and low word 5 give 4294967301.
            event.timestamp = (long)(word3 * (Math.pow(2,32)) + word2);
        }

        // Both fields are 16 bits wide, so Math.abs never changes the 0..0xffff value.
        event.eventId = Math.abs((int)readVal(word4, EVENTHDR_EVENTID_MASK));
        event.moduleId = Math.abs((int)readVal(word4, EVENTHDR_MODULEID_MASK));

        /* Put the event arguments into event.args[]; i is relative to the start of the event */
        int eventIdx = 0;
        // Arguments start after the four header words.
        int i = 16;
        while (i < eventLength && offset + i < limit) {
            // The loop stops at the event's own length or at limit. A 24-byte event yields two
            // arguments.
            event.args[eventIdx] = (int)targDec.decodeBytes(buffer, offset + i, 4, true);

            /* Special case to get the format address if this was
               a snapshot event. This only happens if eventId is 0. */
            if (event.eventId == 0 && eventIdx == 0) {
                // The same bytes are decoded again with the flag false.
                event.formatAddr = targDec.decodeBytes(buffer, offset + i, 4, false);
            }

            debugPrint("UIA: in decodeEvent: args[" + eventIdx +
                    "] = 0x" + Integer.toHexString(event.args[eventIdx]));
            i += 4;
            eventIdx++;
        }

        debugPrint("UIA: returning from decodeEvent");
        return event;
    }

    /*
     *  ======== readTargetBuffer ========
     *  Read the contents of the target buffer.
     *
     *  The raw bytes are read and returned unmodified.
     */
    public byte[] readTargetBuffer(MemoryImage image, long bufAddr, int bufSize,
                                   long readAddr, long writeAddr)
            throws Exception {
        // Addresses and bufSize are in target chars, and the result is in bytes, ordered from
        // readAddr up to writeAddr with a wrap at bufAddr + bufSize.
        byte[] mem;
        int readLength;
        // Example: 16-bit chars give 2, so 0x10 chars read 32 bytes.
        int charBytes = bitsPerChar / 8;

        /* Determine how much data to read */
        if (writeAddr == readAddr) {
            /* Buffer is empty */
            debugPrint("LoggerProbePointDecoder: Buffer is empty.");
            // Equal pointers mean an empty buffer and give a zero-length array.
            return new byte[0];
        }
        else if (writeAddr > readAddr) {
            /* Write is greater than read, so read from read to write */
            readLength = (int)(writeAddr - readAddr) * charBytes;

            debugPrint("LoggerProbePointDecoder: Write > Read. Reading at 0x" + Long.toHexString(readAddr) + ", " +
                    readLength + " bytes.");
            mem = image.readBytes(readAddr, readLength, true);
        }
        else {
            /* Write is less than read, so read from read to end of buffer
               and then start of buffer to write */
            readLength = (int)(bufAddr + bufSize - readAddr) * charBytes;
            debugPrint("LoggerProbePointDecoder: Write < Read. 1st Reading at 0x" + Long.toHexString(readAddr) + ", " +
                    readLength + " bytes.");
            // The first piece runs from readAddr to the buffer end.
            byte[] tmpBuf = image.readBytes(readAddr, readLength, true);

            /* Now read the rest of the buffer */
            readLength = (int)(writeAddr - bufAddr) * charBytes;
            debugPrint("LoggerProbePointDecoder: Write < Read. 2nd Reading at 0x" + Long.toHexString(bufAddr) + ", " +
                    readLength + " bytes.");
            // The second piece runs from the buffer start up to writeAddr.
            byte[] tmpBuf2 = image.readBytes(bufAddr, readLength, true);

            // The tail piece goes first so the bytes stay in write order.
            mem = new byte[tmpBuf.length + tmpBuf2.length];
            System.arraycopy(tmpBuf, 0, mem, 0, tmpBuf.length);
            System.arraycopy(tmpBuf2, 0, mem, tmpBuf.length, tmpBuf2.length);
        }

        return mem;
    }

    /**
     * Returns the 11-bit length field, 0 to 2047, of the header word at offset. offset must leave
     * four bytes in buffer.
     */
    public int getEventLength(byte[] buffer, int offset) {
        /* This size should be less than the buffer size. */
        long word1 = targDec.decodeBytes(buffer, offset, 4, false);
        return (int)readVal(word1, EVENTHDR_LENGTH_MASK);
    }

    /********* Utility Functions ***********/

    /* Extract the bits that comprise the field, delimited by
       the specified mask value, from the 32 bit value. */
    public static long readVal(long value, long mask) {
        // Masks out the field and shifts it to bit 0. For 32-bit input the result is never
        // negative.
        return ((value & mask) >> getShiftCount(mask));
    }

    /**
     * Returns the index of the lowest set bit, for example 16 for the event ID mask. mask must be
     * nonzero or the loop never ends.
     */
    public static int getShiftCount(long mask) {
        int i = 0;
        while ((mask & 1) == 0) {
            mask  = mask >> 1;
            i++;
        }
        return i;
    }

    /* Get a Human-readable message of the Event contents */
    public static String getDebugMsg(HostEvent event) {
        // The output looks like "#5: EvtID=0x.. cyc=.. modID=0x.. [args]".
        String debugMsg = "#" + event.sequenceNum +
                ": EvtID=0x" + Integer.toHexString(event.eventId) + " cyc="+ event.timestamp +" modID=0x" + Integer.toHexString(event.moduleId) + " [";
        for (int i = 0; i < event.args.length; i++) {
            /* Don't have a need to print out more than 8 args */
            if (i < 8) {
                if (i > 0) {
                    debugMsg = debugMsg + ", ";
                }
                // Arguments are printed as absolute values, so -1 shows as 0x1.
                debugMsg = debugMsg + "0x" + Integer.toHexString(Math.abs(event.args[i]));
            }
            else if (i == 8) {
                // Arguments past the eighth collapse into one "...".
                debugMsg = debugMsg + "...";
            }
        }
        debugMsg = debugMsg + "]";
        return debugMsg;
    }

    /* Get human-readable formatted message for any decoded event */
    public String getReadableEvent(HostEvent evt) {
        // Format: "[timestamp] #sequence: ShortModName message".
        return "[" + evt.timestamp + "] #" + evt.sequenceNum + ": " +
                getShortModName(meta.lookupModuleName(evt.moduleId)) + " " +
                evt.getEventMsg();
    }

    /****************** private methods ****************/
    private static void debugPrint (String str) {
        // Prints only while isDebugPrintEnabled is true.
        if (isDebugPrintEnabled) System.out.println(str);
    }

    public String getShortModName(String fullModName) {
        // With no dot, the index is -1 and the whole name is kept. "a.b.Mod" gives "Mod". A null
        // name throws NullPointerException.
        int index = fullModName.lastIndexOf('.');
        return fullModName.substring(index + 1, fullModName.length());
    }

}
