/*
 * Builds a new CMS database on the JDBC connection it is given. getInstance picks a dialect
 * subclass from the database product name, and install runs the fixed sequence: create tables from
 * the getCreate_* DDL, create indexes, insert seed rows, run the upgrade steps, import two UI
 * archives, then try an optional blog installer found by reflection. All configuration comes from
 * one Properties object, read under the key constants below; missing required keys stop the
 * install with an InstallationException. The setup steps share that object and must run in order:
 * setupApplication rejects a null AUTHENTICATION before setupPermissions calls equals on it, and
 * setupWebSite may rewrite SIMPLICIS_ADDRESS before setupWebAddress reads it.
 */
package com.velsanor.cms.install;

import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.replication.XMLImporter;
import com.velsanor.cms.upgrade.ComponentUpgrader;
import com.velsanor.cms.upgrade.Upgrader;
import com.velsanor.cms.upgrade.Version_3_0_5_0;
import com.velsanor.cms.upgrade.Version_3_0_9_0;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

import org.dasein.persist.PersistenceException;

/**
 * Base for the per-database installers. Subclasses supply the CREATE TABLE text for each table and
 * the index creation; the seed data and the install order are fixed here.
 */
public abstract class Installer {

    /**
     * Joined with BUILD_VERSION in setupAttributes to give the lastUpgrade value. They are also
     * stored, together with BUILD_VERSION, on the Simplicis application row.
     */
    static public final String MAJOR_VERSION = "3";
    static public final String MINOR_VERSION = "4";
    static public final String SUBMINOR_VERSION = "3";

    /**
     * Has no initializer; the static block below assigns it exactly once, falling back to "0".
     */
    static public final String BUILD_VERSION;
    
    /**
     * Keys into the install Properties. ACCESS_CONTROL, AUTHENTICATION, the three SITE_* keys, the
     * three SIMPLICIS_* keys and DOCUMENT_ROOT are required and throw when absent. ADMIN_GROUPS
     * and CONTENT_GROUPS are optional comma lists, and the two ENVIRONMENT_* keys are read without
     * a null check.
     */
    static public final String ACCESS_CONTROL    = "accessControl";
    static public final String ADMIN_GROUPS      = "adminGroups";
    static public final String AUTHENTICATION    = "authentication";
    static public final String CONTENT_GROUPS    = "contentGroups";
    static public final String DOCUMENT_ROOT     = "documentRoot";
    static public final String ENVIRONMENT_NAME     = "environmentName";
    static public final String ENVIRONMENT_PREFIX     = "environmentPrefix";
    static public final String SIMPLICIS_ADDRESS = "simplicisAddress";
    static public final String SIMPLICIS_PORT    = "simplicisPort";
    static public final String SIMPLICIS_SSL_PORT= "simplicisSslPort";
    static public final String SITE_ADDRESS      = "siteAddress";
    static public final String SITE_PORT         = "sitePort";
    static public final String SITE_SSL_PORT     = "siteSslPort";
    
    /**
     * Chooses the subclass from the JDBC product name. It returns null if the metadata cannot be
     * read, so callers must check for null before calling install.
     */
    static public Installer getInstance(Connection conn, Properties props) {
        try {
            DatabaseMetaData dbmd = conn.getMetaData();
            // The comparison is done in lower case, so "MySQL" and "mysql" both match the first
            // branch.
            String db = dbmd.getDatabaseProductName().toLowerCase();
            
            // Only an exact name of "mysql" matches here. Any product name that merely starts with
            // "hsql" goes to the HSQL branch instead.
            if( db.equals("mysql") ) {
                return new MySQLInstaller(conn, props);
            }
            else if( db.startsWith("hsql") ) {
                return new HSQLInstaller(conn, props);
            }
            // Any other database falls through to the generic DDL after printing a warning; no
            // exception is raised.
            System.out.println("Unable to find an installer for: " + db);
            System.out.println("If you are using an evaluation copy of Simplicis, we provide ");
            System.out.println("an installer only for MySQL.");
            System.out.println("Trying generic scripts, this may not work...");
            return new GenericInstaller(conn, props);
        }
        catch( SQLException e ) {
            e.printStackTrace();
            return null;
        }
    }

    static {
        // This default is kept when the build file is missing, has no usable build.number line, or
        // cannot be read.
        String bv = "0";
        
        // The leading slash makes the lookup relative to the class path root rather than to the
        // package of ComponentUpgrader. The try-with-resources closes the stream, and a null
        // stream is skipped by the check below.
        try( InputStream in = ComponentUpgrader.class.getResourceAsStream("/simplicis-cms.build") ) {
        
            if( in != null ) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
        
                while( (line = reader.readLine()) != null ) {
                    line = line.trim();
                    // Each line is trimmed before the test, and a key with nothing after the
                    // equals sign is ignored. substring(13) drops the 13 characters of
                    // "build.number=", so "build.number=57" gives "57". If several lines match,
                    // the last one wins.
                    if( line.startsWith("build.number=") && !line.equals("build.number=") ) {
                        bv = line.substring(13);
                    }
                }
            }
        }
        catch( IOException e ) {
            e.printStackTrace();
        }
        
