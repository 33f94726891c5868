package com.velsanor.cms.site;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import com.mysql.cj.jdbc.MysqlDataSource;

/**
 * The two JNDI names the CMS looks up in the site (see jetty-env.xml), bound to the site's database,
 * so that the CMS' own classes run in the test JVM: install with {@link #install()}.
 */
public class Naming implements InitialContextFactory {
    static private Map<String,Object> names;

    static public synchronized void install() {
        if( names == null ) {
            MysqlDataSource ds = new MysqlDataSource();

            ds.setUrl("jdbc:mysql://127.0.0.1:3306/" + System.getProperty("simplicis.db", "simplicis") + "?characterEncoding=UTF-8");
            ds.setUser("simplicis");
            ds.setPassword("simplicis");
            names = Map.of("java:comp/env/jdbc/simplicis", ds, "java:comp/env/velsanor/cms/DSN", "java:comp/env/jdbc/simplicis");
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
        }
    }

    @Override
    public Context getInitialContext(Hashtable<?,?> env) {
        return (Context)Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
                (p, m, args) -> m.getName().equals("lookup") ? names.get(args[0].toString()) : null);
    }
}
