/*
 * Orders discounts by title in String.compareTo order, uppercase before lowercase.
 */
package com.tallerex.discounts.base;

import java.util.Comparator;

public class sortDiscountByTitleAsc implements Comparator<DataDiscount> {

	@Override
	public int compare(DataDiscount lhs, DataDiscount rhs) {
		return lhs.title.compareTo(rhs.title);
	}

}
