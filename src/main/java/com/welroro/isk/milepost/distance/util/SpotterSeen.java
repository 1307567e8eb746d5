/*
 * Holds a named entry with a checked flag and separate seen flags for 5, 10 and 20 km. The name is
 * fixed at construction. Every flag starts false and changes only through its setter.
 */
package com.welroro.isk.milepost.distance.util;

public class SpotterSeen {
	
	private boolean	mChecked = false;
	private String  mName;
	private boolean mSeen5km = false;
	private boolean mSeen10km = false;
	private boolean mSeen20km = false;
	
	public SpotterSeen(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public boolean getChecked() {
		return mChecked;
	}

	public boolean getSeen5km() {
		return mSeen5km;
	}
	
	public boolean getSeen10km() {
		return mSeen10km;
	}
	
	public boolean getSeen20km() {
		return mSeen20km;
	}
	
	public void setChecked(boolean value) {
		mChecked = value;
	}
	
	public void setSeen5km(boolean value) {
		mSeen5km = value;
	}
	
	public void setSeen10km(boolean value) {
		mSeen10km = value;
	}
	
	public void setSeen20km(boolean value) {
		mSeen20km = value;
	}
	

}
