/*
 * Lets the user crop a photo whose path arrives under "key" in the intent extras or saved state.
 * The file is decoded within the screen size, rotated by its EXIF degree and shown in a
 * CropImageView locked to an aspect ratio. Confirming crops on a worker thread after a 500 ms
 * delay and posts the bitmap to cropHandler with what 1111. The handler saves it as a JPEG in the
 * external storage root, sends a notification carrying the saved path, with a type that depends on
 * the "cliptype" extra, and finishes. Ratio buttons highlight themselves through three parallel
 * lists and reload the source image.
 */
package com.normevia.heart.activity.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.normevia.heart.R;
import com.normevia.heart.ui.LoadingDialog;
import com.normevia.heart.util.ZeronerMyApplication;
import com.normevia.heart.util.DensityUtils;
import com.normevia.heart.util.HeartUtils;
import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.belveto.framework.controller.util.imp.BitmapUtils;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * photo crop activity.
 */
@ELayout(Layout = R.layout.activity_photo_clip)
public class PhotoClipAct extends PELMENEXBaseAct implements View.OnClickListener {

	/**
	 * spacer view, visible only on API 19 and above.
	 */
	@EWidget(id = R.id.view)
	private View rootSpacerView;

	/**
	 * Click ids are read in onClick; the rotate button's drawable is also swapped for a press
	 * effect.
	 */
	@EWidget(id = R.id.leftImageView)
	private ImageView backImage;
	@EWidget(id = R.id.rightImageView)
	private ImageView confirmImage;
	@EWidget(id = R.id.cropImageView)
	private CropImageView cropImageView;
	@EWidget(id = R.id.roteImageView)
	private ImageView rotateImage;

	@EWidget(id = R.id.llBiLi)
	private LinearLayout ratioLayout;
	@EWidget(id = R.id.tv_9_16)
	private TextView ratio9x16Text;
	@EWidget(id = R.id.tv_3_4)
	private TextView ratio3x4Text;
	@EWidget(id = R.id.tv_4_3)
	private TextView ratio4x3Text;
	@EWidget(id = R.id.tv_1_1)
	private TextView ratio1x1Text;
	@EWidget(id = R.id.tv_16_9)
	private TextView ratio16x9Text;

	/**
	 * The scaled and rotated copy handed to the crop view; startCropping checks its size and
	 * onDestroy recycles it.
	 */
	private Bitmap sourceBitmap;
	/**
	 * Written by the crop worker thread and read by cropHandler on the main thread.
	 */
	private Bitmap resultBitmap;
	/**
	 * Created on the first crop and reused on later ones.
	 */
	private LoadingDialog loadingDialog;
	/**
	 * Path of the file to crop, taken from saved state or intent extras under "key".
	 */
	private String sourcePath = "";

	/**
	 * All three lists share one index order: 9:16, 3:4, 1:1, 4:3, 16:9. They are filled in
	 * initView, and highlightRatio relies on that shared order.
	 */
	private ArrayList<TextView> ratioTextViews = new ArrayList<TextView>();
	private ArrayList<Integer> unselectedIcons = new ArrayList<Integer>();
	private ArrayList<Integer> selectedIcons = new ArrayList<Integer>();

	/**
	 * the location of resultBitmap in sdCard.
	 */
	private String savedPath = "";
	/**
	 * "DeviceBindName" selects notification type 1048639; any other value selects 1048627.
	 */
	private String clipType = "";
	/**
	 * Set when the source file is missing, and then blocks both crop and rotate in onClick.
	 */
	boolean loadFailed = false;

