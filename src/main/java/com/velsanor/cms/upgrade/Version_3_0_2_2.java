/*
 * Creates the page-view, session, campaign response and conversion, portal, audience, profile and
 * industry tables as the upgrade step numbered 3.0.2.2. upgrade() calls convertTables, which opens
 * one Transaction, reads the database product name from the connection's metadata and hands the
 * transaction to the MySQL, SQL Server or generic builder. The MySQL and SQL Server builders each
 * run all their DDL through a single Statement taken from that transaction's connection. The
 * transaction is committed only when the builder returns normally, and xaction.rollback() is
 * called in a finally block on every exit. getPreviousUpgrade chains this step to
 * Version_3_0_0_21, while the version getters, release notes and UI path describe the step.
 */
package com.velsanor.cms.upgrade;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Upgrade step identified by the four version getters below (3, 0, 2, 2), whose work is the schema
 * creation run from upgrade(); it is linked to the step before it through getPreviousUpgrade.
 */
public class Version_3_0_2_2 extends Upgrade {
    /**
     * Cache for the preceding upgrade step; it stays null until getPreviousUpgrade first runs,
     * then holds the instance created there so later calls return the same object.
     */
    Upgrade previous = null;
     
    /**
     * Opens the transaction, picks the DDL builder by database product and commits. An exception
     * from a builder skips the commit and propagates to upgrade() after the finally block has
     * called rollback; SQLException and PersistenceException are both passed up unchanged.
     */
    private void convertTables() throws PersistenceException, SQLException {
        // One Transaction carries the whole step: each builder receives this instance and draws
        // its connection from it, so every statement it runs goes through this transaction.
        Transaction xaction = Transaction.getInstance();

        // The Test operation of Version_3_0_0_5 is executed with an empty parameter map before the
        // connection is requested; each builder repeats this same execute call before taking its
        // own connection.
        try {
            //noinspection unchecked
            xaction.execute(Version_3_0_0_5.Test.class, new HashMap());

            Connection conn = xaction.getConnection();
            DatabaseMetaData meta = conn.getMetaData();
            // The product name reported by the JDBC driver decides the dialect. Matching ignores
            // case, so a driver reporting "MySQL" takes the first branch, while one reporting
            // "PostgreSQL" matches neither name and falls through to the generic path.
            String db = meta.getDatabaseProductName();

            if( db.equalsIgnoreCase("mysql") ) {
                convertTablesMySQL(xaction);
            }
            else if( db.equalsIgnoreCase("Microsoft SQL Server") ) {
                convertTablesMSSQL(xaction);
            }
            else {
                // Only the generic path is wrapped here: a PersistenceException from it is first
                // reported on standard error with the product name, then rethrown, so the commit
                // below is skipped.
                try {
                    convertTablesGeneric(xaction);
                }
                catch( PersistenceException e ) {
                    System.err.println("Cannot generate tables for " + db + " using generic.");
                    throw e;
                }
            }
            // Reached only when the chosen builder returned without throwing.
            xaction.commit();
        }
        finally {
            //noinspection ThrowFromFinallyBlock
            xaction.rollback();
        }
    }

    /**
     * Used for any product other than the two named ones. It runs the Test execute, then obtains a
     * Statement from the transaction's connection and closes it at once without issuing SQL, so
     * this path creates no tables; the caller reports only a PersistenceException from it
     * specially.
     */
    private void convertTablesGeneric(Transaction xaction) throws PersistenceException, SQLException {
        //noinspection unchecked
        xaction.execute(Version_3_0_0_5.Test.class, new HashMap());

        Connection conn = xaction.getConnection();

        Statement stmt = conn.createStatement();
        stmt.close();
    }

    /**
     * Builds the SQL Server schema in T-SQL: each table is created in the dbo schema with an
     * inline PRIMARY KEY, then its secondary indexes are added by separate CREATE INDEX
     * statements, because T-SQL CREATE TABLE does not accept MySQL's KEY clause. A table must
     * exist before its indexes, so the table-then-indexes order inside each block has to be kept.
     */
    private void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        //noinspection unchecked
        xaction.execute(Version_3_0_0_5.Test.class, new HashMap());

