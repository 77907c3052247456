package com.pelmenex.android_pelmenex_ble.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Base of every reply the band sends, once parsed.
 */
public abstract class Result implements Serializable {
	private static final long serialVersionUID = 1L;

	public String toJson() {
		return new Gson().toJson(this);
	}
}
