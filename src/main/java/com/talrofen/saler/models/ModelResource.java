package com.talrofen.saler.models;

/**
 * One category id with its position in CATEGORIES_IDS.
 */
public class ModelResource {
	private final int id;
	private final int position;

	public ModelResource(int id, int position) {
		this.id = id;
		this.position = position;
	}

	public int id() {
		return id;
	}

	public int position() {
		return position;
	}
}
