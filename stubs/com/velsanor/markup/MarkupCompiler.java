/*
 * Stand-in for the Velsanor markup library, which no registry serves: a converter from one markup
 * type into another.
 */
package com.velsanor.markup;

import com.velsanor.cms.Application;
import com.velsanor.cms.Content;
import com.velsanor.cms.Page;
import com.velsanor.cms.client.CMS;

import java.io.IOException;

/**
 * Compiles <code>src</code> (null counts as empty) into <code>out</code>. <code>embedded</code>: the
 * output goes inside an existing block, so a single paragraph gets no wrapper. <code>linksNew</code>:
 * external links open in a new window. <code>linksTagged</code>: external links are followed by their host.
 */
public interface MarkupCompiler {
    /**
     * Compiles for a live request: application, page and theme come from <code>cms</code>.
     * @throws IOException the theme or the tag handler list could not be loaded
     */
    void compile(CMS cms, String src, StringBuffer out, Content content, boolean embedded, boolean linksNew, boolean linksTagged) throws IOException;

    /**
     * Compiles outside a request (cached files, messages): with no CMS context and no theme, handlers
     * emit JSP tags that resolve them when the page is served.
     * @throws IOException the tag handler list could not be loaded
     */
    void compile(Application app, String src, StringBuffer out, Page page, Content content, boolean embedded, boolean linksNew, boolean linksTagged) throws IOException;
}
