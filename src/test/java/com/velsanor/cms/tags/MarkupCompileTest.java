package com.velsanor.cms.tags;

import com.velsanor.markup.MarkupCompiler;
import com.velsanor.markup.MarkupFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Compiles Simplicis markup the way the CMS does (MarkupFactory, text/simplicis to text/html, outside a
 * request), with the tag handlers listed in /velsanor/markup.tags.
 */
public class MarkupCompileTest {

    @Test
    public void compilesParagraphsListsAndTags() throws Exception {
        MarkupCompiler compiler = MarkupFactory.getCompiler("text/simplicis", "text/html");
        StringBuffer out = new StringBuffer();

        compiler.compile(null, "Say [b]hi[/b] & 1 < 2\r\n\r\nNext\r\n* one\r\n*\r\n* two [i]x", out, null, null, false, false, false);
        assertEquals("<p>Say <b>hi</b> &amp; 1 &lt; 2</p>\r\n<p>Next</p>\r\n"
                + "<ul>\r\n<li>one</li>\r\n<li></li>\r\n<li>two <i>x</i></li>\r\n</ul>\r\n", out.toString());

        // handled by YoutubeTag; embedded, so the single paragraph gets no <p>
        out = new StringBuffer();
        compiler.compile(null, "[youtube=abc123]", out, null, null, true, false, false);
        String html = out.toString();

        assertTrue(html, html.startsWith("<object "));
        assertTrue(html, html.contains("<embed src=\"http://www.youtube.com/v/abc123\""));
        assertTrue(html, html.endsWith("</object>"));
    }
}
