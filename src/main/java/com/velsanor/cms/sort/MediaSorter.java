/*
 * Compares Media objects by criteria taken from a comma-separated list, applied in order until one
 * differs, with the digital asset id as the final tie-break. Each criterion name selects a pair of
 * getter values in sort. Null values sort first, strings use a locale collator, and other values
 * use their natural order, equality or collated toString text. The locale comes from the
 * constructor or the default locale.
 */
package com.velsanor.cms.sort;

import com.velsanor.cms.Simplicis;
import com.velsanor.cms.media.Media;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import org.dasein.persist.PersistenceException;

/**
 * <p>Sorting algorithm that sorts lists of media according to a comma-separated list of criteria.
 * Sorting occurs up to the level that the sorting criteria specify and then uses the ID of the media as a
 * last resort.</p>
 */
public class MediaSorter implements Comparator {
    /**
     * Criterion names in priority order; the constructor always fills this array.
     */
    private String[] criteria = null;
    private Locale locale = null;
    
	public MediaSorter(String attr) {
		// Uses the application's default locale for string collation.
		this(attr, Simplicis.getInstance().getDefaultLocale());
	}
	
	public MediaSorter(String attr, Locale loc) {
        // With no criteria given, media are ordered by digital asset id alone.
        if( attr == null ) {
            criteria = new String[1];
            //noinspection HardCodedStringLiteral
            criteria[0] = "digitalAssetId";  //NON-NLS
        }
        else {
            //noinspection HardCodedStringLiteral
            criteria = attr.split(",");  //NON-NLS
        }
        locale = loc;
	}

	public int compare(Object one, Object two) {
		Media media1 = (Media)one;
		Media media2 = (Media)two;

        // Null media sort before any media; two nulls are equal.
        if( media1 == null ) {
            if( media2 == null ) {
                return 0;
            }
            return -1;
        }
        else if( media2 == null ) {
            return 1;
        }
        // The first criterion that gives a non-zero result decides the order.
        for( int i=0; i<criteria.length; i++ ) {
        	int x = sort(criteria[i], media1, media2);
        	
        	if( x != 0 ) {
        		return x;
        	}
        }
        // Tie-break when every criterion reports equality, so distinct media with different ids
        // never compare as equal.
        Long i1 = media1.getDigitalAssetId();
        Long i2 = media2.getDigitalAssetId();

        return i1.compareTo(i2);
	}
	
	@Override
    public boolean equals(Object ob) {
		return (ob == this);
	}
	
	/**
	 * Maps one criterion name to the matching pair of values and compares them. Nulls come first,
	 * then collation, Comparable, equality and collated toString text, in that order.
	 */
	private int sort(String attr, Media m1, Media m2) {
		Object a1, a2;
		
		//noinspection HardCodedStringLiteral
		if( attr.equals("name") ) {  //NON-NLS
			a1 = m1.getName();
			a2 = m2.getName();
		}
        //noinspection HardCodedStringLiteral
        else if( attr.equals("size") ) {  //NON-NLS
            a1 = m1.getSize();
            a2 = m2.getSize();
        }
        //noinspection HardCodedStringLiteral
        else if( attr.equals("lastModified") ) {  //NON-NLS
            a1 = m1.getLastModified();
            a2 = m2.getLastModified();
        }
        //noinspection HardCodedStringLiteral
        else if( attr.equals("extension") ) {  //NON-NLS
            a1 = m1.getExtension();
            a2 = m2.getExtension();
        }
        //noinspection HardCodedStringLiteral
        else if( attr.equals("description") ) {  //NON-NLS
            a1 = m1.getDescription();
            a2 = m2.getDescription();
        }
        //noinspection HardCodedStringLiteral
        else if( attr.equals("digitalAssetId") ) {  //NON-NLS
            a1 = m1.getDigitalAssetId();
            a2 = m2.getDigitalAssetId();
        }
        //noinspection HardCodedStringLiteral
        else if( attr.equals("height") ) {  //NON-NLS
            a1 = m1.getHeight();
            a2 = m2.getHeight();
        }
        //noinspection HardCodedStringLiteral
        else if( attr.equals("width") ) {  //NON-NLS
            a1 = m1.getWidth();
            a2 = m2.getWidth();
        }
        //noinspection HardCodedStringLiteral
        else if( attr.equals("mediaType") ) {  //NON-NLS
            a1 = m1.getMediaType();
            a2 = m2.getMediaType();
        }
        //noinspection HardCodedStringLiteral
        else if( attr.equals("mediaGroup") ) {  //NON-NLS
            try {
                a1 = m1.getMediaGroup();
                a2 = m2.getMediaGroup();
            }
            catch( PersistenceException e ) {
                // A persistence failure aborts the sort with a fixed message, and the original
                // exception is not attached as the cause.
                throw new RuntimeException("Unable to find sort information.");  //NON-NLS
            }
        }
		else {
            // An unrecognised name compares the two media objects themselves through the checks
            // below.
            a1 = m1;
            a2 = m2;
        }
        if( a1 == null ) {
        	if( a2 != null ) {
        		return -1;
        	}
        	else {
        		return 0;
        	}
        }
        else if( a2 == null ) {
        	return 1;
        }
        // Secondary strength ignores case but keeps accent differences, so "apple" equals "Apple"
        // while "resume" and "résumé" differ.
        if( a1 instanceof String && a2 instanceof String ) {
        	Collator collator = Collator.getInstance(locale);
        	
        	collator.setStrength(Collator.SECONDARY);
        	return collator.compare((String)a1, (String)a2);
        }
        else if( a1 instanceof Comparable && a2 instanceof Comparable ) {
            //noinspection unchecked
            return ((Comparable)a1).compareTo(a2);
        }
        else if( a1.equals(a2) ) {
            // Equal values that are not both comparable count as a tie for this criterion.
            return 0;
        }
        else {
        	// Other values are ordered by the collated text of their toString results.
        	Collator collator = Collator.getInstance(locale);

        	collator.setStrength(Collator.SECONDARY);
        	return collator.compare(a1.toString(), a2.toString());
        }
	}
}
