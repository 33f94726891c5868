/*
 * Declares a pair of callbacks, start and end, with no arguments or results.
 */
package com.velsanor.cms.events;

public interface Startup {
    public void start();
    public void end();
}
