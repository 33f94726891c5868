/*
 * Streams an export of CMS objects to an authenticated admin as a zip attachment over POST. doPost
 * first calls authorize, which logs the visitor in and caches the CMS client in the session, and
 * doPost then reads that cached client back, so the two must run in that order. A type and
 * objectId pair is resolved by getTarget to one object. An Application is exported on its own,
 * incrementally from its lastReplication property when one is stored, and that property is then
 * advanced. Any other object is passed through getValidTargets, which keeps it only if the visitor
 * may read it.
 */
package com.velsanor.cms.replication.servlet;

import com.velsanor.ad.AdFactory;
import com.velsanor.campaign.CampaignFactory;
import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.ContentFactory;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.CMSSession;
import com.velsanor.cms.client.action.ActionFactory;
import com.velsanor.cms.layout.LayoutFactory;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.replication.Exporter;
import com.velsanor.cms.replication.XMLExporter;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.auth.AuthenticationMethodException;
import com.velsanor.cms.style.StylesheetFactory;
import com.velsanor.cms.template.TemplateFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.attributes.AttributeMap;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class ExportServlet extends HttpServlet {
    private static final long serialVersionUID = -5551631190979670664L;

    /**
     * Returns false for a null password or a failed login, without touching the session. Otherwise
     * it returns whether the visitor is an admin of the current application. Persistence and
     * authentication-method errors are both rethrown as ServletException.
     */
    public boolean authorize(HttpServletRequest request, HttpServletResponse response, String nickname, String password) throws ServletException {
        CMS cms = CMSSession.getInstance(request, response);

        try {
            if( password == null ) {
                return false;
            }
            boolean v = cms.getVisitor().authenticate(request, response, nickname, password.toCharArray());
            if( !v ) {
                return v;
            }
            // doPost reads the CMS client back from this attribute and throws if it is absent, so
            // this step has to happen on success. It runs before the admin check, and an attribute
            // that is already set is left as it is.
            if( request.getSession().getAttribute("com.velsanor.cms.cms") == null ) {
                request.getSession().setAttribute("com.velsanor.cms.cms", cms);
            }
            return cms.getVisitor().isAdmin(Simplicis.getInstance().getApplication());
        }
        catch( PersistenceException e ) {
            throw new ServletException(e);
        }
        catch (AuthenticationMethodException e) {
            throw new ServletException(e);
        }
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Exporter exporter = new XMLExporter();

        // Authorization comes before any header is set or the output stream is opened, so a
        // refused caller gets a bare 403 with no body.
        if( !authorize(req, resp, req.getParameter("nickname"), req.getParameter("password")) ) {
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Headers must be set before getOutputStream and the first write, which is why they all
        // come first.
        resp.setContentType("application/zip");
        resp.setHeader("Cache-Control", "private,no-cache,no-store,must-revalidate");
        resp.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
        resp.addHeader("Cache-Control", "post-check=0, pre-check=0");
        resp.setHeader("Pragma", "no-cache");
        resp.setHeader("Content-Disposition", "attachment; filename=export.zip");

        ServletOutputStream out = resp.getOutputStream();

        try{
            ArrayList<Object> targets = new ArrayList<Object>();
            // This is the CMS client stored by authorize. It is null only when nothing was stored
            // in this session.
            CMS cms = (CMS) req.getSession().getAttribute("com.velsanor.cms.cms");

            if( cms == null ) {
                throw new ServletException("Illegal attempt to call replication servlet.");
            }
            String oid = req.getParameter("objectId");
            String t = req.getParameter("type");
            String perms = req.getParameter("permissions");
            boolean acl;


            // ACLs are included by default: a missing parameter or "true" in any case gives true,
            // and any other value, such as "no", gives false.
            if( perms == null || perms.equalsIgnoreCase("true") ) {
                acl = true;
            } else {
                acl = false;
            }

            // Both type and objectId must be non-blank. Otherwise targets stays empty and an empty
            // collection is exported. A non-numeric objectId makes Long.parseLong throw
            // NumberFormatException, which the PersistenceException handler below does not catch.
            if( t != null && t.trim().length() > 0 && oid != null && oid.trim().length() > 0 ) {
                Object ob = getTarget(t, oid);

                if( ob != null ) {
                    // Applications skip getValidTargets, flush on their own and return early, so
                    // the collection export at the end never runs for them.
                    if( ob instanceof Application) {
                        // essentially, capture the time stamp of the owner's last replication
                        // and pull the application. If there is a time stamp set the
                        // property of the application to now

                        Application app = (Application)ob;

                        System.out.println("keyset = " + app.getProperties().keySet());

                        // When lastReplication is present, only changes since that stored time are
                        // exported, and the property is moved to now. Without it, a full export
                        // runs and nothing is written back.
                        if( app.getProperties().containsKey("lastReplication") ) {
                            System.out.println("1");

                            // Every current property is copied, so the map handed to update
                            // carries all existing keys, with only lastReplication replaced.
                            Map<String, Object> attrs = new HashMap<String, Object>();
                            // The stored value must be a Number, or this cast throws
                            // ClassCastException.
                            Number timestamp = (Number)app.getProperties().get("lastReplication");
                            Transaction xaction = Transaction.getInstance();
                            Iterator iter = app.getProperties().attributes();

                            while( iter.hasNext() ) {
                                String key = (String)iter.next();

                                attrs.put(key, app.getProperties().get(key));
                            }
                            // The new stamp is taken before the export runs.
                            attrs.put("lastReplication", System.currentTimeMillis());

                            AttributeMap attrMap = new AttributeMap(attrs);
                            Map<String, Object> state = new HashMap<String, Object>();

                            state.put("properties", attrMap);

                            // The export runs before the update. If it throws, the stored
                            // lastReplication stays at its old value and the next call repeats the
                            // same range.
                            exporter.export(out, app, timestamp.longValue(), acl);
                            try {
                                System.out.println("about to save application with timestamp of " + timestamp);

                                // If update or commit throws, the finally block rolls the
                                // transaction back.
                                app.update(xaction, null, state);
                                xaction.commit();
                            }
                            finally {
                                xaction.rollback();
                            }
                        }
                        else {
                            exporter.export(out, app, acl);
                        }
                        out.flush();
                        return;
                    }
                    // A non-application target is queued here and kept only if getValidTargets
                    // lets it through. A null lookup result is simply not added.
                    targets.add(ob);
                }
            }
            exporter.export(out, getValidTargets(cms, targets), acl);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            throw new ServletException(e.getMessage());
        }
        out.flush();
    }

    /**
     * Maps a case-sensitive type name to the matching factory lookup by numeric id. For example,
     * "page" with "42" returns PageFactory's page 42. An unknown type returns null, which doPost
     * treats as nothing to export. Non-numeric ids throw NumberFormatException.
     */
    private Object getTarget(String type, String oid) throws PersistenceException {
        if( type.equals("action") ) {
            long id = Long.parseLong(oid);
            return ActionFactory.getInstance().getAction(id);
        }
        else if( type.equals("ad") ) {
            long id = Long.parseLong(oid);
            return AdFactory.getInstance().getAd(id);
        }
        else if( type.equals("adGroup") ) {
            long id = Long.parseLong(oid);
            return AdFactory.getInstance().getAdGroup(id);
        }
        else if( type.equals("application") ) {
            long id = Long.parseLong(oid);
            return ApplicationFactory.getInstance().getApplication(id);
        }
        else if( type.equals("campaign") ) {
            long id = Long.parseLong(oid);
            return CampaignFactory.getInstance().getCampaign(id);
        }
        else if( type.equals("campaignGroup") ) {
            long id = Long.parseLong(oid);
            return CampaignFactory.getInstance().getGroup(id);
        }
        else if( type.equals("category") ) {
            // The "category" type is looked up as a content type.
            long id = Long.parseLong(oid);
            return ContentFactory.getInstance().getContentType(id);
        }
        else if( type.equals("content") ) {
            long id = Long.parseLong(oid);
            return ContentFactory.getInstance().getContent(id);
        }
        else if( type.equals("layout") ) {
            long id = Long.parseLong(oid);
            return LayoutFactory.getInstance().getLayout(id);
        }
        else if( type.equals("media") ) {
            long id = Long.parseLong(oid);
            return MediaFactory.getInstance().getMedia(id);
        }
        else if( type.equals("mediaGroup") ) {
            long id = Long.parseLong(oid);
            return MediaFactory.getInstance().getMediaGroup(id);
        }
        else if( type.equals("page") ) {
            long id = Long.parseLong(oid);
            return PageFactory.getInstance().getPage(id);
        }
        else if( type.equals("style") ) {
            long id = Long.parseLong(oid);
            return StylesheetFactory.getInstance().getStylesheet(id);
        }
        else if( type.equals("template") ) {
            long id = Long.parseLong(oid);
            return TemplateFactory.getInstance().getTemplate(id);
        }
        return null;
    }

    /**
     * Builds a new list in source order. Resources are kept when the visitor is authorized to READ
     * them; any other object is kept only when the visitor is an admin of the current application.
     * An empty source gives an empty list.
     */
    private Collection<Object> getValidTargets(CMS cms, Collection<Object> src) throws PersistenceException {
        ArrayList<Object> list = new ArrayList<Object>();

        for( Object ob : src ) {
            if( ob instanceof Resource ) {
                Resource r = (Resource)ob;

                if( cms.getVisitor().authorize(Action.READ, r) ) {
                    list.add(r);
                }
            }
            else {
                if( cms.getVisitor().isAdmin(Simplicis.getInstance().getApplication()) ) {
                    list.add(ob);
                }
            }
        }
        return list;
    }
}