        Connection conn = xaction.getConnection();
        // A single Statement runs every DDL string in turn and is closed in the finally block
        // whether or not a statement fails; the first failing statement throws SQLException and
        // the remaining ones are never attempted.
        Statement stmt = conn.createStatement();
        try {

        // page_view holds one row per view keyed by view_id; besides viewed, the calendar parts
        // view_year through view_minute are separate NOT NULL int columns, so queries can filter
        // and group on them directly.
        stmt.executeUpdate("CREATE TABLE dbo.page_view ( " +
                "view_id bigint PRIMARY KEY NOT NULL default '0', " +
                "name varchar(100) NOT NULL default '', " +
                "page bigint NOT NULL default '0', " +
                "session bigint NOT NULL default '0', " +
                "viewed bigint NOT NULL default '0', " +
                "view_date int not null, " +
                "view_day_of_week int not null, " +
                "view_hour int not null, " +
                "view_minute int not null, " +
                "view_month int not null, " +
                "view_year int not null) "
        );
        // Progress message on standard output, printed once page_view exists and before any of its
        // indexes are built.
        System.out.println("finished create statement");
        // Index names such as name, page and session are reused on other tables below; SQL Server
        // scopes index names to their table, so the repeats do not collide.
        stmt.executeUpdate("CREATE INDEX name ON dbo.page_view (name)");
        stmt.executeUpdate("CREATE INDEX page ON dbo.page_view (page)");
        stmt.executeUpdate("CREATE INDEX session ON page_view(session)");
        stmt.executeUpdate("CREATE INDEX viewed ON page_view(viewed)");
        // b1 to b4 index successively shorter tails of (view_year, view_month, view_date,
        // view_hour). An index serves a filter through its leading columns: a query on view_month
        // = 3 and view_date = 5 cannot seek on b1, whose first column view_year is unconstrained,
        // but matches the front of b2; a filter on view_hour alone uses b4.
        stmt.executeUpdate("CREATE INDEX b1 ON page_view(view_year, view_month, view_date, view_hour)");
        stmt.executeUpdate("CREATE INDEX b2 ON page_view(view_month, view_date, view_hour)");
        stmt.executeUpdate("CREATE INDEX b3 ON page_view(view_date, view_hour)");
        stmt.executeUpdate("CREATE INDEX b4 ON page_view(view_hour)");
        stmt.executeUpdate("CREATE INDEX b5 ON page_view(view_day_of_week)");

        // user_session holds one row per session keyed by session_id; entry and exit each have
        // their own calendar-part columns, declared here without NOT NULL. The column exit is
        // written as [exit] because EXIT is a reserved word in T-SQL and must be bracket-quoted
        // wherever it appears.
        stmt.executeUpdate("CREATE TABLE dbo.user_session ( " +
                "session_id bigint PRIMARY KEY NOT NULL DEFAULT '0', " +
                "browser varchar(255) DEFAULT NULL, " +
                "browser_version varchar(30) DEFAULT NULL, " +
                "campaign bigint DEFAULT NULL, " +
                "conversion_time bigint DEFAULT NULL, " +
                "duration bigint NOT NULL DEFAULT '0', " +
                "entry bigint DEFAULT NULL, " +
                "entry_date int, " +
                "entry_day_of_week int, " +
                "entry_hour int, " +
                "entry_minute int, " +
                "entry_month int, " +
                "entry_year int, " +
                "entry_page bigint DEFAULT NULL, " +
                "[exit] bigint DEFAULT NULL, " +
                "exit_date int, " +
                "exit_day_of_week int, " +
                "exit_hour int, " +
                "exit_minute int, " +
                "exit_month int, " +
                "exit_year int, " +
                "exit_page bigint DEFAULT NULL, " +
                "ip_address varchar(255) NOT NULL DEFAULT '', " +
                "logged_in bigint DEFAULT NULL, " +
                "logged_out bigint DEFAULT NULL, " +
                "platform varchar(255) DEFAULT NULL, " +
                "platform_version varchar(30) DEFAULT NULL, " +
                "principal varchar(100) DEFAULT NULL, " +
                "referer_domain varchar(100) DEFAULT NULL, " +
                "referer_host varchar(200) DEFAULT NULL, " +
                "referer_url varchar(255) DEFAULT NULL, " +
                "remote_domain varchar(100) DEFAULT NULL, " +
                "remote_host varchar(200) DEFAULT NULL, " +
                "user_agent varchar(255) NOT NULL DEFAULT '', " +
                "prior_session bigint DEFAULT NULL)");

        // The composite browser and platform indexes put the name before the version, so they also
        // serve lookups by name alone.
        stmt.executeUpdate("CREATE INDEX browser ON user_session(browser, browser_version)");
        stmt.executeUpdate("CREATE INDEX platform ON user_session(platform, platform_version)");
        stmt.executeUpdate("CREATE INDEX campaign ON user_session(campaign)");
        stmt.executeUpdate("CREATE INDEX conversion_time ON user_session(conversion_time)");
        stmt.executeUpdate("CREATE INDEX entry ON user_session(entry)");
        stmt.executeUpdate("CREATE INDEX entry_page ON user_session(entry_page)");
        // Both the index name and the column need brackets here, for the same reserved-word reason
        // as in the CREATE TABLE.
        stmt.executeUpdate("CREATE INDEX [exit] ON user_session([exit])");
        stmt.executeUpdate("CREATE INDEX exit_page ON user_session(exit_page)");
        stmt.executeUpdate("CREATE INDEX ip_address ON user_session(ip_address)");
        stmt.executeUpdate("CREATE INDEX logged_in ON user_session(logged_in)");
        stmt.executeUpdate("CREATE INDEX logged_out ON user_session(logged_out)");
        stmt.executeUpdate("CREATE INDEX principal ON user_session(principal)");
        stmt.executeUpdate("CREATE INDEX referer_domain ON user_session(referer_domain)");
        stmt.executeUpdate("CREATE INDEX referer_host ON user_session(referer_host)");
        stmt.executeUpdate("CREATE INDEX remote_domain ON user_session(remote_domain)");
        stmt.executeUpdate("CREATE INDEX remote_host ON user_session(remote_host)");
        stmt.executeUpdate("CREATE INDEX user_agent ON user_session(user_agent)");
        // a1 to a8 follow the same leading-column pattern as b1 to b4: a1 and a6 to a8 cover the
        // entry parts, a2 to a5 the exit parts, and c1 and c2 the two day-of-week columns. For
        // example, a filter on exit_date and exit_hour is served by a4.
        stmt.executeUpdate("CREATE INDEX a1 ON user_session(entry_year,entry_month,entry_date,entry_hour)");
        stmt.executeUpdate("CREATE INDEX a2 ON user_session(exit_year,exit_month,exit_date,exit_hour)");
        stmt.executeUpdate("CREATE INDEX a3 ON user_session(exit_month,exit_date,exit_hour)");
        stmt.executeUpdate("CREATE INDEX a4 ON user_session(exit_date,exit_hour)");
        stmt.executeUpdate("CREATE INDEX a5 ON user_session(exit_hour)");
        stmt.executeUpdate("CREATE INDEX a6 ON user_session(entry_month,entry_date,entry_hour)");
        stmt.executeUpdate("CREATE INDEX a7 ON user_session(entry_date,entry_hour)");
        stmt.executeUpdate("CREATE INDEX a8 ON user_session(entry_hour)");
        stmt.executeUpdate("CREATE INDEX c1 ON user_session(entry_day_of_week)");
        stmt.executeUpdate("CREATE INDEX c2 ON user_session(exit_day_of_week)");

        // campaign_response: response_id is the primary key and carries no DEFAULT on this path,
        // so every insert has to supply it.
        stmt.executeUpdate("CREATE TABLE dbo.campaign_response ( " +
                "response_id bigint PRIMARY KEY NOT NULL, " +
                "responded bigint NOT NULL DEFAULT '0', " +
                "campaign bigint NOT NULL DEFAULT '0', " +
                "session bigint NOT NULL DEFAULT '0')"
        );
        stmt.executeUpdate("CREATE INDEX responded ON campaign_response(responded)");
        stmt.executeUpdate("CREATE INDEX campaign ON campaign_response(campaign)");
        stmt.executeUpdate("CREATE INDEX session ON campaign_response(session)");

        // campaign_conversion has the same shape and indexes as campaign_response, keyed by
        // conversion_id with converted in place of responded.
        stmt.executeUpdate("CREATE TABLE dbo.campaign_conversion ( " +
                "conversion_id bigint PRIMARY KEY NOT NULL DEFAULT '0', " +
                "converted bigint NOT NULL DEFAULT '0', " +
                "campaign bigint NOT NULL DEFAULT '0', " +
                "session bigint NOT NULL DEFAULT '0') "
        );
        stmt.executeUpdate("CREATE INDEX converted ON campaign_conversion(converted)");
        stmt.executeUpdate("CREATE INDEX campaign ON campaign_conversion(campaign)");
        stmt.executeUpdate("CREATE INDEX session ON campaign_conversion(session)");

        // portal references application, audience, profile and landing_page through NOT NULL
        // bigint columns defaulting to 0, while industry, both logos and presentation may be NULL.
        stmt.executeUpdate("CREATE TABLE dbo.portal ( " +
                "portal_id bigint PRIMARY KEY NOT NULL DEFAULT '0', " +
                "created bigint NOT NULL DEFAULT '0', " +
                "created_by varchar(100) DEFAULT NULL, " +
                "last_modified bigint NOT NULL DEFAULT '0', " +
                "last_modified_by varchar(100) DEFAULT NULL, " +
                "application bigint NOT NULL DEFAULT '0', " +
                "audience bigint NOT NULL DEFAULT '0', " +
                "industry bigint DEFAULT NULL, " +
                "landing_page bigint NOT NULL DEFAULT '0', " +
                "large_logo bigint DEFAULT NULL, " +
                "name varchar(255) NOT NULL DEFAULT '', " +
                "presentation bigint DEFAULT NULL, " +
                "small_logo bigint DEFAULT NULL, " +
                "profile bigint NOT NULL DEFAULT '0') "
        );
        stmt.executeUpdate("CREATE INDEX name ON portal(name)");
        // These index names carry a _name suffix where the MySQL definition uses application,
        // theme, application_2 and application_3, so code that refers to an index by name needs
        // the name for each database; theme_name indexes the profile column.
        stmt.executeUpdate("CREATE INDEX application_name ON portal(application)");
        stmt.executeUpdate("CREATE INDEX theme_name ON portal(profile)");
        stmt.executeUpdate("CREATE INDEX application_2_name ON portal(application,audience)");
        stmt.executeUpdate("CREATE INDEX application_3_name ON portal(application,industry)");

        // As on the other tables on this path, audience_id is declared PRIMARY KEY. The
        // MySQL definition declares it as the primary key.
        stmt.executeUpdate("CREATE TABLE dbo.audience ( " +
                "audience_id bigint PRIMARY KEY NOT NULL DEFAULT '0', " +
                "created bigint NOT NULL DEFAULT '0', " +
                "created_by varchar(100) DEFAULT NULL, " +
                "last_modified bigint NOT NULL DEFAULT '0', " +
                "last_modified_by varchar(100) DEFAULT NULL, " +
                "industry bigint DEFAULT NULL, " +
                "large_logo bigint DEFAULT NULL, " +
                "principal varchar(100) DEFAULT NULL, " +
                "small_logo bigint DEFAULT NULL, " +
                "name varchar(255) NOT NULL DEFAULT '') "
        );
        // At most one audience per non-null principal. On MySQL many rows may leave principal
        // NULL. A SQL Server unique index admits only one row with a NULL key, so it is filtered
        // to non-null principals.
        stmt.executeUpdate("CREATE UNIQUE INDEX principal ON audience(principal) WHERE principal IS NOT NULL");
        stmt.executeUpdate("CREATE INDEX industry ON audience(industry)");
        stmt.executeUpdate("CREATE INDEX audience_name ON audience(name)");

        stmt.executeUpdate("CREATE TABLE dbo.profile ( " +
                "profile_id bigint PRIMARY KEY NOT NULL DEFAULT '0', " +
                "created bigint NOT NULL DEFAULT '0', " +
                "created_by varchar(100) DEFAULT NULL, " +
                "last_modified bigint NOT NULL DEFAULT '0', " +
                "last_modified_by varchar(100) DEFAULT NULL, " +
                "application bigint NOT NULL DEFAULT '0', " +
                "large_logo_group bigint DEFAULT NULL, " +
                "name varchar(100) NOT NULL DEFAULT '', " +
                "portal_builder text, " +
                "presentation_group bigint DEFAULT NULL, " +
                "skeleton bigint NOT NULL DEFAULT '0', " +
                "small_logo_group bigint DEFAULT NULL) "
        );
        // Unique over (application, name): within one application no two profiles may share a
        // name, and inserting a duplicate pair fails with SQLException. MySQL declares the same
        // rule as UNIQUE KEY application.
        stmt.executeUpdate("CREATE UNIQUE INDEX application ON profile(application, name)");

        stmt.executeUpdate("CREATE TABLE dbo.industry ( " +
                "industry_id bigint PRIMARY KEY NOT NULL DEFAULT '0', " +
                "created bigint NOT NULL DEFAULT '0', " +
                "created_by varchar(100) DEFAULT NULL, " +
                "last_modified bigint NOT NULL DEFAULT '0', " +
                "last_modified_by varchar(100) DEFAULT NULL, " +
                "name varchar(255) NOT NULL DEFAULT '', " +
                "sic_code varchar(10) DEFAULT NULL) "
        );
        // industry is indexed by name and by the optional sic_code separately, so each can be
        // looked up on its own.
        stmt.executeUpdate("CREATE INDEX name ON industry(name)");
        stmt.executeUpdate("CREATE INDEX sic_code ON industry(sic_code)");
        } finally { stmt.close(); }
    }

    /**
     * Builds the same eight tables for MySQL. Each CREATE TABLE declares its primary key and all
     * secondary keys inline, so one statement per table replaces the table-plus-index sequence of
     * the SQL Server path, and identifiers are quoted with backticks. ENGINE=InnoDB selects
     * MySQL's transactional storage engine, and utf8 becomes each table's default character set.
     */
    private void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        //noinspection unchecked
        xaction.execute(Version_3_0_0_5.Test.class, new HashMap());

        Connection conn = xaction.getConnection();
        // Same single-Statement pattern as the SQL Server builder. MySQL commits implicitly on
        // each CREATE TABLE, so the caller's rollback does not remove tables created before a
        // later statement failed.
        Statement stmt = conn.createStatement();
        try {

        // bigint(20) sets only a display width; the value range is that of a 64-bit integer, the
        // same as bigint on SQL Server.
        stmt.executeUpdate("CREATE TABLE `page_view` ( " +
            "`view_id` bigint(20) NOT NULL default '0', " +
            "`name` varchar(100) NOT NULL default '', " +
            "`page` bigint(20) NOT NULL default '0', " +
            "`session` bigint(20) NOT NULL default '0', " +
            "`viewed` bigint(20) NOT NULL default '0', " +
            "`view_date` int not null, " +
            "`view_day_of_week` int not null, " +
            "`view_hour` int not null, " +
            "`view_minute` int not null, " +
            "`view_month` int not null, " +
            "`view_year` int not null, " +
            "PRIMARY KEY  (`view_id`), " +
            "KEY `name` (`name`), " +
            "KEY `page` (`page`), " +
            "KEY `session` (`session`), " +
            "KEY `viewed` (`viewed`), " +
            "KEY `b1` (`view_year`,`view_month`,`view_date`,`view_hour`), " +
            "KEY `b2` (`view_month`,`view_date`,`view_hour`), " +
            "KEY `b3` (`view_date`,`view_hour`), " +
            "KEY `b4` (`view_hour`), " +
            "KEY `b5` (`view_day_of_week`) " +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8");

        // Backticks make any identifier usable, reserved or not, so `exit` needs no other
        // handling; the key list matches the SQL Server indexes one for one.
        stmt.executeUpdate("CREATE TABLE `user_session` ( " +
                "`session_id` bigint(20) NOT NULL default '0', " +
                "`browser` varchar(255) default NULL, " +
                "`browser_version` varchar(30) default NULL, " +
                "`campaign` bigint(20) default NULL, " +
                "`conversion_time` bigint(20) default NULL, " +
                "`duration` bigint(20) NOT NULL default '0', " +
                "`entry` bigint(20) default NULL, " +
                "`entry_date` int, " +
                "`entry_day_of_week` int, " +
                "`entry_hour` int, " +
                "`entry_minute` int, " +
                "`entry_month` int, " +
                "`entry_year` int, " +
                "`entry_page` bigint(20) default NULL, " +
                "`exit` bigint(20) default NULL, " +
                "`exit_date` int, " +
                "`exit_day_of_week` int, " +
                "`exit_hour` int, " +
                "`exit_minute` int, " +
                "`exit_month` int, " +
                "`exit_year` int, " +
                "`exit_page` bigint(20) default NULL, " +
                "`ip_address` varchar(255) NOT NULL default '', " +
                "`logged_in` bigint(20) default NULL, " +
                "`logged_out` bigint(20) default NULL, " +
                "`platform` varchar(255) default NULL, " +
                "`platform_version` varchar(30) default NULL, " +
                "`principal` varchar(100) default NULL, " +
                "`referer_domain` varchar(100) default NULL, " +
                "`referer_host` varchar(200) default NULL, " +
                "`referer_url` varchar(255) default NULL, " +
                "`remote_domain` varchar(100) default NULL, " +
                "`remote_host` varchar(200) default NULL, " +
                "`user_agent` varchar(255) NOT NULL default '', " +
                "`prior_session` bigint(20) default NULL, " +
                "PRIMARY KEY  (`session_id`), " +
                "KEY `browser` (`browser`,`browser_version`), " +
                "KEY `platform` (`platform`,`platform_version`), " +
                "KEY `campaign` (`campaign`), " +
                "KEY `conversion_time` (`conversion_time`), " +
                "KEY `entry` (`entry`), " +
                "KEY `entry_page` (`entry_page`), " +
                "KEY `exit` (`exit`), " +
                "KEY `exit_page` (`exit_page`), " +
                "KEY `ip_address` (`ip_address`), " +
                "KEY `logged_in` (`logged_in`), " +
                "KEY `logged_out` (`logged_out`), " +
                "KEY `principal` (`principal`), " +
                "KEY `referer_domain` (`referer_domain`), " +
                "KEY `referer_host` (`referer_host`), " +
                "KEY `remote_domain` (`remote_domain`), " +
                "KEY `remote_host` (`remote_host`), " +
                "KEY `user_agent` (`user_agent`), " +
                "KEY `a1` (`entry_year`,`entry_month`,`entry_date`,`entry_hour`), " +
                "KEY `a2` (`exit_year`,`exit_month`,`exit_date`,`exit_hour`), " +
                "KEY `a3` (`exit_month`,`exit_date`,`exit_hour`), " +
                "KEY `a4` (`exit_date`,`exit_hour`), " +
                "KEY `a5` (`exit_hour`), " +
                "KEY `a6` (`entry_month`,`entry_date`,`entry_hour`), " +
                "KEY `a7` (`entry_date`,`entry_hour`), " +
                "KEY `a8` (`entry_hour`), " +
                "KEY `c1` (`entry_day_of_week`), " +
                "KEY `c2` (`exit_day_of_week`) " +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8");
        // campaign_response here gives response_id a default of '0'; its key set matches the SQL
        // Server indexes.
        stmt.executeUpdate("CREATE TABLE `campaign_response` ( " +
                "`response_id` bigint(20) NOT NULL default '0', " +
                "`responded` bigint(20) NOT NULL default '0', " +
                "`campaign` bigint(20) NOT NULL default '0', " +
                "`session` bigint(20) NOT NULL default '0', " +
                "PRIMARY KEY  (`response_id`), " +
                "KEY `responded` (`responded`), " +
                "KEY `campaign` (`campaign`), " +
                "KEY `session` (`session`) " +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8");
        stmt.executeUpdate("CREATE TABLE `campaign_conversion` ( " +
                "`conversion_id` bigint(20) NOT NULL default '0', " +
                "`converted` bigint(20) NOT NULL default '0', " +
                "`campaign` bigint(20) NOT NULL default '0', " +
                "`session` bigint(20) NOT NULL default '0', " +
                "PRIMARY KEY  (`conversion_id`), " +
                "KEY `converted` (`converted`), " +
                "KEY `campaign` (`campaign`), " +
                "KEY `session` (`session`) " +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8");
        
        // The key names application, theme, application_2 and application_3 differ from the SQL
        // Server index names for the same columns; theme indexes the profile column.
        stmt.executeUpdate("CREATE TABLE `portal` ( " +
                "`portal_id` bigint(20) NOT NULL default '0', " +
                "`created` bigint(20) NOT NULL default '0', " +
                "`created_by` varchar(100) default NULL, " +
                "`last_modified` bigint(20) NOT NULL default '0', " +
                "`last_modified_by` varchar(100) default NULL, " +
                "`application` bigint(20) NOT NULL default '0', " +
                "`audience` bigint(20) NOT NULL default '0', " +
                "`industry` bigint(20) default NULL, " +
                "`landing_page` bigint(20) NOT NULL default '0', " +
                "`large_logo` bigint(20) default NULL, " +
                "`name` varchar(255) NOT NULL default '', " +
                "`presentation` bigint(20) default NULL, " +
                "`small_logo` bigint(20) default NULL, " +
                "`profile` bigint(20) NOT NULL default '0', " +
                "PRIMARY KEY  (`portal_id`), " +
                "KEY `name` (`name`), " +
                "KEY `application` (`application`), " +
                "KEY `theme` (`profile`), " +
                "KEY `application_2` (`application`,`audience`), " +
                "KEY `application_3` (`application`,`industry`) " +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8");

        // The key names principal, industry and audience_name here are the same as the SQL Server
        // index names, so only the portal indexes differ in name between the two databases.
        stmt.executeUpdate("CREATE TABLE `audience` ( " +
                "`audience_id` bigint(20) NOT NULL default '0', " +
                "`created` bigint(20) NOT NULL default '0', " +
                "`created_by` varchar(100) default NULL, " +
                "`last_modified` bigint(20) NOT NULL default '0', " +
                "`last_modified_by` varchar(100) default NULL, " +
                "`industry` bigint(20) default NULL, " +
                "`large_logo` bigint(20) default NULL, " +
                "`principal` varchar(100) default NULL, " +
                "`small_logo` bigint(20) default NULL, " +
                "`name` varchar(255) NOT NULL default '', " +
                "PRIMARY KEY  (`audience_id`), " +
                "UNIQUE KEY `principal` (`principal`), " +
                "KEY `industry` (`industry`), " +
                "KEY `audience_name` (`name`) " +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8");

        // portal_builder is declared as an unbounded text column, the only text column in this
        // MySQL schema; the unique (application, name) pair matches the SQL Server index.
        stmt.executeUpdate("CREATE TABLE `profile` ( " +
                "`profile_id` bigint(20) NOT NULL default '0', " +
                "`created` bigint(20) NOT NULL default '0', " +
                "`created_by` varchar(100) default NULL, " +
                "`last_modified` bigint(20) NOT NULL default '0', " +
                "`last_modified_by` varchar(100) default NULL, " +
                "`application` bigint(20) NOT NULL default '0', " +
                "`large_logo_group` bigint(20) default NULL, " +
                "`name` varchar(100) NOT NULL default '', " +
                "`portal_builder` text, " +
                "`presentation_group` bigint(20) default NULL, " +
                "`skeleton` bigint(20) NOT NULL default '0', " +
                "`small_logo_group` bigint(20) default NULL, " +
                "PRIMARY KEY  (`profile_id`), " +
                "UNIQUE KEY `application` (`application`,`name`) " +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8"); 

        // Last table created; when this statement succeeds the builder returns and convertTables
        // goes on to commit.
        stmt.executeUpdate("CREATE TABLE `industry` ( " +
                "`industry_id` bigint(20) NOT NULL default '0', " +
                "`created` bigint(20) NOT NULL default '0', " +
                "`created_by` varchar(100) default NULL, " +
                "`last_modified` bigint(20) NOT NULL default '0', " +
                "`last_modified_by` varchar(100) default NULL, " +
                "`name` varchar(255) NOT NULL default '', " +
                "`sic_code` varchar(10) default NULL, " +
                "PRIMARY KEY  (`industry_id`), " +
                "KEY `name` (`name`), " +
                "KEY `sic_code` (`sic_code`) " +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8");
        } finally { stmt.close(); }
    }

    /**
     * getMajorVersion through getBuildVersion together give this step's number, 3.0.2.2.
     */
    @Override
    public int getMajorVersion() {
        return 3;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public int getSubminorVersion() {
        return 2;
    }

    @Override
    public int getBuildVersion() {
        return 2;
    }

    @Override
    public Collection<String> getReleaseNotes() {
        // A new list is built on each call, so a caller can change the returned collection without
        // affecting later calls.
        ArrayList<String> notes = new ArrayList<String>();

        notes.add("Multiple fixes for performance.");
        notes.add("Fixes for SQL Server transaction isolation levels.");
        notes.add("Added tables for details campaign and page view tracking.");
        return notes;
    }

    @Override
    public String getUI() {
        // Returns a fixed resource path; nothing is read or checked here.
        return "/simplicis-cms.zip";
    }

    @Override
    public Upgrade getPreviousUpgrade() {
        // Lazy creation: the first call builds Version_3_0_0_21 and stores it in previous, and
        // every later call returns that same instance.
        if( previous == null ) {
            previous = new Version_3_0_0_21();
        }
        return previous;
    }

    @Override
    public void upgrade() throws Exception {
        // The whole upgrade is the table creation; any exception from convertTables reaches the
        // caller of upgrade() after rollback has been called.
        convertTables();
    }
}
