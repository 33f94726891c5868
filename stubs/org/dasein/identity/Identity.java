// Stand-in for org.dasein.identity.Identity from the unshipped dasein identity library.
package org.dasein.identity;

import java.io.Serializable;
import java.util.Locale;

/**
 * The personal details of a principal.
 */
public class Identity implements Serializable {
    private static final long serialVersionUID = 5262093484367251790L;

    private String company    = null;
    private String email      = null;
    private String firstName  = null;
    private String lastName   = null;
    private Locale locale     = null;
    private String middleName = null;
    private String position   = null;
    private String suffix     = null;
    private String title      = null;
    private String webSite    = null;

    public Identity() { }

    public String getCompany() {
        return company;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getWebSite() {
        return webSite;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    /**
     * @return the first and last names that are set, separated by a space ("" when neither is)
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();

        if( firstName != null ) {
            str.append(firstName);
        }
        if( lastName != null ) {
            if( str.length() > 0 ) {
                str.append(" ");
            }
            str.append(lastName);
        }
        return str.toString();
    }
}
