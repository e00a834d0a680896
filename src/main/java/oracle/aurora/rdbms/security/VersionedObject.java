package oracle.aurora.rdbms.security;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;

import oracle.aurora.rdbms.Handle;
import oracle.aurora.rdbms.KGEException;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.rdbms.SharedDataHandle;
import oracle.jdbc.driver.OracleDriver;

/**
 * Utility class for managing objects in the database that can be
 * updated and replaced at runtime.
 */

class VersionedObject
{
    /** Fallback supplier used when the latest version cannot be found */
    interface Refresher {
        public Object get();
    }

    /** Table name suffix: name${TABLE_SUFFIX} */
    private final static String TABLE_SUFFIX = "TABLE";
    /** Name mangling: name${VSEPARATOR}<version>. */
    private final static String VSEPARATOR = "$";

    /** Maintenance connection */
    private static Connection sqlConnection;

    /** Helper structures */
    private String tableName;
    private String name;
    private Schema schema;
    private Object object;
    private int version;
    private HashSet shared;
    private boolean prepared;
    private int newVersion;
    private Refresher refresher;

    /**
     * Return the default SQL connection
     * @return the default SQL connection
     */
    private static Connection sqlConnection() throws SQLException
    {
	// This is created lazily once and reused by every instance until a constructor replaces it.
	if (sqlConnection == null)
	    sqlConnection = (new OracleDriver()).defaultConnection();
	return sqlConnection;
    }

    // Some simple access functions
    /** Return the full table name */
    private String tableName()
    {
	if(tableName == null)
	    tableName = sqlName(vName(TABLE_SUFFIX));
	return tableName;
    }

    /** Return the set of all in-use versions */
    private HashSet shared()
    {
	// The set starts with the live version, so dropVersions never drops the object this instance
	// is serving.
	if(shared == null) {
	    shared = new HashSet();
	    if(object != null)
		shared.add(new Integer(version));
	}
	return shared;
    }

    /** Construct a new VersionedObject with <b>name</b> in <b>schema</b>.
     *  @param schema the target schema
     *  @param name the name of the versioned object
     */
    VersionedObject(Schema schema, String name)
    {
	// The name is pasted into quoted identifiers and SQL statement text, so quotes, whitespace,
	// comment and statement characters are rejected here.
	if(name == null
	   || name.length() > 256
	   || (name.indexOf('\"') > -1
	       || name.indexOf('\'') > -1
	       || name.indexOf(' ') > -1
	       || name.indexOf('*') > -1
	       || name.indexOf('/') > -1
	       || name.indexOf('(') > -1
	       || name.indexOf(')') > -1
	       || name.indexOf('#') > -1
	       || name.indexOf('\n') > -1
	       || name.indexOf('\t') > -1
	       || name.indexOf('\b') > -1
	       || name.indexOf('-') > -1
	       || name.indexOf('?') > -1
	       || name.indexOf(';') > -1
	       )) {
	    throw new Error("Invalid VersionedObject name: " + name);
	}

	this.schema = schema;
	this.name = name;
	try {
	    // The connection is static and shared by all instances. Each construction replaces it. On
	    // failure the previous connection stays.
	    sqlConnection = (new OracleDriver()).defaultConnection();
	}
	catch(SQLException ignore) {
	}
	refresh();
    }

    /**
     * Create a VersionedObject in <b>schema</b> with the given
     * <b>name</b>, using <b>connection</b> for maintenance.
     */
    VersionedObject(Schema schema, String name,
				Connection connection)
    {
	this.schema = schema;
	this.name = name;
	sqlConnection = connection;
	refresh();
    }

    /**
     * SQL interface : query
     */
    ResultSet sqlQuery(String query) throws SQLException
    {
	Statement s = null;
	try {
	    // The statement stays open on success. Callers must pass the result to sqlClose, which
	    // closes it through rs.getStatement().
	    s = sqlConnection().createStatement();
	    return s.executeQuery(query);
	}
	catch(SQLException sql) {
	    if(s != null)
		s.close();
	    throw sql;
	}
    }

