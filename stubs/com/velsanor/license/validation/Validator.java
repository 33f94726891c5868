// Stand-in for com.velsanor.license.validation.Validator from the unshipped Velsanor licensing library.
package com.velsanor.license.validation;

import com.velsanor.license.InvalidLicenseException;
import com.velsanor.license.License;

/**
 * The license check of this build. No validator ships with it, so no key is ever accepted.
 */
public final class Validator {
    private Validator() { }

    /**
     * Refuses every key, whatever its value.
     * @param key the license key (may be null)
     * @return never returns
     * @throws InvalidLicenseException always
     */
    static public License validateLicense(String key) throws InvalidLicenseException {
        if( key == null || key.trim().length() < 1 ) {
            throw new InvalidLicenseException("No license key.");
        }
        throw new InvalidLicenseException("License keys cannot be validated in this build.");
    }
}
