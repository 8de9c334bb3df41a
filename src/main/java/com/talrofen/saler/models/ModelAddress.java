package com.talrofen.saler.models;

/**
 * One place of a sale; Gson fills it from the sale's places.
 */
public class ModelAddress {
	public String address;
	public double lat;
	public double lng;

	public ModelAddress(String address, double lng, double lat) {
		this.address = address;
		this.lng = lng;
		this.lat = lat;
	}
}
