/*
 * Stand-in for the outside class xdc.rta.HostEvent, which the host program supplies at run time.
 * It holds one event decoded from a target's log and builds its message from the metadata.
 */
package xdc.rta;

public class HostEvent {

    /* The length field allows 2047 bytes, and type 0 arguments start at byte 8. */
    private static final int MAX_ARGS = (2047 - 8 + 3) / 4;

    public long sequenceNum;
    public long timestamp;
    public int eventId;
    public int moduleId;
    public long formatAddr;
    public int[] args = new int[MAX_ARGS];

    private IEventMetaData meta;

    public HostEvent(IEventMetaData meta) {
        this.meta = meta;
    }

    /* The event's message format filled with the arguments, as printf fills %d, %x and %s. */
    public String getEventMsg() {
        String format = meta.lookupEventMessage(eventId);
        if (format == null) {
            return "Unknown event 0x" + Integer.toHexString(eventId);
        }
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i];
        }
        return String.format(format, values);
    }
}
