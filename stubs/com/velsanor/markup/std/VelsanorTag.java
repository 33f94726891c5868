/*
 * Stand-in for the Velsanor markup library, which no registry serves: the handler of one or more
 * bracket tags in Simplicis markup.
 */
package com.velsanor.markup.std;

/**
 * Handlers are listed in the classpath resource <code>/velsanor/markup.tags</code> and need a public
 * no-arg constructor.
 */
public interface VelsanorTag {
    /** Writes the opening output; writing nothing means <code>end()</code> is skipped. */
    void start(StringBuffer compiled, VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state);

    /** Writes the closing output of a container tag. */
    void end(StringBuffer compiled, VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state);

    /** @return the tag names this handler serves, or null while it serves none */
    String[] getSupportedTags();

    /** @return true when the tag has no body and no closing tag */
    boolean isEmpty(VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state);

    /** Reloads whatever the supported names depend on. */
    void rebuild();
}
