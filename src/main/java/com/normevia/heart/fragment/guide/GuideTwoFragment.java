/*
 * Shows the second guide page: onCreateView inflates a fixed layout without attaching it to the
 * container, leaving that to the fragment manager, and newInstance returns a new fragment with no
 * arguments, typed as a plain Fragment.
 */
package com.normevia.heart.fragment.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normevia.heart.R;

/**
 * 功能：引导第二页fragment
 */
public class GuideTwoFragment extends Fragment {

    public GuideTwoFragment() {

    }

    public static Fragment newInstance(String param1) {
        GuideTwoFragment fragment = new GuideTwoFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_viewpage02, container, false);
        return view;
    }
}
