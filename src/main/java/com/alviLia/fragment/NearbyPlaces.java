package com.alviLia.fragment;

import androidx.fragment.app.Fragment;

// SKELETON: to be written
public class NearbyPlaces extends Fragment {
    public static String getSelected_keyword() { return null; }
}
