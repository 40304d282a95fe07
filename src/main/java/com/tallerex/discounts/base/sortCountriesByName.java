/*
 * Orders countries by name with String.compareTo, so uppercase sorts before lowercase.
 */
package com.tallerex.discounts.base;

import java.util.Comparator;

public class sortCountriesByName implements Comparator<DataContry> {

	@Override
	public int compare(DataContry lhs, DataContry rhs) {
		return lhs.name.compareTo(rhs.name);
	}

}
