/*
 * Removes either a whole stylesheet or a single version of it, depending on which id the form
 * carries. When "contentId" is present, the stylesheet is found by content id and dropped with
 * remove. When it is absent, "versionId" finds the stylesheet through getStylesheetByVersionId and
 * only that version is dropped with removeVersion. validateAll follows the same branching and
 * records which field failed, and getAction reports DELETE for the access check.
 */
package com.velsanor.cms.style.action;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.style.Stylesheet;
import com.velsanor.cms.style.StylesheetFactory;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class RemoveStylesheet extends GenericAction {
  public RemoveStylesheet() { super("contentId", Stylesheet.class); }

  @Override
  public Action getAction(CMS cms) { return Action.DELETE; }

  /**
   * contentId takes priority, and versionId is read only when contentId is absent. Example: a form
   * with versionId 42 and no contentId resolves through getStylesheetByVersionId(42). Storage
   * errors are printed and yield null.
   */
  @SuppressWarnings("deprecation")
  private Stylesheet getStylesheet(Map<String, Object> state) {
    Number id = (Number)state.get("contentId");
    
    try {
      if( id == null ) {
        id = (Number)state.get("versionId");
        return StylesheetFactory.getInstance().getStylesheetByVersionId(id.longValue());
      }
      else {
        return StylesheetFactory.getInstance().getStylesheet(id.longValue());
      }
    }
    catch( PersistenceException e ) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  public Resource getResource(CMS cms) {
    return getStylesheet(cms.getUserForm().getData());
  }
  
  @Override
  public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp)
      throws PersistenceException {
    Transaction xaction = Transaction.getInstance();
    
    try { 
      
      Map<String, Object> state = cms.getUserForm().getData();
      Number id = (Number)state.get("contentId");
      Number ts = (Number)state.get("timestamp");

      Stylesheet style = getStylesheet(state);
      
      // This is the same null test on contentId that chose the lookup in getStylesheet, so a
      // stylesheet found by version id is paired with removeVersion and one found by content id
      // with remove.
      if( id == null ) {
        style.removeVersion(xaction, cms.getVisitor().getPrincipal(), ts.longValue());
      }
      else {
        style.remove(xaction, cms.getVisitor().getPrincipal(), ts.longValue());
      }
      xaction.commit();
    }
    finally {
      xaction.rollback();
    }
  }
  
  @Override
  public void validateAll(CMS cms) throws ValidationException {
    ValidationException exception = new ValidationException();
    Map<String, Object> state = cms.getUserForm().getData();
    
    Number id = (Number)state.get("contentId");
    
    // Errors are collected before anything is thrown. The message goes to contentId when neither
    // id is given, and to versionId when the version lookup finds nothing.
    if( id == null ) {
      id = (Number)state.get("versionId");  
      
      if( id == null ) {
        exception.addFormError("contentId", "You must specify a stylesheet or version idetifier.");
      }
      else {
        Stylesheet style = getStylesheet(state);
        
        if( style == null ) {
          exception.addFormError("versionId", "No stylesheet matches version: " + id);
        }
      }
    }
    else {
      Stylesheet style = getStylesheet(state);
      
      if( style == null ) {
        exception.addFormError("contentId", "No such stylesheet: " + id);
      }
    }
    
    if( exception.hasErrors() ) {
      throw exception;
    }
  }
}
