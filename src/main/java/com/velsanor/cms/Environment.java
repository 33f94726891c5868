package com.velsanor.cms;

import java.io.Serializable;

/**
 * Implementations must be serializable; each supplies a name, a numeric prefix and a vendor.
 */
public interface Environment extends Serializable {
    /**
     *
     * @return name of the environment
     */
    public String getName();

    /**
     *
     * @return prefix for the environment
     */
    public int getPrefix();

    /**
     *
     * @return vendor of the environment
     */
    public Vendor getVendor();
}
