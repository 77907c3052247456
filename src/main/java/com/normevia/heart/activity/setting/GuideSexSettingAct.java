/*
 * Lets the user pick a gender, either as a step of the first-run guide or when another screen asks
 * for one. Tapping the men or women row writes "0" or "1" into the shared Session and saves it
 * back to the application. With no "from" extra the guide moves on to the weight screen; otherwise
 * the choice is returned as a "gender" result and the screen closes. The back key also returns a
 * result, built from the session's stored sex. onCreate must read the "from" extra and the session
 * before any click is handled.
 */
package com.normevia.heart.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.CheckPermissionsActivity;
import com.normevia.heart.model.Session;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.ZeronerMyApplication;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * @Description 性别
 */
@ELayout(Layout = R.layout.activity_guide_sex_setting)
public class GuideSexSettingAct  extends CheckPermissionsActivity implements View.OnClickListener{

    @EWidget(id = R.id.llayoutMen)
    private LinearLayout menLayout;
    @EWidget(id = R.id.llayoutWomen)
    private LinearLayout womenLayout;
    @EWidget(id = R.id.finishButton)
    private Button finishButton;
    /**
     * Session taken from the application in onCreate; clicks change it and then hand it back with
     * setSession.
     */
    private Session session;
    /**
     * Value of the "from" extra: null means the first-run guide, and any other value means the
     * caller expects a "gender" result.
     */
    private String source;

    @Override
    public void handNotification(INotification notification) {
        // Only a RES_PROJECT_PUBLIC notification whose type is 1048619 closes the screen; other
        // types are ignored.
        if("RES_PROJECT_PUBLIC".equals(notification.getName()) && notification.getType() == 1048619){
            finish();
        }
    }

    @Override
    public void handleException(SoftException exception) {

    }

    @Override
    public void initView(View parent, Bundle savedInstanceState) {
        menLayout.setOnClickListener(this);
        womenLayout.setOnClickListener(this);
        finishButton.setOnClickListener(this);
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // The women row stores 1 and the men row 0, and the same codes go into the "gender" extra.
        switch (v.getId()) {

            case R.id.llayoutWomen:  //女士
                session.setSex(String.valueOf(1));
                // In the guide this activity stays on the stack under the weight screen; when
                // opened from elsewhere it returns RESULT_OK and closes.
                if(source == null){
                    intent = new Intent(this, GuideWeightSettingAct.class);
                    startActivity(intent);
                }else{
                    intent = new Intent();
                    intent.putExtra("gender", 1);
                    GuideSexSettingAct.this.setResult(RESULT_OK, intent);
                    finish();
                }
                break;

            case R.id.llayoutMen:  //男士
                session.setSex(String.valueOf(0));
                if(source == null){
                    intent = new Intent(this, GuideWeightSettingAct.class);
                    startActivity(intent);
                }else{
                    intent = new Intent();
                    intent.putExtra("gender", 0);
                    GuideSexSettingAct.this.setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
        // Runs after every click, including the finish button, which matches no case, so the
        // session is written back even when it is unchanged.
        ZeronerMyApplication.getInstance().setSession(session);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title request and full-screen flags are set before super.onCreate, because
        // requestWindowFeature must come before any content is added.
        fullScreen = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // Read after super.onCreate; a null result selects the guide path in onClick.
        source = GuideSexSettingAct.this.getIntent().getStringExtra("from");
        session = ZeronerMyApplication.getInstance().getSession();
    }

    @Override
    public void registNotifications() {

    }

    @Override
    public void removeNotifications() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Intent intent = new Intent();
            // An empty stored sex is reported as 0; otherwise the stored "0" or "1" is parsed, so
            // a non-numeric value would throw NumberFormatException.
            intent.putExtra("gender", HeartUtils.isEmptyValue(session.getSex()) ? 0 : Integer.parseInt(session.getSex()));
            GuideSexSettingAct.this.setResult(RESULT_OK, intent);
            this.finish();
            // Returning true stops the default back handling, so the result set above is what the
            // caller receives.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
