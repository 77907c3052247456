/*
 * Lets the user rename the currently bound bracelet device and change its picture, then saves both
 * to the device store and the session. initView prepares a 200-pixel bitmap loader and shows the
 * stored picture and name. Tapping the picture opens a bottom sheet offering camera or gallery,
 * and either result is sent to PhotoClipAct for cropping. A later "RES_PROJECT_PUBLIC"
 * notification of type 1048639 carries an image path, which is kept in lastImagePath and
 * displayed. saveDevice writes that path and the trimmed name to the store and the session.
 */
package com.normevia.heart.activity.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.dao.BraceletDeviceDao;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3BraceletDeviceModel;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.BottomActionSheet;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.ZeronerMyApplication;

import java.io.File;

import org.belveto.framework.controller.net.bitmap.FinalBitmap;
import org.belveto.framework.controller.net.bitmap.tsz.bitmap.core.BitmapDisplayConfig;
import org.belveto.framework.controller.net.bitmap.tsz.utils.BitmapUtils;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_device_bind_name)
public class DeviceBindNameAct extends PELMENEXBaseAct implements View.OnClickListener {
    @EWidget(id = R.id.goBack)
    private ImageView goBackButton;
    @EWidget(id = R.id.title)
    private TextView titleView;
    @EWidget(id = R.id.iv_device)
    private ImageView deviceImageView;
    @EWidget(id = R.id.etDeviceName)
    private EditText deviceNameEdit;
    @EWidget(id = R.id.tvRight)
    private TextView saveButton;
    private FinalBitmap bitmapLoader;
    private BottomActionSheet photoDialog = null;
    private BitmapDisplayConfig bitmapConfig = null;
    /**
     * Stays empty until a notification delivers a new picture; saveDevice treats empty as "no new
     * picture" and falls back to the session's existing path.
     */
    String lastImagePath = "";

