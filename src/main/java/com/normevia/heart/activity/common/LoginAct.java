/*
 * Runs the login screen: it validates the form and then sends "CMD_LOGIN" with a JSON request
 * built from the username, password, a device identifier and the app version. The "RES_LOGIN"
 * reply closes the loading dialog and on success opens NewFrameAct. A "RES_PROJECT_PUBLIC"
 * notification of type 1048615 carries stored credentials and logs in without the form. Buttons on
 * the screen open RegisterAct and IgroePassWordAct. progressDialog is shared between the request,
 * the response and the exception handler.
 */
package com.normevia.heart.activity.common;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.command.LoginCmd;
import com.normevia.heart.ui.LoadingDialog;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.RequestJsonFactory;

import java.util.HashMap;

import org.belveto.framework.controller.util.imp.DevicesUtils;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.json.JSONObject;

@ELayout(Layout = R.layout.activity_login)
public class LoginAct extends PELMENEXBaseAct implements View.OnClickListener {

	@EWidget(id = R.id.title)
	private TextView titleView;

	@EWidget(id = R.id.goBack)
	private ImageView goBackView;

	@EWidget(id = R.id.etLoginNameValue)
	private EditText userNameEdit;

	@EWidget(id = R.id.etLoginPasswdNameValue)
	private EditText passwordEdit;

	@EWidget(id = R.id.btnLogin)
	private Button loginButton;

	@EWidget(id = R.id.btnRegister)
	private Button registerButton;

	@EWidget(id = R.id.tvIgorePassword)
	private TextView forgetPasswordView;

	private LoadingDialog progressDialog;

	/**
	 * Both the button path and the auto-login path call this method. It takes plain strings
	 * instead of reading the fields, so credentials that did not come from the form follow the
	 * same request path. The dialog is created lazily and only shown while the activity is not
	 * finishing.
	 */
	private void requestLogin(String userName, String passWord) {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
		}
		progressDialog.setMessage(R.string.loging_wate);
		if (!this.isFinishing()) {
			progressDialog.show();
		}
		// Besides the credentials, the request carries HeartUtils.getDeviceIdentifier and
		// DevicesUtils.getVersion for this context.
		JSONObject dataRequest = RequestJsonFactory.buildLoginRequest(
				userName, passWord,
				HeartUtils.getDeviceIdentifier(this),
				DevicesUtils.getVersion(this));
		// "CMD_LOGIN" is the key that registNotifications binds to LoginCmd.
		INotification notifyMsg = new Notification("CMD_LOGIN",
				mediatorName, dataRequest);
		sendNotification(notifyMsg);
	}

	/**
	 * Logs in with credentials carried in the notification. It skips silently when either value is
	 * empty. These values bypass the email and form checks in validateInput.
	 */
	private void handleAutoLogin(INotification informer) {
		HashMap resultMap = (HashMap) informer.getObj();
		String userName = resultMap.get("userName").toString();
		String passWord = resultMap.get("passWord").toString();
		if (!HeartUtils.isEmptyValue(userName)
				&& !HeartUtils.isEmptyValue(passWord)) {
			requestLogin(userName, passWord);
		}
	}

	/**
	 * The check order differs from the reset screen: empty username, empty password, then email
	 * format, then length. Only the first failure is shown.
	 */
	private boolean validateInput() {
		if (HeartUtils.isEmptyValue(userNameEdit.getText().toString().trim())) {
			this.showToast(R.string.igore_pass_word_act_username_not_null);
			return false;
		} else if (HeartUtils.isEmptyValue(passwordEdit.getText().toString()
				.trim())) {
			this.showToast(R.string.password_not_null);
			return false;
		} else if (!HeartUtils.isValidEmail(userNameEdit.getText().toString().trim())) {
			this.showToast(R.string.igore_pass_word_act_email_not_comfirm);
			return false;
		}

		if (passwordEdit.getText().toString().trim().length() < 6) {
			this.showToast(R.string.igore_pass_word_act_new_password);
			return false;
		}

		return true;
	}

	/**
	 * Dismisses the dialog first so it never stays up after a reply. On success it toasts, opens
	 * NewFrameAct through changeView and finishes this screen. On failure the payload's "status"
	 * string is toasted and the form stays for another attempt. A null payload only closes the
	 * dialog.
	 */
	private void handleLoginResponse(INotification notification) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		HashMap _result = (HashMap) notification.getObj();
		if (_result != null && (Boolean) _result.get("success")) {
			showToast(R.string.login_success);
			changeView(NewFrameAct.class);
			this.finish();
		} else if (_result != null) {
			showToast(_result.get("status").toString());
		}
	}

	@Override
	public void handNotification(INotification informer) {
		if ("RES_LOGIN".equals(informer.getName())) {
			handleLoginResponse(informer);
		} else if ("RES_PROJECT_PUBLIC".equals(informer.getName())
				&& informer.getType() == 1048615) {
			handleAutoLogin(informer);
		}
	}

	@Override
	public void handleException(SoftException exception) {
		// Errors only close the dialog, so the user can tap login again.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void initView(View fView, Bundle m) {
		// The back arrow is hidden here, unlike on the reset screen, so this screen offers no
		// in-app back control.
		goBackView.setVisibility(View.GONE);
		titleView.setText(R.string.login_name);

		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		forgetPasswordView.setOnClickListener(this);
	}

	@Override
	public String[] listNotificationInterests() {
		// handNotification branches on exactly these two names.
		return new String[] { "RES_LOGIN",
				"RES_PROJECT_PUBLIC" };
	}

	@Override
	public void onClick(View v) {
		// Only the login button validates input; register and forgot-password just open their
		// screens.
		switch (v.getId()) {
		case R.id.btnLogin:
			if (validateInput()) {
				// Both fields are trimmed here, as on the reset and register screens.
				requestLogin(userNameEdit.getText().toString().trim(),
						passwordEdit.getText().toString().trim());
			}
			break;
		case R.id.btnRegister:
			changeView(RegisterAct.class);
			break;
		case R.id.tvIgorePassword:
			changeView(IgroePassWordAct.class);
			break;
		default:
			break;
		}
	}

	@Override
	public void registNotifications() {
		// Only "CMD_LOGIN" is bound here, and removeNotifications unbinds the same key.
		this.registNotification("CMD_LOGIN", new LoginCmd());
	}

	@Override
	public void removeNotifications() {
		this.removeNotification("CMD_LOGIN");
	}

}
