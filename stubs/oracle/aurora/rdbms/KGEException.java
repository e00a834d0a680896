package oracle.aurora.rdbms;

/** Stand-in for the host VM's error from its shared-data store. */
public class KGEException extends Exception {
}
