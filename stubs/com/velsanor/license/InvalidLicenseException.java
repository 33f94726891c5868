// Stand-in for com.velsanor.license.InvalidLicenseException from the unshipped Velsanor licensing library.
package com.velsanor.license;

/**
 * Signals a license key that did not validate.
 */
public class InvalidLicenseException extends Exception {
    private static final long serialVersionUID = -3705521816283342706L;

    public InvalidLicenseException(String msg) {
        super(msg);
    }
}
