package ti.uia.runtime;

import xdc.rov.MemoryImage;
import xdc.rov.TargetDecoder;
import xdc.rov.TargetType;
import xdc.rta.HostEvent;
import xdc.rta.IEventMetaData;
import xdc.rta.MetaData;

/**
 * Decodes UIA event records from raw target log bytes. Accepts header type 0, with two header
 * words and arguments from byte 8, and type 1, with four header words, a 64-bit timestamp and
 * arguments from byte 16.
 */
public class LoggerCircBufDecoder {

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
     * Decoded words must hold only 32 bits for the fields to come out right.
     */
    private static final int EVENTHDR_LENGTH_MASK =         0x07ff0000;     /* EventHeader Bits: 16-26 */
    private static final int EVENTHDR_SEQCOUNT_MASK =       0x0000ffff;     /* EventHeader Bits: 0-15 */
    private static final int EVENTHDR_EVENTID_MASK =        0xffff0000;     /* EventHeader Bits: 16-31 */
    private static final int EVENTHDR_MODULEID_MASK =       0x0000ffff;     /* EventHeader Bits: 0-15 */

    private static final int EVENTHDR_HDRTYPE_EVENT = 0;
    private static final int EVENTHDR_HDRTYPE_EVENTWITHTIMESTAMP = 1;

    /*
     *  ======== LoggerCircBuf constructor ========
     */
    public LoggerCircBufDecoder(MetaData meta) {

        /* Save the meta data from the target that will be used to 
           decode the raw ROV logger data from the target. */
        this.meta = meta;

        // bitsPerChar sets the decoder's char size and also the factor that turns target addresses
        // into byte counts in readTargetBuffer.
        bitsPerChar = meta.getBitsPerChar();
        targDec = new TargetDecoder(meta.getEndianess(), bitsPerChar);
    }

    /**
     * Same setup as above, but endianness and char size come from the caller instead of MetaData.
     */
    public LoggerCircBufDecoder(TargetType.Endianess endianess, int bitsPerChar, IEventMetaData meta) {
        this.meta = meta;
        this.bitsPerChar = bitsPerChar;
        targDec = new TargetDecoder(endianess, bitsPerChar);
    }

