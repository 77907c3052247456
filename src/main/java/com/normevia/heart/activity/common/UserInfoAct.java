/*
 * Lets the user edit the profile held in the application-wide Session. initView wires every row to
 * onClick and draws the Session with showSession. Each row opens an editor with
 * startActivityForResult, and onActivityResult copies the returned extra into the Session and
 * hands it to saveSession, which stores it, redraws the rows and uploads it when a network is up.
 * The avatar takes a longer path: PortraitDialog calls onSourceSelected, the gallery or camera
 * result goes to clip, and the cropped path comes back as a notification that handNotification
 * saves as the Session url.
 */
package com.normevia.heart.activity.common;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.activity.setting.FeedBackAct;
import com.normevia.heart.activity.setting.GuideAgeSettingAct;
import com.normevia.heart.activity.setting.GuideDoneSettingAct;
import com.normevia.heart.activity.setting.GuideHeightSettingAct;
import com.normevia.heart.activity.setting.GuideSexSettingAct;
import com.normevia.heart.activity.setting.GuideWeightSettingAct;
import com.normevia.heart.activity.setting.UserNameAct;
import com.normevia.heart.model.Session;
import com.normevia.heart.portrait.ImageHelper;
import com.normevia.heart.portrait.PortraitDialog;
import com.normevia.heart.portrait.PortraitSourceListener;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.ServerSyncUtil;
import com.normevia.heart.util.ZeronerMyApplication;

import java.io.File;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * 个人资料：头像（相册或拍照，经PhotoClipAct裁剪，结果为1048627）、昵称（UserNameAct），
 * 性别、年龄、身高、体重、睡眠目标（引导页的"from"模式）。改动存进Session，有网时上传。
 * 账号登录（LoginAct，登录后换成服务器上的资料）和意见反馈（FeedBackAct）也从这里进。
 */
@ELayout(Layout = R.layout.activity_user_info)
public class UserInfoAct extends PELMENEXBaseAct implements View.OnClickListener, PortraitSourceListener {

    /**
     * Request codes for the editor screens; each must differ from the others so onActivityResult
     * can tell the results apart.
     */
    private static final int REQUEST_SEX = 1;
    private static final int REQUEST_WEIGHT = 2;
    private static final int REQUEST_HEIGHT = 3;
    private static final int REQUEST_AGE = 4;
    private static final int REQUEST_SLEEP = 5;
    private static final int REQUEST_NAME = 6;
    /**
     * onSourceSelected compares against REQUEST_PICK to choose the gallery, and any other code
     * takes the camera route. REQUEST_CAMERA is also the permission request code that
     * onRequestPermissionsResult checks.
     */
    private static final int REQUEST_PICK = 160;
    private static final int REQUEST_CAMERA = 161;

    /**
     * onClick dispatches on the same ids these fields are annotated with, so a changed view id has
     * to change in both places.
     */
    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    @EWidget(id = R.id.title)
    private TextView titleView;
    @EWidget(id = R.id.ivHead)
    private ImageView headImage;
    @EWidget(id = R.id.avatarLayout)
    private RelativeLayout avatarLayout;
    @EWidget(id = R.id.nameLayout)
    private RelativeLayout nameLayout;
    @EWidget(id = R.id.sexLayout)
    private RelativeLayout sexLayout;
    @EWidget(id = R.id.ageLayout)
    private RelativeLayout ageLayout;
    @EWidget(id = R.id.heightLayout)
    private RelativeLayout heightLayout;
    @EWidget(id = R.id.weightLayout)
    private RelativeLayout weightLayout;
    @EWidget(id = R.id.sleepLayout)
    private RelativeLayout sleepLayout;
    @EWidget(id = R.id.loginLayout)
    private RelativeLayout loginLayout;
    @EWidget(id = R.id.feedbackLayout)
    private RelativeLayout feedbackLayout;
    @EWidget(id = R.id.tvName)
    private TextView nameText;
    @EWidget(id = R.id.tvSex)
    private TextView sexText;
    @EWidget(id = R.id.tvAge)
    private TextView ageText;
    @EWidget(id = R.id.tvHeight)
    private TextView heightText;
    @EWidget(id = R.id.tvWeight)
    private TextView weightText;
    @EWidget(id = R.id.tvSleep)
    private TextView sleepText;