	/**
	 * handles the crop result messages.
	 */
	private Handler cropHandler = new Handler() {
		// what 1111 carries the cropped bitmap from the worker thread; 2222 reports that
		// scheduling the crop failed.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			switch (what) {
			case 1111:
				resultBitmap = (Bitmap) msg.obj;
				// sucessfully get the result bitmap
				if (resultBitmap != null) {
					// save bitmap to the external storage
					if (saveCroppedBitmap(resultBitmap)) {
						loadingDialog.dismiss();
						showToast(R.string.photo_clip_clip_success);
						if("DeviceBindName".equals(clipType)){
							sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName,1048639, savedPath));
						}else{
							sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName,1048627, savedPath));
						}
						// Finishing returns to the caller once the notification has been sent.
						finish();
						// save failed
					} else {
						// saveCroppedBitmap shows its own toast only when the write threw or
						// storage is not mounted.
						loadingDialog.dismiss();
						if (resultBitmap != null && !resultBitmap.isRecycled()) {
							resultBitmap.recycle();
							resultBitmap = null;
						}
					}
					// get null result : cropFailure
				} else {
					// Reached only if a 1111 message carries null; the worker thread posts only
					// non-null results.
					loadingDialog.dismiss();
					if (resultBitmap != null && !resultBitmap.isRecycled()) {
						resultBitmap.recycle();
						resultBitmap = null;
					}
				}
				break;
			case 2222:
				// in here,we need to show crop failure warning text to user
				showToast(R.string.photo_clip_clip_failure);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Highlight the selected crop-ratio text and its icon.
	 */
	private void highlightRatio(TextView view) {
		// Views are matched by identity. The matching index picks the selected icon, and every
		// other view gets its unselected icon and white text.
		for (int i = 0; i < ratioTextViews.size(); i++) {
			TextView textView = ratioTextViews.get(i);
			if (textView == view) {
				textView.setTextColor(getResources().getColor(R.color.red_light));
				textView.setCompoundDrawablesWithIntrinsicBounds(0, selectedIcons.get(i), 0, 0);
			} else {
				textView.setTextColor(getResources().getColor(R.color.white));
				textView.setCompoundDrawablesWithIntrinsicBounds(0, unselectedIcons.get(i), 0, 0);
			}
		}
	}

	public void initCropView() {

		// The crop starts locked to 1:1 with guideline mode 2, and the ratio bar is hidden.
		cropImageView.setFixedAspectRatio(true);
		cropImageView.setAspectRatio(1, 1);
		ratioLayout.setVisibility(View.GONE);
		cropImageView.setGuidelines(2);
		loadSourceImage(sourcePath);
	}

	public void setCropRatio(float x, float y) {
		// Float ratios are truncated to int, so 16f and 9f become 16 and 9. The source is then
		// reloaded into the crop view.
		cropImageView.setAspectRatio((int) x, (int) y);
		loadSourceImage(sourcePath);
	}

	/**
	 * load source bitmap for crop.we need to get the rotated angle of the
	 * original bitmap file.
	 */
	public void loadSourceImage(final String sourcePath) {
		// The display width and height bound the decode size, so large photos are read at roughly
		// screen resolution.
		WindowManager wm = (WindowManager) ZeronerMyApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
		int maxWidth = wm.getDefaultDisplay().getWidth();
		int maxHeight = wm.getDefaultDisplay().getHeight();
		int exifDegree = DensityUtils.readPictureDegree(sourcePath);
		Matrix matrix = new Matrix();
		// The EXIF rotation is applied to the scaled bitmap, so a photo stored sideways shows
		// upright.
		matrix.postRotate(exifDegree);
		// An empty path leaves the crop view unchanged and loadFailed false.
		if (!HeartUtils.isEmptyValue(sourcePath)) {
			File file = new File(sourcePath);
			if (file.exists()) {
				try {
					// On OutOfMemoryError, the previous sourceBitmap is recycled and the same
					// decode is tried once more; a second error is not caught.
					System.gc();
					Bitmap resizeBitmap = BitmapUtils.readBitmap(sourcePath, maxWidth, maxHeight);
					sourceBitmap = Bitmap.createBitmap(resizeBitmap, 0, 0, resizeBitmap.getWidth(), resizeBitmap.getHeight(), matrix, true);
				} catch (OutOfMemoryError e) {
					if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
						sourceBitmap.recycle();
						sourceBitmap = null;
					}
					Bitmap resizeBitmap = BitmapUtils.readBitmap(sourcePath, maxWidth, maxHeight);
					sourceBitmap = Bitmap.createBitmap(resizeBitmap, 0, 0, resizeBitmap.getWidth(), resizeBitmap.getHeight(), matrix, true);
				}
				if (sourceBitmap != null) {
					cropImageView.setImageBitmap(sourceBitmap);
				}
			} else {
				showToast(R.string.no_photo);
				loadFailed = true;
			}
		}
	}

	/**
	 * save cropped bitmap to the external storage; returns whether it succeeded.
	 */
	public boolean saveCroppedBitmap(Bitmap bitmap) {
		// The file name is a random number from 0 to 999999 plus ".jpg", for example "48213.jpg",
		// written at quality 100 in the external storage root.
		Random random = new Random();
		String imageName = random.nextInt(1000000) + ".jpg";
		String sDStateString = android.os.Environment.getExternalStorageState();
		if (sDStateString.equals(android.os.Environment.MEDIA_MOUNTED)) {
			boolean isSuccess = false;
			// savedPath is set before the write, so cropHandler can send it after a successful
			// save.
			savedPath = android.os.Environment.getExternalStorageDirectory().getPath() + File.separator + imageName;
			try {
				isSuccess = BitmapUtils.saveBitmapToImg(bitmap, savedPath, 100);
			} catch (Exception e) {
				e.printStackTrace();
				showToast(R.string.photo_clip_clip_failure);
				return false;
			}
			if (isSuccess) {
				return true;
			} else {
				return false;
			}
		} else {
			showToast(R.string.photo_clip_not_sd_card_text);
			return false;
		}
	}

	/**
	 * 开始裁剪
	 */
	public void startCropping() {
		// Images smaller than 44 px on either side are rejected; for example, 40x300 shows the
		// too-small toast.
		if (sourceBitmap.getWidth() < 44 || sourceBitmap.getHeight() < 44) {
			Toast.makeText(this, R.string.not_small_picture, Toast.LENGTH_SHORT).show();
		} else {
			try {
				if (loadingDialog == null) {
					loadingDialog = new LoadingDialog(this);
				}
				loadingDialog.setMessage(R.string.photo_clip_cliping);
				// The dialog is not shown while the activity is finishing, which avoids attaching
				// a window to a closing activity.
				if (!isFinishing()) {
					loadingDialog.show();
				}
				// crop on a background thread after a short delay
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								resultBitmap = cropImageView.getCroppedImage();
								if (resultBitmap != null) {
									cropHandler.obtainMessage(1111, resultBitmap).sendToTarget();
								}
							}
						});
						thread.start();
					}
				}, 500);
			} catch (Exception e) {
				e.printStackTrace();
				// If scheduling throws, the dialog is dismissed and message 2222 shows the failure
				// toast.
				loadingDialog.dismiss();
				cropHandler.obtainMessage(2222).sendToTarget();
			}
		}
	}

	/**
	 * rotate the picture by 90 degrees
	 */
	public void rotatePhoto() {
		// The pressed icon shows for 200 ms and then reverts. Each call turns the crop view 90
		// degrees, so four taps return to the start.
		rotateImage.setImageResource(R.drawable.icon_photo_clip_rotation_press);
		Handler handler = new Handler(Looper.myLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				rotateImage.setImageResource(R.drawable.icon_photo_clip_rotation);
			}
		}, 200);
		cropImageView.rotateImage(90);
	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		// Saved state takes priority over the intent; both store the path under "key".
		sourcePath = savedInstanceState != null ? savedInstanceState.getString("key") : getIntent().getExtras().getString("key");
		// The spacer is shown only on API 19 and above.
		rootSpacerView.setVisibility(Build.VERSION.SDK_INT >= 19 ? View.VISIBLE : View.GONE);
		// The image is loaded before the listeners and the ratio lists are set up.
		initCropView();

		backImage.setOnClickListener(this);
		confirmImage.setOnClickListener(this);
		rotateImage.setOnClickListener(this);

		ratio16x9Text.setOnClickListener(this);
		ratio1x1Text.setOnClickListener(this);
		ratio3x4Text.setOnClickListener(this);
		ratio4x3Text.setOnClickListener(this);
		ratio9x16Text.setOnClickListener(this);

		ratioTextViews.add(ratio9x16Text);
		ratioTextViews.add(ratio3x4Text);
		ratioTextViews.add(ratio1x1Text);
		ratioTextViews.add(ratio4x3Text);
		ratioTextViews.add(ratio16x9Text);
		unselectedIcons.add(R.drawable.icon_photo_clip_9_16);
		unselectedIcons.add(R.drawable.icon_photo_clip_3_4);
		unselectedIcons.add(R.drawable.icon_photo_clip_1_1);
		unselectedIcons.add(R.drawable.icon_photo_clip_4_3);
		unselectedIcons.add(R.drawable.icon_photo_clip_16_9);
		selectedIcons.add(R.drawable.icon_photo_clip_9_16_press);
		selectedIcons.add(R.drawable.icon_photo_clip_3_4_press);
		selectedIcons.add(R.drawable.icon_photo_clip_1_1_press);
		selectedIcons.add(R.drawable.icon_photo_clip_4_3_press);
		selectedIcons.add(R.drawable.icon_photo_clip_16_9_press);
		// clipType comes from the "cliptype" extra and decides which notification type cropHandler
		// sends.
		clipType = getIntent().getStringExtra("cliptype");
	}

	@Override
	public String[] listNotificationInterests() {

		// This screen subscribes to no notifications, so handNotification stays empty.
		return new String[0];
	}

	@Override
	public void handNotification(INotification notifi) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftImageView: {
			finish();
			break;
		}
		case R.id.rightImageView: {
			// Confirm and rotate both require the source file to have existed when it was loaded.
			if (!loadFailed) {
				startCropping();
			} else {
				showToast(R.string.no_photo);
			}
			break;
		}
		case R.id.roteImageView: {
			if (!loadFailed) {
				rotatePhoto();
			} else {
				showToast(R.string.no_photo);
			}
			break;
		}
		case R.id.tv_16_9: {
			// Each ratio button highlights itself and then reloads the image at its ratio.
			highlightRatio((TextView) v);
			setCropRatio(16f, 9f);
			break;
		}
		case R.id.tv_1_1: {
			highlightRatio((TextView) v);
			setCropRatio(1f, 1f);
			break;
		}
		case R.id.tv_3_4: {
			highlightRatio((TextView) v);
			setCropRatio(3f, 4f);
			break;
		}
		case R.id.tv_4_3: {
			highlightRatio((TextView) v);
			setCropRatio(4f, 3f);
			break;
		}
		case R.id.tv_9_16: {
			highlightRatio((TextView) v);
			setCropRatio(9f, 16f);
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Onwards, the source bitmap, the result bitmap and the bitmap held by the cropper's
		// internal ImageView are recycled, the dialog is closed, and the lists are cleared and set
		// to null.
		if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}
		if (resultBitmap != null && !resultBitmap.isRecycled()) {
			resultBitmap.recycle();
			resultBitmap = null;
		}
		ImageView cropImage = (ImageView) cropImageView.findViewById(com.edmodo.cropper.R.id.ImageView_image);
		if (cropImage.getDrawable() instanceof BitmapDrawable && !((BitmapDrawable) cropImage.getDrawable()).getBitmap().isRecycled()) {
			((BitmapDrawable) cropImage.getDrawable()).getBitmap().recycle();
		}
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		ratioTextViews.clear();
		unselectedIcons.clear();
		selectedIcons.clear();
		ratioTextViews = null;
		unselectedIcons = null;
		selectedIcons = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saving the path lets a recreated activity reload the same file through initView.
		if (!HeartUtils.isEmptyValue(sourcePath)) {
			outState.putString("key", sourcePath);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void handleException(SoftException exper) {

	}

	@Override
	public void removeNotifications() {

	}

	@Override
	public void registNotifications() {

	}

}
