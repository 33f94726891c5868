/*
 * Orders Page objects by one named value, taken from the page attributes or from the metadata of
 * the page content depending on type. The attribute name, reverse flag and type must be set
 * through the setters before sorting. Nulls sort first, comparable values use their natural order,
 * and other values are ordered by equality and then by class name. A persistence error during
 * lookup aborts the comparison with an unchecked exception.
 */
package com.velsanor.cms.sort;

import com.velsanor.cms.Content;
import com.velsanor.cms.Page;

import java.util.Comparator;
import java.util.Map;

import org.dasein.persist.PersistenceException;

/**
 * Sorts pages using the value of a page attribute or of a content metadata entry.
 */
public class AttributeSorter implements Comparator {
    /**
     * Type selectors; any value other than PAGE reads the content metadata.
     */
    public static final int PAGE = 1;
    public static final int CONTENT = 2;

    private String attribute = null;
    private boolean reverse = false;
    private int type = PAGE;

    public AttributeSorter() { }

    public int compare(Object one, Object two) {
        Page p1 = (Page)one;
        Page p2 = (Page)two;
        int res;

        try {
            Map attrs;

            if( type == PAGE ) {
                attrs = p1.getAttributes();
            }
            else {
                Content content = p1.getContent();

                attrs = content.getMetaData();
            }
            Object a1 = attrs.get(attribute);

            if( type == PAGE ) {
                attrs = p2.getAttributes();
            }
            else {
                Content content = p2.getContent();

                attrs = content.getMetaData();
            }
            Object a2 = attrs.get(attribute);

            // A missing value sorts before a present one; two missing values are equal.
            if( a1 == null ) {
                if( a2 == null ) {
                    res = 0;
                }
                else {
                    res = -1;
                }
            }
            else if( a2 == null ) {
                res = 1;
            }
            else if( a1 instanceof Comparable ) {
                //noinspection unchecked
                res = ((Comparable)a1).compareTo(a2);
            }
            else if( a2 instanceof Comparable ) {
                //noinspection unchecked
                res = -((Comparable)a2).compareTo(a1);
            }
            else if( a1.equals(a2) ) {
                // Equal values that are not comparable count as a tie.
                res = 0;
            }
            else {
                // Unequal values that are not comparable are ordered only by their class names.
                res = a1.getClass().getName().compareTo(a2.getClass().getName());
            }
            // Reverse negates the whole result, including the null ordering, so missing values
            // then sort last.
            if( !reverse ) {
                return res;
            }
            return -res;
        }
        catch( PersistenceException e ) {
            // Comparator cannot throw checked exceptions, so a lookup failure is wrapped in a
            // RuntimeException.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
	@Override
    public boolean equals(Object ob) {
		return (ob == this);
	}

    public void setAttribute(String attr) {
        attribute = attr;
    }

    public void setReverse(boolean b) {
        reverse = b;
    }

    public void setType(int t) {
        type = t;
    }
}
