/*
 * Lets a user create an account with an email address and password by sending a CMD_REGISTER
 * request, which this screen binds to RegisterCmd while it is active. validateInput gates the
 * request, and a loading dialog covers the wait. The RES_REGISTER reply closes the dialog; on
 * success it forwards the same credentials in a CMD_PROJECT_PUBLIC notification and closes the
 * screen, and otherwise it shows the status text.
 */
package com.normevia.heart.activity.common;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.command.RegisterCmd;
import com.normevia.heart.ui.LoadingDialog;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.RequestJsonFactory;

import java.util.HashMap;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.json.JSONObject;

@ELayout(Layout = R.layout.activity_register)
public class RegisterAct extends PELMENEXBaseAct implements View.OnClickListener{
	@EWidget(id = R.id.title)
	private TextView titleView;
	@EWidget(id = R.id.goBack)
	private ImageView backButton;
	@EWidget(id = R.id.etRegisterNameValue)
	private EditText usernameEdit;
	@EWidget(id = R.id.etRegisterPasswdNameValue)
	private EditText passwordEdit;
	@EWidget(id = R.id.btnRegister)
	private Button registerButton;
	private LoadingDialog loadingDialog;

	/**
	 * Dismisses the dialog first so it never outlives the reply. Success is read from the reply
	 * map's success entry, and the credentials are read from the fields again, trimmed as they
	 * were when sent.
	 */
	private void handleRegisterResponse(INotification notification) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		HashMap<String, Object> map = (HashMap<String, Object>) notification.getObj();
		if (map != null && (boolean) map.get("success")) {
			showToast(R.string.register_success);
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("userName", usernameEdit.getText().toString().trim());
			param.put("passWord", passwordEdit.getText().toString().trim());

			sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048615, param));
			finish();
		} else {
			showToast(map.get("status").toString());
		}
	}

	/**
	 * 校验用户名和密码，不合法时弹出提示
	 */
	private boolean validateInput() {
		if (HeartUtils.isEmptyValue(usernameEdit.getText().toString().trim())) {
			showToast(R.string.igore_pass_word_act_username_not_null);
			return false;
		}
		if (HeartUtils.isEmptyValue(passwordEdit.getText().toString().trim())) {
			showToast(R.string.password_not_null);
			return false;
		}
		if (HeartUtils.isValidEmail(usernameEdit.getText().toString().trim())) {
			if (passwordEdit.getText().toString().trim().length() < 6) {
				showToast(R.string.igore_pass_word_act_new_password);
				return false;
			}
		} else {
			showToast(R.string.igore_pass_word_act_email_not_comfirm);
			return false;
		}

		return true;
	}

	/**
	 * 发送注册请求
	 */
	private void sendRegisterRequest() {
		// The request also carries an identifier of this phone taken from getDeviceIdentifier.
		JSONObject jsonObject = RequestJsonFactory.buildRegisterRequest(
				usernameEdit.getText().toString().trim(),
				passwordEdit.getText().toString().trim(),
				HeartUtils.getDeviceIdentifier(this));
		sendNotification(new Notification("CMD_REGISTER", mediatorName, jsonObject));
	}

	@Override
	public void handNotification(INotification notification) {
		if ("RES_REGISTER".equals(notification.getName())) {
			handleRegisterResponse(notification);
		}
	}

	/**
	 * Only dismisses the dialog; no message about the failure is shown here.
	 */
	@Override
	public void handleException(SoftException e) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		titleView.setText(R.string.register_name);
		backButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
	}

	@Override
	public String[] listNotificationInterests() {
		return new String[] {"RES_REGISTER"};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRegister:
			if (validateInput()) {
				if (loadingDialog == null) {
					loadingDialog = new LoadingDialog(RegisterAct.this);
				}
				loadingDialog.setMessage(R.string.registering_wate);
				// The dialog is shown only while the activity is not finishing, but the request is
				// sent either way.
				if (!isFinishing()) {
					loadingDialog.show();
				}
				sendRegisterRequest();
			}
			break;
		case R.id.goBack:
			finish();
			break;
		default:
			break;
		}

	}
	/**
	 * Binds the command name used by sendRegisterRequest to a new RegisterCmd; removeNotifications
	 * unbinds the same name.
	 */
	@Override
	public void registNotifications() {
		registNotification("CMD_REGISTER", new RegisterCmd());

	}
	@Override
	public void removeNotifications() {
		removeNotification("CMD_REGISTER");
	}
}
