/*
 * Stores a page index in a MutableLiveData; setIndex uses setValue, so it must be called on the
 * main thread.
 */
package com.welroro.isk.milepost.distance.ui.main;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Holds the section number of a PlaceholderFragment.
 */
public class PageViewModel extends ViewModel {

    private final MutableLiveData<Integer> mIndex = new MutableLiveData<>();

    public void setIndex(int index) {
        mIndex.setValue(index);
    }
}
