/*
 * A checked exception for installation failures that carries only a message string and no cause.
 */
package com.velsanor.cms.install;

/**
 * Signals an error during installation.
 */
public class InstallationException extends Exception {
    private static final long serialVersionUID = 6876468641565924728L;

    public InstallationException(String msg) {
        super(msg);
    }
}
