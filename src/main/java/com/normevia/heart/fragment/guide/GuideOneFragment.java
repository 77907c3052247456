/*
 * Shows the first guide page by inflating a fixed layout and returning it without attaching it to
 * the container, as fragment views are added by the fragment manager; newInstance builds a
 * fragment with no arguments.
 */
package com.normevia.heart.fragment.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normevia.heart.R;

/**
 * 功能：引导第一页fragment
 */
public class GuideOneFragment extends Fragment {

    public GuideOneFragment() {

    }

    public static GuideOneFragment newInstance(String param1) {
        GuideOneFragment fragment = new GuideOneFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_viewpage01, container, false);
        return view;
    }
}
