/*
 * Prints the JDK version, opens versioned object args[0] in schema APP (exiting with status 1 if
 * that throws an Error), then creates and commits its APP NAME$TABLE. Each later argument is
 * published with replace, printing the version, value and existing versions. A second instance
 * then reads versions 1 to latest plus one, and the extra version is expected to print a
 * ClassNotFoundException.
 */
package oracle.aurora.rdbms.security;

import java.sql.Connection;

import oracle.aurora.rdbms.Schema;
import oracle.aurora.vm.CurrentJDK;
import oracle.jdbc.driver.OracleDriver;

/** Publishes each value given after NAME as a new version of the versioned object NAME. */
public class Example {
    public static void main(String[] args) throws Exception {
        System.out.println("JDK " + CurrentJDK.version());
        String name = args[0];
        VersionedObject first;
        try {
            first = new VersionedObject(new Schema("APP"), name);
        } catch (Error e) {
            System.out.println(e.getMessage());
            System.exit(1);
            // This line is never reached after exit, but the compiler needs it to treat first as
            // assigned below.
            return;
        }
        Connection c = new OracleDriver().defaultConnection();
        c.createStatement().execute("CREATE TABLE \"APP\".\"" + name + "$TABLE\" (VERSION INTEGER)");
        c.commit();
        for (int i = 1; i < args.length; i++) {
            first.replace(args[i]);
            System.out.println("version " + first.currentVersion() + ": " + first.get()
                               + ", versions " + first.existingVersions());
        }
        VersionedObject second = new VersionedObject(new Schema("APP"), name);
        System.out.println("second instance: version " + second.currentVersion() + ": " + second.get());
        for (int n = 1; n <= second.latest() + 1; n++) {
            try {
                System.out.println("getVersion(" + n + "): " + second.getVersion(n));
            } catch (ClassNotFoundException e) {
                System.out.println("getVersion(" + n + "): " + e);
            }
        }
    }
}
