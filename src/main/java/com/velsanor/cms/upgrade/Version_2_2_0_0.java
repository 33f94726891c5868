/*
 * Upgrades a database to release 2.2.0.0. upgrade() first creates the action tables and columns,
 * with SQL chosen by the database product, then reads an action properties file from the classpath
 * and inserts the actions it defines. migrateFile walks key=value lines and follows include lines
 * recursively. It builds one nested map per action name in a shared map, while directory and
 * suffix lines set this object's fields. migrateActions then writes the actions through
 * createAction in one transaction, followed by the directory and suffix properties; the nested
 * Execution classes each cache an INSERT statement and bind values read from those maps.
 */
package com.velsanor.cms.upgrade;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import com.velsanor.cms.Simplicis;

import org.dasein.persist.Transaction;
import org.dasein.util.Translation;
import org.dasein.util.Translator;

import com.velsanor.cms.client.action.dao.CreateParameter;

public class Version_2_2_0_0 extends Upgrade {
    /**
     * Next id handed out by createAction, starting at 1 and rising by one per inserted action.
     * Being static, it keeps counting across instances and repeated runs in one JVM. Which action
     * gets which id follows the iteration order of the HashMap of actions.
     */
    static private long     nextActionId = 1L;
    /**
     * Replaced by the last directory line parsed in any file, after it is given a leading and a
     * trailing slash; migrateActions stores it as the actionDirectory property.
     */
    private String directory = "/servlet/";
    /**
     * Set by suffix lines to an empty string or to a value starting with a dot, and stored as the
     * actionSuffix property.
     */
    private String suffix = "";

    /**
     * Together with the other three version getters this reports the numbers 2, 2, 0, 0.
     */
    public int getMajorVersion() {
        return 2;
    }

    public int getMinorVersion() {
        return 2;
    }

    /**
     * Returns null, so no earlier upgrade is linked from this one.
     */
    public Upgrade getPreviousUpgrade() {
        return null;
    }

    public int getSubminorVersion() {
        return 0;
    }

    public int getBuildVersion() {
        return 0;
    }

    /**
     * A new, empty list on each call.
     */
    public Collection<String> getReleaseNotes() {
        return new ArrayList<String>();
    }

    public String getUI() {
        return null;
    }

    /**
     * Tables come first because the migration inserts into them. createTables prints and swallows
     * its own errors, so the migration still runs after a failed table creation.
     */
    public void upgrade() throws Exception {
        createTables();
        migrate("/cms/actions.properties");
    }

    /**
     * Only the exact path /cms/actions.properties is assigned Simplicis.SIMPLICIS_ID as its
     * application; any other starting file uses 1, and so do files pulled in by include lines.
     * Read errors and ClassNotFoundException are printed and end the call before migrateActions
     * runs, so nothing is written then; PersistenceException from the inserts propagates to the
     * caller.
     */
    public void migrate(String fname) throws PersistenceException {
        // Action name to property map, filled from the starting file and all its includes; later
        // lines for the same name add to or overwrite earlier values.
        HashMap<String,Map<String,Object>> acts = new HashMap<String,Map<String,Object>>();

        // Names of included files already read; the starting file itself is not added.
        ArrayList<String> sources = new ArrayList<String>();

        try {
            long aid;

            if( fname.equals("/cms/actions.properties") ) {
                aid = Simplicis.SIMPLICIS_ID;

            }
            else {
                aid = 1L;
            }
            migrateFile(fname, aid, acts, sources);
            migrateActions(acts);
        }
        catch( IOException e ) {
            System.err.println("An error occurred reading the source properties files.");
            e.printStackTrace();
        }
        catch( ClassNotFoundException e ) {
            e.printStackTrace();
        }
    }