    void sqlClose(ResultSet rs) {
	if(rs != null) {
	    try {
		rs.getStatement().close();
	    }
	    catch(SQLException ignore) {
	    }
	}
    }

    /**
     * SQL interface : execute
     */
    void sqlExecute(String update) throws SQLException
    {
	Statement stmt = sqlConnection().createStatement();
	try
	{
	    stmt.executeUpdate(update);
	}
	finally
	{
	    stmt.close();
	}
    }

    /**
     * The version number of the current live object.
     * @return the current version number.
     */
    int currentVersion() { return version; }

    /**
     * Return the current version.
     */
    Object get() {
	return object;
    }

    /**
     * Prepare for a replace operation. This creates a hidden entry in
     * the version table.
     */
    synchronized void prepareForReplace()
    {
	// Repeat calls do nothing until replace() clears the flag, so the version row is inserted only
	// once.
	if(prepared) return;
	try
	{
	    // The exclusive lock makes reading the maximum and inserting the next number atomic across
	    // sessions. It is held until release() commits.
	    lock();
	    newVersion = latest() + 1;
	    // Create a table entry.
	    sqlExecute("INSERT INTO " + tableName()
		       + " VALUES( " + newVersion + ")");
	    prepared = true;
	}
	catch (SQLException ignore)
	{
	    // A failed lock or insert ends the transaction too, so no lock stays held.
	    release();
	}
    }

    /**
     * Store <b>newObject</b> as a new version and drop the versions
     * that are no longer in use.
     */
    synchronized void replace(Object newObject)
    {
	// Make sure we've done the pre-phase
	prepareForReplace();
	// If the lock or insert failed, prepared stays false and no version is created.
	if(!prepared)
	    return;

	try
	{
	    // The new version goes live only once its data is stored. On failure the rollback undoes
	    // the inserted row and the live version stays.
	    createVersion(newVersion, newObject);
	    dropVersions(existingVersions().iterator());
	    version = newVersion;
	    object = newObject;
	}
	catch (RuntimeException ex) {
	    try {
		sqlConnection().rollback();
	    } catch(SQLException ignore) {
	    }
	    throw ex;
	}
	finally
	{
	    // This runs on both paths, so the next replace starts a new prepare phase. The commit also
	    // ends the table lock.
	    prepared = false;
	    release();
	}
    }

    /**
     * Return the set of versions in the version table.
     * @return the versions in the table.
     */
    HashSet existingVersions()
    {
	HashSet versions = new HashSet();
	ResultSet rs = null;
	try
	{
	    // FOR UPDATE locks every row read. On an SQL error the set is empty or partial, so fewer
	    // versions get dropped.
	    rs = sqlQuery("SELECT VERSION"
			  + " FROM " + tableName()
			  + " FOR UPDATE ");
	    while(rs.next())
	    {
		int version = rs.getInt(1);
		versions.add(new Integer(version));
	    }
	}
	catch(SQLException abort)
	{
	}
	finally
	{
	    sqlClose(rs);
	}
	return versions;
    }

    /**
     * Drop each <b>name + VSEPARATOR + toBeDeleted.next()</b>
     * that is not in use. The corresponding entry in the table is
     * also deleted.
     */
    void dropVersions(Iterator toBeDeleted)
    {
	while(toBeDeleted.hasNext())
	{
	    Integer version = (Integer) toBeDeleted.next();
	    if (!shared().contains(version))
	    {
		SharedDataHandle handle =  getHandle(version);
		if (handle != null)
		{
		    try
		    {
			// The shared data is dropped before the row is deleted. If the drop fails, the row
			// remains and a later pass retries that version.
			handle.drop(true);
			sqlExecute("DELETE FROM " + tableName()
				   + " WHERE VERSION = " + version);
		    }
		    catch (KGEException kge)
		    {
			// getHandle marked the version as in use; unmark it so a later pass retries it.
			shared().remove(version);
		    }
		    catch (SQLException ignore) {
		    }
		}
	    }
	}
    }

    /** Set the fallback used when the latest version cannot be found */
    void setRefresher(Refresher refresher) {
	this.refresher = refresher;
    }

