/*
 * Tests the cms tag library by writing small JSPs into target/simplicis, the webapp the site
 * serves, and fetching them with the administrator session from MediaIT.admin. Each page starts
 * with PREAMBLE and wraps every tag's output in square brackets, so the checks can match exact
 * text between the brackets, and empty output shows as []. render writes the page, requests it and
 * requires status 200. write alone is used for a page that is reached only by a forward. Every
 * test writes under a file name of its own, so no test's page replaces another's.
 */
package com.velsanor.cms.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The tag library, used in JSPs written into the exploded webapp with the preamble the page
 * compiler writes, signed in as admin, on the seeded data (page 1 home and page 106 password have
 * no long title; home has no content element).
 */
public class TagsIT {
    /**
     * Reproduces the page compiler's header: the content type, the cms taglib, the JSTL core and
     * fmt libraries, and then cms:init ahead of any body.
     */
    static private final String PREAMBLE = "<%@ page contentType=\"text/html;  charset=UTF-8\" %>"
            + "<%@ taglib uri=\"http://cms.example/taglibs/simplicis\" prefix=\"cms\" %><%@ taglib uri=\"http://java.sun.com/jstl/core\" prefix=\"c\" %>"
            + "<%@ taglib uri=\"http://java.sun.com/jstl/fmt\" prefix=\"fmt\" %><cms:init/>";

    /**
     * The field initializer can throw a checked exception, and Java then requires every
     * constructor to declare it, which is why the empty constructor throws Exception.
     */
    private final Site site = MediaIT.admin();

    public TagsIT() throws Exception { }

    /**
     * Writes /tags/name.jsp and gets it with the query; the answer must be a page.
     */
    private String render(String name, String query, String body) throws Exception {
        // Files.writeString replaces any earlier file of the same name, so a rerun serves the
        // current body.
        write("/tags/" + name + ".jsp", PREAMBLE + body);
        HttpResponse<String> resp = site.get("/tags/" + name + ".jsp" + query);

        // A JSP that fails to compile or answers with a redirect fails the test here, before any
        // text check.
        assertEquals(200, resp.statusCode());
        return resp.body();
    }

