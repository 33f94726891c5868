/*
 * When an HTTP session ends, logs the authenticated visitor out through SecurityFactory unless the
 * visitor's rememberMe preference is true. Session creation is ignored, and directory errors are
 * logged as warnings.
 */
package com.velsanor.cms.security;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.usage.Preferences;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class SecuritySessionListener implements HttpSessionListener {
	static private final Logger logger = Logger.getLogger(SecuritySessionListener.class);
	
	public void sessionCreated(HttpSessionEvent event) {
		// ignore
	}
	
	public void sessionDestroyed(HttpSessionEvent event) {
		CMS cms = (CMS)event.getSession().getAttribute("com.velsanor.cms.cms");
		
		try {
			if( cms != null && cms.getVisitor() != null && cms.getVisitor().isAuthenticated() ) {
				Preferences prefs = cms.getVisitor().getPreferences();
				boolean logout = true;
				
				if( prefs != null ) {
					String rememberMe = prefs.getPreference("rememberMe");
					
					// Boolean.valueOf accepts only "true", ignoring case, so any other value still
					// leads to logout.
					if( rememberMe != null && Boolean.valueOf(rememberMe) ) {
						logout = false;
					}
				}
				if( logout ) {
                    SecurityFactory.getInstance().logout(cms.getVisitor().getPrincipal());
				}
			}
		}
		catch( DirectoryException e ) {
		    logger.warn(e.getMessage(), e);
		}
	}
}
