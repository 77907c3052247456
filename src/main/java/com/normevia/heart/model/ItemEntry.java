/*
 * Plain holder for a named entry with an address and a list of integers, exposed both as public
 * fields and through getters.
 */
package com.normevia.heart.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ItemEntry {
	  public  String  name = "";
	  public  String  address = "";
	  public List<Integer> values = new  ArrayList<Integer>();


	public ItemEntry (String  name, 
			  String  address,
			  List<Integer> values, Context context
			) {
	
		  
			super();
			this.name = name;
			this.address = address;
			// Stores the caller's list reference itself, so later changes to that list show
			// through getValues.
			this.values = values;

			
			}
	  public String getAddress(){
		return this.address;
	}
	  public List<Integer> getValues(){
		return this.values;
	}
	public String getName(){
		return this.name;
	}

	  
	}
