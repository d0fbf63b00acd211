/*
 * Seven trip kinds: a none value first, then six travel modes.
 */
package com.fenrerel.roadbuddy.Enums;

public enum TripType {

    TripTypeNone,
	TripTypeBicycle,
	TripTypeCar,
    TripTypeFoot,
	TripTypeMotorcycle,
	TripTypeAmbulance,
	TripTypePolice,
}
