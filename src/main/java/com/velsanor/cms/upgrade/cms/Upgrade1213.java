/*
 * Adds lookup and unique indexes to the stylesheet, page, preferences, group_profile and
 * cms_action_field tables and makes campaign.campaign_id a non-null BIGINT, with matching SQL
 * Server and MySQL statements. The generic path always throws PersistenceException and postConvert
 * does nothing.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/*
 * Creates indexes on several tables, widens the campaign id and adds a unique index on action fields.
 */
public class Upgrade1213 extends BasicUpgrade {
	
	public Upgrade1213() { }
	
	@Override 
	protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
	}

	@Override
	protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
		Connection conn = xaction.getConnection();
		Statement stmt = conn.createStatement();

		try {
		// The four stylesheet indexes cover lookups by state, by content with state or version
		// number, and by application with key_name.
		stmt.executeUpdate("CREATE INDEX [style_state_idx] ON [stylesheet] ([state])");
		stmt.executeUpdate("CREATE INDEX [style_cnt_idx] ON [stylesheet] ( [content_id], [state] )");
		stmt.executeUpdate("CREATE INDEX [style_vnum_idx] ON [stylesheet] ( [content_id], [version_number] )");
		stmt.executeUpdate("CREATE INDEX [style_app_idx] ON [stylesheet] ( [application], [key_name] )");

		stmt.executeUpdate("CREATE INDEX [page_cnt_idx] ON [page] ( [content_id], [state] )");
		stmt.executeUpdate("CREATE INDEX [idx_key_idx] ON [page] ( [index_key] )");

		// Creating a unique index fails if preferences already holds two rows with the same
		// principal_id and name, and then no later statement in this method runs.
		stmt.executeUpdate("CREATE UNIQUE INDEX [user_prefs_idx] ON [preferences] ( [principal_id], [name] )");

		stmt.executeUpdate("CREATE INDEX [gp_prof_not_idx] ON [group_profile] ( [notifications] )");
		stmt.executeUpdate("CREATE INDEX [gp_prof_adm_idx] ON [group_profile] ( [admin] )");

		// ALTER COLUMN fails if any campaign_id is NULL; SQL Server needs the full type and
		// nullability restated.
		stmt.executeUpdate("ALTER TABLE [campaign] ALTER COLUMN [campaign_id] BIGINT NOT NULL");
		
	// action fields
		stmt.executeUpdate("CREATE UNIQUE INDEX [act_idx] ON [cms_action_field] ( [action_id], [name] )");
		} finally {
			stmt.close();
		}
		
	}

	@Override
	protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
		Connection conn = xaction.getConnection();
		Statement stmt = conn.createStatement();

		try {
		stmt.executeUpdate("CREATE INDEX `style_state_idx` ON `stylesheet` ( `state` )");
		stmt.executeUpdate("CREATE INDEX `style_cnt_idx` ON `stylesheet` ( `content_id`, `state` )");
		stmt.executeUpdate("CREATE INDEX `style_vnum_idx` ON `stylesheet` ( `content_id`, `version_number` )");
		stmt.executeUpdate("CREATE INDEX `style_app_idx` ON `stylesheet` ( `application`, `key_name` )");

		stmt.executeUpdate("CREATE INDEX `page_cnt_idx` ON `page` ( `content_id`, `state` )");
                // page.index_key is the column added by the Upgrade1171 MySQL statements, so that
                // step must have run before this index can be created.
                stmt.executeUpdate("CREATE INDEX `idx_key_idx` ON `page` ( `index_key` )");

		stmt.executeUpdate("CREATE UNIQUE INDEX `user_prefs_idx` ON `preferences` ( `principal_id`, `name` )");

		stmt.executeUpdate("CREATE INDEX `gp_prof_not_idx` ON `group_profile` ( `notifications` )");
		stmt.executeUpdate("CREATE INDEX `gp_prof_adm_idx` ON `group_profile` ( `admin` )");

		// MySQL commits each DDL statement on its own, so if this MODIFY fails the indexes created
		// above remain.
		stmt.executeUpdate("ALTER TABLE `campaign` MODIFY `campaign_id` BIGINT NOT NULL");
		
	// action fields
		stmt.executeUpdate("CREATE UNIQUE INDEX `act_idx` ON `cms_action_field` ( `action_id`, `name` )");
		} finally {
			stmt.close();
		}
		
	}

	@Override
	public void postConvert() { 

	}

}
