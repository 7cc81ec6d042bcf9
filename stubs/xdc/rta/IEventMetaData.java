/*
 * Stand-in for the outside interface xdc.rta.IEventMetaData, which the host program supplies at
 * run time. It answers the names and messages that the target's metadata gives its ids.
 */
package xdc.rta;

public interface IEventMetaData {

    /* The module's full dotted name, or null if the metadata lacks it. */
    String lookupModuleName(int moduleId);

    /* The event's message format, or null if the metadata lacks it. */
    String lookupEventMessage(int eventId);
}