    /**
     * The camera writes into this file and clip reads it back; the same path is used for every
     * photo.
     */
    private File photoFile;

    @Override
    public void initView(View contentView, Bundle savedInstanceState) {
        titleView.setText(R.string.label_profile);
        backButton.setOnClickListener(this);
        avatarLayout.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        ageLayout.setOnClickListener(this);
        heightLayout.setOnClickListener(this);
        weightLayout.setOnClickListener(this);
        sleepLayout.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        // Built here, before any camera intent can be sent, because takePhoto and onActivityResult
        // both rely on it.
        photoFile = new File(getExternalCacheDir(), "avatar_photo.jpg");
        showSession();
    }

    private void showSession() {
        Session session = ZeronerMyApplication.getInstance().getSession();
        nameText.setText(HeartUtils.isEmptyValue(session.getNick_name())
                ? getString(R.string.please_input_nick_name) : session.getNick_name());
        // An unset sex shows blank; "1" shows the women label and any other value shows the men
        // label.
        if (HeartUtils.isEmptyValue(session.getSex())) {
            sexText.setText("");
        } else {
            sexText.setText("1".equals(session.getSex()) ? R.string.label_women : R.string.label_men);
        }
        // Age, height and weight go through format strings with a trailing space after the value;
        // an empty value leaves the row blank.
        ageText.setText(HeartUtils.isEmptyValue(session.getAge()) ? "" : getString(R.string.age_name, session.getAge() + " "));
        heightText.setText(HeartUtils.isEmptyValue(session.getHeight()) ? "" : getString(R.string.height_name, session.getHeight() + " "));
        weightText.setText(HeartUtils.isEmptyValue(session.getWeight()) ? "" : getString(R.string.weight_name, session.getWeight() + " "));
        // targetSleep is in minutes and 0 means unset. For example, 450 gives 450 / 60 = 7 hours
        // and 450 % 60 = 30 minutes.
        int sleep = session.getTargetSleep();
        sleepText.setText(sleep == 0 ? "" : sleep / 60 + " " + getString(R.string.time_hour_name) + " "
                + sleep % 60 + " " + getString(R.string.time_minute_name));
        // If no url is stored, or loading it gives null, the default head picture is chosen by
        // sex: the girl picture for "1", the other picture for anything else.
        Bitmap head = HeartUtils.isEmptyValue(session.getUrl()) ? null : ImageHelper.loadBitmap(session.getUrl(), this);
        if (head != null) {
            headImage.setImageBitmap(head);
        } else {
            headImage.setImageResource("1".equals(session.getSex()) ? R.drawable.me_head_girl : R.drawable.me_head);
        }
    }

