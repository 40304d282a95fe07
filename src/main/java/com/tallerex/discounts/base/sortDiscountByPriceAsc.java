/*
 * Orders discounts from the lowest price to the highest; equal prices compare as 0.
 */
package com.tallerex.discounts.base;

import java.util.Comparator;

public class sortDiscountByPriceAsc implements Comparator<DataDiscount> {

	@Override
	public int compare(DataDiscount lhs, DataDiscount rhs) {
		return lhs.price < rhs.price ? -1 : lhs.price > rhs.price ? 1 : 0;
	}

}
