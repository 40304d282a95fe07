/*
 * Swapping the arguments reverses title order, so Z comes before A.
 */
package com.tallerex.discounts.base;

import java.util.Comparator;

public class sortDiscountByTitleDesc implements Comparator<DataDiscount> {

	@Override
	public int compare(DataDiscount lhs, DataDiscount rhs) {
		return rhs.title.compareTo(lhs.title);
	}

}
