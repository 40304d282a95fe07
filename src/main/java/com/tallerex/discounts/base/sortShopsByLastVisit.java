/*
 * Treats every pair as equal, so a stable sort keeps the input order.
 */
package com.tallerex.discounts.base;

import java.util.Comparator;

public class sortShopsByLastVisit implements Comparator<DataShops> {

	@Override
	public int compare(DataShops lhs, DataShops rhs) {
		return 0;
	}

}
