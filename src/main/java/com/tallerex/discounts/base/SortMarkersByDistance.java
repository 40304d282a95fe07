package com.tallerex.discounts.base;

import com.tallerex.discounts.map.DataMarkers;

import java.util.Comparator;

/**
 * Orders markers by distance, nearest first, with equal distances comparing as 0.
 */
public class SortMarkersByDistance implements Comparator<DataMarkers> {

	@Override
	public int compare(DataMarkers lhs, DataMarkers rhs) {
		return lhs.distance < rhs.distance ? -1 : lhs.distance > rhs.distance ? 1 : 0;
	}

}
