/*
 * Keeps one process-wide flag on the Application object that records whether the banner message
 * was shown. It starts false.
 */
package com.welroro.isk.milepost.distance.util;

import android.app.Application;

public class globalMessageBanner extends Application {		//extend the Application class to store variables
	
	private Boolean bannerMessageShown = false;
	
	public Boolean isBannerMessageShown() {
		return bannerMessageShown;
	}
	
	public void setBannerMessageShown(boolean value) {
		bannerMessageShown = value;
	}

}
