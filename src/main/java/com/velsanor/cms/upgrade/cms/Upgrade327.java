/*
 * Folds the web_site table into application. Each application gains the address, port, SSL port,
 * login page and password page of the web site it referred to, web_address rows are repointed from
 * web site ids to application ids, and the old web_site link, the url column and the web_site
 * table are removed. Both dialect methods follow one order: add the columns, read all web_site
 * rows and the web site to application pairs into memory, write them back with prepared
 * statements, then drop the old structure. The generic method throws a PersistenceException, and
 * postConvert does nothing.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Upgrade327 extends BasicUpgrade {

    @Override
    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
    }
    
    @Override
    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        // sites holds one map per web_site row, with keys mainAddress, port, sslPort, webSiteId,
        // loginPage and passwordPage. map holds web site id to application id.
        ArrayList<Map<String,Object>> sites = new ArrayList<Map<String,Object>>();
        HashMap<Long,Long> map = new HashMap<Long, Long>();

        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {
        
        stmt.executeUpdate("ALTER TABLE application ADD login_page BIGINT");
        stmt.executeUpdate("ALTER TABLE application ADD password_page BIGINT");
        stmt.executeUpdate("ALTER TABLE application ADD main_address VARCHAR(255)");
        // Existing application rows start at 80 and 443; a row whose web site is not found in
        // web_site keeps these values.
        stmt.executeUpdate("ALTER TABLE application ADD port INT NOT NULL DEFAULT 80");
        stmt.executeUpdate("ALTER TABLE application ADD ssl_port INT NOT NULL DEFAULT 443");
        // The column is renamed before any update so that the repointing below can write
        // application ids into web_address.application.
        stmt.executeUpdate("EXEC sp_rename 'web_address.web_site_id', 'application', 'COLUMN'");
        stmt.executeUpdate("ALTER TABLE web_address ALTER COLUMN application BIGINT NOT NULL");
        
        // Every row is copied into sites before the next query runs, because running another query
        // on the same Statement closes this ResultSet.
        ResultSet rs = stmt.executeQuery("SELECT main_address, port, ssl_port, web_site_id, login_page, password_page FROM web_site");
        
        while( rs.next() ) {
            HashMap<String,Object> addr = new HashMap<String, Object>();
            
            addr.put("mainAddress", rs.getString(1));
            addr.put("port", rs.getInt(2));
            addr.put("sslPort", rs.getInt(3));
            addr.put("webSiteId", rs.getLong(4));
            // getLong returns 0 for SQL NULL, so wasNull is checked right after it to store null
            // instead; without this check, a missing login page would become page 0.
            addr.put("loginPage", rs.getLong(5));
            if( rs.wasNull() ) {
                addr.put("loginPage", null);
            }
            addr.put("passwordPage", rs.getLong(6));
            if( rs.wasNull() ) {
                addr.put("passwordPage", null);
            }
            sites.add(addr);
        }
        // old web site id -> application id
        rs = stmt.executeQuery("SELECT web_site, application_id FROM application");
        
        while( rs.next() ) {
            map.put(rs.getLong(1), rs.getLong(2));
        }
        // The WHERE clause matches on the old web_site column, so every application that points at
        // that web site receives its values.
        PreparedStatement ps = conn.prepareStatement("UPDATE application SET main_address = ?, port = ?, ssl_port = ?, login_page = ?, password_page = ? WHERE web_site = ?");
        
        for( Map<String,Object> site : sites ) {
            ps.setString(1, (String)site.get("mainAddress"));
            ps.setInt(2, ((Integer)site.get("port")).intValue());
            ps.setInt(3, ((Integer)site.get("sslPort")).intValue());
            // A null entry becomes a BIGINT NULL parameter, which keeps the column empty rather
            // than setting it to 0.
            Number num = (Number)site.get("loginPage");
            
            if( num == null ) {
                ps.setNull(4, Types.BIGINT);
            }
            else {
                ps.setLong(4, num.longValue());
            }
            num = (Number)site.get("passwordPage");
            if( num == null ) {
                ps.setNull(5, Types.BIGINT);
            }
            else {
                ps.setLong(5, num.longValue());
            }
            ps.setLong(6, ((Long)site.get("webSiteId")).longValue());
            ps.executeUpdate();
            ps.clearParameters();
        }
        ps.close();
        // point web addresses at the owning application instead of the old web site
        // application ids are written negated so a later web site id cannot match a repointed row
        ps = conn.prepareStatement("UPDATE web_address SET application = ? WHERE application = ?");
        
        // Worked example: web site 1 belongs to application 2 and web site 2 to application 5.
        // Rows holding 1 become -2 and rows holding 2 become -5, and with positive web site ids no
        // negative value can match a later entry, so HashMap iteration order does not matter.
        // Written as positive values, rows turned from 1 into 2 could then be caught by the entry
        // for web site 2 and end up at 5.
        for( Map.Entry<Long,Long> entry : map.entrySet() ) {
            long wsid = entry.getKey().longValue();
            long aid = entry.getValue().longValue();
            
            ps.setLong(1, -aid);
            ps.setLong(2, wsid);
            ps.executeUpdate();
            ps.clearParameters();
        }
        ps.close();
        // Flipping every negative value back finishes the repointing: -2 and -5 become 2 and 5.
        stmt.executeUpdate("UPDATE web_address SET application = -application WHERE application < 0");
        // SQL Server will not drop a column that an index still uses, so the web_site index is
        // dropped first.
        stmt.executeUpdate("DROP INDEX web_site ON application");
        stmt.executeUpdate("ALTER TABLE application DROP COLUMN web_site");
        stmt.executeUpdate("ALTER TABLE application DROP COLUMN url");
        stmt.executeUpdate("DROP TABLE web_site");
        } finally { stmt.close(); }
    }
    
    @Override
    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        ArrayList<Map<String,Object>> sites = new ArrayList<Map<String,Object>>();
        HashMap<Long,Long> map = new HashMap<Long, Long>();

        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {
        
        stmt.executeUpdate("ALTER TABLE `application` ADD `login_page` BIGINT");
        stmt.executeUpdate("ALTER TABLE `application` ADD `password_page` BIGINT");
        stmt.executeUpdate("ALTER TABLE `application` ADD `main_address` VARCHAR(255) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `application` ADD `port` INT NOT NULL DEFAULT 80");
        stmt.executeUpdate("ALTER TABLE `application` ADD `ssl_port` INT NOT NULL DEFAULT 443");
        // CHANGE renames web_site_id to application and sets its type in one statement, before any
        // repointing.
        stmt.executeUpdate("ALTER TABLE `web_address` CHANGE `web_site_id` `application` BIGINT NOT NULL");
        
        // As in the SQL Server method, all rows are collected before the next query reuses the
        // Statement.
        ResultSet rs = stmt.executeQuery("SELECT `main_address`, `port`, `ssl_port`, `web_site_id`, `login_page`, `password_page` FROM `web_site`");
        
        while( rs.next() ) {
            HashMap<String,Object> addr = new HashMap<String, Object>();
            
            addr.put("mainAddress", rs.getString(1));
            addr.put("port", rs.getInt(2));
            addr.put("sslPort", rs.getInt(3));
            addr.put("webSiteId", rs.getLong(4));
            addr.put("loginPage", rs.getLong(5));
            if( rs.wasNull() ) {
                addr.put("loginPage", null);
            }
            addr.put("passwordPage", rs.getLong(6));
            if( rs.wasNull() ) {
                addr.put("passwordPage", null);
            }
            sites.add(addr);
        }
        // old web site id -> application id
        rs = stmt.executeQuery("SELECT `web_site`, `application_id` FROM `application`");
        
        while( rs.next() ) {
            map.put(rs.getLong(1), rs.getLong(2));
        }
        PreparedStatement ps = conn.prepareStatement("UPDATE `application` SET `main_address` = ?, `port` = ?, `ssl_port` = ?, `login_page` = ?, `password_page` = ? WHERE `web_site` = ?");
        
        for( Map<String,Object> site : sites ) {
            ps.setString(1, (String)site.get("mainAddress"));
            ps.setInt(2, ((Integer)site.get("port")).intValue());
            ps.setInt(3, ((Integer)site.get("sslPort")).intValue());
            Number num = (Number)site.get("loginPage");
            if( num == null ) {
                ps.setNull(4, Types.BIGINT);
            }
            else {
                ps.setLong(4, num.longValue());
            }
            num = (Number)site.get("passwordPage");
            if( num == null ) {
                ps.setNull(5, Types.BIGINT);
            }
            else {
                ps.setLong(5, num.longValue());
            }
            ps.setLong(6, ((Long)site.get("webSiteId")).longValue());
            ps.executeUpdate();
            ps.clearParameters();
        }
        ps.close();
        // point web addresses at the owning application instead of the old web site
        // application ids are written negated so a later web site id cannot match a repointed row
        ps = conn.prepareStatement("UPDATE `web_address` SET `application` = ? WHERE `application` = ?");
        // This is the same negate-then-flip repointing as the SQL Server method, so the HashMap's
        // iteration order cannot send a row through two mappings.
        for( Map.Entry<Long,Long> entry : map.entrySet() ) {
            long wsid = entry.getKey().longValue();
            long aid = entry.getValue().longValue();
            
            ps.setLong(1, -aid);
            ps.setLong(2, wsid);
            ps.executeUpdate();
            ps.clearParameters();
        }
        ps.close();
        stmt.executeUpdate("UPDATE `web_address` SET `application` = -`application` WHERE `application` < 0");
        // MySQL removes the column from its indexes itself, so no separate index drop comes before
        // this.
        stmt.executeUpdate("ALTER TABLE `application` DROP `web_site`");
        stmt.executeUpdate("ALTER TABLE `application` DROP `url`");
        stmt.executeUpdate("DROP TABLE `web_site`");
        } finally { stmt.close(); }
    }

    @Override
    public void postConvert() {
    }
}