    /** Get the latest version of the object
     */
    private native Object getLatestObject();

    /** Load the latest object through the native lookup
     */
    void refresh() {
	object = getLatestObject();
	shared();
    }

    /**
     * Update to the newest version in the database schema.
     * Falls back to the refresher if that version cannot be found.
     */
    void refreshSlow()
    {
	version = latest();
	Object newObject = null;
	try {
            // Version 0 means no row exists, so the object becomes null without a lookup.
            if(version > 0)
                newObject = getVersion(version);
	}
	catch(ClassNotFoundException ex) {
	    // With no refresher, a missing version leaves the object null.
	    if(refresher != null)
		newObject = refresher.get();
	    else
		newObject = null;
	}
	object = newObject;
    }

    /**
     * Return the (internal) name of the latest version. The result is
     * 0 if no version exists.
     * @return the latest version number.
     */
    int latest()
    {
	ResultSet rs = null;
	int maxVersion = 0;
	try {
	    rs = sqlQuery("SELECT max(version)"
			  + " FROM " + tableName());
	    // max() over an empty table is SQL NULL, which getInt reads as 0. Versions therefore start
	    // at 1.
	    if(rs.next())
		maxVersion = rs.getInt(1);
	}
	catch(SQLException ignore) {
	}
	finally {
	    sqlClose(rs);
	}
	return maxVersion;
    }

    /**
     * Store <b>newObject</b> as shared data under the versioned name.
     */
    void createVersion(int versionNumber, Object newObject)
    {
	String sroName = vName(versionNumber);
	try {
	    SharedDataHandle.createReplacable(sroName, schema, newObject,
					      true, true);
	    shared().add(new Integer(versionNumber));
	}
	catch(KGEException kge) {
	    throw new RuntimeException(kge.toString());
	}
    }

    /** Obtain the shared data handle for this version */
    SharedDataHandle getHandle(int version)
    {
	String sroName = vName(version);
        SharedDataHandle handle =
	    Handle.lookupSharedData(sroName, schema, true);
        if(handle != null)
            shared().add(new Integer(version));
	return handle;
    }

    /**
     * Obtain a particular <b>version</b>.
     * @param version number of the version to return
     * @return the object stored for <b>version</b>
     * @exception ClassNotFoundException the version could not be found <i>or</i>
     * holds no data
     */
    Object getVersion(int version)
	throws ClassNotFoundException
    {
        SharedDataHandle handle = getHandle(version);
	// Any status other than 1 is reported the same way as a missing handle.
	if (handle == null || handle.status() != 1) {
            throw new ClassNotFoundException("Versioned Object "
                                             + name + "<" + version + ">");
	}
	return handle.access();
    }

    /**
     * Return the versioned name associated with the <b>suffix</b> tag.
     * @param suffix the tag to apply to the versioned object
     * @return the versioned name of the object
     */
    String vName(String suffix)
    {
	return name + VSEPARATOR + suffix;
    }

    /**
     * Return the versioned name for <b>suffix</b> as eight hex digits.
     * @param suffix the version number to apply to the versioned object
     * @return the versioned name of the object
     */
    String vName(int suffix)
    {
	// Zero-pads to exactly eight hex digits, so version 26 becomes "0000001a" and the name
	// "name$0000001a". A negative value already has eight hex digits, and the last eight are kept.
	String hexName = "00000000" + Integer.toHexString(suffix);
	hexName = hexName.substring(hexName.length()-8);
	return vName(hexName);
    }

    /** Return the SQL translation of name <b>v</b> */
    String sqlName(String v)
    {
	// Both parts are double-quoted, so case is kept as given. For name "X" in schema S this gives
	// "S"."X$TABLE".
	return "\"" + schema.toString() + "\".\"" + v + "\"";
    }

    /** Lock the table */
    void lock()
	throws SQLException
    {
	sqlExecute("LOCK TABLE " + tableName()
			    + " IN EXCLUSIVE MODE");
    }

    /** Release the table by commiting the transaction */
    void release()
    {
	try {
	    sqlConnection().commit();
	}
	catch(SQLException ignore) {
	}
    }
}
