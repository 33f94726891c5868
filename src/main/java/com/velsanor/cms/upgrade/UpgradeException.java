/*
 * Checked exception for upgrade failures that carries only a message.
 */
package com.velsanor.cms.upgrade;

public class UpgradeException extends Exception {
    static final private long serialVersionUID = 7751529665587389917L;
    
    public UpgradeException(String msg) {
        super(msg);
    }

}