        // The assignment happens after the try, so a read failure still leaves the field set, to
        // the last value found or to "0".
        BUILD_VERSION = bv;
    }

    /**
     * Both fields are set only by the constructor. properties is the caller's own object, not a
     * copy, and setupWebSite writes into it.
     */
    private Connection connection = null;
    private Properties properties = null;
    
    /**
     * Keeps the references as given; nothing here checks them for null.
     */
    public Installer(Connection conn, Properties props) {
        connection = conn;
        properties = props;
    }
    
    /**
     * Runs after every table from createTables exists and before any seed row is inserted.
     */
    abstract public void createIndexes() throws InstallationException;
    
    // Executes the DDL returned by every getCreate_* method.
    private final void createTables() throws InstallationException {

        // getDeclaredMethods on Installer.class lists only methods declared in this class, so a
        // getCreate method added only in a subclass is never run. The JDK returns these methods in
        // no particular order, so no table's DDL may depend on another table already existing.
        Method[] methods = Installer.class.getDeclaredMethods();
        Connection conn = getConnection();
        
        for( Method m : methods ) {
            // Any method whose name has this prefix is treated as a DDL source and must take no
            // arguments and return SQL text.
            if( m.getName().startsWith("getCreate") ) {
                try( Statement stmt = conn.createStatement() ) {
                    // Invoking on this dispatches to the subclass override of each abstract
                    // method. The concrete getCreate_cms_shared_file runs unless a subclass
                    // overrides it.
                    String sql = (String)m.invoke(this);
                
                    stmt.executeUpdate(sql);
                }
                catch( Exception e ) {
                    e.printStackTrace();
                    throw new InstallationException(e.getMessage());
                }
            }
        }
    }
    
    public Connection getConnection() {
        return connection;
    }
    
    /**
     * Each getCreate_* method must return one complete statement that Statement.executeUpdate can
     * run on its own.
     */
    abstract public String getCreate_acl();
    
    abstract public String getCreate_ad();
    
    abstract public String getCreate_ad_group();
    
    abstract public String getCreate_application();
    
    abstract public String getCreate_application_group();
    
    abstract public String getCreate_authentication();
    
    abstract public String getCreate_campaign();
    
    abstract public String getCreate_campaign_group();
    
    abstract public String getCreate_cms_action();
    
    abstract public String getCreate_cms_action_error();
    
    abstract public String getCreate_cms_action_field();
    
    abstract public String getCreate_cms_action_parameter();
    
    abstract public String getCreate_content();
    
    abstract public String getCreate_content_translation();
    
    abstract public String getCreate_content_type();
    
    abstract public String getCreate_content_type_translation();
    
    abstract public String getCreate_credentials();
    
    abstract public String getCreate_dsn_attribute();
    
    abstract public String getCreate_dsn_attribute_type();
    
    abstract public String getCreate_dsn_translation();
    
    abstract public String getCreate_feed();

    abstract public String getCreate_group_profile();

    abstract public String getCreate_label();
    
    abstract public String getCreate_layout_stylesheet();
    
    abstract public String getCreate_layout_template();
    
    abstract public String getCreate_link();
    
    abstract public String getCreate_media();
    
    abstract public String getCreate_media_content();
    
    abstract public String getCreate_media_group();
    
    abstract public String getCreate_media_version();
    
    abstract public String getCreate_menu();
    
    abstract public String getCreate_menu_translation();
    
    abstract public String getCreate_page();
    
    abstract public String getCreate_page_stylesheet();
    
    abstract public String getCreate_page_translation();
    
    abstract public String getCreate_page_type();
    
    abstract public String getCreate_page_view();
    
    abstract public String getCreate_preferences();
    
    abstract public String getCreate_registered_principal();
    
    abstract public String getCreate_registered_principal_user_group();
    
    abstract public String getCreate_role();
    
    abstract public String getCreate_role_permission();

    abstract public String getCreate_search();

    abstract public String getCreate_sequencer();
    
    abstract public String getCreate_story();
    
    abstract public String getCreate_stylesheet();
    
    abstract public String getCreate_stylesheet_translation();
    
    abstract public String getCreate_template();
    
    abstract public String getCreate_template_translation();
    
    abstract public String getCreate_theme();
    
    abstract public String getCreate_theme_translation();
    
    abstract public String getCreate_translation();
    
    abstract public String getCreate_user_group();
    
    abstract public String getCreate_user_session();

    abstract public String getCreate_web_address();
    
    abstract public String getCreate_web_site();
    
    abstract public String getCreate_audience();
    
    abstract public String getCreate_industry();
    
    abstract public String getCreate_portal();
    
    abstract public String getCreate_profile();

    /**
     * The extranet files in their first layout; the 1575 upgrade renames the table to shared_file
     * and adds the folders.
     */
    public String getCreate_cms_shared_file() {
        // Defined once for every dialect because this DDL uses only types common to them;
        // createTables runs it like the abstract ones.
        return "CREATE TABLE cms_shared_file ( file_id BIGINT NOT NULL PRIMARY KEY, name VARCHAR(255) NOT NULL, extension VARCHAR(20), creation BIGINT, expiration BIGINT, forum_id BIGINT NOT NULL, owner_id VARCHAR(100) )";
    }

    /**
     * Returns the live object, so changes made during setup, such as the rewritten
     * SIMPLICIS_ADDRESS, are visible through it.
     */
    public Properties getProperties() {
        return properties;
    }
    
    /**
     * Uses Hashtable.get rather than Properties.getProperty, so defaults chained into the
     * Properties are not consulted. A value stored as a non-String throws ClassCastException.
     */
    public String getProperty(String prop) {
        return (String)properties.get(prop);
    }
    
    /**
     * Final so the order cannot be changed: the schema first, then indexes, then seed rows that
     * the upgrade steps and the UI imports read. Any failure before the UI imports aborts with an
     * InstallationException.
     */
    public final void install() throws InstallationException {
        createTables();
        createIndexes();        
        setup();
        // The installed schema predates these conversions, and the UI imports need the result.
        try {
            new Version_3_0_5_0().upgrade();
            new Version_3_0_9_0().upgrade();
            ComponentUpgrader.getInstance().upgrade();
        }
        catch( Exception e ) {
            e.printStackTrace();
            throw new InstallationException(e.getMessage());
        }
        // Imports the demo archive into application 1, the starter site inserted by
        // setupApplication. A PersistenceException here is printed and the install carries on.
        installUI("/demo.zip", 1L);
        // The second archive goes into the application inserted with Simplicis.SIMPLICIS_ID.
        installUI("/simplicis-cms.zip", Simplicis.SIMPLICIS_ID);
        
        try {
            // Optional blog module, found by name at run time. If the class is absent, the
            // resulting exception is caught below and install still completes normally.
            Class cls = Class.forName("com.velsanor.blog.maintenance.Installer");
            Class[] args = new Class[] { Connection.class, Properties.class };
            // getDeclaredMethod finds only methods declared on that class itself, so its
            // getInstance and install must be declared there with exactly these parameter types.
            Method m = cls.getDeclaredMethod("getInstance", args);
            Object[] params = new Object[2];
            Object ob;
            
            params[0] = connection;
            params[1] = properties;
            // A null target is passed because getInstance is called as a static method; it
            // receives the same connection and, possibly updated, properties.
            ob = m.invoke(null, params);
            m = cls.getDeclaredMethod("install");
            m.invoke(ob);
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the archive from the class path and lets XMLImporter pull it into the application with
     * the given id.
     */
    private final void installUI(String rname, long id) {
        try {
            InputStream in =  Upgrader.class.getResourceAsStream(rname);
            XMLImporter importer = new XMLImporter();
        
            importer.pull(in, ApplicationFactory.getInstance().getApplication(id), false);
        }
        catch( PersistenceException e ) {
            System.err.println("Unable to install UI for " + id + ":");
            e.printStackTrace();
        }
    }
    
    /**
     * The order matters: application rows first, then the web sites they point at, then addresses.
     * Attribute types come before their values, and roles before the grants that name them.
     */
    private final void setup() throws InstallationException {
        try {
            setupApplication();
            setupWebSite();
            setupWebAddress();
            setupAttributeTypes();
            setupAttributes();
            setupSequencer();
            setupRoles();
            setupPermissions();
        }
        catch( SQLException e ) {
            e.printStackTrace();
            throw new InstallationException(e.getMessage());
        }
    }
    
    /**
     * Inserts two application rows with one prepared statement: the starter site, id 1 on web site
     * 1, and the Simplicis application on web site 1100000000000001. It then adds English title
     * and description translations for both.
     */
    private void setupApplication() throws SQLException, InstallationException {
        PreparedStatement stmt = getConnection().prepareStatement("INSERT INTO application ( application_id, name, web_site, access_control, authentication, last_modified, vendor, major_version, minor_version, subminor_version, build_version ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ");
        String str; 
        
        stmt.setLong(1, 1L);
        stmt.setString(2, "Starter Web Site");
        stmt.setLong(3, 1L);

        str = getProperty(ACCESS_CONTROL);
        if( str == null ) {
            // Throwing here, before any row is inserted, is what lets later steps call equals on
            // these properties without null checks.
            throw new InstallationException("Undefinied access control system.");
        }
        stmt.setString(4, str);

        str = getProperty(AUTHENTICATION);
        if( str == null ) {
            throw new InstallationException("Undefined authentication system.");
        }
        stmt.setString(5, str);

        stmt.setLong(6, System.currentTimeMillis());
        // Both application rows get vendor 0; only the web_site rows differ in vendor.
        stmt.setInt(7, 0);
        // The starter site carries no version columns; only the Simplicis row records the
        // installed version.
        stmt.setNull(8, Types.VARCHAR);
        stmt.setNull(9, Types.VARCHAR);
        stmt.setNull(10, Types.VARCHAR);
        stmt.setNull(11, Types.VARCHAR);

        stmt.executeUpdate();
        // Clears the first row's bindings so none of them carries over into the second insert.
        stmt.clearParameters();
        
        stmt.setLong(1, Simplicis.SIMPLICIS_ID);
        stmt.setString(2, "Simplicis");
        stmt.setLong(3, 1100000000000001L);
        
        // Re-read without a check, because the first row already proved both values are non-null.
        str = getProperty(ACCESS_CONTROL);
        stmt.setString(4, str);
        
        str = getProperty(AUTHENTICATION);
        stmt.setString(5, str);
        
        stmt.setLong(6, System.currentTimeMillis());
        stmt.setInt(7, 0);
        stmt.setString(8, MAJOR_VERSION);
        stmt.setString(9, MINOR_VERSION);
        stmt.setString(10, SUBMINOR_VERSION);
        // "0" when no build file was found, as set in the static block.
        stmt.setString(11, BUILD_VERSION);
        
        stmt.executeUpdate();
        
        stmt.close();
        // Translation rows identify their owner by class name and by the id as text.
        stmt = getConnection().prepareStatement("INSERT INTO dsn_translation ( owner_class, owner_id, attribute, language, country, translation ) VALUES ( ?, ?, ?, ?, ?, ? )");
        
        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "1");
        stmt.setString(3, "title");
        stmt.setString(4, "en");
        stmt.setString(5, "US");
        stmt.setString(6, "Starter Web Site");
        stmt.executeUpdate();

        stmt.clearParameters();
        
        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "1");
        stmt.setString(3, "description");
        stmt.setString(4, "en");
        stmt.setString(5, "US");
        stmt.setString(6, "Starter Web Site");
        stmt.executeUpdate();
        
        stmt.clearParameters();
        
        stmt.setString(1, "com.velsanor.cms.Application");
        // This literal must equal the id inserted above as Simplicis.SIMPLICIS_ID for these two
        // rows to belong to that application.
        stmt.setString(2, "1100000000000001");
        stmt.setString(3, "title");
        stmt.setString(4, "en");
        stmt.setString(5, "US");
        stmt.setString(6, "Simplicis");
        stmt.executeUpdate();

        stmt.clearParameters();
        
        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "1100000000000001");
        stmt.setString(3, "description");
        stmt.setString(4, "en");
        stmt.setString(5, "US");
        stmt.setString(6, "Simplicis");
        stmt.executeUpdate();
        stmt.close();
    }
    
    /**
     * Inserts web site 1 for the starter application and web site 1100000000000001 for Simplicis;
     * these ids match the web_site column set in setupApplication.
     */
    private void setupWebSite() throws SQLException, InstallationException {
        PreparedStatement stmt = getConnection().prepareStatement("INSERT INTO web_site ( web_site_id, main_address, name, port, ssl_port, vendor, last_modified, login_page, password_page ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? )");
        String str;
        
        stmt.setLong(1, 1L);
        
        str = getProperty(SITE_ADDRESS);
        if( str == null ) {
            throw new InstallationException("You must specify a site address.");
        }
        stmt.setString(2, str);
        stmt.setString(3, "Starter Web Site");
        
        str = getProperty(SITE_PORT);
        if( str == null ) {
            throw new InstallationException("You must specify a site port.");
        }
        // Integer.parseInt throws NumberFormatException on a value such as "80a"; setup does not
        // catch it.
        stmt.setInt(4, Integer.parseInt(str));
        
        str = getProperty(SITE_SSL_PORT);
        if( str == null ) {
            throw new InstallationException("You must specify an SSL port.");
        }
        stmt.setInt(5, Integer.parseInt(str));
        stmt.setInt(6, 0);
        stmt.setLong(7, System.currentTimeMillis());
        // Both sites use the same login_page 103 and password_page 106.
        stmt.setLong(8, 103L);
        stmt.setLong(9, 106L);
        stmt.executeUpdate();
        
        stmt.clearParameters();
        
        stmt.setLong(1, 1100000000000001L);
        
        str = getProperty(SIMPLICIS_ADDRESS);
        if( str == null ) {
            throw new InstallationException("You must specify a site address.");
        }
        // Two sites may not share a main address, so an equal Simplicis address gets "cms." in
        // front, for example "host" becomes "cms.host".
        if( str.equals(getProperty(SITE_ADDRESS)) ) {
            str = "cms." + str;
            // Written back into the shared Properties so setupWebAddress, and the caller, see the
            // prefixed address.
            properties.put(SIMPLICIS_ADDRESS, str);
        }
        stmt.setString(2, str);
        stmt.setString(3, "Simplicis");
        
        str = getProperty(SIMPLICIS_PORT);
        if( str == null ) {
            throw new InstallationException("You must specify a site port.");
        }
        stmt.setInt(4, Integer.parseInt(str));
        
        str = getProperty(SIMPLICIS_SSL_PORT);
        if( str == null ) {
            throw new InstallationException("You must specify an SSL port.");
        }
        stmt.setInt(5, Integer.parseInt(str));
        // Vendor 1 marks the Simplicis site, whereas the starter site gets 0.
        stmt.setInt(6, 1);
        stmt.setLong(7, System.currentTimeMillis());
        stmt.setLong(8, 103L);
        stmt.setLong(9, 106L);
        stmt.executeUpdate();
        stmt.close();
    }
    
    /**
     * Gives each web site one address, bound to en_US with using_ssl "N"; it must run after
     * setupWebSite so the Simplicis address reflects any "cms." prefix.
     */
    private void setupWebAddress() throws SQLException {
        PreparedStatement stmt = getConnection().prepareStatement("INSERT INTO web_address ( web_site_id, address, home_page, using_ssl, language, country ) VALUES ( ?, ?, ?, ?, ?, ? )");

        stmt.setLong(1, 1L);
        // Not checked here, because setupWebSite already threw if this key was missing.
        stmt.setString(2, getProperty(SITE_ADDRESS));
        stmt.setLong(3, 1L);
        stmt.setString(4, "N");
        stmt.setString(5, "en");
        stmt.setString(6, "US");
        stmt.executeUpdate();
        
        stmt.clearParameters();
        
        stmt.setLong(1, 1100000000000001L);
        stmt.setString(2, getProperty(SIMPLICIS_ADDRESS));
        // Home page 1100000000000002 is also the page that setupPermissions gives ACL rows when
        // content groups exist.
        stmt.setLong(3, 1100000000000002L);
        stmt.setString(4, "N");
        stmt.setString(5, "en");
        stmt.setString(6, "US");
        stmt.executeUpdate();
        stmt.close();
    }
    
    /**
     * Declares attribute types for com.velsanor.cms.Application. Rows with type_id
     * "1100000000000001" are tied to the Simplicis application; the later ones use an empty
     * type_id. setupAttributes must use the same type_id for each name.
     */
    private void setupAttributeTypes() throws SQLException {
        PreparedStatement stmt = getConnection().prepareStatement("INSERT INTO dsn_attribute_type ( type_class, type_id, name, data_type, required, multi_valued, multi_lingual ) VALUES ( ?, ?, ?, ?, ?, ?, ? )");

        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "1100000000000001");
        stmt.setString(3, "actionDirectory");
        stmt.setString(4, "string");
        stmt.setString(5, "N");
        stmt.setString(6, "N");
        stmt.setString(7, "N");
        stmt.executeUpdate();
        
        stmt.clearParameters();
        
        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "1100000000000001");
        stmt.setString(3, "actionSuffix");
        stmt.setString(4, "string");
        stmt.setString(5, "N");
        stmt.setString(6, "N");
        stmt.setString(7, "N");
        stmt.executeUpdate();
        
        stmt.clearParameters();
        
        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "1100000000000001");
        stmt.setString(3, "headers.remoteHost");
        stmt.setString(4, "string");
        stmt.setString(5, "N");
        stmt.setString(6, "N");
        stmt.setString(7, "N");
        stmt.executeUpdate();
        
        stmt.clearParameters();
        
        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "1100000000000001");
        stmt.setString(3, "customerLogo");
        stmt.setString(4, "number");
        stmt.setString(5, "N");
        stmt.setString(6, "N");
        stmt.setString(7, "N");
        stmt.executeUpdate();
        
        stmt.clearParameters();
        
        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "1100000000000001");
        stmt.setString(3, "directory.media.id");
        stmt.setString(4, "string");
        stmt.setString(5, "N");
        stmt.setString(6, "N");
        stmt.setString(7, "N");
        stmt.executeUpdate();
        
        stmt.clearParameters();
        
        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "1100000000000001");
        stmt.setString(3, "directory.media.name");
        stmt.setString(4, "string");
        stmt.setString(5, "N");
        stmt.setString(6, "N");
        stmt.setString(7, "N");
        stmt.executeUpdate();
                
        stmt.clearParameters();
        
        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "1100000000000001");
        stmt.setString(3, "directory.media.useName");
        stmt.setString(4, "boolean");
        stmt.setString(5, "N");
        stmt.setString(6, "N");
        stmt.setString(7, "N");
        stmt.executeUpdate();
        
        stmt.clearParameters();
        
        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "1100000000000001");
        stmt.setString(3, "documentRoot");
        stmt.setString(4, "string");
        stmt.setString(5, "N");
        stmt.setString(6, "N");
        stmt.setString(7, "N");
        stmt.executeUpdate();
        
        stmt.clearParameters();
        
        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "1100000000000001");
        stmt.setString(3, "environment.name");
        stmt.setString(4, "string");
        stmt.setString(5, "N");
        stmt.setString(6, "N");
        stmt.setString(7, "N");
        stmt.executeUpdate();
        
        stmt.clearParameters();
        
        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "1100000000000001");
        stmt.setString(3, "environment.prefix");
        // Declared as number, but setupAttributes stores the property value in text_value like
        // every other attribute.
        stmt.setString(4, "number");
        stmt.setString(5, "N");
        stmt.setString(6, "N");
        stmt.setString(7, "N");
        stmt.executeUpdate();
        
        stmt.clearParameters();
        
        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "1100000000000001");
        stmt.setString(3, "environment.vendor.prefix");
        stmt.setString(4, "number");
        stmt.setString(5, "N");
        stmt.setString(6, "N");
        stmt.setString(7, "N");
        stmt.executeUpdate();
        
        stmt.clearParameters();

        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "");
        stmt.setString(3, "error.page.403");
        stmt.setString(4, "page");
        stmt.setString(5, "N");
        stmt.setString(6, "N");
        stmt.setString(7, "N");
        stmt.executeUpdate();
        
        stmt.clearParameters();
        
        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "");
        stmt.setString(3, "error.page.404");
        stmt.setString(4, "page");
        stmt.setString(5, "N");
        stmt.setString(6, "N");
        stmt.setString(7, "N");
        stmt.executeUpdate();
        
        stmt.clearParameters();
        
        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "");
        stmt.setString(3, "error.page.500");
        stmt.setString(4, "page");
        stmt.setString(5, "N");
        stmt.setString(6, "N");
        stmt.setString(7, "N");
        stmt.executeUpdate();
    
        stmt.clearParameters();
        
        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "");
        // Its value, the dotted version string, is written by setupAttributes on the Simplicis
        // application.
        stmt.setString(3, "lastUpgrade");
        stmt.setString(4, "string");
        stmt.setString(5, "N");
        stmt.setString(6, "N");
        stmt.setString(7, "N");
        stmt.executeUpdate();

        // the approval settings Application.isRequiringApprovals reads: site-wide, and per class for
        // the classes whose setting names fit the 50 characters of a name
        for( String nom : new String[] { "requireApprovals", "requireApprovals.com.velsanor.cms.Page", "requireApprovals.com.velsanor.cms.Content",
                "requireApprovals.com.velsanor.cms.media.Media", "requireApprovals.com.velsanor.cms.script.Script" } ) {
            // Clearing at the top of each pass also drops the bindings left by the lastUpgrade
            // insert just before the loop.
            stmt.clearParameters();
            stmt.setString(1, "com.velsanor.cms.Application");
            stmt.setString(2, "");
            stmt.setString(3, nom);
            stmt.setString(4, "boolean");
            stmt.setString(5, "N");
            stmt.setString(6, "N");
            stmt.setString(7, "N");
            stmt.executeUpdate();
        }
        stmt.close();
    }
    
    /**
     * Stores attribute values in text_value with value_order 1. Each row repeats the type_class
     * and type_id of its declaration from setupAttributeTypes, and owner_id says which application
     * holds the value.
     */
    private void setupAttributes() throws SQLException, InstallationException {
        PreparedStatement stmt = getConnection().prepareStatement("INSERT INTO dsn_attribute ( type_class, type_id, owner_class, owner_id, name, value_order, text_value ) VALUES ( ?, ?, ?, ?, ?, ?, ? )");
        
        stmt.setString(1, "com.velsanor.cms.Application");
        // The error pages were declared with an empty type_id, so their values use it too,
        // although the owner is application 1.
        stmt.setString(2, "");
        stmt.setString(3, "com.velsanor.cms.Application");
        stmt.setString(4, "1");
        stmt.setString(5, "error.page.404");
        stmt.setInt(6, 1);
        // Page references are stored as text: the 404 page is "101" and, below, the 403 page is
        // "104".
        stmt.setString(7, "101");
        stmt.executeUpdate();
        
        stmt.clearParameters();

        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "");
        stmt.setString(3, "com.velsanor.cms.Application");
        stmt.setString(4, "1");
        stmt.setString(5, "error.page.403");
        stmt.setInt(6, 1);
        stmt.setString(7, "104");
        stmt.executeUpdate();
        
        stmt.clearParameters();
        
        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "1100000000000001");
        stmt.setString(3, "com.velsanor.cms.Application");
        stmt.setString(4, "1100000000000001");
        stmt.setString(5, "environment.name");
        stmt.setInt(6, 1);
        // Unlike documentRoot, the environment name is written without a null check.
        stmt.setString(7, getProperty(ENVIRONMENT_NAME));
        stmt.executeUpdate();
        
        stmt.clearParameters();
        
        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "1100000000000001");
        stmt.setString(3, "com.velsanor.cms.Application");
        stmt.setString(4, "1100000000000001");
        stmt.setString(5, "actionDirectory");
        stmt.setInt(6, 1);
        stmt.setString(7, "/servlet/");
        stmt.executeUpdate();
        
        stmt.clearParameters();
        
        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "1100000000000001");
        stmt.setString(3, "com.velsanor.cms.Application");
        stmt.setString(4, "1100000000000001");
        stmt.setString(5, "actionSuffix");
        stmt.setInt(6, 1);
        // An empty string is stored, not a null, so the attribute exists with no suffix.
        stmt.setString(7, "");
        stmt.executeUpdate();
        
        stmt.clearParameters();
        
        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "1100000000000001");
        stmt.setString(3, "com.velsanor.cms.Application");
        stmt.setString(4, "1100000000000001");
        stmt.setString(5, "customerLogo");
        stmt.setInt(6, 1);
        stmt.setString(7, "7");
        stmt.executeUpdate();
        
        stmt.clearParameters();
        
        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "1100000000000001");
        stmt.setString(3, "com.velsanor.cms.Application");
        stmt.setString(4, "1100000000000001");
        stmt.setString(5, "environment.prefix");
        stmt.setInt(6, 1);
        stmt.setString(7, getProperty(ENVIRONMENT_PREFIX));
        stmt.executeUpdate();
        
        stmt.clearParameters();

        stmt.setString(1, "com.velsanor.cms.Application");
        // lastUpgrade was declared with an empty type_id, so that is kept here, while the owner is
        // still the Simplicis application.
        stmt.setString(2, "");
        stmt.setString(3, "com.velsanor.cms.Application");
        stmt.setString(4, "1100000000000001");
        stmt.setString(5, "lastUpgrade");
        stmt.setInt(6, 1);
        stmt.setString(7, (MAJOR_VERSION + "." + MINOR_VERSION + "." + SUBMINOR_VERSION + "." + BUILD_VERSION));
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "1100000000000001");
        stmt.setString(3, "com.velsanor.cms.Application");
        stmt.setString(4, "1100000000000001");
        stmt.setString(5, "documentRoot");
        stmt.setInt(6, 1);
        // This check comes after eight rows have already been inserted; those rows stay when the
        // exception ends setup.
        String str = getProperty(DOCUMENT_ROOT);
        if( str == null ) {
            throw new InstallationException("Missing document root.");
        }
        stmt.setString(7, str);
        stmt.executeUpdate();
        
        stmt.clearParameters();

        stmt.setString(1, "com.velsanor.cms.Application");
        stmt.setString(2, "1100000000000001");
        stmt.setString(3, "com.velsanor.cms.Application");
        stmt.setString(4, "1100000000000001");
        stmt.setString(5, "environment.vendor.prefix");
        stmt.setInt(6, 1);
        // Stored as text "0" to match the number type declared for environment.vendor.prefix.
        stmt.setString(7, "0");
        stmt.executeUpdate();
        
        stmt.clearParameters();
        stmt.close();
    }
    
    /**
     * One sequencer row per entry, 18 names in all. Adding a name here is the only change needed
     * to seed a new sequence; a name listed twice would be inserted twice.
     */
    static private final String[] KEYS = new String[] { "adId", "adTypeId", "com.velsanor.cms.campaign.Campaign.campaignId", "com.velsanor.cms.campaign.CampaignGroup.campaignGroupId", "com.velsanor.cms.media.Media.contentId", "com.velsanor.cms.media.Media.versionId", "com.velsanor.cms.media.MediaGroup.mediaGroupId", "contentId", "contentTypeId", "groupId", "linkId", "menuId", "pageId", "stylesheetId", "systemId", "templateId", "themeId", "com.velsanor.cms.PageType.pageTypeId" };
    
    /**
     * Every sequence starts with next_key 15000, spacing 100 and last_update set to now.
     */
    private void setupSequencer() throws SQLException, InstallationException {
        PreparedStatement stmt = getConnection().prepareStatement("INSERT INTO sequencer ( name, next_key, last_update, spacing ) VALUES ( ?, ?, ?, ? )");

        for( String key : KEYS ) {
            stmt.setString(1, key);
            stmt.setLong(2, 15000L);
            stmt.setLong(3, System.currentTimeMillis());
            stmt.setInt(4, 100);
            stmt.executeUpdate();
            stmt.clearParameters();
        }
        stmt.close();
    }
    
    /**
     * Inserts roles 1 to 8, then the role_permission grants for each role. role_permission_id is
     * numbered from rpid, so the grants run from 1 to 41 in the order written.
     */
    private void setupRoles() throws SQLException, InstallationException {
        PreparedStatement stmt = getConnection().prepareStatement("INSERT INTO role ( role_id, name ) VALUES ( ?, ? )");
        
        stmt.setInt(1, 1);
        stmt.setString(2, "author");
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setInt(1, 2);
        stmt.setString(2, "editor");
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setInt(1, 3);
        stmt.setString(2, "approver");
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setInt(1, 4);
        stmt.setString(2, "translator");
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setInt(1, 5);
        stmt.setString(2, "intruder");
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setInt(1, 6);
        stmt.setString(2, "outsider");
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setInt(1, 7);
        stmt.setString(2, "visitor");
        stmt.executeUpdate();
        stmt.clearParameters();
        
        stmt.setInt(1, 8);
        stmt.setString(2, "developer");
        stmt.executeUpdate();

        stmt.close();
        // Each row below pairs a role with an action number and ALLOW or DENY; the order of rows
        // fixes their ids.
        stmt = getConnection().prepareStatement("INSERT INTO role_permission ( role_id, action, permission, role_permission_id ) VALUES ( ?, ?, ?, ? )");
        int rpid = 1;

        // role_id is bound as text here, while the role table above took it as an int.
        stmt.setString(1, "1");
        stmt.setInt(2, 0);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "1");
        stmt.setInt(2, 1);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "1");
        stmt.setInt(2, 2);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "1");
        stmt.setInt(2, 4);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        // Roles 1 to 4, 6 and 7 each end with a DENY on action 8; only role 8 is allowed it.
        stmt.setString(1, "1");
        stmt.setInt(2, 8);
        stmt.setString(3, "DENY");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "2");
        stmt.setInt(2, 0);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "2");
        stmt.setInt(2, 2);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "2");
        stmt.setInt(2, 4);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "2");
        stmt.setInt(2, 8);
        stmt.setString(3, "DENY");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "3");
        stmt.setInt(2, 0);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "3");
        stmt.setInt(2, 4);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();
        
        stmt.setString(1, "3");
        stmt.setInt(2, 7);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "3");
        stmt.setInt(2, 8);
        stmt.setString(3, "DENY");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "4");
        stmt.setInt(2, 0);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "4");
        stmt.setInt(2, 1);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "4");
        stmt.setInt(2, 6);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "4");
        stmt.setInt(2, 8);
        stmt.setString(3, "DENY");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        // Role 5 is denied every action from 0 to 8, ids 18 to 26.
        stmt.setString(1, "5");
        stmt.setInt(2, 0);
        stmt.setString(3, "DENY");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "5");
        stmt.setInt(2, 1);
        stmt.setString(3, "DENY");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "5");
        stmt.setInt(2, 2);
        stmt.setString(3, "DENY");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "5");
        stmt.setInt(2, 3);
        stmt.setString(3, "DENY");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "5");
        stmt.setInt(2, 4);
        stmt.setString(3, "DENY");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "5");
        stmt.setInt(2, 5);
        stmt.setString(3, "DENY");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "5");
        stmt.setInt(2, 6);
        stmt.setString(3, "DENY");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "5");
        stmt.setInt(2, 7);
        stmt.setString(3, "DENY");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "5");
        stmt.setInt(2, 8);
        stmt.setString(3, "DENY");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        // Role 6 is denied action 0 but allowed action 4, the reverse of its action 0 setting.
        stmt.setString(1, "6");
        stmt.setInt(2, 0);
        stmt.setString(3, "DENY");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "6");
        stmt.setInt(2, 4);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "6");
        stmt.setInt(2, 8);
        stmt.setString(3, "DENY");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "7");
        stmt.setInt(2, 0);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "7");
        stmt.setInt(2, 4);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "7");
        stmt.setInt(2, 8);
        stmt.setString(3, "DENY");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        // Role 8 is allowed every action from 0 to 8, the last nine ids, 33 to 41.
        stmt.setString(1, "8");
        stmt.setInt(2, 0);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "8");
        stmt.setInt(2, 1);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "8");
        stmt.setInt(2, 2);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "8");
        stmt.setInt(2, 3);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "8");
        stmt.setInt(2, 4);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "8");
        stmt.setInt(2, 5);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "8");
        stmt.setInt(2, 6);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();
        
        stmt.setString(1, "8");
        stmt.setInt(2, 7);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();

        stmt.setString(1, "8");
        stmt.setInt(2, 8);
        stmt.setString(3, "ALLOW");
        stmt.setLong(4, rpid++);
        stmt.executeUpdate();
        stmt.clearParameters();
        stmt.close();
    }
    
    /**
     * Handles two optional comma lists. Admin groups get group_profile rows, and content groups
     * get ACL rows on fixed pages. With the built-in authentication class each list also gets
     * user_group rows and one login that belongs to its first group.
     */
    private void setupPermissions() throws SQLException, InstallationException {
        String str = getProperty(ADMIN_GROUPS);
        
        if( str != null ) {
            PreparedStatement stmt = getConnection().prepareStatement("INSERT INTO group_profile ( group_id, admin ) VALUES ( ?, ? )");
            // Names are not trimmed: "a, b" yields "a" and " b".
            String[] groups = str.split(",");
        
            // split drops trailing empty strings, so a value made only of commas, such as ",,",
            // gives an empty array; the raw string then becomes the single group.
            if( groups.length < 1 ) {
                groups = new String[1];
                groups[0] = str;
            }
            for( String group : groups ) {
                stmt.setString(1, group);
                stmt.setString(2, "Y");
                stmt.executeUpdate();
                stmt.clearParameters();
            }
            stmt.close();
            // Non-null by now, because setupApplication threw if AUTHENTICATION was missing.
            str = getProperty(AUTHENTICATION);
            // Only the built-in authentication class needs local group and user rows; any other
            // value leaves just the group_profile rows.
            if( str.equals("com.velsanor.cms.security.auth.simplicis.SimplicisAuthentication") ) {
                long now = System.currentTimeMillis();
                
                // Each branch inserts one user_group row per name, so a name listed in both
                // properties gets two rows.
                stmt = getConnection().prepareStatement("INSERT INTO user_group ( group_id, name, created, last_modified ) VALUES ( ?, ?, ?, ? )");
                for( String group : groups ) {
                    stmt.setString(1, group);
                    stmt.setString(2, "Admin " + group);
                    stmt.setLong(3, now);
                    stmt.setLong(4, now);
                    stmt.executeUpdate();
                    stmt.clearParameters();
                }
                stmt.close();
                // system_id "1" is the admin principal; the marketing branch later names it as
                // changed_by.
                stmt = getConnection().prepareStatement("INSERT INTO registered_principal ( system_id, user_id, first_name, last_name, active, created, last_modified, password_change_required ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )");
                stmt.setString(1, "1");
                stmt.setString(2, "admin");
                stmt.setString(3, "Admin");
                stmt.setString(4, "User");
                stmt.setString(5, "Y");
                stmt.setLong(6, now);
                stmt.setLong(7, now);
                stmt.setString(8, "N");
                stmt.executeUpdate();
                stmt.close();
                
                stmt = getConnection().prepareStatement("INSERT INTO credentials ( principal, changed_by, changed_date, password ) VALUES ( ?, ?, ?, ? )");
                stmt.setString(1, "1");
                stmt.setString(2, "1");
                stmt.setLong(3, System.currentTimeMillis());
                stmt.setString(4, "W6ph5Mm5Pz8GgiULbPgzG37mj9g=");
                stmt.executeUpdate();
                stmt.close();
                
                stmt = getConnection().prepareStatement("INSERT INTO registered_principal_user_group ( system_id, group_id ) VALUES ( ?, ? )");
                stmt.setString(1, "1");
                // The admin login joins only the first listed group, even when several are given.
                stmt.setString(2, groups[0]);
                stmt.executeUpdate();
                stmt.close();
            }
        }
        str = getProperty(CONTENT_GROUPS);
        // Unlike ADMIN_GROUPS, an empty string also skips this branch.
        if( str != null && str.length() > 0 ) {
            // ACL ids start at 1 and increase per row. The two rows without a group take ids 1 and
            // 2, and each group then takes nine ids, so with groups "a,b" group a gets 3 to 11 and
            // group b gets 12 to 20.
            int aclid = 1;
            String[] groups = str.split(",");
            PreparedStatement stmt;
        
            if( groups.length < 1 ) {
                groups = new String[1];
                groups[0] = str;
            }
            stmt = getConnection().prepareStatement("INSERT INTO acl ( group_id, resource_class, resource_id, role_id, acl_id ) VALUES ( ?, ?, ?, ?, ? )");
            
            // These two rows carry no group: page 1100000000000002 gets role 5 and page
            // 1100000000000700 gets role 7.
            stmt.setNull(1, Types.VARCHAR);
            stmt.setString(2, "com.velsanor.cms.Page");
            stmt.setString(3, "1100000000000002");
            stmt.setString(4, "5");
            stmt.setLong(5, aclid++);
            stmt.executeUpdate();
            stmt.clearParameters();
            
            stmt.setNull(1, Types.VARCHAR);
            stmt.setString(2, "com.velsanor.cms.Page");
            stmt.setString(3, "1100000000000700");
            stmt.setString(4, "7");
            stmt.setLong(5, aclid++);
            stmt.executeUpdate();
            stmt.clearParameters();
            
            // Each group gets role 1 on page 1, role 7 on page 1100000000000002, and role 5 on
            // seven more pages.
            for( String group : groups ) {
                stmt.setString(1, group);
                stmt.setString(2, "com.velsanor.cms.Page");
                stmt.setString(3, "1");
                stmt.setString(4, "1");
                stmt.setLong(5, aclid++);
                stmt.executeUpdate();
                stmt.clearParameters();
                
                stmt.setString(1, group);
                stmt.setString(2, "com.velsanor.cms.Page");
                stmt.setString(3, "1100000000000002");
                stmt.setString(4, "7");
                stmt.setLong(5, aclid++);
                stmt.executeUpdate();
                stmt.clearParameters();
                
                stmt.setString(1, group);
                stmt.setString(2, "com.velsanor.cms.Page");
                stmt.setString(3, "1100000000001106");
                stmt.setString(4, "5");
                stmt.setLong(5, aclid++);
                stmt.executeUpdate();
                stmt.clearParameters();
                
                stmt.setString(1, group);
                stmt.setString(2, "com.velsanor.cms.Page");
                stmt.setString(3, "1100000000001030");
                stmt.setString(4, "5");
                stmt.setLong(5, aclid++);
                stmt.executeUpdate();
                stmt.clearParameters();
                
                stmt.setString(1, group);
                stmt.setString(2, "com.velsanor.cms.Page");
                stmt.setString(3, "1100000000001052");
                stmt.setString(4, "5");
                stmt.setLong(5, aclid++);
                stmt.executeUpdate();
                stmt.clearParameters();
                
                stmt.setString(1, group);
                stmt.setString(2, "com.velsanor.cms.Page");
                stmt.setString(3, "1100000000001062");
                stmt.setString(4, "5");
                stmt.setLong(5, aclid++);
                stmt.executeUpdate();
                stmt.clearParameters();
                
                stmt.setString(1, group);
                stmt.setString(2, "com.velsanor.cms.Page");
                stmt.setString(3, "1100000000001079");
                stmt.setString(4, "5");
                stmt.setLong(5, aclid++);
                stmt.executeUpdate();
                stmt.clearParameters();
                
                stmt.setString(1, group);
                stmt.setString(2, "com.velsanor.cms.Page");
                stmt.setString(3, "1100000000001082");
                stmt.setString(4, "5");
                stmt.setLong(5, aclid++);
                stmt.executeUpdate();
                stmt.clearParameters();
                
                stmt.setString(1, group);
                stmt.setString(2, "com.velsanor.cms.Page");
                stmt.setString(3, "1100000000001085");
                stmt.setString(4, "5");
                stmt.setLong(5, aclid++);
                stmt.executeUpdate();
                stmt.clearParameters();
            }
            stmt.close();
            str = getProperty(AUTHENTICATION);
            // Checked a second time because this branch runs even when ADMIN_GROUPS is absent.
            if( str.equals("com.velsanor.cms.security.auth.simplicis.SimplicisAuthentication") ) {
                long now = System.currentTimeMillis();
                
                stmt = getConnection().prepareStatement("INSERT INTO user_group ( group_id, name, created, last_modified ) VALUES ( ?, ?, ?, ? )");
                for( String group : groups ) {
                    stmt.setString(1, group);
                    stmt.setString(2, "Marketing " + group);
                    stmt.setLong(3, now);
                    stmt.setLong(4, now);
                    stmt.executeUpdate();
                    stmt.clearParameters();
                }
                stmt.close();
                stmt = getConnection().prepareStatement("INSERT INTO registered_principal ( system_id, user_id, first_name, last_name, active, created, last_modified, password_change_required ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )");
                stmt.setString(1, "2");
                stmt.setString(2, "marketing");
                stmt.setString(3, "Marketing");
                stmt.setString(4, "User");
                stmt.setString(5, "Y");
                stmt.setLong(6, now);
                stmt.setLong(7, now);
                stmt.setString(8, "N");
                stmt.executeUpdate();
                stmt.close();
                
                stmt = getConnection().prepareStatement("INSERT INTO credentials ( principal, changed_by, changed_date, password ) VALUES ( ?, ?, ?, ? )");
                stmt.setString(1, "2");
                // changed_by "1" names the admin principal, which exists only if the ADMIN_GROUPS
                // branch above ran with the same authentication class.
                stmt.setString(2, "1");
                stmt.setLong(3, now);
                stmt.setString(4, "W6ph5Mm5Pz8GgiULbPgzG37mj9g=");
                stmt.executeUpdate();
                stmt.close();
                
                stmt = getConnection().prepareStatement("INSERT INTO registered_principal_user_group ( system_id, group_id ) VALUES ( ?, ? )");
                stmt.setString(1, "2");
                // As with the admin login, the marketing user joins only the first content group.
                stmt.setString(2, groups[0]);
                stmt.executeUpdate();
                stmt.close();
            }
        }
    }
}