    // fname - the name of the properties file to read
    // acts - the action properties that have already been read
    // sources - the included files already read accumulate here
    private void migrateFile(String fname, long appid, Map<String,Map<String,Object>> acts, Collection<String> sources) throws PersistenceException, IOException, ClassNotFoundException {
        // With a leading slash the name resolves from the classpath root, without one relative to
        // this class's package. A resource that is not found gives a null stream, which makes the
        // InputStreamReader constructor throw NullPointerException rather than IOException.
        BufferedReader reader = new BufferedReader(new InputStreamReader(Version_2_2_0_0.class.getResourceAsStream(fname)));
        try {
        String line;

        while( (line = reader.readLine()) != null ) {
            // Only a # in the first column marks a comment; an indented # line is parsed like any
            // other.
            if( line.startsWith("#") ) {
                continue;
            }

            // String.split drops trailing empty pieces, so key= yields a single piece and a=b=c
            // yields three; both cases are handled below.
            String[] parts = line.split("=");

            if( parts == null ) {
                continue;
            }
            else if( parts.length < 2 ) {
                // A key with an empty value, such as action.x.redirect.params=, becomes that key
                // paired with an empty string.
                if( line.endsWith("=") ) {
                    parts = new String[2];
                    parts[0] = line.substring(0,(line.length()-1));
                    parts[1] = "";
                }
                else {
                    // Lines with no = at all, blank lines included, are ignored.
                    continue;
                }
            }

            String field = parts[0].trim();
            String val;

            if( parts.length == 2 ) {
                val = parts[1].trim();
            }
            else {
                // A value that itself contains = is rebuilt: action.x.redirect.params=a=1&b=2
                // splits into three pieces and the value is joined back to a=1&b=2.
                StringBuffer tmp = new StringBuffer();

                tmp.append(parts[1]);
                for( int i=2; i<parts.length; i++ ) {
                    tmp.append("=");
                    tmp.append(parts[i]);
                }
                val = tmp.toString().trim();
            }

            // The key is cut on dots, e.g. action.login.field.user.type gives action, login,
            // field, user, type; parts[0] picks the kind of line and the later parts are read by
            // position.
            parts = field.split("\\.");
            // A key made only of dots splits into no pieces, so the whole key is kept as the
            // single part.
            if( parts.length < 1 ) {
                parts = new String[1];
                parts[0] = field;
            }

            // An include is read at once, recursively, into the same acts map, with application id
            // 1 whatever the including file had. A name already in sources is not read again,
            // which stops include cycles; such a repeated include line then matches none of the
            // branches and is ignored.
            if( parts[0].equals("include") && !sources.contains(val) ) {
                sources.add(val);
                migrateFile(val, 1L, acts, sources);
            }
            else if( parts[0].equals("directory") ) {
                // For example, servlet and /servlet both become /servlet/.
                String dir = val.trim();

                if( !dir.startsWith("/") ) {
                    dir = "/" + dir;
                }
                if( !dir.endsWith("/") ) {
                    dir = dir + "/";
                }
                directory = dir;
            }
            else if( parts[0].equals("suffix") ) {
                // Examples: html becomes .html, .do stays .do, and an empty value clears the
                // suffix.
                if( val == null ) {
                    suffix = "";
                }
                else {
                    String sfx = val.trim();

                    if( sfx.length() < 1 ) {
                        suffix = "";
                    }
                    else if( !sfx.startsWith(".") ) {
                        suffix = "." + sfx;
                    }
                    else {
                        suffix = sfx;
                    }
                }
            }
            else if( parts[0].equals("action") ) {
                // Action keys have the form action.<name>.<property>[.<more>]. parts[1] and
                // parts[2] are read without a length check, so every action key needs at least
                // three parts, or an ArrayIndexOutOfBoundsException leaves migrate.
                String nom = parts[1];
                Map<String,Object> act;

                // The first line seen for a name creates its map with the name and the application
                // id of that file. Later lines for the same name reuse that map and keep that
                // application, even when they come from another file.
                if( acts.containsKey(nom) ) {
                    act = acts.get(nom);
                }
                else {
                    act = new HashMap<String,Object>();
                    act.put("name", nom);
                    act.put("application", appid);
                    acts.put(nom, act);
                }
                if( parts[2].equals("class") ) {
                    // createAction skips any action that never gets a class line.
                    act.put("actionClass", val);
                }
                else if( parts[2].equals("methods") ) {
                    ArrayList<String> methods = new ArrayList<String>();

                    act.put("methods", methods);

                    // Entries are trimmed and upper-cased, and CreateAction matches exactly
                    // "GET" and "POST": "get,post" and "get, post" both set both flags.
                    // A later methods line replaces the whole list.
                    for( String meth : val.split(",") ) {
                        meth = meth.trim().toUpperCase();

                        methods.add(meth);
                    }
                }
                else if( parts[2].equals("description") ) {
                    // An optional fourth part names the locale, as in action.x.description.fr;
                    // without it the JVM default locale is used. Because the key is split on dots,
                    // the locale must be one dot-free part.
                    Locale loc;

                    if( parts.length == 3 ) {
                        loc = Locale.getDefault();
                    }
                    else {
                        loc = Translator.parseLocale(parts[3]);
                    }

                    // Each description line adds a locale to four translators: the short and long
                    // titles take the action name, while description and documentation take the
                    // value.
                    Translator<String> tmp = (Translator<String>)act.get("shortTitle");

                    if( tmp == null ) {
                        act.put("shortTitle", new Translator<String>(loc, nom));
                    }
                    else {
                        act.put("shortTitle", tmp.newTranslator(loc, nom));
                    }

                    tmp = (Translator<String>)act.get("longTitle");
                    if( tmp == null ) {
                        act.put("longTitle", new Translator<String>(loc, nom));
                    }
                    else {
                        act.put("longTitle", tmp.newTranslator(loc, nom));
                    }

                    // documentation is derived from the description translator rather than from
                    // its own entry, so it mirrors the description for every locale.
                    tmp = (Translator<String>)act.get("description");
                    if( tmp == null ) {
                        act.put("description", new Translator<String>(loc, val));
                        act.put("documentation", new Translator<String>(loc, val));
                    }
                    else {
                        act.put("description", tmp.newTranslator(loc, val));
                        act.put("documentation", tmp.newTranslator(loc, val));
                    }
                }
                else if( parts[2].equals("ssl") ) {
                    // Only true, in any letter case, enables SSL; any other value, including an
                    // empty one, sets false.
                    act.put("ssl", val.equalsIgnoreCase("true"));
                }
                else if( parts[2].equals("redirect") ) {
                    // With no fourth part, or with default, a numeric value becomes the redirect
                    // page id and clears the URL; anything else becomes the URL and clears the
                    // page. redirect=42 gives page 42, redirect=/home gives URL /home, and an
                    // empty value fails Long.valueOf and gives an empty URL.
                    if( parts.length > 3 ) {
                        if( parts[3].equals("default") ) {
                            try {
                                act.put("redirectPage", Long.valueOf(val));
                                act.put("redirectUrl", null);
                            }
                            catch( NumberFormatException e ) {
                                act.put("redirectPage", null);
                                act.put("redirectUrl", val);
                            }
                        }
                        else if( parts[3].equals("error") ) {
                            // Only a numeric error page is kept; a non-numeric value is printed
                            // and the line ignored.
                            try {
                                act.put("errorRedirect", Long.valueOf(val));
                            }
                            catch( NumberFormatException e ) {
                                e.printStackTrace();
                            }
                        }
                        else if( parts[3].equals("params") ) {
                            // Stored as raw text, including any = it holds.
                            act.put("redirectParams", val);
                        }
                        else if( parts[3].equals("fields") ) {
                            // Split on commas without trimming, so a, b keeps the leading space
                            // before b; CreateAction joins the list back with commas. A value made
                            // only of commas splits into nothing and is then stored whole as one
                            // entry.
                            ArrayList<String> fields = new ArrayList<String>();
                            String[] tmp = val.split(",");

                            if( tmp == null || tmp.length < 1 ) {
                                fields.add(val);
                            }
                            else {
                                for( String fld : tmp ) {
                                    fields.add(fld);
                                }
                            }
                            act.put("redirectFields", fields);
                        }
                    }
                    else {
                        try {
                            act.put("redirectPage", Long.valueOf(val));
                            act.put("redirectUrl", null);
                        }
                        catch( NumberFormatException e ) {
                            act.put("redirectPage", null);
                            act.put("redirectUrl", val);
                        }
                    }
                }
                else if( parts[2].equals("error") ) {
                    // An error key names an exception class after error, and the class name
                    // contains dots, so parts from index 3 on are joined again:
                    // action.x.error.java.io.IOException=12 maps java.io.IOException to 12.
                    Map<String,Number> errors = (Map<String,Number>)act.get("errors");
                    StringBuffer cname = new StringBuffer();

                    if( errors == null ) {
                        errors = new HashMap<String,Number>();
                        act.put("errors", errors);
                    }
                    for( int i=3; i<parts.length; i++ ) {
                        cname.append(parts[i]);
                        if( i < parts.length-1 ) {
                            cname.append(".");
                        }
                    }
                    try {
                        // The class must be loadable and the value numeric; otherwise the
                        // exception is printed and the mapping skipped. A ClassNotFoundException
                        // raised here is handled by this catch, not by migrate.
                        Class.forName(cname.toString());
                        errors.put(cname.toString(), Long.valueOf(val));
                    }
                    catch( Exception e ) {
                        e.printStackTrace();
                    }
                }
                else if( parts[2].equals("field") ) {
                    // Field keys have the form action.<name>.field.<field>.<property>[.<locale>]
                    // and need at least five parts, since parts[4] is read directly.
                    String fld = parts[3];
                    Map<String,Map<String,Object>> fields = (Map<String,Map<String,Object>>)act.get("fields");

                    if( fields == null ) {
                        fields = new HashMap<String,Map<String,Object>>();
                        act.put("fields", fields);
                    }

                    Map<String,Object> af;

                    if( fields.containsKey(fld) ) {
                        af = fields.get(fld);
                    }
                    else {
                        // A new field starts with minimum and maximum 0; CreateField stores a
                        // maximum of 0 as NULL, so a field with no maximum line gets NULL there.
                        af = new HashMap<String,Object>();
                        af.put("name", fld);
                        af.put("minimum", 0L);
                        af.put("maximum", 0L);

                        fields.put(fld, af);
                    }
                    if( parts[4].equals("type") ) {
                        // The exact text media type becomes MEDIA; every other type is only
                        // upper-cased, so string becomes STRING and Media Type becomes MEDIA TYPE.
                        if( val.equals("media type") ) {
                            val = "media";
                        }
                        val = val.toUpperCase();

                        af.put("type", val);
                    }
                    else if( parts[4].equals("minimum") ) {
                        // A non-numeric bound throws NumberFormatException, which neither this
                        // method nor migrate catches.
                        af.put("minimum", Long.parseLong(val));
                    }
                    else if( parts[4].equals("maximum") ) {
                        af.put("maximum", Long.parseLong(val));
                    }
                    else if( parts[4].equals("multiValued") ) {
                        af.put("multiValued", val.equalsIgnoreCase("true"));
                    }
                    else if( parts[4].equals("nullable") ) {
                        // Stored as given; CreateField inverts it into the required column.
                        af.put("nullable", val.equalsIgnoreCase("true"));
                    }
                    else if( parts[4].equals("list") ) {
                        af.put("list", val.equalsIgnoreCase("true"));
                    }
                    else if( parts[4].equals("nullvalue") ) {
                        af.put("nullValue", val);
                    }
                    else if( parts[4].equals("values") ) {
                        // Choices are split on commas and trimmed, then added to a per-locale
                        // translator. field.color.values=red, green and
                        // field.color.values.fr=rouge, vert give two locales with two entries
                        // each; an optional sixth part names the locale.
                        String[] choix = val.split(",");
                        Collection<String> choices = new ArrayList<String>();

                        // Only a value made solely of commas splits into nothing; it is then kept
                        // whole as one choice.
                        if( choix.length < 1 ) {
                            choices.add(val);
                        }
                        else {
                            for( String choice : choix ) {
                                choices.add(choice.trim());
                            }
                        }
                        Locale loc;

                        if( parts.length == 5 ) {
                            loc = Locale.getDefault();
                        }
                        else {
                            loc = Translator.parseLocale(parts[5]);
                        }

                        Translator<Collection<String>> trans = (Translator<Collection<String>>)af.get("choices");

                        if( trans == null ) {
                            trans = new Translator<Collection<String>>(loc, choices);
                        }
                        else {
                            trans = trans.newTranslator(loc, choices);
                        }
                        af.put("choices", trans);
                    }
                }
                else if( parts[2].equals("param") ) {
                    // Each param line sets one named parameter, replacing an earlier value for
                    // that name. Only parts[3] is the name, so in action.x.param.a.b the name is
                    // a.
                    Map<String,String> params = (Map<String,String>)act.get("parameters");
                    String param = parts[3];

                    if( params == null ) {
                        params = new HashMap<String,String>();
                        act.put("parameters", params);
                    }
                    params.put(param, val);
                }
            }
        }
        }
        finally {
            // Closing in finally releases the stream even when a nested include or a parse error
            // throws.
            reader.close();
        }
    }

