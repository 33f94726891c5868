/*
 * Abstract description of one upgrade step: a four-part major.minor.subminor.build version, its
 * release notes, the work to run, and a link to the step before it through getPreviousUpgrade.
 * isNewer decides whether this step still applies to an installed version string, and toString
 * prints the version in the same dotted form that string uses.
 */
package com.velsanor.cms.upgrade;

import java.util.Collection;

public abstract class Upgrade {
    public abstract int                getMajorVersion();
    public abstract int                getMinorVersion();
    public abstract int                getSubminorVersion();
    public abstract Collection<String> getReleaseNotes();
    public abstract int                getBuildVersion();
    public abstract void               upgrade() throws Exception;
    public abstract String             getUI();
    public abstract Upgrade            getPreviousUpgrade();
    
    public final boolean isNewer(String v) {
        String[] parts = v.split("\\.");
        
        if( parts == null ) {
            return true;
        }
        int x;
        
        if( parts.length == 0 ) {
            x = Integer.parseInt(v);
        }
        else {
            x = Integer.parseInt(parts[0]);
        }
        if( x > getMajorVersion() ) {
            return false;
        }
        else if( x < getMajorVersion() ) {
            return true;
        }
        if( parts.length < 2 ) {
            if( getMinorVersion() == 0 && getSubminorVersion() == 0 && getBuildVersion() == 0 ) {
                return false;
            }
            return true;
        }
        x = Integer.parseInt(parts[1]);
        if( x > getMinorVersion() ) {
            return false;
        }
        else if( x < getMinorVersion() ) {
            return true;
        }
        if( parts.length < 3 ) {
            if( getSubminorVersion() == 0 && getBuildVersion() == 0 ) {
                return false;
            }
            return true;
        }
        x = Integer.parseInt(parts[2]);
        if( x > getSubminorVersion() ) {
            return false;
        }
        else if( x < getSubminorVersion() ) {
            return true;
        }
        if( parts.length < 4 ) {
            if( getBuildVersion() == 0 ) {
                return false;
            }
            return true;
        }
        x = Integer.parseInt(parts[3]);
        return getBuildVersion() > x;
    }
    
    public String toString() {
        return (getMajorVersion() + "." + getMinorVersion() + "." + getSubminorVersion() + "." + getBuildVersion());
    }
}
