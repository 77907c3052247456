/*
 * Builds a dialog in code with the CustomDialog style: a white horizontal row with a spinner and a
 * dark grey text view, padded 16 dp.
 */
package com.normevia.heart.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normevia.heart.R;

/**
 * 等待对话框：一个转圈和一行提示文字，点外面不关闭
 */
public class LoadingDialog extends Dialog {

    private TextView messageView;

    public LoadingDialog(Context context) {
        super(context, R.style.CustomDialog);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.WHITE);
        layout.addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setTextColor(Color.DKGRAY);
        // The same 16 dp sets the gap between the spinner and the text.
        messageView.setPadding(padding, 0, 0, 0);
        layout.addView(messageView);
        setContentView(layout);
        // Only outside touches are ignored; the back key can still cancel the dialog unless
        // setCancelable(false) is called.
        setCanceledOnTouchOutside(false);
    }

    public void setMessage(int resId) {
        // resId must be a string resource; setText with an int looks the text up.
        messageView.setText(resId);
    }
}