    /**
     * Writes all parsed actions and three application properties in one transaction. The rollback
     * in finally undoes the inserts when any step before commit throws.
     */
    private void migrateActions(Map<String,Map<String,Object>> acts) throws PersistenceException {
        Transaction xaction = Transaction.getInstance();

        try {
            // One map is reused for the property rows; each put overwrites name and value before
            // the next inserts.
            HashMap<String,Object> props = new HashMap<String,Object>();

            for( Map.Entry<String,Map<String,Object>> entry : acts.entrySet() ) {
                Map<String,Object> state = entry.getValue();

                // Every action is stored active with its own current timestamp.
                state.put("lastModified", System.currentTimeMillis());
                state.put("active", true);
                createAction(xaction, state);
            }
            // For lastUpgrade only the property type row is inserted; no value row is written for
            // it.
            props.put("name", "lastUpgrade");
            xaction.execute(SavePropertyType.class, props);

            props.put("name", "actionDirectory");
            props.put("value", directory);
            // Each of the other two properties is written as a type row, then a value row.
            xaction.execute(SavePropertyType.class, props);
            xaction.execute(SaveProperty.class, props);

            props.put("name", "actionSuffix");
            props.put("value", suffix);
            xaction.execute(SavePropertyType.class, props);
            xaction.execute(SaveProperty.class, props);
            xaction.commit();
        }
        finally {
            xaction.rollback();
        }
    }

