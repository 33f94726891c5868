/*
 * Orders DataTypeFactory objects by their type name, with nulls sorting before any factory.
 */
package com.velsanor.cms.sort;

import java.util.Comparator;

import org.dasein.attributes.DataTypeFactory;

/**
 * Sorts data type factories by their type name.
 */
public class AttributeListSorter implements Comparator {
	public int compare(Object one, Object two) {
		DataTypeFactory<?> attr1 = (DataTypeFactory)one;
		DataTypeFactory<?> attr2 = (DataTypeFactory)two;

        if( attr1 == null ) {
            if( attr2 == null ) {
                return 0;
            }
            return -1;
        }
        else if( attr2 == null ) {
            return 1;
        }
        // Plain String ordering is case-sensitive, so "Zeta" sorts before "alpha".
        return attr1.getTypeName().compareTo(attr2.getTypeName());
	}
	
	@Override
    public boolean equals(Object ob) {
		return (ob == this);
	}
}