    /*
     *  ======== decodeEvent ========
     */
    public HostEvent decodeEvent(byte[] buffer, int offset, int limit) {
        long word1;
        long eventLength;
        long hdrType;

        HostEvent event = new HostEvent(meta);

        // Every header type has at least two words. limit is an exclusive byte index into buffer,
        // so offset + 8 may equal it.
        if (limit < offset + 8) {
            System.out.println("ERROR: event header was less than two words!");
            return null;
        }

        word1 = targDec.decodeBytes(buffer, offset, 4, false);
        debugPrint("UIA: in decodeEvent: word1 = 0x" + Long.toHexString(word1));

        // Example: word1 = 0x08180005 gives hdrType 1, eventLength 0x18 = 24 bytes and sequenceNum
        // 5.
        hdrType = readVal(word1, EVENTHDR_HDRTYPE_MASK);
        eventLength = readVal(word1, EVENTHDR_LENGTH_MASK);
        // A length of zero spans no bytes, so the record is rejected.
        if( eventLength == 0 ) {
            System.out.println("ERROR: Decoded event with event length of 0!");
            return null; 
        }
        event.sequenceNum = readVal(word1, EVENTHDR_SEQCOUNT_MASK);

        int eventIdx = 0;
        int i = 0;
        // Type 1 layout: the word at +4 is the low timestamp half, +8 the high half, and +12 holds
        // the event and module IDs.
        if (hdrType == EVENTHDR_HDRTYPE_EVENTWITHTIMESTAMP) {
            /* we should have enough records for 4 words of the header */
            if (limit < offset + 16) {
                System.out.println("ERROR: event header was less than four words!");
                return null;
            }

            long word2 = targDec.decodeBytes(buffer, offset + 4, 4, false);
            debugPrint("UIA: in decodeEvent: word2 = 0x" + Long.toHexString(word2));

            long word3 = targDec.decodeBytes(buffer, offset + 8, 4, false);
            debugPrint("UIA: in decodeEvent: word3 = 0x" + Long.toHexString(word3));
            long word4 = targDec.decodeBytes(buffer, offset + 12, 4, false);
            debugPrint("UIA: in decodeEvent: word4 = 0x" + Long.toHexString(word4));
            debugPrint("UIA: in decodeEvent: hdrType = " + hdrType +
                    ", event length = " + eventLength );
            /* 64 bit timestamp streamed across 2 32-bit words
               First word comes (low 32 bits) then second word */
            if( word3 >= (Math.pow(2,31)) ) {
                // A high word at or above 2^31 would put the value past the range of a long, so
                // -1 is stored instead.
                event.timestamp = -1;
            }
            else {
                // Example: high word 1 and low word 5 give 4294967301.
                event.timestamp = (long)(word3 * (Math.pow(2,32)) + word2);
            }
            // Both fields are 16 bits wide, so the cast value lies in 0..0xffff and Math.abs
            // leaves it unchanged.
            event.eventId = Math.abs((int)readVal(word4, EVENTHDR_EVENTID_MASK));
            event.moduleId = Math.abs((int)readVal(word4, EVENTHDR_MODULEID_MASK));
            // Arguments follow the four header words.
            i = 16;
            eventIdx = 0;
        }
        else if (hdrType == EVENTHDR_HDRTYPE_EVENT) {
            // Type 0 layout: the word at +4 holds the event and module IDs, and no timestamp
            // is set.
            long word2 = targDec.decodeBytes(buffer, offset + 4, 4, false);
            debugPrint("UIA: in decodeEvent: word2 = 0x" + Long.toHexString(word2));

            debugPrint("UIA: in decodeEvent: hdrType = " + hdrType +
                    ", event length = " + eventLength );
            event.eventId = Math.abs((int)readVal(word2, EVENTHDR_EVENTID_MASK));
            event.moduleId = Math.abs((int)readVal(word2, EVENTHDR_MODULEID_MASK));

            // Arguments follow the two header words.
            i = 8;
            eventIdx = 0;
        }
        else {
            // Any other header type yields null.
            System.out.println("ERROR: Only 'EventWithoutTimestamp' and 'EventWithTimestamp' supported!");
            return null;
        }

        /* Get the Event args; i is relative to the start of the event */
        while (i < eventLength && offset + i < limit) {
            // The loop stops at the event's own length or at limit, whichever comes first. With
            // the 24-byte type 1 example, two arguments are read, at +16 and +20.
            event.args[eventIdx] = (int)targDec.decodeBytes(buffer, offset + i, 4, true);

            /* Special case to get the format address if this was
               a snapshot event */
            if (event.eventId == 0 && eventIdx == 0) {
                // For event ID 0, the first argument is decoded again with the flag false and kept
                // as formatAddr.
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
        // Addresses and bufSize are in target chars, and the result is in bytes. Data is returned
        // from readAddr up to writeAddr, wrapping at bufAddr + bufSize.
        byte[] mem;
        int readLength;
        // Example: 16-bit chars give 2, so a span of 0x10 chars reads 32 bytes.
        int charBytes = bitsPerChar / 8;

        /* Determine how much data to read */
        if (writeAddr == readAddr) {
            /* Buffer is empty */
            debugPrint("LoggerCircBufDecoder: Buffer is empty.");
            // Equal pointers are treated as an empty buffer and give a zero-length array.
            return new byte[0];
        }
        else if (writeAddr > readAddr) {
            /* Write is greater than read, so read from read to write */
            readLength = (int)(writeAddr - readAddr) * charBytes;

            debugPrint("LoggerCircBufDecoder: Write > Read. Reading at 0x" + Long.toHexString(readAddr) + ", " +
                               readLength + " bytes.");
            mem = image.readBytes(readAddr, readLength, true);
        }
        else {
            /* Write is less than read, so read from read to end of buffer
               and then start of buffer to write */
            readLength = (int)(bufAddr + bufSize - readAddr) * charBytes;
            debugPrint("LoggerCircBufDecoder: Write < Read. 1st Reading at 0x" + Long.toHexString(readAddr) + ", " +
                               readLength + " bytes.");
            // The first piece runs from readAddr to the end of the buffer.
            byte[] tmpBuf = image.readBytes(readAddr, readLength, true);

            /* Now read the rest of the buffer */
            readLength = (int)(writeAddr - bufAddr) * charBytes;
            debugPrint("LoggerCircBufDecoder: Write < Read. 2nd Reading at 0x" + Long.toHexString(bufAddr) + ", " +
                               readLength + " bytes.");
            // The second piece runs from the start of the buffer up to writeAddr.
            byte[] tmpBuf2 = image.readBytes(bufAddr, readLength, true);

            // The tail piece goes first so the bytes stay in write order.
            mem = new byte[tmpBuf.length + tmpBuf2.length];
            System.arraycopy(tmpBuf, 0, mem, 0, tmpBuf.length);
            System.arraycopy(tmpBuf2, 0, mem, tmpBuf.length, tmpBuf2.length);
        }

        return mem;
    }

    /**
     * Returns the length field, 0 to 2047, of the header word at offset. offset must leave four
     * bytes in buffer.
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
        // Masks out the field and shifts it down to bit 0. For 32-bit input the result is never
        // negative.
        return ((value & mask) >> getShiftCount(mask));
    }

    /**
     * Returns the index of the lowest set bit, for example 27 for the header-type mask. mask must
     * be nonzero, because the loop only stops at a set bit.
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
        // The output looks like "#5: EvtID=0x.. cyc=.. modID=0x.. [0x1, 0x2]".
        String debugMsg = "#" + event.sequenceNum +
                ": EvtID=0x" + Integer.toHexString(event.eventId) + " cyc="+ event.timestamp +" modID=0x" + Integer.toHexString(event.moduleId) + " [";
        for (int i = 0; i < event.args.length; i++) {
            /* Don't have a need to print out more than 8 args */
            if (i < 8) {
                if (i > 0) {
                    debugMsg = debugMsg + ", ";
                }
                // Arguments are shown as absolute values, so -1 prints as 0x1. Integer.MIN_VALUE
                // stays negative and prints as 0x80000000.
                debugMsg = debugMsg + "0x" + Integer.toHexString(Math.abs(event.args[i]));
            }
            else if (i == 8) {
                // More than eight arguments are cut off with a single "...".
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
        // Output goes to stdout only while isDebugPrintEnabled is true.
        if (isDebugPrintEnabled) System.out.println(str);
    }

    public String getShortModName(String fullModName) {
        // With no dot, lastIndexOf gives -1 and the whole name is kept. "a.b.Mod" becomes "Mod". A
        // null name throws NullPointerException.
        int index = fullModName.lastIndexOf('.');
        return fullModName.substring(index + 1, fullModName.length());
    }

}