    static private void write(String path, String text) throws Exception {
        // The path is relative to the working directory; target/simplicis is the webapp root, so a
        // file written as /tags/x.jsp is served at /tags/x.jsp.
        Path p = Path.of("target/simplicis" + path);

        // Creates /tags or /page/tags on first use and does nothing when they already exist.
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    @Test
    public void formWritesItsBody() throws Exception {
        // The check looks for [inside] exactly, so nothing may be written between either bracket
        // and the form's body.
        assertTrue(render("form", "", "[<cms:action name=\"login\" var=\"act\"/><cms:form action=\"${act}\">inside</cms:form>]").contains("[inside]"));
    }

    @Test
    public void groupAndPrincipalPublishOneOrMany() throws Exception {
        String out = render("group", "", "[<cms:group groupId=\"admin\" var=\"g\"/><c:out value=\"${g.name}\"/>]"
                + "[<cms:application applicationId=\"1\" var=\"app\"/><cms:principal application=\"${app}\" var=\"ps\" varCount=\"n\"/><c:out value=\"${n > 0}\"/>]");

        // The group admin must print as Admin admin, and application 1 must have a principal count
        // above zero.
        assertTrue(out, out.contains("[Admin admin][true]"));
    }

    @Test
    public void principalDataFindsTheActionItValidatesWith() throws Exception {
        // a value the visitor sent wins over the stored one
        assertTrue(render("edited", "?firstName=Edited", "[<cms:principalData nickname=\"admin\" var=\"pd\"/><c:out value=\"${pd.firstName}\"/>]").contains("[Edited]"));
        // With no request value, the stored nickname admin is read.
        assertTrue(render("principal", "", "[<cms:principalData nickname=\"admin\" var=\"pd\"/><c:out value=\"${pd.nickname}\"/>]").contains("[admin]"));
    }

    @Test
    public void mediaWithAPendingVersionStaysListed() throws Exception {
        // an application of its own, a copy of the console, that requires approvals once the first version is in
        String[] app = { "name", "ap-Pennants", "title", "Pennants", "description", "Pennants", "mainAddress", "pennants.localhost" };

        // Copies the console skeleton using the name, title, description and mainAddress pairs
        // from app, passed one by one.
        site.post("/servlet/save_application", "skeleton", "1100000000000001", app[0], app[1], app[2], app[3], app[4], app[5], app[6], app[7]);
        String aid = MediaIT.query("SELECT application_id FROM application WHERE name = 'ap-Pennants'");
        site.post("/servlet/save_media_group", "name", "PennantGroup", "application", aid, "mediaType", "IMAGE", "description", "p");
        String group = MediaIT.query("SELECT media_group_id FROM media_group WHERE name = 'PennantGroup'");
        // The first upload is made before approvals are required, so it becomes the ACTIVE
        // version.
        MediaIT.multipart(site, "/servlet/save_media", "pennant.png", "name", "Pennant", "application", aid, "mediaGroup", group, "description", "first", "content", MediaIT.PNG);
        // Saves the same application again with requireApprovals turned on, through a field named
        // after its id, for example md_application_42_requireApprovals for id 42.
        site.post("/servlet/save_application", "applicationId", aid, app[0], app[1], app[2], app[3], app[4], app[5], app[6], app[7], "md_application_" + aid + "_requireApprovals", "true");
        // A second version sent with no file name now needs approval, so it is stored as PENDING.
        MediaIT.multipart(site, "/servlet/save_media", null, "contentId", MediaIT.query("SELECT content_id FROM media WHERE key_name = 'pennant'"), "application", aid,
                "name", "Pennant", "mediaGroup", group, "description", "second");
        // Versions are ordered by version_number: the first must be ACTIVE and the second PENDING.
        assertEquals("ACTIVE,PENDING", MediaIT.query("SELECT GROUP_CONCAT(state ORDER BY version_number) FROM media WHERE key_name = 'pennant'"));
        // The media tag must still list Pennant even though its newest version is pending.
        assertTrue(render("media", "", "[<cms:media type=\"image\" var=\"ms\"/><c:forEach items=\"${ms}\" var=\"m\"><c:out value=\"${m.name}\"/>,</c:forEach>]").contains("Pennant,"));
    }

    @Test
    public void pagesWithoutLongTitleOrContentAreShown() throws Exception {
        // Page 106 has no long title, so [] is expected; the home link's title attribute is empty
        // because home has no long title either.
        String out = render("page", "", "[<cms:pageData pageId=\"106\" var=\"d\"/><c:out value=\"${d.longTitle}\"/>][<cms:htmlLink name=\"home\">h</cms:htmlLink>]");

        assertTrue(out, out.contains("[][<a href=\"/page/1/home.jsp\" title=\"\">h</a>]"));
        // a new page under home, which has no content element, takes the default content type
        assertTrue(render("newPage", "?parent=1", "[<cms:pageData var=\"d\"/><c:out value=\"${d.ctype}\"/>]").contains("[100]"));
        // trail and randomImage read the page requested, here home
        write("/page/tags/home.jsp", PREAMBLE + "[<cms:trail trailParent=\"${cms.page}\"/>][<cms:randomImage base=\"banner\"/>]");
        // The forward makes /page/tags/home.jsp the requested page, so trail and randomImage see
        // home: the trail must link Home and then print it, and randomImage with base banner must
        // write nothing.
        out = render("current", "", "<jsp:forward page=\"/page/tags/home.jsp\"/>");
        assertTrue(out, out.contains("[<a href=\"/page/1/home.jsp\" title=\"\">Home</a> >> Home][]"));
    }

    @Test
    public void dataReadsThroughTheFactory() throws Exception {
        // Page 106 is read through PageFactory, with its id taken from the pid parameter; its name
        // must be password.
        String out = render("data", "?pid=106", "[<cms:action name=\"save_page\" var=\"a\"/><cms:data action=\"${a}\" factory=\"com.velsanor.cms.PageFactory\" idField=\"pid\" var=\"d\"/><c:out value=\"${d.name}\"/>]");

        assertTrue(out, out.contains("[password]"));
    }

    @Test
    public void templateWithoutFilterListsAll() throws Exception {
        // With no filter, n counts every template, so one seeded template is enough to make n > 0
        // true.
        assertTrue(render("template", "", "[<cms:template var=\"t\" varCount=\"n\"/><c:out value=\"${n > 0}\"/>]").contains("[true]"));
    }

    @Test
    public void pooledHandlersStartAfresh() throws Exception {
        // Each tag is used twice in a row, so any state that a pooled handler kept from its first
        // use would show up in its second output. ${nothing} is not set in the page, so the second
        // allowed is expected to give false and the second application 1100000000000001.
        String out = render("pooled", "", "[<cms:allowed action=\"read\" target=\"com.velsanor.cms.Page\" var=\"ok\"/><c:out value=\"${ok}\"/>"
                + "|<cms:allowed action=\"read\" target=\"${nothing}\" var=\"ok\"/><c:out value=\"${ok}\"/>]"
                + "[<cms:application applicationId=\"1\" var=\"a\"/><c:out value=\"${a.applicationId}\"/>"
                + "|<cms:application applicationId=\"${nothing}\" var=\"a\"/><c:out value=\"${a.applicationId}\"/>]"
                + "[<cms:appChoice url=\"/x\"/>|<cms:appChoice url=\"/x\"/>]"
                + "[<c:forEach var=\"s\" items=\"1,106\"><c:set var=\"pid\" value=\"${s + 0}\"/><cms:htmlLink link=\"pid\">l</cms:htmlLink></c:forEach>]"
                + "[<cms:htmlLink name=\"nosuch\">x</cms:htmlLink>|<cms:htmlLink name=\"home\">y</cms:htmlLink>]");

        assertTrue(out, out.contains("[true|false][1|1100000000000001]"));
        // appChoice must write no appForm in either of its two uses.
        assertFalse(out, out.contains("appForm"));
        // The forEach turns 1 and 106 into numbers and links each one through pid, so the links
        // must go to home and then to password.
        assertTrue(out, out.contains("[<a href=\"/page/1/home.jsp\" title=\"\">l</a><a href=\"/page/1/password.jsp\" title=\"\">l</a>]"));
        // An unknown name writes only its body x, and the following link must still resolve to
        // home.
        assertTrue(out, out.contains("[x|<a href=\"/page/1/home.jsp\" title=\"\">y</a>]"));
    }

    @Test
    public void emptyHtmlLinkWritesThePageTitle() throws Exception {
        // With no body, the link text is the page's title, Home.
        assertTrue(render("link", "", "[<cms:htmlLink name=\"home\"/>]").contains("[<a href=\"/page/1/home.jsp\" title=\"\">Home</a>]"));
    }

    @Test
    public void listNavigationPrintsNoNull() throws Exception {
        String out = render("list", "", "[<cms:listHeader field=\"name\"/>]"
                + "[<cms:group var=\"gs\"/><cms:browse source=\"${gs}\" var=\"bl\" pageSize=\"1\" browseTo=\"2\"/><cms:listNav list=\"${bl}\" previous=\"none\" url=\"/x\"/>]");

        // listHeader on name writes nothing here. The group list, browsed one entry per page at
        // page 2, must show 2 in its navigation, and null may not appear anywhere.
        assertTrue(out, out.contains("[]["));
        assertTrue(out, out.contains("&nbsp;2&nbsp;"));
        assertFalse(out, out.contains("null"));
    }

    @Test
    public void dataTakesABlankIdAsANewRecord() throws Exception {
        // An empty pid is taken as a new page, so the name prints as empty.
        String out = render("dataBlankId", "?pid=", "[<cms:action name=\"save_page\" var=\"a\"/><cms:data action=\"${a}\" factory=\"com.velsanor.cms.PageFactory\" idField=\"pid\" var=\"d\"/><c:out value=\"${d.name}\"/>]");

        assertTrue(out, out.contains("[]"));
    }

    @Test
    public void randomItemEndsWhenFewerDistinctItemsThanCount() throws Exception {
        // There is only one distinct item for a count of 2, so the result stops at one item and
        // prints [a] inside the brackets.
        String out = render("randomRepeats", "", "[<cms:randomItem items=\"a,a,a\" count=\"2\" var=\"r\"/><c:out value=\"${r}\"/>]");

        assertTrue(out, out.contains("[[a]]"));
    }

    @Test
    public void pageLinkTakesNoSiteOfAnEarlierExternalLink() throws Exception {
        // An external link is followed by a page link; the site marker that the external link gets
        // must not be carried over to the page link.
        String out = render("linkSites", "", "<c:set var=\"src\" value=\"[link=http://example.com/]a[/link] [link=home]b[/link]\"/>"
                + "<cms:compile content=\"${src}\" var=\"html\"/><c:out value=\"${html}\" escapeXml=\"false\"/>");

        assertTrue(out, out.contains("a</a> [example.com] <a href=\"/page/1/home.jsp\">b</a></p>"));
    }

    @Test
    public void pageReferencesAreTheReferringObjects() throws Exception {
        // page 1 is the home page of application 1
        String out = render("references", "", "[<cms:page pageId=\"1\" var=\"p\"/><c:forEach items=\"${p.references}\" var=\"r\"><c:out value=\"${r.class.simpleName}\"/>,</c:forEach>]");

        // The references are the objects that refer to the page, printed by simple class name, so
        // Application must be among them.
        assertTrue(out, out.contains("Application,"));
    }
}
