package com.velsanor.cms.client.taglib;

import org.dasein.net.jsp.ELParser;

/**
 * A tag attribute given either literally or as an expression of the form <code>${var.prop}</code>,
 * resolved against the page context when the tag runs.
 */
public class TaglibAttribute extends ELParser {
    public TaglibAttribute(String expr) {
        super(expr);
    }
}
