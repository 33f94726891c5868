/*
 * Loads the Media objects that belong to one media group by extending the base Loader query with a
 * join against media_version.
 */
package com.velsanor.cms.media.dao;

import com.velsanor.cms.media.Media;

import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.jdbc.Loader;

/**
 * Finds the media assets in the specified media group.
 */
public class FindMediaAssetsByGroup extends Loader {
    private String sql = null;

    public FindMediaAssetsByGroup() {
        setTarget(Media.class);
    }

    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer buf = new StringBuffer();

            buf.append(super.getStatement());
            buf.append(", ");
            buf.append(getIdentifier("media_version"));
            buf.append(" WHERE ");
            buf.append(getIdentifier("media_version", "version_id"));
            buf.append(" = ");
            buf.append(getIdentifier("media", "version_id"));
            buf.append(" AND ");
            buf.append(getIdentifier("media", "media_group"));
            buf.append(" = ?");
            sql = buf.toString();
        }
        return sql;
    }

    @Override
    public void prepare(Map<String, Object> parameters) throws SQLException {
        // The "mediaGroup" parameter must be present; its value binds the only placeholder.
        Number mgid = (Number)parameters.get("mediaGroup");

        statement.setLong(1, mgid.longValue());
    }
}