    // 显示当前绑定设备的图片和名称
    private void showDeviceImageAndName() {
        Session session = ZeronerMyApplication.getInstance().getSession();
        // The record is looked up by the session's uid, turned into a string, and its bluetooth
        // device id; it is used only for the name below.
        TbV3BraceletDeviceModel braceletDeviceModel = BraceletDeviceDao.getInstance().findDevice(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
        if (!session.getDeviceImagePath().isEmpty()) {
            bitmapLoader.display(deviceImageView, HeartUtils.defaultIfEmpty(session.getDeviceImagePath(), ""), bitmapConfig);
        } else {
            deviceImageView.setImageResource(R.drawable.device_big_circle);
        }
        // The name comes from the stored device record, not from the session, and the field is
        // left blank when no record matches.
        deviceNameEdit.setText(braceletDeviceModel != null ? braceletDeviceModel.getBluetoothDeviceName() : "");
    }

    @Override
    public void handNotification(INotification notification) {
        // Other notification types under the same name are ignored, so only this one type can
        // replace the displayed picture.
        if ("RES_PROJECT_PUBLIC".equals(notification.getName()) && notification.getType() == 1048639) {
            this.handleImageNotification(notification);
        }
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        titleView.setText(R.string.replace_device_title);
        goBackButton.setOnClickListener(this);
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(this);
        saveButton.setVisibility(View.VISIBLE);
        deviceImageView.setOnClickListener(this);
        // The loader and config must exist before showDeviceImageAndName runs below, because it displays
        // through them.
        bitmapLoader = FinalBitmap.create(this);
        bitmapConfig = bitmapLoader.loadDefautConfig();
        bitmapConfig.setBitmapHeight(200);
        bitmapConfig.setBitmapWidth(200);
        bitmapConfig.setCornerPx(200);
        this.showDeviceImageAndName();
    }

    @Override
    public String[] listNotificationInterests() {
        // This is the only name subscribed to, matching the filter in handNotification.
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // 4660 is the request code openCamera uses; the result is handled only on RESULT_OK,
            // and handleCameraResult then checks that the photo file really exists.
            case 4660:
                if (resultCode == Activity.RESULT_OK) {
                    this.handleCameraResult();
                }
                break;

            // 4661 comes from openGallery; the result code is not checked here, so
            // handlePickedImage relies on its null checks when the picker returns no data.
            case 4661:
                this.handlePickedImage(data);
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //点击事件   选择拍照和从图库获取图片
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goBack:
                finish();
                break;
            // chosen_photo and make_photo live in the bottom sheet, whose getPhotoDialog registers
            // this activity as their click listener.
            case R.id.chosen_photo:
                this.openGallery();
                break;
            case R.id.make_photo:
                this.openCamera();
                break;
            case R.id.iv_device:
                // Skips showing the sheet while the activity is finishing.
                if (!this.isFinishing()) {
                    this.getPhotoDialog().show();
                }
                break;
            case R.id.tvRight:
                this.saveDevice();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // 将图库中选中的图片交给裁剪页面
    private void handlePickedImage(Intent data) {
        ContentResolver resolver = ZeronerMyApplication.getInstance().getContentResolver();
        if (data == null || resolver == null || data.getData() == null) {
            return;
        }
        // "_data" is the MediaStore column holding the image's file path.
        String key = "_data";

        String[] proj = {key};
        Cursor actualimagecursor = resolver.query(data.getData(), proj, null, null, null);

        if (actualimagecursor != null) {
            try {
            // getColumnIndexOrThrow throws if the provider lacks the column; the catch only logs
            // it, and the finally closes the cursor in every case.
            int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(key);
            if (actualimagecursor != null) {
                if (actualimagecursor.moveToFirst()) {
                    String imgPath = actualimagecursor.getString(actual_image_column_index);
                    // Cropping starts only for a non-empty path, tagged with cliptype
                    // "DeviceBindName".
                    if (!HeartUtils.isEmptyValue(imgPath)) {
                        Intent intent = new Intent(this, PhotoClipAct.class);
                        intent.putExtra("key", imgPath);
                        intent.putExtra("cliptype", "DeviceBindName");
                        startActivity(intent);
                    }
                }
            } else {
                actualimagecursor = resolver.query(data.getData(), null, null, null, null);
                if (actualimagecursor != null && actualimagecursor.moveToFirst()) {
                    String imgPath = actualimagecursor.getString(1);
                    if (!HeartUtils.isEmptyValue(imgPath)) {
                        Intent intent = new Intent(this, PhotoClipAct.class);
                        intent.putExtra("key", imgPath);
                        intent.putExtra("cliptype", "DeviceBindName");
                        startActivity(intent);
                    }
                }
            }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                actualimagecursor.close();
            }
        } else if (data.getData() != null && data.getData().getPath() != null) {
            Intent intent = new Intent(this, PhotoClipAct.class);
            intent.putExtra("key", data.getData().getPath());
            startActivity(intent);
        }
    }

    private void handleImageNotification(INotification notification) {
        // A null or blank payload is ignored, so any earlier choice stays in lastImagePath.
        if (notification.getObj() == null || HeartUtils.isEmptyValue(notification.getObj().toString())) {
            return;
        }
        // The path is stored for saveDevice and shown at once, but nothing is persisted until save
        // is pressed.
        lastImagePath = notification.getObj().toString();
        bitmapLoader.display(deviceImageView, HeartUtils.defaultIfEmpty(lastImagePath, ""), bitmapConfig);
    }

    private BottomActionSheet getPhotoDialog() {
        // The sheet is built once and then reused, so openGallery and openCamera dismiss the same
        // instance that onClick showed.
        if (photoDialog == null) {
            photoDialog = new BottomActionSheet(this, R.layout.ui_ios_dialog);
            Window window = photoDialog.getWindow();
            TextView make_photo = (TextView) window.findViewById(R.id.make_photo);
            make_photo.setOnClickListener(this);
            TextView chosen_photo = (TextView) window.findViewById(R.id.chosen_photo);
            chosen_photo.setOnClickListener(this);
        }
        return photoDialog;
    }

    private void openGallery() {
        try {
            // Any failure to start the picker is only logged; the sheet is dismissed either way.
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            this.startActivityForResult(intent, 4661);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.dismissDialog(this.getPhotoDialog());
    }

    private void openCamera() {
        try {
            // The photo goes to a fixed file, DeviceLogo.jpg, in the disk cache's "camera" folder,
            // so each capture overwrites the last one; handleCameraResult rebuilds this same path.
            File destDir = new File(BitmapUtils.getDiskCacheDir(this,
                    "camera").getAbsolutePath()
                    + File.separator);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            File cameraFile = new File(destDir, "DeviceLogo.jpg");

            Intent intent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
            this.startActivityForResult(intent,
                    4660);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.dismissDialog(this.getPhotoDialog());
    }

    private void saveDevice() {
        // The name is checked after trimming, so a name of only spaces shows a toast and the
        // screen stays open.
        if (HeartUtils.isEmptyValue(deviceNameEdit.getText().toString().trim())) {
            this.showToast(R.string.add_device_name);
        } else {
            Session session = ZeronerMyApplication.getInstance().getSession();
            // The model is built from session values and today's date formatted as year-month-day;
            // its name is replaced with the edited text below.
            TbV3BraceletDeviceModel braceletDeviceModel = new TbV3BraceletDeviceModel(session.getBluetoothDeviceName(), session.getBluetoothDeviceId(), "", "",
                    DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"), String.valueOf(session.getUid()), String.valueOf(1));
            // The picture path is chosen in order: the newly picked image, else the session's
            // existing path, else it is left unset.
            if (HeartUtils.isEmptyValue(lastImagePath)) {
                if (!HeartUtils.isEmptyValue(session.getDeviceImagePath())) {
                    braceletDeviceModel.setPath(session.getDeviceImagePath());
                }
            } else {
                braceletDeviceModel.setPath(lastImagePath);
            }
            braceletDeviceModel.setBluetoothDeviceName(deviceNameEdit.getText().toString().trim());
            // The stored record is updated under the same uid and device id that
            // showDeviceImageAndName used for its lookup.
            BraceletDeviceDao.getInstance().updateDevice(String.valueOf(session.getUid()), session.getBluetoothDeviceId(), braceletDeviceModel);
            session.setBluetoothDeviceName(deviceNameEdit.getText().toString().trim());
            // 未选新图片时保留原有图片路径
            if (!HeartUtils.isEmptyValue(lastImagePath)) {
                session.setDeviceImagePath(lastImagePath);
            }
            // The session is written out under "PARAM_SESSION" only after both the name and the
            // picture path are set, and then the screen closes.
            PrefUtil.saveObject(this, "PARAM_SESSION", session);
            finish();
        }
    }

    private void handleCameraResult() {
        // This must match the path openCamera gives the camera, or a captured photo would not be
        // found.
        final String photoPath = BitmapUtils.getDiskCacheDir(this, "camera").getAbsolutePath() + File.separator + "DeviceLogo.jpg";
        File file = new File(photoPath);
        // If the camera wrote no file, nothing is cropped and the current picture stays.
        if (!file.exists()) {
            return;
        }
        Intent intent = new Intent(this, PhotoClipAct.class);
        intent.putExtra("key", file.getAbsolutePath());
        intent.putExtra("cliptype", "DeviceBindName");
        startActivity(intent);
    }

}
