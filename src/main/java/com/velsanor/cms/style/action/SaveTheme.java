/*
 * Creates or updates a theme and its named colors from the submitted form, choosing by whether
 * "themeId" is present. getResource gives the access check either the stored theme or, for a new
 * one, a TypeResource for the Theme class in the current application. validateAll rewrites the
 * form: the description becomes a Translator, "active" and "shared" default to false, and the
 * numbered colorName, colorId, red, green and blue fields are gathered into a "colors" list of
 * maps. execute then passes the form data to the factory's create or to the theme's update inside
 * one transaction.
 */
package com.velsanor.cms.style.action;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.SaveAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.access.TypeResource;
import com.velsanor.cms.style.Theme;
import com.velsanor.cms.style.ThemeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translator;

public class SaveTheme extends SaveAction {
  public SaveTheme() { super("themeId", Theme.class); }
  
  @Override
  public Resource getResource(CMS cms) {
    // A null themeId means a new theme, checked as a type-level resource. A lookup failure is
    // printed and yields null for the access check.
    Long id = (Long)cms.getUserForm().getData().get("themeId");
    
    try {
      if( id != null ) {  
        return ThemeFactory.getInstance().getTheme(id.longValue());
      }
      else {
        return new TypeResource(cms.getApplication(), Theme.class.getName());
      }
    } catch( PersistenceException e ) {
      e.printStackTrace();
      return null;
    }
  }
  
  @Override
  public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp)
  throws PersistenceException {
    Transaction xaction = Transaction.getInstance();
    
    try {
      Long tid = (Long)cms.getFormData().get("themeId");

      if( tid == null ) {
        ThemeFactory factory = ThemeFactory.getInstance();

        factory.create(xaction, cms.getVisitor().getPrincipal(), cms.getFormData());
      }
      else {
        Theme theme = ThemeFactory.getInstance().getTheme(tid.longValue());
          
        theme.update(xaction, cms.getVisitor().getPrincipal(), cms.getFormData());
      }
      xaction.commit();
    } finally {
      xaction.rollback();
    }
  }
  
  @SuppressWarnings("deprecation")
  @Override
  public void validateAll(CMS cms) throws ValidationException {
    ArrayList<Map<String, Object>> colors = new ArrayList<Map<String, Object>>();
    ValidationException exception = new ValidationException();
    Map<String, Object> state = cms.getUserForm().getData();
    Number aid = (Number)state.get("application");
    Boolean shared = (Boolean)state.get("shared");
    Number id = (Number)state.get("themeId");
    String nom = (String)state.get("name");
    String desc = (String)state.get("description");
    Locale loc = (Locale)state.get("language");
    Application app = ApplicationFactory.getInstance().getApplication(aid.longValue());

    if( desc == null ) {
      desc = "";
    }
    try {
      Collection<Theme> themes = ThemeFactory.getInstance().getThemes(nom);
      int i = 1;
      Theme theme;

      if( id != null ) {
        theme = ThemeFactory.getInstance().getTheme(id.longValue());
      }
      else {
        theme = null;
      }
      if( theme != null ) {
        state.put("description", theme.getDescription().newTranslator(loc, desc));
      }
      else {
        state.put("description", new Translator<String>(loc, desc));
      }
      // Defaults are added only when the key is missing, so a value already in the form, even
      // false, is kept as it is.
      if( !state.containsKey("active") ) {
        state.put("active", false);
      }
      if( !state.containsKey("shared") ) {
        state.put("shared", false);
      }
      // Only a different theme can clash, and the first clash adds one name error and stops the
      // scan. A clash happens when the theme being saved is marked shared, when the other theme is
      // shared, or when both belong to the same application. Example: an unshared theme in
      // application 3 may share a name with an unshared theme in application 7.
      for( Theme t : themes ) {
        // a new theme (no id) conflicts with any existing theme of the same name
        if( id == null || t.getThemeId() != id.longValue() ) {
          if( shared != null && shared ) {
            exception.addFormError("name", "The theme name must be unique for the web site.");
            break;
          }
          else if( t.isShared() ) {
            exception.addFormError("name", "The theme name must be unique for the web site.");
            break;
          }
          else if( t.getApplication().equals(app) ) {
            exception.addFormError("name", "The theme name must be unique for the web site.");
            break;
          }
        }
      }
      // Colors are read from fields numbered from 1 upward. The loop stops at the first colorName
      // that is missing or empty, so a gap ends the list. Example: colorName1 and colorName2 set
      // with colorName3 blank gives two colors, even if colorName4 is set.
      while( true ) {
        HashMap<String, Object> color = new HashMap<String, Object>();
        String cname = (String)state.get("colorName" + i);
        long color_id = -1;
        int r, g, b;
        String tmp;

        if( cname == null || cname.length() < 1 ) {
          break;
        }
        // A colorId that is present but not a number adds a "colors" error and ends the loop,
        // dropping that color and all later ones. An absent or empty colorId leaves -1, and then
        // no "colorId" key is stored for the color.
        tmp = (String)state.get("colorId" + i);
        if( tmp != null && tmp.length() > 0 ) {
          try {
            color_id = Long.parseLong(tmp);
          } catch( NumberFormatException e ) {
            exception.addFormError("colors", "Invalid color ID.");
            break;
          }
        }
        // A missing, empty or non-numeric channel becomes 0 without an error, and a parsed number
        // is stored as given. Example: red "abc" gives 0, while red "300" is stored as 300.
        tmp = (String)state.get("red" + i);
        if( tmp == null || tmp.length() < 1 ) {
          r = 0;
        }
        else {
          try {
            r = Integer.parseInt(tmp);
          } catch( NumberFormatException e ) {
            r = 0;
          }
        }
        tmp = (String)state.get("green" + i);
        if( tmp == null || tmp.length() < 1 ) {
          g = 0;
        }
        else {
          try {
            g = Integer.parseInt(tmp);
          } catch( NumberFormatException e ) {
            g = 0;
          }
        }
        tmp = (String)state.get("blue" + i);
        if( tmp == null || tmp.length() < 1 ) {
          b = 0;
        }
        else {
          try {
            b = Integer.parseInt(tmp);
          } catch( NumberFormatException e ) {
            b = 0;
          }
        }
        if( color_id > -1 ) {
          color.put("colorId", color_id);
        }
        color.put("name", cname);
        // Each color records the theme id as read from the form, which is null for a new theme.
        color.put("theme", id);
        color.put("red", r);
        color.put("green", g);
        color.put("blue", b);
        colors.add(color);
        i++;
      }
      // The gathered list replaces any existing "colors" entry, even when it is empty, and it is
      // stored before the collected errors are checked.
      state.put("colors", colors);
    } catch( PersistenceException e ) {
      e.printStackTrace();
      exception.addFormError("--form--", e.getMessage());
    }
    if( exception.hasErrors() ) {
      throw exception;
    }
  }
}
