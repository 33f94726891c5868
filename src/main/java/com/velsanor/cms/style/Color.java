package com.velsanor.cms.style;

import com.velsanor.cms.Simplicis;

import java.io.Serializable;

import org.dasein.persist.PersistenceException;
import org.dasein.util.CachedItem;

/**
 * A named color defined within the scope of a theme.
 * 
 */
public class Color implements CachedItem, Serializable {
	private static final long serialVersionUID = 8554058187414950171L;
	
	public static final String BLUE     = "blue";
    public static final String COLOR_ID = "colorId";
    public static final String GREEN    = "green";
    public static final String NAME     = "name";
    public static final String RED      = "red";
    public static final String THEME    = "theme";

	/**
	 * These fields stay null until populated. The int and long getters unbox them, so calling one
	 * before then throws NullPointerException.
	 */
	private Number colorId = null;
	private String name   = null;
	private Number red    = null;
	private Number green  = null;
	private Number blue   = null;
	private Number theme = null;

	/**
	 * Returns the blue value of this color as a decimal between 0 and 255.
	 * @return the blue value of this color
	 */
	public int getBlue() {
		return blue.intValue();
	}

	/**
	 * This is the unique identifier for this color.
	 * @return the unique identifier for this color
	 */
	public long getColorId() {
		return colorId.longValue();
	}

	/**
	 * This is the decimal value for the green content of this color ranging from 0 to 255.
	 * @return the green value of this color
	 */
	public int getGreen() {
		return green.intValue();
	}

	/**
	 * This is a user defined name for this color.
	 * @return a user defined name for this color
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * The decimal value for the red content of this color ranging from 0 to 255.
	 * @return the red value of this color
	 */
	public int getRed() {
		return red.intValue();
	}
	
	/**
	 * This is the theme that declares this color. It allows a color to be defined by
	 * class within the scope of a theme.
	 * @return the theme defining this color
	 * @throws PersistenceException an error occurred while loading data to determine the theme
	 */
	public Theme getTheme() throws PersistenceException {
		return ThemeFactory.getInstance().getTheme(theme.longValue());
	}
	
	/**
	 * -1 means no refresh time has been taken yet. Because the field is transient, a deserialized
	 * copy holds 0 instead and reports invalid at once.
	 */
	private transient long nextSync = -1L;
	
	/**
	 * Marks this color as invalid in the cache after a short delay.
	 */
	public void invalidate() {
		// This replaces any later refresh time. Invalidated at 50000 ms, the color stays valid
		// until 53000 ms.
		nextSync = System.currentTimeMillis() + 3000L;
	}

	/**
	 * Determines whether the stored data about this color is still valid. It is valid until the next
	 * database refresh or until it has been invalidated.
	 * @return true if the cached data for this color is consider valid
	 */
	@Override
	public boolean isValidForCache() {
		if( nextSync == -1L ) {
			// The refresh time is taken on the first check rather than at load, so validity runs
			// from first use until the next database refresh.
			nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
		}
		return (nextSync > System.currentTimeMillis());	
	}

	/**
	 * This returns the string representation of this color in the format of red, green, blue,
	 * where the values represent decimal values ranging [0,255] stated explicitly.
	 * @return the string representation of this color
	 */
	@Override
	public String toString() {
		// The numbers print as stored, for example "255,128,0". An unset component prints as
		// "null".
		return (red + "," + green + "," + blue);
	}
}