    /**
     * Inserts one action row, then its fields, parameters and error mappings, all tied to the same
     * action id. The id is stored back into state so CreateAction can read it; an action that
     * already carries actionId keeps it.
     */
    private void createAction(Transaction xaction, Map<String,Object> state) throws PersistenceException {
        Map<String,Map<String,Object>> fields = (Map<String,Map<String,Object>>)state.get("fields");
        Map<String,String> params = (Map<String,String>)state.get("parameters");
        Map<String,Number> errors = (Map<String,Number>)state.get("errors");

        // An action without actionClass is printed and skipped before any id is consumed, so the
        // counter only advances for actions that reach the insert.
        if( !state.containsKey("actionClass") ) {
            System.out.println("Problem creating action for " + state.get("name") + ": " + state);
            return;
        }
        long id;
        if( !state.containsKey("actionId") ) {
            id = nextActionId++;
            state.put("actionId", id);
        }
        else {
            id = (Long)state.get("actionId");
        }
        xaction.execute(CreateAction.class, state);

        if( fields != null ) {
            for( Map.Entry<String,Map<String,Object>> entry : fields.entrySet() ) {
                Map<String,Object> field = entry.getValue();

                // Each field map receives the action id that CreateField binds into action_id.
                field.put("actionId", id);
                xaction.execute(CreateField.class, field);
            }
        }
        if( params != null ) {
            for( Map.Entry<String,String> entry : params.entrySet() ) {
                // Each parameter gets its own new map holding the action id, name and value.
                Map<String,Object> data = new HashMap<String,Object>();

                data.put("actionId", id);
                data.put("name", entry.getKey());
                data.put("value", entry.getValue());

                xaction.execute(CreateParameter.class, data);
            } 
        }
        if( errors != null ) {
            for( Map.Entry<String,Number> entry : errors.entrySet() ) {
                Map<String,Object> data = new HashMap<String,Object>();

                // target is the error page id parsed in migrateFile, a Long, which CreateError
                // unboxes.
                data.put("actionId", id);
                data.put("exception", entry.getKey());
                data.put("target", entry.getValue());
                
                xaction.execute(CreateError.class, data);
            }
        }
    }

    /**
     * Chooses the DDL by the database product name and runs it in one transaction, committing only
     * if every unguarded statement succeeds. Any exception is printed and not rethrown, and the
     * rollback in finally runs afterwards. MySQL commits DDL implicitly, so tables created there
     * before a failure remain.
     */
    private void createTables() {
        Transaction xaction = Transaction.getInstance();

        try {
            // A SELECT 1 is executed through the transaction before its connection is used for
            // metadata.
            xaction.execute(Test.class, new HashMap<String,Object>());

            Connection conn = xaction.getConnection();
            DatabaseMetaData meta = conn.getMetaData();
            String db = meta.getDatabaseProductName();

            // Product names are compared ignoring case; any product other than MySQL and Microsoft
            // SQL Server goes to the generic script.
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
                catch( PersistenceException ex ) {
                    // The failure is reported with the product name and rethrown to the catch
                    // below, which prints it.
                    System.err.println("Cannot generate tables for " + db + " using generic.");
                    throw ex;
                }
            }
            xaction.commit();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        finally {
            xaction.rollback();
        }
    }

