// Stand-in for com.velsanor.license.LicenseType from the unshipped Velsanor licensing library.
package com.velsanor.license;

public enum LicenseType {
    EVALUATION_TYPE
}
