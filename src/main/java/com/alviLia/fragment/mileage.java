package com.alviLia.fragment;

import androidx.fragment.app.Fragment;

// SKELETON: to be written
public class mileage extends Fragment {
}
