/*
 * Extends user_session with search campaign, engine, terms and tag columns, plus an index on each
 * of the first three, then backfills engine and terms from the referer URLs already stored. The
 * MSSQL and MySQL methods run the same steps and differ only in identifier quoting. Each adds the
 * columns and indexes, reads every non-null referer into a map keyed by session id, then parses
 * each referer. It issues one UPDATE for each session whose host names a known search engine and
 * whose query holds a non-empty search parameter. Sessions that match nothing keep NULL in the new
 * columns.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Adds search engine tracking columns to user_session and fills in the
 * search engine and search terms from the existing referer URLs.
 */
public class Upgrade398 extends BasicUpgrade {
    public Upgrade398() { }

    /**
     * Always fails with a PersistenceException; only the MSSQL and MySQL methods change the
     * schema.
     */
    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
    }

    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        // Maps session id to referer URL; all rows are collected here before any UPDATE runs, so
        // the SELECT is fully read first.
        HashMap<Long,String> referers = new HashMap<Long,String>();
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        // Only search_engine and search_terms are filled below; search_campaign and tags stay NULL
        // for existing sessions.
        stmt.executeUpdate("ALTER TABLE user_session ADD search_campaign BIGINT");
        stmt.executeUpdate("ALTER TABLE user_session ADD search_engine VARCHAR(40)");
        stmt.executeUpdate("ALTER TABLE user_session ADD search_terms VARCHAR(255)");
        stmt.executeUpdate("ALTER TABLE user_session ADD tags TEXT");
        stmt.executeUpdate("CREATE INDEX seo_idx ON user_session ( search_campaign )");
        stmt.executeUpdate("CREATE INDEX se_idx ON user_session ( search_engine )");
        stmt.executeUpdate("CREATE INDEX set_idx ON user_session ( search_terms )");
        ResultSet rs = stmt.executeQuery("SELECT session_id, referer_url FROM user_session");
        while( rs.next() ) {
            long id = rs.getLong(1);
            String referer = rs.getString(2);

            // wasNull refers to the getString just made, so sessions with a NULL referer never
            // enter the map; empty strings do and are skipped in the loop.
            if( !rs.wasNull() ) {
                referers.put(new Long(id), referer);
            }
        }
        PreparedStatement ps = conn.prepareStatement("UPDATE user_session SET search_engine = ?, search_terms = ? WHERE session_id = ?");
        for( Map.Entry<Long,String> session : referers.entrySet() ) {
            long id = session.getKey();
            String referer = session.getValue();
            String engine = null, terms = null, host;

            if( referer == null || referer.length() < 1 ) {
                continue;
            }
            String last;

            // A parsable URL gives its host and query directly; getQuery returns null when there
            // is no '?' part.
            try {
                URL url = new URL(referer);

                host = url.getHost();
                last = url.getQuery();
            }
            catch( MalformedURLException e ) {
                host = e.getMessage();
                if( host != null & host.startsWith("no protocol") ) {
                    host = referer;
                    int i = host.indexOf("?");

                    // A referer lacking '?' or ending in it has no query, so last becomes null and
                    // the session is skipped after the engine check.
                    if( i != -1 && i != (host.length()-1) ) {
                        last = host.substring(i+1);
                        host = host.substring(0,i);
                    }
                    else {
                        last = null;
                    }
                }
                else {
                    // Any other malformed referer is printed and skipped, leaving the session
                    // unchanged.
                    e.printStackTrace();
                    continue;
                }
            }
            String match;

            // Checks run in order on a substring of the host, so a host containing both google and
            // msn is tagged GOOGLE; Yahoo carries its terms in p, the other two in q.
            if( host.indexOf("google") != -1 ) {
                engine = "GOOGLE";
                match = "q=";
            }
            else if( host.indexOf("yahoo") != -1 ) {
                engine = "YAHOO";
                match = "p=";
            }
            else if( host.indexOf("msn") != -1 ) {
                engine = "MSN";
                match = "q=";
            }
            else {
                continue;
            }
            if( last == null ) {
                continue;
            }
            // split drops trailing empty strings, so a query of only ampersands such as "&&"
            // yields an empty array; the whole query then stands as one parameter, which cannot
            // match.
            String[] vars = last.split("&");

            if( vars.length < 1 ) {
                vars = new String[1];
                vars[0] = last;
            }
            // The first parameter that starts with the key and has a value wins; for
            // hl=en&q=&q=Foo+Bar the empty q= is passed over and terms becomes Foo+Bar.
            for( String var : vars ) {
                if( var.startsWith(match) && !var.equals(match) ) {
                    terms = var.substring(match.length());
                    break;
                }
            }
            // Only sessions with a search term are updated; engine is always set once control
            // reaches here.
            if( engine != null && terms != null ) {
                ps.setString(1, engine);
                try {
                    // Terms are lowercased before decoding, so Foo+Bar is stored as "foo bar", and
                    // escapes such as %2B still decode because URLDecoder accepts hex digits in
                    // either case.
                    ps.setString(2, URLDecoder.decode(terms.toLowerCase(), "UTF-8"));
                }
                catch( UnsupportedEncodingException e ) {
                    ps.setString(2, terms.toLowerCase()); // shouldn't happen
                }
                catch( IllegalArgumentException e ) {
                    ps.setString(2, terms.toLowerCase());
                }
                ps.setLong(3, id);
                ps.executeUpdate();
                ps.clearParameters();
            }
        }
        ps.close();
        } finally { stmt.close(); }
    }

    /**
     * Repeats convertTablesMSSQL line for line apart from backquoted identifiers, so the referer
     * parsing rules live in both methods.
     */
    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        HashMap<Long,String> referers = new HashMap<Long,String>();
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        stmt.executeUpdate("ALTER TABLE `user_session` ADD `search_campaign` BIGINT");
        stmt.executeUpdate("ALTER TABLE `user_session` ADD `search_engine` VARCHAR(40)");
        stmt.executeUpdate("ALTER TABLE `user_session` ADD `search_terms` VARCHAR(255)");
        stmt.executeUpdate("ALTER TABLE `user_session` ADD `tags` TEXT");
        stmt.executeUpdate("CREATE INDEX `seo_idx` ON `user_session` ( `search_campaign` )");
        stmt.executeUpdate("CREATE INDEX `se_idx` ON `user_session` ( `search_engine` )");
        stmt.executeUpdate("CREATE INDEX `set_idx` ON `user_session` ( `search_terms` )");
        ResultSet rs = stmt.executeQuery("SELECT `session_id`, `referer_url` FROM `user_session`");
        while( rs.next() ) {
            long id = rs.getLong(1);
            String referer = rs.getString(2);

            if( !rs.wasNull() ) {
                referers.put(new Long(id), referer);
            }
        }
        PreparedStatement ps = conn.prepareStatement("UPDATE `user_session` SET `search_engine` = ?, `search_terms` = ? WHERE `session_id` = ?");
        for( Map.Entry<Long,String> session : referers.entrySet() ) {
            long id = session.getKey();
            String referer = session.getValue();
            String engine = null, terms = null, host;

            if( referer == null || referer.length() < 1 ) {
                continue;
            }
            String last;

            try {
                URL url = new URL(referer);

                host = url.getHost();
                last = url.getQuery();
            }
            catch( MalformedURLException e ) {
                host = e.getMessage();
                if( host != null & host.startsWith("no protocol") ) {
                    host = referer;
                    int i = host.indexOf("?");

                    if( i != -1 && i != (host.length()-1) ) {
                        last = host.substring(i+1);
                        host = host.substring(0,i);
                    }
                    else {
                        last = null;
                    }
                }
                else {
                    e.printStackTrace();
                    continue;
                }
            }
            String match;

            // Engine names and parameter keys match the MSSQL path: google and msn use q, yahoo
            // uses p.
            if( host.indexOf("google") != -1 ) {
                engine = "GOOGLE";
                match = "q=";
            }
            else if( host.indexOf("yahoo") != -1 ) {
                engine = "YAHOO";
                match = "p=";
            }
            else if( host.indexOf("msn") != -1 ) {
                engine = "MSN";
                match = "q=";
            }
            else {
                continue;
            }
            if( last == null ) {
                continue;
            }
            String[] vars = last.split("&");

            if( vars.length < 1 ) {
                vars = new String[1];
                vars[0] = last;
            }
            for( String var : vars ) {
                if( var.startsWith(match) && !var.equals(match) ) {
                    terms = var.substring(match.length());
                    break;
                }
            }
            if( engine != null && terms != null ) {
                ps.setString(1, engine);
                try {
                    // Lowercase then decode, falling back to the undecoded lowercase text on a bad
                    // escape.
                    ps.setString(2, URLDecoder.decode(terms.toLowerCase(), "UTF-8"));
                }
                catch( UnsupportedEncodingException e ) {
                    ps.setString(2, terms.toLowerCase()); // shouldn't happen
                }
                catch( IllegalArgumentException e ) {
                    ps.setString(2, terms.toLowerCase());
                }
                ps.setLong(3, id);
                ps.executeUpdate();
                ps.clearParameters();
            }
        }
        ps.close();
        } finally { stmt.close(); }
    }

    public void postConvert() {
        // NO-OP
    }
}
