/*
 * Carries per-call service state (application, credentials, foreign application) and answers the
 * validity check that services run first.
 */
package com.velsanor.cms.svc;

import java.io.Serializable;

public class ServiceContext implements Serializable {
    private Number application = null;
    private String credentials = null;
    private Number foreignApplication = null;

    public boolean isValid() {
        return true;
    }

    public void setValid(boolean b) {

    }
}
