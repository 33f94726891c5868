/*
 * Stores an uploaded file's bytes as a new media_content row for one version. run streams the File
 * under "content" into the first placeholder, using "size" as the length to read, binds
 * "versionId" second, and requires exactly one inserted row.
 */
package com.velsanor.cms.media.dao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class CreateContent extends Execution {
    private String sql = null;

    public CreateContent() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer buf = new StringBuffer();

            buf.append("INSERT INTO ");
            buf.append(getIdentifier("media_content"));
            buf.append(" ( ");
            buf.append(getIdentifier("content"));
            buf.append(", ");
            buf.append(getIdentifier("version_id"));
            buf.append(" ) VALUES ( ?, ? )");
            sql = buf.toString();
        }
        return sql;
    }

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        Number size = (Number)params.get("size");
        File file = (File)params.get("content");
        FileInputStream in;

        // A missing file becomes a PersistenceException that names only the file, not its path.
        try  {
            in = new FileInputStream(file);
            statement.setBinaryStream(1, in, size.intValue());
        }
        catch( FileNotFoundException e ) {
            throw new PersistenceException("Lost the temporary file: " + file.getName());
        }
        // The stream stays open through executeUpdate, because JDBC reads a bound stream when the
        // statement runs. The finally then closes it whether the insert succeeds or fails,
        // ignoring close errors.
        try {
        Number num = (Number)params.get("versionId");

        statement.setLong(2, num.longValue());
        // Any row count other than one is treated as a failure.
        if( statement.executeUpdate() != 1 ) {
            throw new PersistenceException("Invalid row count for update.");
        }
        return params;
        }
        finally {
            try { in.close(); } catch( IOException ignore ) { }
        }
    }
}
