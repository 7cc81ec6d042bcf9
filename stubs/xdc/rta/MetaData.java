/*
 * Stand-in for the outside class xdc.rta.MetaData, which the host program supplies at run time.
 * It holds the target's metadata, read from a Java properties file: endianess (LITTLE or BIG),
 * bitsPerChar, module.<id> (a module's full dotted name) and event.<id> (an event's message
 * format), ids in decimal.
 */
package xdc.rta;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import xdc.rov.TargetType;

public class MetaData implements IEventMetaData {

    private Properties props = new Properties();

    public MetaData(String fileName) throws IOException {
        try (InputStream in = new FileInputStream(fileName)) {
            props.load(in);
        }
    }

    public TargetType.Endianess getEndianess() {
        return TargetType.Endianess.valueOf(props.getProperty("endianess"));
    }

    public int getBitsPerChar() {
        return Integer.parseInt(props.getProperty("bitsPerChar"));
    }

    public String lookupModuleName(int moduleId) {
        return props.getProperty("module." + moduleId);
    }

    public String lookupEventMessage(int eventId) {
        return props.getProperty("event." + eventId);
    }
}
