/*
 * Shows the terms-of-use guide page, where a checkbox records agreement and the next button moves
 * on to the sex setting screen only once the box is ticked. Each change of the checkbox is saved
 * under the "isAgreeItem" preference. A text link opens the terms document in an external viewer,
 * and moving on finishes the hosting activity.
 */
package com.normevia.heart.fragment.guide;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.normevia.heart.R;
import com.normevia.heart.activity.setting.GuideSexSettingAct;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.ZeronerMyApplication;

/**
 * 功能：同意使用条款fragment
 */
public class GuideTreeFragment extends Fragment implements View.OnClickListener {
    private Button nextButton;
    private CheckBox agreeCheckBox;
    private TextView linkTip;
    /**
     * Held on the fragment rather than the view, so it goes back to false only when a new fragment
     * instance is created.
     */
    private boolean agreed = false;

    public GuideTreeFragment() {

    }

    public static GuideTreeFragment newInstance(String param1) {
        GuideTreeFragment fragment = new GuideTreeFragment();
        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button:
                if (agreed == true) {
                    Intent intent = new Intent(getActivity(), GuideSexSettingAct.class);
                    startActivity(intent);
                    // Finishing the host activity means pressing back on the next screen does not
                    // return to this guide.
                    getActivity().finish();
                } else {
                    Toast.makeText(getActivity(), R.string.agree_tip_log, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.link_tip:
                Intent urlIntent = new Intent();
                // ACTION_VIEW lets the system pick an app for the link; if no app can open it,
                // startActivity throws.
                Uri uri = Uri.parse("http://www.vendor.example/terms/legal_terms.pdf");
                urlIntent.setData(uri);
                urlIntent.setAction(Intent.ACTION_VIEW);
                getActivity().startActivity(urlIntent);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_viewpager03, container, false);
        nextButton = (Button) view.findViewById(R.id.button);
        agreeCheckBox = (CheckBox) view.findViewById(R.id.check_agree);
        linkTip = (TextView) view.findViewById(R.id.link_tip);
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                agreed = isChecked;
                PrefUtil.putBoolean(ZeronerMyApplication.getInstance(), "isAgreeItem", agreed);
            }
        });
        // Writes the current value once when the view is built, so on a fresh fragment the stored
        // flag is false until the user ticks the box.
        PrefUtil.putBoolean(ZeronerMyApplication.getInstance(), "isAgreeItem", agreed);
        linkTip.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        return view;
    }
}
