package oracle.aurora.rdbms;

/** Stand-in for the host VM's schema: a schema known by its name. */
public class Schema {
    private final String name;

    public Schema(String name) { this.name = name; }

    public String toString() { return name; }
}
