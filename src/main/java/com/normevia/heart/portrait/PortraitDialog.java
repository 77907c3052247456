/*
 * Bottom-anchored dialog offering two photo sources and a cancel row. A selection passes its
 * request code to the listener and closes the dialog.
 */
package com.normevia.heart.portrait;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.normevia.heart.R;
import com.normevia.heart.util.DensityUtils;

public class PortraitDialog extends Dialog implements View.OnClickListener{

	private PortraitSourceListener listener;

	public PortraitDialog(Context context, int themeResId) {
		super(context, themeResId);
		this.context = context;
	}

	private Context context;


	/**
	 * Only this constructor sets the listener, which the photo and album rows need.
	 */
	public PortraitDialog(Context context, int themeResId, PortraitSourceListener listener) {
		this(context, themeResId);
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		
		// The photo row sends 161 and the album row 160; cancel only dismisses, and clicks from
		// any other view return without dismissing.
		switch (v.getId()) {
		case R.id.rlay_photo:
			listener.onSourceSelected(161);
			break;
		case R.id.rlay_album:
			listener.onSourceSelected(160);
			break;
		case R.id.rlay_cancel:
			break;

		default:
			return;
		}
		dismiss();
	}

    private int mode = 1;
    private int margin = 16;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	View contentView = View.inflate(context, R.layout.dialog_portrait, null);
		setContentView(contentView);
		setCanceledOnTouchOutside(true);
		DisplayMetrics dm = new DisplayMetrics();
		Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.gravity = Gravity.BOTTOM;
		// The height is fixed at 160 dp, converted to pixels for the screen density.
		wl.height = DensityUtils.dpToPx(context, 160f);
		// 这里如果不设置，WindowManager.LayoutParams.WRAP_CONTENT,画面将不能充满全屏
		contentView.setMinimumWidth(10000);
		window.setAttributes(wl);
		
		RelativeLayout top = (RelativeLayout) contentView.findViewById(R.id.rlay_photo);
		RelativeLayout center = (RelativeLayout) contentView.findViewById(R.id.rlay_album);
		RelativeLayout bottom = (RelativeLayout) contentView.findViewById(R.id.rlay_cancel);
		
		// All three rows share this dialog as click listener, so onClick routes them by view id.
		center.setOnClickListener(this);
		top.setOnClickListener(this);
		bottom.setOnClickListener(this);
    }

}
