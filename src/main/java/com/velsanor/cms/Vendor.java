package com.velsanor.cms;

import java.io.Serializable;

/**
 * A vendor provides stuff to Simplicis. Hence, the vendor is the original source of that stuff.
 */
public interface Vendor extends Serializable {
    /**
     * Integer prefix supplied by the vendor; no range is fixed here.
     */
    public int getPrefix();
}