    /**
     * Runs the statements in order with no per-statement handling, so the first failure, such as a
     * table that already exists, stops the rest. Uses MODIFY to change a column and longvarchar
     * for long text.
     */
    private void createTablesGeneric(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        stmt.executeUpdate("CREATE TABLE cms_campaign_attribute ( campaign_id bigint not null, attribute varchar(255) not null, value varchar(255), primary key ( campaign_id, attribute ) )");
        stmt.executeUpdate("ALTER TABLE sequencer MODIFY name VARCHAR(255) NOT NULL");
        stmt.executeUpdate("ALTER TABLE principal ADD company VARCHAR(255)");
        stmt.executeUpdate("CREATE INDEX principal_cmp_idx ON principal ( company )");
        // Unlike the MySQL script, the indexes for the action tables are separate CREATE INDEX
        // statements.
        stmt.executeUpdate("CREATE TABLE cms_action ( action_id bigint NOT NULL PRIMARY KEY, name varchar(100) NOT NULL, action_class varchar(255) NOT NULL default '', error_redirect bigint(20) default NULL, redirect_page bigint(20) default NULL, redirect_url longvarchar(999), redirect_fields longvarchar(999), redirect_parameters longvarchar(999), is_ssl char(1) NOT NULL, can_get char(1), can_post char(1), application bigint NOT NULL, last_modified bigint NOT NULL, active char(1) NOT NULL)");
        stmt.executeUpdate("CREATE UNIQUE INDEX cms_action_name_idx ON cms_action ( name )");
        stmt.executeUpdate("CREATE UNIQUE INDEX cms_action_ts_idx ON cms_action( last_modified, action_id)");
        stmt.executeUpdate("CREATE TABLE cms_action_field ( action_id bigint NOT NULL, name varchar(100) NOT NULL, field_type varchar(100) NOT NULL, required char(1) NOT NULL, minimum bigint, maximum bigint, null_value longvarchar(2000), is_list char(1) NOT NULL, is_multi_valued char(1) NOT NULL)");
        stmt.executeUpdate("CREATE UNIQUE INDEX cms_action_field_pkidx ON cms_action_field ( action_id, name )");
        stmt.executeUpdate("CREATE TABLE cms_action_error ( action_id bigint NOT NULL, exception varchar(255) NOT NULL, target bigint NOT NULL)");
        stmt.executeUpdate("CREATE UNIQUE INDEX cms_action_error_pkidx ON cms_action_error ( action_id, exception )");
        stmt.executeUpdate("CREATE TABLE cms_action_parameter ( action_id bigint NOT NULL, name varchar(100) NOT NULL, value longvarchar(2000))");
        stmt.executeUpdate("CREATE UNIQUE INDEX cms_action_parameter_pkidx ON cms_action_parameter ( action_id, name )");
        }
        finally {
            stmt.close();
        }
    }

    /**
     * The first three steps are each wrapped, so an existing table or column does not stop the
     * script; every later statement is unguarded. Besides the action tables, this variant creates
     * dsn_translation, dsn_attribute_type and dsn_attribute.
     */
    private void createTablesMSSql(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        try {
            stmt.executeUpdate("CREATE TABLE cms_campaign_attribute ( campaign_id bigint not null, attribute varchar(255) not null, value varchar(255), primary key ( campaign_id, attribute ))");
        }
        catch( Exception e ) {
            System.out.println("cms_campaign_attribute table already exists, skipping create.");
        }
        try {
            stmt.executeUpdate("ALTER TABLE sequencer ALTER COLUMN name VARCHAR(255) NOT NULL");
        }
        catch( Exception e ) {
            System.out.println("COLUMN name already is varchar(255), aborting ALTER TABLE sequencer");
        }
        // The column and its index share one guard, so when ADD fails the index is not created
        // either.
        try {
            stmt.executeUpdate("ALTER TABLE principal ADD company VARCHAR(255)");
            stmt.executeUpdate("CREATE INDEX principal_cmp_idx ON principal ( company )");
        }
        catch( Exception e ) {
            System.out.println("COLUMN principal.company ALREADY EXISTS, aborting ALTER TABLE principal");
        }
        stmt.executeUpdate("CREATE TABLE cms_action ( action_id bigint NOT NULL PRIMARY KEY, name varchar(100) NOT NULL, action_class varchar(255) NOT NULL default '', error_redirect bigint default NULL, redirect_page bigint default NULL, redirect_url text, redirect_fields text, redirect_parameters text, is_ssl char(1) NOT NULL, can_get char(1), can_post char(1), application bigint NOT NULL, last_modified bigint NOT NULL, active char(1) NOT NULL)");
        stmt.executeUpdate("CREATE UNIQUE INDEX cms_action_name_idx ON cms_action ( name )");
        stmt.executeUpdate("CREATE UNIQUE INDEX cms_action_ts_idx ON cms_action( last_modified, action_id)");
        stmt.executeUpdate("CREATE TABLE cms_action_field ( action_id bigint NOT NULL, name varchar(100) NOT NULL, field_type varchar(100) NOT NULL, required char(1) NOT NULL, minimum bigint, maximum bigint, null_value text, is_list char(1) NOT NULL, is_multi_valued char(1) NOT NULL)");
        stmt.executeUpdate("CREATE UNIQUE INDEX cms_action_field_pkidx ON cms_action_field ( action_id, name )");
        stmt.executeUpdate("CREATE TABLE cms_action_error ( action_id bigint NOT NULL, exception varchar(255) NOT NULL, target bigint NOT NULL)");
        stmt.executeUpdate("CREATE UNIQUE INDEX cms_action_error_pkidx ON cms_action_error ( action_id, exception )");
        stmt.executeUpdate("CREATE TABLE cms_action_parameter ( action_id bigint NOT NULL, name varchar(100) NOT NULL, value text)");
        stmt.executeUpdate("CREATE UNIQUE INDEX cms_action_parameter_pkidx ON cms_action_parameter ( action_id, name )");

        stmt.executeUpdate("CREATE TABLE dsn_translation ( owner_class VARCHAR(100) NOT NULL, owner_id VARCHAR(100) NOT NULL, attribute VARCHAR(100) NOT NULL, language CHAR(2) NOT NULL, country CHAR(2), translation text )");
        stmt.executeUpdate("CREATE INDEX dsn_trx_idx ON dsn_translation ( owner_class, owner_id, attribute, language, country )");

        stmt.executeUpdate("CREATE TABLE dsn_attribute_type ( type_class VARCHAR(155) NOT NULL, type_id VARCHAR(80) NOT NULL, name VARCHAR(50) NOT NULL, data_type VARCHAR(20) NOT NULL, required CHAR(1) NOT NULL, multi_valued CHAR(1) NOT NULL, multi_lingual CHAR(1) NOT NULL, type_parameters VARCHAR(255) )");
        stmt.executeUpdate("CREATE UNIQUE INDEX dsn_attribute_type_pkidx ON dsn_attribute_type ( type_class, type_id, name )");
        stmt.executeUpdate("CREATE TABLE dsn_attribute ( type_class VARCHAR(155) NOT NULL, type_id VARCHAR(80) NOT NULL, owner_class VARCHAR(155) NOT NULL, owner_id VARCHAR(80) NOT NULL, name VARCHAR(50) NOT NULL, language CHAR(2), country CHAR(2), value_order INT NOT NULL, text_value text )");
        stmt.executeUpdate("CREATE INDEX dsn_attribute_lookup ON dsn_attribute ( owner_class, owner_id )");
        stmt.executeUpdate("CREATE INDEX dsn_attribute_join ON dsn_attribute ( type_class, type_id, name )");
        }
        finally {
            stmt.close();
        }
    }

    /**
     * The dsn_translation table and its index are attempted first, and any SQLException from them
     * is ignored, so an existing table does not stop the script. The remaining statements are
     * unguarded. Action table indexes are declared inside CREATE TABLE and carry names that differ
     * from the other variants, e.g. action_name_idx instead of cms_action_name_idx.
     */
    private void createTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        try {
            stmt.executeUpdate("CREATE TABLE `dsn_translation` ( `owner_class` VARCHAR(100) NOT NULL, `owner_id` VARCHAR(100) NOT NULL, `attribute` VARCHAR(100) NOT NULL, `language` CHAR(2) NOT NULL, `country` CHAR(2), `translation` TEXT ) ENGINE=InnoDB CHARSET=utf8");

            stmt.executeUpdate("CREATE INDEX dsn_trx_idx ON dsn_translation ( owner_class, owner_id, attribute, language, country )");
        }
        catch( SQLException e ) {
        }

        stmt.executeUpdate("CREATE TABLE `cms_campaign_attribute` ( `campaign_id` bigint not null, `attribute` varchar(255) not null, `value` varchar(255), primary key ( `campaign_id`, `attribute` ) ) ENGINE=InnoDB DEFAULT CHARSET=utf8");
        stmt.executeUpdate("ALTER TABLE `sequencer` MODIFY `name` VARCHAR(255) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `principal` ADD `company` VARCHAR(255)");
        stmt.executeUpdate("CREATE INDEX `principal_cmp_idx` ON `principal` ( `company` )");
        // Columns carry defaults here, e.g. is_ssl N and active Y, though CreateAction supplies
        // every column.
        stmt.executeUpdate("CREATE TABLE `cms_action` ( `action_id` bigint(20) NOT NULL default '0', `name` varchar(100) NOT NULL default '', `action_class` varchar(255) NOT NULL default '', `error_redirect` bigint(20) default NULL, `redirect_page` bigint(20) default NULL, `redirect_url` text, `redirect_fields` text, `redirect_parameters` text, `is_ssl` char(1) NOT NULL default 'N', `can_get` char(1) default 'N', `can_post` char(1) default 'N', `application` bigint(20) NOT NULL default '0', `last_modified` bigint(20) NOT NULL default '0', `active` char(1) NOT NULL default 'Y', PRIMARY KEY  (`action_id`), UNIQUE KEY `action_name_idx` (`name`), UNIQUE KEY `cms_action_lm_idx` (`last_modified`,`action_id`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8");
        stmt.executeUpdate("CREATE TABLE `cms_action_field` ( `action_id` bigint(20) NOT NULL default '0', `name` varchar(100) NOT NULL default '', `field_type` varchar(100) NOT NULL default '', `required` char(1) NOT NULL default 'N', `minimum` bigint(20) default NULL, `maximum` bigint(20) default NULL, `null_value` text, `is_list` char(1) NOT NULL default 'N', `is_multi_valued` char(1) NOT NULL default 'N', UNIQUE INDEX `cms_act_field_idx` ( `action_id`, `name` ) ) ENGINE=InnoDB DEFAULT CHARSET=utf8");
        stmt.executeUpdate("CREATE TABLE `cms_action_error` ( `action_id` bigint(20) NOT NULL default '0', `exception` varchar(255) NOT NULL default '', `target` bigint(20) NOT NULL default '0', UNIQUE KEY `cms_act_err_idx` (`action_id`,`exception`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8");
        stmt.executeUpdate("CREATE TABLE `cms_action_parameter` ( `action_id` bigint(20) NOT NULL default '0', `name` varchar(100) NOT NULL default '', `value` text, UNIQUE KEY `cms_action_param_idx` (`action_id`,`name`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8");
        }
        finally {
            stmt.close();
        }
    }

    /**
     * Inserts one cms_action row from an action map and saves its four translated texts under the
     * action id.
     */
    static public class CreateAction extends Execution {
        private String sql = null;

        /**
         * Parameter positions for the prepared statement. They follow the column order in
         * getStatement, where active comes before application, not the order of the table
         * definition.
         */
        static public final int ACTION_ID = 1;
        static public final int NAME = 2;
        static public final int ACTION_CLASS = 3;
        static public final int ERROR_REDIRECT = 4;
        static public final int REDIRECT_PAGE = 5;
        static public final int REDIRECT_URL = 6;
        static public final int REDIRECT_FIELDS = 7;
        static public final int REDIRECT_PARAMETERS = 8;
        static public final int IS_SSL = 9;
        static public final int CAN_GET = 10;
        static public final int CAN_POST = 11;
        static public final int ACTIVE = 12;
        static public final int APPLICATION = 13;
        static public final int LAST_MODIFIED = 14;

        /**
         * Builds the INSERT once per instance and caches it; synchronized so that concurrent first
         * calls cannot both build it.
         */
        synchronized public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();

                str.append("INSERT INTO ");
                str.append(getIdentifier("cms_action"));
                str.append(" (  ");
                str.append(getIdentifier("action_id"));
                str.append(", ");
                str.append(getIdentifier("name"));
                str.append(", ");
                str.append(getIdentifier("action_class"));
                str.append(", ");
                str.append(getIdentifier("error_redirect"));
                str.append(", ");
                str.append(getIdentifier("redirect_page"));
                str.append(", ");
                str.append(getIdentifier("redirect_url"));
                str.append(", ");
                str.append(getIdentifier("redirect_fields"));
                str.append(", ");
                str.append(getIdentifier("redirect_parameters"));
                str.append(", ");
                str.append(getIdentifier("is_ssl"));
                str.append(", ");
                str.append(getIdentifier("can_get"));
                str.append(", ");
                str.append(getIdentifier("can_post"));
                str.append(", ");
                str.append(getIdentifier("active"));
                str.append(", ");
                str.append(getIdentifier("application"));
                str.append(", ");
                str.append(getIdentifier("last_modified"));
                // Fourteen placeholders, one per column listed above.
                str.append(" ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ");
                sql = str.toString();
            }
            return sql;
        }

        @SuppressWarnings("unchecked")
        public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
            // actionId, application and lastModified are unboxed without null checks.
            // createAction, migrateFile and migrateActions set them for every action that reaches
            // here.
            Collection<String> methods = (Collection<String>)params.get("methods");
            Number id = (Number)params.get("actionId");

            statement.setLong(ACTION_ID, id.longValue());

            String str = (String)params.get("name");

            statement.setString(NAME, str);

            str = (String)params.get("actionClass");

            statement.setString(ACTION_CLASS, str);

            Number num = (Number)params.get("errorRedirect");

            if( num == null ) {
                statement.setNull(ERROR_REDIRECT, Types.BIGINT);
            }
            else {
                statement.setLong(ERROR_REDIRECT, num.longValue());
            }

            num = (Number)params.get("redirectPage");

            if( num == null ) {
                statement.setNull(REDIRECT_PAGE, Types.BIGINT);
            }
            else {
                statement.setLong(REDIRECT_PAGE, num.longValue());
            }

            str = (String)params.get("redirectUrl");

            if( str == null ) {
                statement.setNull(REDIRECT_URL, Types.VARCHAR);
            }
            else {
                statement.setString(REDIRECT_URL, str);
            }

            Collection<String> list = (Collection<String>)params.get("redirectFields");

            if( list == null ) {
                statement.setNull(REDIRECT_FIELDS, Types.VARCHAR);
            }
            else {
                // Fields are joined with commas, so name and email are stored as name,email.
                StringBuffer tmp = new StringBuffer();
                boolean first = true;

                for( String fld : list ) {
                    if( !first ) {
                        tmp.append(",");
                    }
                    first = false;
                    tmp.append(fld);
                }
                statement.setString(REDIRECT_FIELDS, tmp.toString());
            }

            str = (String)params.get("redirectParams");

            if( str == null ) {
                statement.setNull(REDIRECT_PARAMETERS, Types.VARCHAR);
            }
            else {
                statement.setString(REDIRECT_PARAMETERS, str);
            }

            Boolean b = (Boolean)params.get("ssl");

            // SSL is Y only when ssl was set to true; a missing value gives N.
            statement.setString(IS_SSL, (b==null || !b ? "N" : "Y"));

            // An action without a methods line allows neither, as the columns' defaults say.
            statement.setString(CAN_GET, (methods != null && methods.contains("GET") ? "Y" : "N"));
            statement.setString(CAN_POST, (methods != null && methods.contains("POST") ? "Y" : "N"));
            b = (Boolean)params.get("active");

            // migrateActions sets active to true, so stored actions get Y.
            statement.setString(ACTIVE, (b==null || !b ? "N" : "Y"));

            num = (Number)params.get("application");

            statement.setLong(APPLICATION, num.longValue());

            num = (Number)params.get("lastModified");

            statement.setLong(LAST_MODIFIED, num.longValue());

            statement.executeUpdate();

            // Translations are keyed by the action controller class name, the action id as text
            // and the attribute name.
            Translator<String> trans = (Translator<String>)params.get("shortTitle");

            saveStringTranslation(xaction, "com.velsanor.cms.client.action.ActionController", id.toString(), "shortTitle", trans);

            trans = (Translator<String>)params.get("longTitle");
            saveStringTranslation(xaction, "com.velsanor.cms.client.action.ActionController", id.toString(), "longTitle", trans);

            trans = (Translator<String>)params.get("description");
            saveStringTranslation(xaction, "com.velsanor.cms.client.action.ActionController", id.toString(), "description", trans);

            trans = (Translator<String>)params.get("documentation");
            saveStringTranslation(xaction, "com.velsanor.cms.client.action.ActionController", id.toString(), "documentation", trans);

            return params;
        }
    }

    /**
     * Inserts one cms_action_error row mapping an exception class name to a target id.
     */
    static public class CreateError extends Execution {
        private String sql = null;

        synchronized public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();

                str.append("INSERT INTO ");
                str.append(getIdentifier("cms_action_error"));
                str.append(" (  ");
                str.append(getIdentifier("action_id"));
                str.append(", ");
                str.append(getIdentifier("exception"));
                str.append(", ");
                str.append(getIdentifier("target"));
                str.append(" ) VALUES ( ?, ?, ? ) ");
                sql = str.toString();
            }
            return sql;
        }

        @SuppressWarnings("unchecked")
        public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
            // Both ids are cast to Long, matching what createAction and migrateFile store; another
            // Number type would throw ClassCastException.
            statement.setLong(1, (Long)params.get("actionId"));
            statement.setString(2, (String)params.get("exception"));
            statement.setLong(3, (Long)params.get("target"));
            statement.executeUpdate();
            return params;
        }
    }

    /**
     * Inserts one cms_action_field row and, when the field has choices, saves their translations.
     */
    static public class CreateField extends Execution {
        private String sql = null;

        /**
         * Positions follow getStatement, where name is first and action_id last.
         */
        static final public int NAME = 1;
        static final public int FIELD_TYPE = 2;
        static final public int REQUIRED = 3;
        static final public int MINIMUM = 4;
        static final public int MAXIMUM = 5;
        static final public int NULL_VALUE = 6;
        static final public int LIST = 7;
        static final public int MULTI_VALUED = 8;
        static final public int ACTION_ID = 9;
        
        synchronized public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
                
                str.append("INSERT INTO ");
                str.append(getIdentifier("cms_action_field"));
                str.append(" (  ");
                str.append(getIdentifier("name"));
                str.append(", ");
                str.append(getIdentifier("field_type"));
                str.append(", ");
                str.append(getIdentifier("required"));
                str.append(", ");
                str.append(getIdentifier("minimum"));
                str.append(", ");
                str.append(getIdentifier("maximum"));
                str.append(", ");
                str.append(getIdentifier("null_value"));
                str.append(", ");
                str.append(getIdentifier("is_list"));
                str.append(", ");
                str.append(getIdentifier("is_multi_valued"));
                str.append(", ");
                str.append(getIdentifier("action_id"));
                str.append(" ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? ) ");
                sql = str.toString();
            }
            return sql;
        }

        @SuppressWarnings("unchecked")
        public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
            String nom = (String)params.get("name");
            String type = (String)params.get("type");
            Boolean required = (Boolean)params.get("nullable");
            Number minimum = (Number)params.get("minimum");
            Number maximum = (Number)params.get("maximum");
            String nv = (String)params.get("nullValue");
            Boolean list = (Boolean)params.get("list");
            Boolean mv = (Boolean)params.get("multiValued");
            Number id = (Number)params.get("actionId");

            // required is the inverse of nullable: nullable=true stores N, while false or no
            // nullable line stores Y.
            if( required != null && required ) {
                required = Boolean.FALSE;
            }
            else {
                required = Boolean.TRUE;
            }
            // A maximum of 0, the default from migrateFile, is stored as NULL; a missing minimum
            // becomes 0.
            if( maximum != null && maximum.longValue() == 0L ) {
                maximum = null;
            }
            statement.setString(NAME, nom);
            statement.setString(FIELD_TYPE, type);
            statement.setString(REQUIRED, (required != null && required ? "Y" : "N"));
            if( minimum == null ) {
                minimum = new Long(0L);
            }
            statement.setLong(MINIMUM, minimum.longValue());
            if( maximum == null ) {
                statement.setNull(MAXIMUM, Types.BIGINT);
            }
            else {
                statement.setLong(MAXIMUM, maximum.longValue());
            }
            if( nv == null ) {
                statement.setNull(NULL_VALUE, Types.VARCHAR);
            }
            else {
                statement.setString(NULL_VALUE, nv);
            }
            statement.setString(LIST, (list == null || !list ? "N" : "Y"));
            statement.setString(MULTI_VALUED, (mv == null || !mv ? "N" : "Y"));
            statement.setLong(ACTION_ID, id.longValue());
            statement.executeUpdate();

            // Each locale's choices are joined with commas into a string translator, e.g. red and
            // green give red,green. The result is saved under the owner id actionId:name, such as
            // 3:color.
            Translator<Collection<String>> choices = (Translator<Collection<String>>)params.get("choices");
            Translator<String> db = null;

            if( choices != null ) {
                for( Map.Entry<Locale,Translation<Collection<String>>> entry : choices.entrySet() ) {
                    StringBuffer val = new StringBuffer();
                    boolean first = true;

                    for( String item : entry.getValue().getData() ) {
                        if( !first ) {
                            val.append(",");
                        }
                        first = false;
                        val.append(item);
                    }
                    if( db == null ) {
                        db = new Translator<String>(entry.getKey(), val.toString());
                    }
                    else {
                        db = db.newTranslator(entry.getKey(), val.toString());
                    }
                }
                saveStringTranslation(xaction, "com.velsanor.cms.client.action.ActionField", id + ":" + nom, "choices", db);
            }
            return params;
        }
    }

    /**
     * Writes one application property value. Object type and object id are fixed strings; only
     * name and value come from the map.
     */
    static public class SaveProperty extends Execution {
        public String getStatement() throws SQLException {
            return "INSERT INTO ob_attribute ( object_type, object_id, name, value ) VALUES ( ?, ?, ?, ? )";
        }

        public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws SQLException, PersistenceException {
            statement.setString(1, "com.velsanor.cms.Application");
            statement.setString(2, "1100000000000001");
            statement.setString(3, (String)params.get("name"));
            statement.setString(4, (String)params.get("value"));
            statement.executeUpdate();
            return null;
        }
    }

    /**
     * Declares an application property name with the fixed type string.
     */
    static public class SavePropertyType extends Execution {
        public String getStatement() throws SQLException {
            return "INSERT INTO ob_attribute_type ( object_type, name, type ) VALUES ( ?, ?, ? )";
        }

        public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws SQLException, PersistenceException {
            statement.setString(1, "com.velsanor.cms.Application");
            statement.setString(2, (String)params.get("name"));
            statement.setString(3, "string");
            statement.executeUpdate();
            return null;
        }
    }

    /**
     * A SELECT 1 with no run override, which createTables executes before reading the connection.
     */
    static public class Test extends Execution {
        public String getStatement() {
            return "SELECT 1";
        }
    }
}
