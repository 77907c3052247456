/*
 * Shows the user's profile page: name, head picture, a background that changes with the hour, and
 * activity totals for steps, distance, sleep and days reaching the target. Showing the fragment or
 * resuming it sends CMD_MY_DATA, and the RES_MY_DATA reply fills the stats in updateMyData.
 * Tapping the head opens a source dialog. The gallery (request 160) or camera (161) result goes to
 * a 1:1 480x480 crop (162), whose file becomes the session's picture URL. The share button saves a
 * screenshot of the window and offers it through a send chooser.
 */
package com.normevia.heart.fragment.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.command.MyDataCmd;
import com.normevia.heart.activity.common.PELMENEXBaseFragment;
import com.normevia.heart.activity.common.UserInfoAct;
import com.normevia.heart.portrait.ImageHelper;
import com.normevia.heart.portrait.PortraitDialog;
import com.normevia.heart.portrait.PortraitSourceListener;
import com.normevia.heart.model.Session;
import com.normevia.heart.util.ZeronerMyApplication;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.UiUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.belveto.framework.controller.net.bitmap.tsz.bitmap.core.BitmapDisplayConfig;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.fragment_me)
public class MeFragment extends PELMENEXBaseFragment implements OnClickListener,
		PortraitSourceListener {

	/**
	 * Returns true only when external storage is mounted, so the camera and gallery flows skip
	 * their work when it is not.
	 */
	public static boolean onRefreshComplete() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Reports how many bytes FileInputStream.available says remain in an existing file. A missing
	 * file is created empty and gives 0, so callers treat "absent" and "empty" the same.
	 */
	private static long getFileSize(File file) throws IOException {
		long size = 0;
		if (file.exists()) {
			FileInputStream fis = new FileInputStream(file);
			size = fis.available();
			fis.close();
		} else {
			file.createNewFile();
		}
		return size;
	}

	@EWidget(id = R.id.ivHead)
	private CircleImageView headImage;

	@EWidget(id = R.id.me_btn_share)
	private Button shareButton;

	@EWidget(id = R.id.tvRealName)
	private TextView realNameView;

	@EWidget(id = R.id.tvRight)
	private ImageView arrowImage;

	@EWidget(id = R.id.tvTargetValue)
	private TextView targetText;

	@EWidget(id = R.id.tvDistanceValue)
	private TextView distanceText;

	@EWidget(id = R.id.tvSleepValue)
	private TextView sleepText;

	@EWidget(id = R.id.tvAleadyTargetValue)
	private TextView reachedTargetText;

	@EWidget(id = R.id.tvLianXuValue)
	private TextView continuousText;

	@EWidget(id = R.id.layoutHead)
	private RelativeLayout headLayout;

	/**
	 * Set when the camera is launched and read again in onActivityResult case 161 as the crop
	 * source, so it must outlive the round trip to the camera.
	 */
	private Uri photoUri;
	private Uri cropUri;
	/**
	 * Both paths are fixed when the fragment is created, from the timestamp at that moment, so
	 * every capture and crop in one instance overwrites the same two files.
	 */
	private File photoFile = new File(Environment.getExternalStorageDirectory().getPath() + "/IMG_" + System.currentTimeMillis() + ".jpg");
	private File cropFile = new File(Environment.getExternalStorageDirectory().getPath() + "/IMG_" + System.currentTimeMillis() + "_crop.jpg");

	/**
	 * These values match the 0x400 and 0x401 cases in onRequestPermissionsResult; change both
	 * places together.
	 */
	private int storageRequestCode = 0x400;
	private int cameraRequestCode = 0x401;

	private String[] cameraPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
	/**
	 * Refilled on each camera request, so only permissions not yet granted are asked for.
	 */
	private List<String> deniedPermissions = new ArrayList<>();
	private boolean permissionsGranted = false;

	private BitmapDisplayConfig displayConfig = null;

	private void showHeadImage(Bitmap head) {
		headImage.setImageBitmap(head);
	}

	/**
	 * Does nothing when the notification has no object. Otherwise it reads string-convertible
	 * values by key from the map, and unparsable values fall back to 0.
	 */
	private void updateMyData(INotification notification) {
	  if(notification.getObj()!=null){
		HashMap data = (HashMap) notification.getObj();
		if (data == null) return;
		boolean useImperial = SettingsStore.getSettingFlag(getActivity(), ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId(), "target_yingzhi");
		int target = ZeronerMyApplication.getInstance().getSession().getTargetSteps();
		double totalSteps = HeartUtils.parseDoubleOrDefault(data.get("totalSteps").toString(), 0);
		// Capped at 100. For example, target 8000 and 6000 steps give (6000 / 8000) * 100 = 75. A
		// target of 0 always yields 100, so no division by zero happens.
		int percent = totalSteps >= target ? 100 : (int) (totalSteps / target * 100);
		targetText.setText(percent + "%");
		double distanceTotal = HeartUtils.parseDoubleOrDefault(data.get("totalDistance").toString(),
				0);
		double todayKcal = HeartUtils.parseDoubleOrDefault(data.get("todayKcal").toString(), 0);
		double totalMinute = HeartUtils.parseDoubleOrDefault(data.get("sleepTime").toString(), 0);
		int doneCount = HeartUtils.parseIntOrDefault(data.get("doneCount").toString(), 0);
		int lianXuCount = HeartUtils.parseIntOrDefault(data.get("lianXuCount").toString(), 0);
		//1.公里数
		
		if (useImperial) {
			// The distance total is divided by 1000, then converted through HeartUtils.kmToMiles
			// as a string and parsed back, with 0 if parsing fails.
			double mile = HeartUtils.parseDoubleOrDefault(HeartUtils.kmToMiles(String.valueOf((distanceTotal / 1000))), 0);
			distanceText.setText(HeartUtils.roundToDecimal(mile, 0.0)+" "+getString(R.string.unit_distance_km));
		} else {
			distanceText.setText(HeartUtils.roundToDecimal(distanceTotal / 1000, 0.0) + " " + getString(R.string.distance_km));
		}
		
		// Strictly greater than 60, so exactly 60 minutes shows as "60 min", while 135 minutes
		// shows as 2 h 15 min.
		if (totalMinute > 60) {
			int hours = ((int) totalMinute / 60);
			int minutes = ((int) totalMinute % 60);
			sleepText.setText(hours + " " + getString(R.string.time_hour_name) + " " + minutes + " " + getString(R.string.time_minute_name));
		} else {
			sleepText.setText(((int) totalMinute) + " " + getString(R.string.time_minute_name));
		}
		//达标天数
		reachedTargetText.setText(doneCount + "");
		continuousText.setText(lianXuCount + "");

		// The default head is refreshed after the stats because a profile refresh ends here.
		updateDefaultHead();}
	}

	/**
	 * Only replaces the picture when the session has no picture URL: sex "0" gets one default
	 * image and any other non-null value gets the other. A null sex leaves the image untouched.
	 */
	private void updateDefaultHead()
	{
		Session session = ZeronerMyApplication.getInstance().getSession();
		String gender = session.getSex();
		if (gender != null) {
			if (gender.equals("0")) {
				if (HeartUtils.isEmptyValue(session.getUrl()))
					headImage.setImageResource(R.drawable.me_head);
			} else {
				if (HeartUtils.isEmptyValue(session.getUrl()))
					headImage.setImageResource(R.drawable.me_head_girl);
			}
		}
	}

	/**
	 * Ranges cover every hour. For example, 7 to 13 gives the bike image, 14 to 18 the basket
	 * image, and 19 to 6 the night image.
	 */
	private void updateTimeBackground() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (hour >= 7 && hour < 14) {
			headLayout.setBackgroundResource(R.drawable.img_bike);
		} else if (hour >= 14 && hour < 19) {
			headLayout.setBackgroundResource(R.drawable.img_basket);
		} else if (hour >= 19 || hour < 7) {
			headLayout.setBackgroundResource(R.drawable.img_night);
		}
	}

	/**
	 * The name is set immediately from the session, while the stats arrive later through the
	 * RES_MY_DATA notification.
	 */
	private void requestMyData() {
		Session session = ZeronerMyApplication.getInstance().getSession();
		if (HeartUtils.isEmptyValue(session.getNick_name())) {
			String text = getResources().getString(R.string.please_input_nick_name);
			realNameView.setText(text);
		} else {
			realNameView.setText(session.getNick_name());
		}
		sendNotification(new Notification("CMD_MY_DATA", mediatorName, getActivity(), null));
	}

	/**
	 * Nothing happens if the drawing cache yields no bitmap.
	 */
	private void shareScreenshot() {
		View decorView = getActivity().getWindow().getDecorView();
		decorView.setDrawingCacheEnabled(true);
		decorView.buildDrawingCache();
		Bitmap screenBitmap = decorView.getDrawingCache();
		if (screenBitmap != null) {
			String shotPath = null;
			try {
				// The screenshot always goes to the same file name, so each share replaces the
				// previous one.
				final String FILE_PATH = Environment.getExternalStorageDirectory().getPath();
				String filePath = FILE_PATH + File.separator + "screenshot.png";
				File imgFile = new File(filePath);
				shotPath = filePath;
				System.out.println(filePath);
				FileOutputStream outputStream = new FileOutputStream(imgFile);
				screenBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				outputStream.flush();
				outputStream.close();
			} catch (Exception e) {
			} finally {
				Intent intent = new Intent(Intent.ACTION_SEND);
				if (shotPath == null || shotPath.equals("")) {
					intent.setType("text/plain"); // 纯文本
				} else {
					File file = new File(shotPath);
					if (file != null && file.exists() && file.isFile()) {
						intent.setType("image/png");
						Uri u = null;
						if (Build.VERSION.SDK_INT >= 24) {
							u = FileProvider.getUriForFile(getActivity(), "com.normevia.heart.fileprovider", file);
						} else {
							u = Uri.fromFile(file);
						}
						intent.putExtra(Intent.EXTRA_STREAM, u);
					}
				}
				intent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.my_share));
				intent.putExtra(Intent.EXTRA_TEXT, getActivity().getResources().getString(R.string.my_sport));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.share)));
			}
		}
	}

	/**
	 * Called by PortraitDialog with 160 for the gallery or 161 for the camera. When permission is
	 * missing, the action resumes in onRequestPermissionsResult instead.
	 */
	@Override
	public void onSourceSelected(int sourceIndex) {
		switch (sourceIndex) {
			case 160://相册
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, storageRequestCode);
					return;
				}
				ImageHelper.startPick(MeFragment.this, 160);
				break;
			case 161://拍照
				deniedPermissions.clear();
				for (int i = 0; i < cameraPermissions.length; i++) {
					if (ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[i])
						 != PackageManager.PERMISSION_GRANTED) {
						deniedPermissions.add(cameraPermissions[i]);
					}
				}
				if(!deniedPermissions.isEmpty())	{
					String[] permissionsDenied = deniedPermissions.toArray(new String[deniedPermissions.size()]);
					requestPermissions(permissionsDenied, cameraRequestCode);
					return;
				}
				// The camera is only started when external storage is mounted. The content URI
				// needs the package name plus ".fileprovider" as the authority on API 24 and
				// later.
				if (onRefreshComplete()) {
					photoUri = Uri.fromFile(photoFile);
					if (Build.VERSION.SDK_INT >= 24) {
						photoUri = FileProvider.getUriForFile(getActivity(),
								getActivity().getPackageName() + ".fileprovider", photoFile);
					}
					ImageHelper.startCamera(MeFragment.this, photoUri, 161);
				}
				break;
		}
	}

	/**
	 * "RES_PROJECT_PUBLIC" is accepted but its switch has no cases, so nothing happens for it.
	 */
	@Override
	public void handNotification(INotification notification) {
		if ("RES_MY_DATA".equals(notification.getName())) {
			updateMyData(notification);
		} else if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
			switch (notification.getType()) {
			}
		}
	}

	@Override
	public void handleException(SoftException exception) {
	}

	/**
	 * Views are bound before this call through the EWidget annotations. A stored head picture is
	 * shown if it loads.
	 */
	@Override
	public void initView(View view, Bundle savedInstanceState) {
		headImage.setOnClickListener(this);
		arrowImage.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		String imageUrl = ZeronerMyApplication.getInstance().getSession().getUrl();
		if (!HeartUtils.isEmptyValue(imageUrl)) {
			Bitmap head = ImageHelper.loadBitmap(imageUrl, getActivity());
			if (head != null) {
				showHeadImage(head);
			}
		}
		updateTimeBackground();
		UiUtil.setTitle(getActivity(), "");
	}

	@Override
	public String[] listNotificationInterests() {
		return new String[]{"RES_MY_DATA",
				"RES_PROJECT_PUBLIC"};
	}

	/**
	 * Cancelled or failed results return early, leaving the stored picture unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Activity.RESULT_OK != resultCode) {
			return;
		}
		switch (requestCode) {
			case 160://相册
				try {
					// The gallery result is turned into a file path through
					// ImageHelper.getRealPath and then wrapped as a content URI on API 24 and
					// later. Any failure is only printed, and no crop starts.
					if (onRefreshComplete()) {
						cropUri = Uri.fromFile(cropFile);
						String realPath = ImageHelper.getRealPath(getActivity(), data.getData());
						Uri sourceUri = Uri.parse(realPath);
						if(Build.VERSION.SDK_INT >= 24) {
							sourceUri = FileProvider.getUriForFile(getActivity(),
									"com.normevia.heart.fileprovider", new File(sourceUri.getPath()));
							Log.e("相册取完照地址",""+new File(sourceUri.getPath()));
						}
						ImageHelper.startCrop(MeFragment.this, sourceUri, cropUri, 1, 1, 480, 480, 162);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 161://拍照
				cropUri = Uri.fromFile(cropFile);
				ImageHelper.startCrop(MeFragment.this, photoUri, cropUri, 1, 1, 480, 480, 162);
				Log.e("拍照图片地址",""+cropUri);
				break;
			case 162://裁剪
				Bitmap head = null;
				// Shows whatever the crop file holds, even before the size check below.
				head = ImageHelper.loadBitmap(cropFile.getAbsolutePath(), getActivity());
				if (head != null) {
					showHeadImage(head);
				}
				Session session = ZeronerMyApplication.getInstance().getSession();
				try {
					// The session URL is only updated when the crop file is non-empty. A missing
					// crop file is created empty here and leaves the session unchanged.
					if (getFileSize(cropFile) != 0) {
						session.setUrl(cropFile.getAbsolutePath());
						ZeronerMyApplication.getInstance().setSession(session);
						Log.e("图片大小",""+getFileSize(cropFile));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Asks the media scanner to index the cropped file.
				Intent intentBc = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intentBc.setData(cropUri);
				getActivity().sendBroadcast(intentBc);
				break;
		}		
	}

	/**
	 * Clicks from the head, arrow and share views all land here, since initView registers this
	 * fragment as their listener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivHead:
				PortraitDialog dialog = new PortraitDialog(getActivity(), R.style.Dialog, this);
				dialog.show();
				break;
			case R.id.tvRight:
				changeView(UserInfoAct.class);
				break;
			case R.id.me_btn_share:
				shareScreenshot();
				break;
		}
	}

	/**
	 * Hidden and shown fragments do not get onResume, so the data is requested again whenever this
	 * one becomes visible.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			requestMyData();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// Gallery permission is a single request, so only the first result is checked.
			case 0x400:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ImageHelper.startPick(MeFragment.this, 160);
				}
				break;
			case 0x401:
				// every requested permission must be granted
				permissionsGranted = grantResults.length > 0;
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						permissionsGranted = false;
					}
				}
				if (permissionsGranted) {
				if (onRefreshComplete()) {
					photoUri = Uri.fromFile(photoFile);
					if (Build.VERSION.SDK_INT >= 24) {
						photoUri = FileProvider.getUriForFile(getActivity(),
								getActivity().getPackageName() + ".fileprovider", photoFile);
						Log.e("图片地址",""+photoUri);
					}
					ImageHelper.startCamera(MeFragment.this, photoUri, 161);
				}
			}
				break;
		}
	}

	/**
	 * Together with onHiddenChanged, this refreshes the name and stats each time the page comes
	 * back.
	 */
	@Override
	public void onResume() {
		super.onResume();
		requestMyData();
	}

	/**
	 * Reloads the head from the session URL, so a picture saved by the crop step is shown after
	 * returning.
	 */
	@Override
	public void onStart() {
		super.onStart();
		String imageUrl = ZeronerMyApplication.getInstance().getSession().getUrl();
		if (!HeartUtils.isEmptyValue(imageUrl)) {
			Bitmap head = ImageHelper.loadBitmap(imageUrl, getActivity());
			if (head != null) {
				showHeadImage(head);
			}
		}
	}

	/**
	 * Binds CMD_MY_DATA, the command requestMyData sends, to MyDataCmd. removeNotifications
	 * unbinds the same name.
	 */
	@Override
	public void registNotifications() {
		registNotification("CMD_MY_DATA", new MyDataCmd());
	}

	@Override
	public void removeNotifications() {
		removeNotification("CMD_MY_DATA");

	}
}
