// Stand-in for com.velsanor.license.License from the unshipped Velsanor licensing library.
package com.velsanor.license;

/**
 * A validated license. Nothing in this stand-in builds one: Validator refuses every key.
 */
public interface License {
    public long getExpiration();

    public LicenseType getLicenseType();

    public int getMajorVersionId();

    public int getMinorVersionId();

    public String getProduct();
}
