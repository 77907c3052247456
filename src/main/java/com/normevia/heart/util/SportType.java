package com.normevia.heart.util;

/**
 * Metric kinds; each ordinal() follows this declaration order.
 */
public enum SportType {
	
	SPORT_TIME, SPORT_STEPS, SPORT_DISTANCE, SPORT_CALORIE,SPORT_SLEEP_TIME;
}
