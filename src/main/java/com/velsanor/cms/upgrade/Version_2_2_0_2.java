/*
 * Moves attribute data into new shared tables as the upgrade step to version 2.2.0.2. It first
 * creates dsn_translation, dsn_attribute_type and dsn_attribute, choosing the SQL by the database
 * product name. It then copies type definitions and attribute values out of the old ob_, content_
 * and page_ tables, commits, and drops those old tables. Each nested Execution subclass supplies
 * one SQL statement, and its run method either collects result rows as maps under the "rows" key
 * or binds one map into an insert; upgrade() feeds each reader's rows to a writer, passing type
 * rows through convert. Reading ob_attribute also sets the static documentRoot, which the later
 * steps need to find the web application directory. There they write default config files that are
 * absent and fill missing data source keys in the persistence properties.
 */
package com.velsanor.cms.upgrade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Version_2_2_0_2 extends Upgrade {
    /**
     * Set as a side effect of GetObAttributes.run and read later by upgrade(). It stays null when
     * no ob_attribute row is named documentRoot, and then upgrade() skips every file step. Being
     * static, it is shared by all instances of this class.
     */
    private static String documentRoot = null;

    /**
     * Trivial query that createTables and dropTables run through the transaction before they ask
     * it for its raw connection.
     */
    static public class Test extends Execution {
        public String getStatement() {
            return "SELECT 1";
        }
    }

    // Maps legacy "translation" types to multi-lingual types and "link" parameters to a local flag
    public Map<String,Object> convert(Map<String,Object> row) {
        // Only two legacy types are rewritten; rows of any other dataType pass through unchanged.
        // The same map is modified in place and returned, so the caller's row object is the one
        // inserted.
        String type = (String)row.get("dataType");

        if( type.equals("translation") ) {
            row.put("multiLingual", true);
            type = (String)row.get("parameters");
            // A legacy translation type keeps its real type as the first colon-separated piece of
            // parameters. For example, parameters "string:60:wide" becomes dataType "string" and
            // parameters "60:wide", with multiLingual set to true.
            String[] params = type.split(":");

            if( params.length < 1 ) {
                row.put("dataType", type);
                row.put("parameters", null);
            }
            else {
                row.put("dataType", params[0]);
                // With a single piece, such as "string", no parameters remain, so the key is set
                // to null rather than left holding the old combined value.
                if( params.length > 1 ) {
                    StringBuffer tmp = null;

                    // Rejoins the remaining pieces with the colons that split removed.
                    // String.split has already dropped any trailing empty pieces, so "string:60:"
                    // yields parameters "60".
                    for( int i=1; i<params.length; i++ ) {
                        if( tmp == null ) {
                            tmp = new StringBuffer();
                        }
                        else {
                            tmp.append(":");
                        }
                        tmp.append(params[i]);
                    }
                    if( tmp != null ) {
                        row.put("parameters", tmp.toString());
                    }
                    else {
                        row.put("parameters", null);
                    }
                }
                else {
                    row.put("parameters", null);
                }
            }
        }
        else if( type.equals("link") ) {
            type = (String)row.get("parameters");
            // Only the exact value "local" maps to "true"; anything else, including null, becomes
            // "false". Link types therefore always leave with a boolean string in parameters.
            if( "local".equals(type) ) {
                type = "true";
            }
            else {
                type = "false";
            }
            row.put("parameters", type);
        }
        return row;
    }

    private void createTables() {
        // Obtains a transaction instance for the DDL. The product name reported by the JDBC
        // metadata picks the dialect, and any name other than MySQL or Microsoft SQL Server falls
        // through to the generic SQL.
        Transaction xaction = Transaction.getInstance();

        try {
                try {
                    xaction.execute(Test.class, new HashMap<String,Object>());
                    Connection conn = xaction.getConnection();
                    DatabaseMetaData meta = conn.getMetaData();
                    String db = meta.getDatabaseProductName();
                    
                    System.out.println("\n\nDatabase: " + db);
                    // The comparison ignores case, so a driver reporting "MySQL" matches.
                    if( db.equalsIgnoreCase("mysql") ) {
                        createTablesMySQL(xaction);
                    }
                    else if( db.equalsIgnoreCase("Microsoft SQL Server") ) {
                        createTablesMSSql(xaction);
                    }
                    else {
                        try {
                            createTablesGeneric(xaction);
                        }
                        catch( PersistenceException e ) {
                            // The message names the product before the error is rethrown to the
                            // outer catch, which prints the stack trace. In either case
                            // createTables returns normally, so upgrade() goes on to the copy.
                            System.err.println("Cannot generate tables for " + db + " using generic.");
                            throw e;
                        }
                    }
                    // Reached only when the chosen DDL ran without an exception. The rollback in
                    // the finally block runs on every path, including after this commit.
                    xaction.commit();
                }
                catch( Exception e ) {
                    e.printStackTrace();
                }
        }
        finally {
            xaction.rollback();
        }
    }

    /**
     * Creates the three tables and their indexes using portable column types, with LONGVARCHAR for
     * the long translation and value text. Any failing statement skips the rest and propagates to
     * createTables; the statement is closed either way.
     */
    private void createTablesGeneric(Transaction xaction) throws PersistenceException, SQLException {
    	Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {
        
        stmt.executeUpdate("CREATE TABLE dsn_translation ( owner_class VARCHAR(100) NOT NULL, owner_id VARCHAR(100) NOT NULL, attribute VARCHAR(100) NOT NULL, language CHAR(2) NOT NULL, country CHAR(2), translation LONGVARCHAR(2000000) )");
        stmt.executeUpdate("CREATE INDEX dsn_trx_idx ON dsn_translation ( owner_class, owner_id, attribute, language, country )");
        stmt.executeUpdate("CREATE TABLE dsn_attribute_type ( type_class VARCHAR(155) NOT NULL, type_id VARCHAR(80) NOT NULL, name VARCHAR(50) NOT NULL, data_type VARCHAR(20) NOT NULL, required CHAR(1) NOT NULL, multi_valued CHAR(1) NOT NULL, multi_lingual CHAR(1) NOT NULL, type_parameters VARCHAR(255) )");
        // Because of this unique index, two type rows with the same class, id and name cannot both
        // be inserted. Every ob_ type row gets an empty type_id from CreateType, so each of their
        // class and name pairs must differ.
        stmt.executeUpdate("CREATE UNIQUE INDEX dsn_attribute_type_pkidx ON dsn_attribute_type ( type_class, type_id, name )");
        stmt.executeUpdate("CREATE TABLE dsn_attribute ( type_class VARCHAR(155) NOT NULL, type_id VARCHAR(80) NOT NULL, owner_class VARCHAR(155) NOT NULL, owner_id VARCHAR(80) NOT NULL, name VARCHAR(50) NOT NULL, language CHAR(2), country CHAR(2), value_order INT NOT NULL, text_value LONGVARCHAR(2000000) )");
        // dsn_attribute is indexed once by owner (owner_class, owner_id) and once by the same
        // three columns that key dsn_attribute_type.
        stmt.executeUpdate("CREATE INDEX dsn_attribute_lookup ON dsn_attribute ( owner_class, owner_id )");
        stmt.executeUpdate("CREATE INDEX dsn_attribute_join ON dsn_attribute ( type_class, type_id, name )");
        }
        finally {
            stmt.close();
        }
    }

    private void createTablesMSSql(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();

        conn.createStatement().close();
    }

    /**
     * Builds the same schema as the generic version in MySQL syntax: identifiers quoted with
     * backticks, TEXT and LONGTEXT for the long text, and InnoDB tables in the utf8 character set.
     */
    private void createTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        // Failures while creating dsn_translation or its index are swallowed, so an already
        // existing translation table, for example, does not stop the attribute tables from being
        // created. Failures in the later statements propagate.
        try {
            stmt.executeUpdate("CREATE TABLE `dsn_translation` ( `owner_class` VARCHAR(100) NOT NULL, `owner_id` VARCHAR(100) NOT NULL, `attribute` VARCHAR(100) NOT NULL, `language` CHAR(2) NOT NULL, `country` CHAR(2), `translation` TEXT ) ENGINE=InnoDB CHARSET=utf8");
            stmt.executeUpdate("CREATE INDEX dsn_trx_idx ON dsn_translation ( owner_class, owner_id, attribute, language, country )");
        } catch( SQLException e ) { }
        stmt.executeUpdate("CREATE TABLE `dsn_attribute_type` ( `type_class` VARCHAR(155) NOT NULL, `type_id` VARCHAR(80) NOT NULL, `name` VARCHAR(50) NOT NULL, `data_type` VARCHAR(20) NOT NULL, `required` CHAR(1) NOT NULL, `multi_valued` CHAR(1) NOT NULL, `multi_lingual` CHAR(1) NOT NULL, `type_parameters` VARCHAR(255) ) ENGINE=InnoDB CHARSET=utf8");
        stmt.executeUpdate("CREATE UNIQUE INDEX `dsn_attribute_type_pkidx` ON `dsn_attribute_type` ( `type_class`, `type_id`, `name` )");
        stmt.executeUpdate("CREATE TABLE `dsn_attribute` ( `type_class` VARCHAR(155) NOT NULL, `type_id` VARCHAR(80) NOT NULL, `owner_class` VARCHAR(155) NOT NULL, `owner_id` VARCHAR(80) NOT NULL, `name` VARCHAR(50) NOT NULL, `language` CHAR(2), `country` CHAR(2), `value_order` INT NOT NULL, `text_value` LONGTEXT ) ENGINE=InnoDB CHARSET=utf8");
        stmt.executeUpdate("CREATE INDEX `dsn_attribute_lookup` ON `dsn_attribute` ( `owner_class`, `owner_id` )");
        stmt.executeUpdate("CREATE INDEX `dsn_attribute_join` ON `dsn_attribute` ( `type_class`, `type_id`, `name` )");
        } finally { stmt.close(); }
    }

    private void dropTables() {
        // Called only after the copy has committed. The six legacy tables are dropped in sequence
        // on one statement; if any drop fails, the remaining drops and the summary query are
        // skipped and the error is only printed.
        Transaction xaction = Transaction.getInstance();
        ResultSet results = null;
        Statement stmt = null;

        try {

            xaction.execute(Test.class, new HashMap<String,Object>());

            Connection conn = xaction.getConnection();
            stmt = conn.createStatement();

            stmt.execute("DROP TABLE content_attribute");
            stmt.execute("DROP TABLE content_type_attribute");
            stmt.execute("DROP TABLE page_attribute");
            stmt.execute("DROP TABLE page_type_attribute");
            stmt.execute("DROP TABLE ob_attribute");
            stmt.execute("DROP TABLE ob_attribute_type");

            // Prints one "class = count" line for each type_class in dsn_attribute, showing how
            // many values were migrated per owner kind.
            results = stmt.executeQuery("SELECT type_class, count(type_class) FROM dsn_attribute GROUP BY type_class");

            while( results.next() ) {
                System.out.println(results.getString(1) + " = " + results.getString(2));
            }
            xaction.commit();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        finally {
            // Closes the result set before its statement, then rolls back on every path. A failure
            // while closing is printed but does not prevent the rollback.
            try {
                if( results != null ) {
                    results.close();
                }
                if( stmt != null ) {
                    stmt.close();
                }
            }
            catch( SQLException e ) {
                e.printStackTrace();
            }
            xaction.rollback();
        }
    }

    /**
     * Reads the generic object attribute types. The trimmed object_type becomes typeClass, and no
     * typeId key is set, so CreateType stores an empty type_id for these rows.
     */
    static public class GetObAttributeTypes extends Execution {
        public String getStatement() throws SQLException {
            return "SELECT object_type, name, type, subtype, extra FROM ob_attribute_type";
        }

        public Map<String,Object> run(Transaction xaction, Map<String, Object> params) throws PersistenceException, SQLException {
            ArrayList<Map<String,Object>> rows = new ArrayList<Map<String,Object>>();
            HashMap<String,Object> res = new HashMap<String,Object>();

            res.put("rows", rows);
            results = statement.executeQuery();
            while( results.next() ) {
                HashMap<String,Object> row = new HashMap<String,Object>();

                row.put("typeClass", results.getString(1).trim());
                row.put("name", results.getString(2));
                row.put("dataType", results.getString(3));

                String text = results.getString(4);

                // wasNull reports on the column read just before it. Blank or whitespace-only
                // values are normalised to null, the same as SQL NULL.
                if( text == null || results.wasNull() ) {
                    text = null;
                }
                else {
                    text = text.trim();
                    if( text.length() < 1 ) {
                        text = null;
                    }
                }
                String xtra = results.getString(5);

                if( xtra == null || results.wasNull() ) {
                    xtra = null;
                }
                else {
                    xtra = xtra.trim();
                    if( xtra.length() < 1 ) {
                        xtra = null;
                    }
                }
                // subtype and extra merge into one parameters string. If both are present the
                // result is "subtype:extra"; if only one is present, it is that value alone, e.g.
                // subtype null and extra "x" gives "x"; if neither is present, it is null.
                if( text == null && xtra == null ) {
                    row.put("parameters", null);
                }
                else if( text == null && xtra != null ) {
                    row.put("parameters", xtra);
                }
                else if( xtra == null ) {
                    row.put("parameters", text);
                }
                else {
                    // For a translation type, convert later splits this string again: subtype
                    // "string" with extra "60" gives "string:60", and convert turns that into
                    // dataType "string" with parameters "60".
                    row.put("parameters", (text + ":" + xtra));
                }
                rows.add(row);
            }
            return res;
        }
    }

    /**
     * object_type serves as both owner class and type class. typeId is explicitly null, which
     * CreateAttribute turns into the same empty type_id that CreateType wrote for that class, so
     * values and types share a key.
     */
    static public class GetObAttributes extends Execution {
        public String getStatement() throws SQLException {
            return "SELECT ob_attribute.object_type, ob_attribute.object_id, ob_attribute.name, ob_attribute.language, ob_attribute.country, ob_attribute.value FROM ob_attribute";
        }

        public Map<String,Object> run(Transaction xaction, Map<String, Object> params) throws PersistenceException, SQLException {
            ArrayList<Map<String,Object>> rows = new ArrayList<Map<String,Object>>();
            HashMap<String,Object> res = new HashMap<String,Object>();

            res.put("rows", rows);
            results = statement.executeQuery();
            while( results.next() ) {
                HashMap<String,Object> row = new HashMap<String,Object>();
                boolean root = false;
                String text = results.getString(1).trim();

                row.put("ownerClass",text);
                row.put("typeClass",text);

                text = results.getString(2).trim();
                row.put("ownerId", text);
                row.put("typeId", null);
                text = results.getString(3).trim();
                // The name is matched exactly and case-sensitively, after trimming.
                if( text.equals("documentRoot") ) {
                    root = true;
                }
                row.put("name", text);

                text = results.getString(4);
                if( text == null || results.wasNull() ) {
                    text = null;
                }
                else {
                    text = text.trim();
                    if( text.length() < 1 ) {
                        text = null;
                    }
                }
                row.put("language", text);

                text = results.getString(5);
                if( text == null || results.wasNull() ) {
                    text = null;
                }
                else {
                    text = text.trim();
                    if( text.length() < 1 ) {
                        text = null;
                    }
                }
                row.put("country", text);

                text = results.getString(6);
                // If several rows are named documentRoot, the last one read wins. Its value is
                // trimmed only for the static field, while the stored attribute value keeps any
                // whitespace.
                if( root ) {
                    documentRoot = text.trim();
                }
                row.put("value", text);
                rows.add(row);
            }
            return res;
        }
    }

    /**
     * Binds one attribute row into the nine placeholders in column order, then returns null
     * because nothing is read back.
     */
    static public class CreateAttribute extends Execution {
        public String getStatement() {
            return "INSERT INTO dsn_attribute ( type_class, type_id, owner_class, owner_id, name, language, country, value_order, text_value ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? )";
        }

        public Map<String,Object> run(Transaction xaction, Map<String, Object> params) throws PersistenceException, SQLException {
            String text = (String)params.get("typeClass");

            statement.setString(1, text);

            text = (String)params.get("typeId");
            // type_id is NOT NULL in dsn_attribute, so a missing type id is stored as an empty
            // string, matching CreateType.
            if( text == null ) {
                text = "";
            }
            statement.setString(2, text);

            text = (String)params.get("ownerClass");
            statement.setString(3, text);

            text = (String)params.get("ownerId");
            statement.setString(4, text);

            text = (String)params.get("name");
            statement.setString(5, text);

            text = (String)params.get("language");
            statement.setString(6, text);

            text = (String)params.get("country");
            statement.setString(7, text);

            // value_order is NOT NULL, and every migrated row is stored as the first value, 1, of
            // its attribute.
            statement.setInt(8, 1);

            text = (String)params.get("value");
            statement.setString(9, text);
            statement.executeUpdate();
            return null;
        }
    }

    /**
     * Binds one type row, after convert, into the eight placeholders in column order; it returns
     * null.
     */
    static public class CreateType extends Execution {
        public String getStatement() {
            return "INSERT INTO dsn_attribute_type ( type_class, type_id, name, data_type, required, multi_valued, multi_lingual, type_parameters ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )";
        }

        public Map<String,Object> run(Transaction xaction, Map<String, Object> params) throws PersistenceException, SQLException {
            String text = (String)params.get("typeClass");

            statement.setString(1, text);

            text = (String)params.get("typeId");
            if( text == null ) {
                text = "";
            }
            statement.setString(2, text);

            text = (String)params.get("name");
            statement.setString(3, text);

            text = (String)params.get("dataType");
            statement.setString(4, text);

            Boolean flag = (Boolean)params.get("required");

            // A missing or false flag yields "N", and only Boolean true yields "Y". The readers
            // here never set required or multiValued, so those columns are "N" for every migrated
            // type. multi_lingual is "Y" only for rows that convert rewrote from translation.
            if( flag != null && flag.booleanValue() ) {
                statement.setString(5, "Y");
            }
            else {
                statement.setString(5, "N");
            }
            flag = (Boolean)params.get("multiValued");
            if( flag != null && flag.booleanValue() ) {
                statement.setString(6, "Y");
            }
            else {
                statement.setString(6, "N");
            }
            flag = (Boolean)params.get("multiLingual");
            if( flag != null && flag.booleanValue() ) {
                statement.setString(7, "Y");
            }
            else {
                statement.setString(7, "N");
            }
            text = (String)params.get("parameters");
            // type_parameters is nullable, so absent parameters are written as SQL NULL with an
            // explicit VARCHAR type.
            if( text == null ) {
                statement.setNull(8, Types.VARCHAR);
            }
            else {
                statement.setString(8, text);
            }
            statement.executeUpdate();
            return null;
        }
    }

    /**
     * The inner join with content supplies each value's content_type as typeId, so a
     * content_attribute row with no matching content row is not migrated. Numeric ids become
     * strings, e.g. content id 17 gives ownerId "17".
     */
    static public class GetContentAttributes extends Execution {
        public String getStatement() throws SQLException {
            return "SELECT content_attribute.content_id, content_attribute.name, content_attribute.language, content_attribute.country, content_attribute.value, content.content_type FROM content_attribute, content WHERE content.content_id = content_attribute.content_id";
        }

        public Map<String,Object> run(Transaction xaction, Map<String, Object> params) throws PersistenceException, SQLException {
            ArrayList<Map<String,Object>> rows = new ArrayList<Map<String,Object>>();
            HashMap<String,Object> res = new HashMap<String,Object>();

            res.put("rows", rows);
            results = statement.executeQuery();
            while( results.next() ) {
                HashMap<String,Object> row = new HashMap<String,Object>();
                // getLong returns 0 for SQL NULL, which would be stored as the string "0".
                long id = results.getLong(1);

                row.put("ownerId", String.valueOf(id));
                row.put("ownerClass", "com.velsanor.cms.Content");
                row.put("name", results.getString(2));
                String text = results.getString(3);
                if( text == null || results.wasNull() ) {
                    text = null;
                }
                else {
                    text = text.trim();
                    if( text.length() < 1 ) {
                        text = null;
                    }
                }
                row.put("language", text);

                text = results.getString(4);
                if( text == null || results.wasNull() ) {
                    text = null;
                }
                else {
                    text = text.trim();
                    if( text.length() < 1 ) {
                        text = null;
                    }
                }
                row.put("country", text);
                row.put("value", results.getString(5));
                id = results.getLong(6);
                row.put("typeId", String.valueOf(id));
                row.put("typeClass","com.velsanor.cms.ContentType");
                rows.add(row);
            }
            return res;
        }
    }

    /**
     * typeId is content_type_id as a string. It matches the typeId that GetContentAttributes takes
     * from content.content_type, so migrated values share their type's key in dsn_attribute_type.
     */
    static public class GetContentAttributeTypes extends Execution {
        public String getStatement() throws SQLException {
            return "SELECT content_type_id, name, type, subtype, extra FROM content_type_attribute";
        }

        public Map<String,Object> run(Transaction xaction, Map<String, Object> params) throws PersistenceException, SQLException {
            ArrayList<Map<String,Object>> rows = new ArrayList<Map<String,Object>>();
            HashMap<String,Object> res = new HashMap<String,Object>();

            res.put("rows", rows);
            results = statement.executeQuery();
            while( results.next() ) {
                HashMap<String,Object> row = new HashMap<String,Object>();

                row.put("typeClass","com.velsanor.cms.ContentType");
                long id = results.getLong(1);
                row.put("typeId", String.valueOf(id));
                row.put("name", results.getString(2));
                row.put("dataType", results.getString(3));

                String text = results.getString(4);

                if( text == null || results.wasNull() ) {
                    text = null;
                }
                else {
                    text = text.trim();
                    if( text.length() < 1 ) {
                        text = null;
                    }
                }
                String xtra = results.getString(5);

                if( xtra == null || results.wasNull() ) {
                    xtra = null;
                }
                else {
                    xtra = xtra.trim();
                    if( xtra.length() < 1 ) {
                        xtra = null;
                    }
                }
                if( text == null && xtra == null ) {
                    row.put("parameters", null);
                }
                else if( text == null && xtra != null ) {
                    row.put("parameters", xtra);
                }
                else if( xtra == null ) {
                    row.put("parameters", text);
                }
                else {
                    row.put("parameters", (text + ":" + xtra));
                }
                rows.add(row);
            }
            return res;
        }
    }

    /**
     * Works like GetContentAttributes for pages: page_type_id from the joined page row becomes
     * typeId under the page type class.
     */
    static public class GetPageAttributes extends Execution {
        public String getStatement() throws SQLException {
            return "SELECT page_attribute.page_id, page_attribute.name, page_attribute.language, page_attribute.country, page_attribute.value, page.page_type_id FROM page_attribute, page WHERE page.page_id = page_attribute.page_id";
        }

        public Map<String,Object> run(Transaction xaction, Map<String, Object> params) throws PersistenceException, SQLException {
            ArrayList<Map<String,Object>> rows = new ArrayList<Map<String,Object>>();
            HashMap<String,Object> res = new HashMap<String,Object>();

            res.put("rows", rows);
            results = statement.executeQuery();
            while( results.next() ) {
                HashMap<String,Object> row = new HashMap<String,Object>();
                long id = results.getLong(1);

                row.put("ownerId", String.valueOf(id));
                row.put("ownerClass", "com.velsanor.cms.Page");
                row.put("name", results.getString(2));
                String text = results.getString(3);
                if( text == null || results.wasNull() ) {
                    text = null;
                }
                else {
                    text = text.trim();
                    if( text.length() < 1 ) {
                        text = null;
                    }
                }
                row.put("language", text);

                text = results.getString(4);
                if( text == null || results.wasNull() ) {
                    text = null;
                }
                else {
                    text = text.trim();
                    if( text.length() < 1 ) {
                        text = null;
                    }
                }
                row.put("country", text);
                row.put("value", results.getString(5));
                id = results.getLong(6);
                row.put("typeId", String.valueOf(id));
                row.put("typeClass","com.velsanor.cms.PageType");
                rows.add(row);
            }
            return res;
        }
    }

    /**
     * Page counterpart of GetContentAttributeTypes. Its string typeId matches the one
     * GetPageAttributes takes from page.page_type_id.
     */
    static public class GetPageAttributeTypes extends Execution {
        public String getStatement() throws SQLException {
            return "SELECT page_type_id, name, type, subtype, extra FROM page_type_attribute";
        }

        public Map<String,Object> run(Transaction xaction, Map<String, Object> params) throws PersistenceException, SQLException {
            ArrayList<Map<String,Object>> rows = new ArrayList<Map<String,Object>>();
            HashMap<String,Object> res = new HashMap<String,Object>();

            res.put("rows", rows);
            results = statement.executeQuery();
            while( results.next() ) {
                HashMap<String,Object> row = new HashMap<String,Object>();

                row.put("typeClass","com.velsanor.cms.PageType");
                long id = results.getLong(1);
                row.put("typeId", String.valueOf(id));
                row.put("name", results.getString(2));
                row.put("dataType", results.getString(3));

                String text = results.getString(4);

                if( text == null || results.wasNull() ) {
                    text = null;
                }
                else {
                    text = text.trim();
                    if( text.length() < 1 ) {
                        text = null;
                    }
                }
                String xtra = results.getString(5);

                if( xtra == null || results.wasNull() ) {
                    xtra = null;
                }
                else {
                    xtra = xtra.trim();
                    if( xtra.length() < 1 ) {
                        xtra = null;
                    }
                }
                if( text == null && xtra == null ) {
                    row.put("parameters", null);
                }
                else if( text == null && xtra != null ) {
                    row.put("parameters", xtra);
                }
                else if( xtra == null ) {
                    row.put("parameters", text);
                }
                else {
                    row.put("parameters", (text + ":" + xtra));
                }
                rows.add(row);
            }
            return res;
        }
    }

    /**
     * Predecessor in the upgrade chain. It is created on first request and cached, so repeated
     * calls return the same instance.
     */
    private Upgrade previous;

    /**
     * Together with the minor, subminor and build getters, this identifies the step as 2.2.0.2.
     */
    public int getMajorVersion() {
        return 2;
    }

    public int getMinorVersion() {
        return 2;
    }

    public Upgrade getPreviousUpgrade() {
        if( previous == null ) {
            previous = new Version_2_2_0_0();
        }
        return previous;
    }

    public int getSubminorVersion() {
        return 0;
    }

    public int getBuildVersion() {
        return 2;
    }
    
    /**
     * Returns a new empty list on each call, so there are no notes for this step.
     */
    public Collection<String> getReleaseNotes() {
        return new ArrayList<String>();
    }

    public String getUI() {
        return null;
    }

    /**
     * The steps run in a fixed order: create tables, insert all types, insert all values, commit,
     * drop the legacy tables, then do the file work. For each of the three sources, types go in
     * before any values.
     */
    public void upgrade() throws Exception {
        Transaction xaction = Transaction.getInstance();
        boolean success = false;
        
        // createTables handles its own errors, so the copy is attempted even when table creation
        // failed; inserts into missing tables would then throw here.
        createTables();
        try {
            // One empty parameter map serves every read query, since none of them has
            // placeholders.
            HashMap<String,Object> query = new HashMap<String,Object>();
            Map<String,Object> results = xaction.execute(GetObAttributeTypes.class, query);
            
            // Only type rows go through convert; attribute rows are inserted exactly as read.
            for( Map<String,Object> row : (Collection<Map<String,Object>>)results.get("rows") ) {
                xaction.execute(CreateType.class, convert(row));
            }
            results = xaction.execute(GetContentAttributeTypes.class, query);
            for( Map<String,Object> row : (Collection<Map<String,Object>>)results.get("rows") ) {
                xaction.execute(CreateType.class, convert(row));
            }
            results = xaction.execute(GetPageAttributeTypes.class, query);
            for( Map<String,Object> row : (Collection<Map<String,Object>>)results.get("rows") ) {
                xaction.execute(CreateType.class, convert(row));
            }
            // This read must come before the file steps below, because it is what sets
            // documentRoot.
            results = xaction.execute(GetObAttributes.class, query);
            for( Map<String,Object> row : (Collection<Map<String,Object>>)results.get("rows") ) {
                xaction.execute(CreateAttribute.class, row);
            }
            results = xaction.execute(GetContentAttributes.class, query);
            for( Map<String,Object> row : (Collection<Map<String,Object>>)results.get("rows") ) {
                xaction.execute(CreateAttribute.class, row);
            }
            results = xaction.execute(GetPageAttributes.class, query);
            for( Map<String,Object> row : (Collection<Map<String,Object>>)results.get("rows") ) {
                xaction.execute(CreateAttribute.class, row);
            }
            // All inserts commit together. dropTables is reached only after this commit, so the
            // legacy tables are never dropped before their data is committed.
            xaction.commit();
            dropTables();
            // Without a documentRoot attribute, every file and properties step is skipped.
            if( documentRoot != null ) {
                PrintWriter writer;
                File file = new File(documentRoot + "/WEB-INF/classes/cms/bots.cfg");

                // An existing file is left untouched; each file is written only when absent. The
                // writer uses the platform default charset.
                if( !file.exists() ) {
                    writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file)));
                    writer.println("# File automatically generated by the Simplicis 2.2.0.2 upgrader: " + new Date());
                    writer.println("# Define your own bot regexps here");
                    writer.println("# Format: ");
                    writer.println("# Bot=regexp");
                    writer.flush();
                    writer.close();
                }
                file = new File(documentRoot + "/WEB-INF/classes/cms/campaigns.xml");
                if( !file.exists() ) {
                    writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file)));
                    writer.println("<campaign base=\"/cmp\">");
                    writer.println("</campaign>");
                    writer.flush();
                    writer.close();
                }
                // mkdir creates only the last directory level. If it fails, a warning is printed
                // and the exists check below skips types.cfg.
                file = new File(documentRoot + "/WEB-INF/classes/dasein");
                if( !file.exists() ) {
                    if( !file.mkdir() ) {
                        System.out.println("\n\nWARNING!!!!!!!!!");
                        System.out.println("Unable to create directory " + documentRoot + "/WEB-INF/classes/dasein");
                        System.out.println("Create this directory and add a types.cfg file. See Simplicis documentation for file format information.");
                    }
                }
                if( file.exists() ) {
                    // types.cfg lists attribute factory class names, one per line.
                    file = new File(documentRoot + "/WEB-INF/classes/dasein/types.cfg");
                    if( !file.exists() ) {
                        writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file)));
                        writer.println("com.velsanor.cms.types.AdAttributeFactory");
                        writer.println("com.velsanor.cms.types.AdTypeAttributeFactory");
                        writer.println("com.velsanor.cms.types.LinkAttributeFactory");
                        writer.println("com.velsanor.cms.types.MediaAttributeFactory");
                        writer.println("com.velsanor.cms.types.MediaGroupAttributeFactory");
                        writer.println("com.velsanor.cms.types.MediaTypeAttributeFactory");
                        writer.println("com.velsanor.cms.types.MoneyAttributeFactory");
                        writer.println("com.velsanor.cms.types.PageAttributeFactory");
                        writer.flush();
                        writer.close();
                    }
                }
                Properties props = new Properties();

                // The classpath copy of the properties is loaded, and when dsn.org.dasein is
                // missing the full set is written back to the WEB-INF/classes copy. The fallback
                // chain is dsn.com.velsanor, then dasein.seqdsn, then "jdbc/simplicis", and every
                // missing key on the way is filled. With only dasein.seqdsn=jdbc/x set, both
                // dsn.com.velsanor and dsn.org.dasein become jdbc/x.
                InputStream in = getClass().getResourceAsStream("/dasein-persistence.properties");
                try {
                    props.load(in);
                }
                finally {
                    in.close();
                }
                String prop = props.getProperty("dsn.org.dasein");
                if( prop == null ) {
                    file = new File(documentRoot + "/WEB-INF/classes/dasein-persistence.properties");
                    // Opening with append set to false replaces the whole file with the merged
                    // property set instead of adding lines to it.
                    FileOutputStream os = new FileOutputStream(file, false);

                    prop = props.getProperty("dsn.com.velsanor");
                    if( prop == null ) {
                        prop = props.getProperty("dasein.seqdsn");
                        if( prop == null ) {
                            prop = "jdbc/simplicis";
                            props.put("dasein.seqdsn", prop);
                        }
                        props.put("dsn.com.velsanor", prop);
                    }
                    props.put("dsn.org.dasein", prop);
                    props.store(os, "Updated by the Simplicis upgrader.");
                    os.flush();
                    os.close();
                }
            }
            // Reached only when every step above completed. Otherwise the finally block rolls back
            // and the exception propagates to the caller.
            success = true;
        }
        finally {
            if( !success ) {
                xaction.rollback();
            }
        }
    }
}
