/*
 * Supplies persistence executions with a data source name read from JNDI under DSN. The bound
 * value must be a String, or the cast fails.
 */
package com.velsanor.cms.dao;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dasein.persist.Execution;

public abstract class CMSExecution extends Execution {
    public static final String DSN = "java:comp/env/velsanor/cms/DSN";
    
	public String getDataSource() throws NamingException {
	    InitialContext ctx = new InitialContext();
	    
	    return (String)(ctx.lookup(DSN));
	}
}
