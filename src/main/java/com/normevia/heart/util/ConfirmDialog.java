/*
 * Shows a confirm/cancel popup built from dialog_tip_ui_view, sized and centred on screen. The
 * constructor inflates the layout, widens the title to four fifths of the screen and wires cancel
 * to this dialog's own onClick, which dismisses it. The sure button does nothing until
 * setSureClickListener hands it the caller's listener, so callers must set one before showing the
 * dialog for it to act.
 */
package com.normevia.heart.util;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevia.heart.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

    private Button sureButton;
    private Button cancelButton;
    private View.OnClickListener clickListener;
    private TextView titleTail;

    public ConfirmDialog(Context context) {
        super(context, R.style.CustomDialog);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_tip_ui_view, null);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        // Integer math, e.g. a screen 1080 pixels wide gives 1080 * 4 / 5 = 864 pixels for the
        // title.
        width = width * 4 / 5;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.findViewById(R.id.dialog_title_text).setLayoutParams(params);

        sureButton = (Button) layout.findViewById(R.id.sure);
        cancelButton = (Button) layout.findViewById(R.id.cancel);
        titleTail = (TextView) layout.findViewById(R.id.dialog_title_tail);
        // Only cancel routes to onClick here; sure is wired separately so the caller decides
        // whether confirming also closes the dialog.
        cancelButton.setOnClickListener(this);
        setContentView(layout);

        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
    }

    public void setSureClickListener(View.OnClickListener l) {
        clickListener = l;
        // A null listener leaves whatever sure listener was set earlier on the button.
        if (l != null) {
            sureButton.setOnClickListener(l);
        }
    }

    public void setTitleTail(String s) {
        // An empty value keeps the tail text from the layout or from a previous call.
        if (!HeartUtils.isEmptyValue(s)) {
            titleTail.setText(s);
        }

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Cancel is the only view this listener handles, so any other id is ignored.
        if (id == R.id.cancel) {
            dismiss();
        }

    }
}
