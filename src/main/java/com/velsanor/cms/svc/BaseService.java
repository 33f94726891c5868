/*
 * Gives service classes one shared check that rejects an invalid service context by throwing.
 */
package com.velsanor.cms.svc;

public class BaseService {

    protected void validate(ServiceContext ctx) throws SimplicisServiceException {
        if( !ctx.isValid() ) {
            throw new SimplicisServiceException("Invalid service context.");
        }
    }
}
