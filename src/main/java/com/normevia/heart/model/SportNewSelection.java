/*
 * Pairs a sport type with a checked flag; the type is fixed at construction while the flag can be
 * changed with setChecked.
 */
package com.normevia.heart.model;

import com.normevia.heart.util.SportNewType;

public class SportNewSelection {
	private SportNewType sportType = null;
	private boolean checked = false;

	public SportNewSelection(){}

	public SportNewSelection(SportNewType sportType, boolean checked){
		this.sportType = sportType;
		this.checked = checked;
	}

	public SportNewType getSportType(){
		return this.sportType;
	}

	public void setChecked(boolean checked){
		this.checked = checked;
	}

	public boolean isChecked(){
		return this.checked;
	}
}
