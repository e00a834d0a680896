/*
 * Reports a constant JDK version string through one static accessor, with no lookup at runtime.
 */
package oracle.aurora.vm;

public class CurrentJDK {
    private static final String ver = "1.7.0_231";
    public static String version() { return ver; }
}
