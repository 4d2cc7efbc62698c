/*
 * Inflates the document_view layout and returns it, with no further setup or behaviour.
 */
package com.alviLia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alviLia.R;

public class DocumentView extends Fragment {

    View rootView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.document_view, container, false);

        return rootView;
    }


}
