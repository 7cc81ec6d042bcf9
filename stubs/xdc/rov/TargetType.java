/*
 * Stand-in for the outside class xdc.rov.TargetType, which the host program supplies at run
 * time. It names a target's byte order.
 */
package xdc.rov;

public class TargetType {

    public enum Endianess { LITTLE, BIG }
}