    /** 引导页以"from"模式打开，只改一项，结果回到onActivityResult */
    private void editWith(Class<?> guide, int requestCode) {
        Intent intent = new Intent(this, guide);
        intent.putExtra("from", UserInfoAct.class.getSimpleName());
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goBack:
                finish();
                break;
            case R.id.avatarLayout:
                new PortraitDialog(this, R.style.Dialog, this).show();
                break;
            case R.id.nameLayout:
                // The name editor gets the current nickname under the "from" key, and
                // onActivityResult reads its answer from the "name" extra.
                Intent intent = new Intent(this, UserNameAct.class);
                intent.putExtra("from", ZeronerMyApplication.getInstance().getSession().getNick_name());
                startActivityForResult(intent, REQUEST_NAME);
                break;
            case R.id.sexLayout:
                editWith(GuideSexSettingAct.class, REQUEST_SEX);
                break;
            case R.id.ageLayout:
                editWith(GuideAgeSettingAct.class, REQUEST_AGE);
                break;
            case R.id.heightLayout:
                editWith(GuideHeightSettingAct.class, REQUEST_HEIGHT);
                break;
            case R.id.weightLayout:
                editWith(GuideWeightSettingAct.class, REQUEST_WEIGHT);
                break;
            case R.id.sleepLayout:
                editWith(GuideDoneSettingAct.class, REQUEST_SLEEP);
                break;
            case R.id.loginLayout:
                // Login and feedback are opened with changeView, not for a result, so nothing
                // comes back to onActivityResult from them.
                changeView(LoginAct.class);
                break;
            case R.id.feedbackLayout:
                changeView(FeedBackAct.class);
                break;
        }
    }

    @Override
    public void onSourceSelected(int requestCode) {
        if (requestCode == REQUEST_PICK) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            takePhoto();
        }
    }

    private void takePhoto() {
        Uri uri = Build.VERSION.SDK_INT >= 24
                ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile) : Uri.fromFile(photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The grant flags let the camera app write the photo through the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied permission, or an empty result array when the request is cancelled, does
        // nothing, so the user has to tap the avatar again.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        }
    }

    /** 选好或拍好的图交给PhotoClipAct裁剪，裁好后以1048627回来 */
    private void clip(String path) {
        Intent intent = new Intent(this, PhotoClipAct.class);
        intent.putExtra("key", path);
        // Started without a request code, so the cropped result can only arrive through
        // handNotification, never through onActivityResult.
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor or camera leaves the Session untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The camera case comes before the null-data check because, with EXTRA_OUTPUT, the camera
        // may return no data; the photo is already in photoFile.
        if (requestCode == REQUEST_CAMERA) {
            clip(photoFile.getAbsolutePath());
            return;
        }
        if (data == null) {
            return;
        }
        Session session = ZeronerMyApplication.getInstance().getSession();
        switch (requestCode) {
            case REQUEST_PICK:
                // The picked uri is turned into a file path for PhotoClipAct; the gallery result
                // never saves the Session by itself.
                if (data.getData() != null) {
                    clip(ImageHelper.getRealPath(this, data.getData()));
                }
                return;
            case REQUEST_NAME:
                if (data.getStringExtra("name") == null) {
                    return;
                }
                session.setNick_name(data.getStringExtra("name"));
                break;
            case REQUEST_SEX:
                // A missing "gender" extra stores "0", whereas the age, height, weight and name
                // cases return early on a missing or empty value.
                session.setSex(String.valueOf(data.getIntExtra("gender", 0)));
                break;
            case REQUEST_AGE:
                if (HeartUtils.isEmptyValue(data.getStringExtra("age"))) {
                    return;
                }
                session.setAge(data.getStringExtra("age"));
                break;
            case REQUEST_HEIGHT:
                if (HeartUtils.isEmptyValue(data.getStringExtra("hight"))) {
                    return;
                }
                session.setHeight(data.getStringExtra("hight"));
                break;
            case REQUEST_WEIGHT:
                if (HeartUtils.isEmptyValue(data.getStringExtra("weight"))) {
                    return;
                }
                session.setWeight(data.getStringExtra("weight"));
                break;
            case REQUEST_SLEEP:
                // A missing "sleep" extra keeps the current target, so saving still runs but
                // changes nothing.
                session.setTargetSleep(data.getIntExtra("sleep", session.getTargetSleep()));
                break;
            default:
                return;
        }
        saveSession(session);
    }

    private void saveSession(Session session) {
        // The Session is stored before showSession reads it back, so the rows show the saved
        // values. The upload runs only when a network is connected; otherwise the change is not
        // uploaded here.
        ZeronerMyApplication.getInstance().setSession(session);
        showSession();
        if (ServerSyncUtil.isNetworkConnected(this)) {
            ServerSyncUtil.updateUser();
        }
    }

    @Override
    public void handNotification(INotification notification) {
        // PhotoClipAct裁好的头像路径
        if ("RES_PROJECT_PUBLIC".equals(notification.getName()) && notification.getType() == 1048627
                && notification.getObj() != null) {
            // Only a notification with this name, this type and a non-null object changes the
            // avatar. The object's text form is saved as the Session url, which showSession then
            // loads.
            Session session = ZeronerMyApplication.getInstance().getSession();
            session.setUrl(notification.getObj().toString());
            saveSession(session);
        }
    }

    @Override
    public String[] listNotificationInterests() {
        // The only name this activity listens for, and the same one handNotification checks.
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void handleException(SoftException exception) {
    }
}
