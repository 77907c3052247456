/*
 * Holds one image filter choice: a display name, a filter type from the camera tools, an intensity
 * and two flags. Everything is fixed by the constructor except the selected flag, which callers
 * change through setSelected.
 */
package com.normevia.heart.model;

import com.normevia.heart.util.camera.GPUImageFilterTools;

public class FilterSetting {

	private String name;
	private GPUImageFilterTools.FilterType filterType;
	private int intensity = 0;
	private boolean selected = false;
	private boolean applied = false;

	/**
	 * Leaves name and filter type null, intensity 0 and both flags false.
	 */
	public FilterSetting(){}


	public FilterSetting(String name, int intensity, GPUImageFilterTools.FilterType filterType, boolean applied) {
		this.name = name;
		this.filterType = filterType;
		this.intensity = intensity;
		this.applied = applied;
	}

	public void setSelected(boolean selected){
		this.selected = selected;
	}

	public boolean isApplied() {
		return applied;
	}

	public boolean isSelected() {
		return selected;
	}

	public int getIntensity() {
		return intensity;
	}

	public String getName() {
		return name;
	}

	public GPUImageFilterTools.FilterType getFilterType() {
		return filterType;
	}

}
