/*
 * Vehicle record made of free-text fields. It sorts by name and is Serializable, so lists can be
 * stored in a file or a Bundle.
 */
package com.fenrerel.roadbuddy;

import java.io.Serializable;

public class Vehicle implements Comparable, Serializable {
		
		public String name, make, model, year, plate, engineNumber, vin, other;

		@Override
		public int compareTo(Object another) {
			String otherName = ((Vehicle) another).name;
			return this.name.compareTo(otherName);
		}

		// Make sure the toString overriding returns something
		@Override
		public String toString() {
			return name == null ? "" : name;
		}
		
	}
