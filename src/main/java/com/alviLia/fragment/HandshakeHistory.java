/*
 * Fragment that only inflates and returns the handshake_history layout, with no data, state or
 * listeners of its own.
 */
package com.alviLia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alviLia.R;

/*
handshake history
 */

public class HandshakeHistory extends Fragment {
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.handshake_history,container,false);
        return rootView;

    }
}
