/*
 * Runs the password reset screen: it checks an email-style username and a new password, then sends
 * a "CMD_UPDATE_PASSWORD" notification carrying a JSON request while a loading dialog is shown.
 * registNotifications binds that key to UpdatePasswordCmd, and removeNotifications unbinds it. The
 * reply comes back as "RES_UOPDATE_PASSWORD" through handNotification, which closes the dialog and
 * then either closes the screen or shows the server status. progressDialog is the one piece of
 * state the request, response and exception paths share.
 */
package com.normevia.heart.activity.common;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.command.UpdatePasswordCmd;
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

@ELayout(Layout = R.layout.activity_update_passwd)
public class IgroePassWordAct extends PELMENEXBaseAct implements View.OnClickListener {

	@EWidget(id = R.id.title)
	private TextView titleView;

	@EWidget(id = R.id.goBack)
	private ImageView goBackView;

	@EWidget(id = R.id.etRegisterNameValue)
	private EditText userNameEdit;

	@EWidget(id = R.id.etRegisterPasswdNameValue)
	private EditText passwordEdit;

	@EWidget(id = R.id.btnRegister)
	private Button submitButton;

	private LoadingDialog progressDialog;

	/**
	 * Dismisses the dialog before reading the payload, so it closes on both outcomes and also when
	 * the payload is null. The payload is read as a HashMap whose Boolean "success" picks the
	 * branch. On failure its "status" value is toasted and the form stays open for another try.
	 */
	private void handleUpdatePasswordResponse(INotification notification) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		HashMap _result = (HashMap) notification.getObj();
		if (_result != null && (Boolean) _result.get("success")) {
			showToast(R.string.igore_pass_word_act_update_password_success);
			finish();
		} else if (_result != null) {
			showToast(_result.get("status").toString());
		}
	}

	/**
	 * Returns false at the first failing check, in this order: empty username, username not an
	 * email, empty password, password under 6 characters. Text is trimmed first, so
	 * whitespace-only input counts as empty.
	 */
	private boolean validateInput() {
		if (HeartUtils.isEmptyValue(userNameEdit.getText().toString().trim())) {
			this.showToast(R.string.igore_pass_word_act_username_not_null);
			return false;
		} else if (!HeartUtils.isValidEmail(userNameEdit.getText().toString().trim())) {
			this.showToast(R.string.igore_pass_word_act_email_not_comfirm);
			return false;
		} else if (HeartUtils.isEmptyValue(passwordEdit.getText().toString().trim())) {
			this.showToast(R.string.igore_pass_word_act_new_password_not_null);
			return false;
		}

		if (passwordEdit.getText().toString().trim().length() < 6) {
			this.showToast(R.string.igore_pass_word_act_new_password);
			return false;
		}

		return true;
	}

	/**
	 * The dialog is created once and reused on later taps. It is only shown while the activity is
	 * not finishing, because showing a window for an activity that is going away can fail.
	 */
	private void requestUpdatePassword() {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
		}
		progressDialog.setMessage(R.string.igore_pass_word_act_update_password);
		if (!this.isFinishing()) {
			progressDialog.show();
		}
		// Both fields are trimmed, as the log-in and register screens send them.
		JSONObject dataRequest = RequestJsonFactory.buildPasswdResetRequest(userNameEdit.getText().toString().trim(), passwordEdit.getText().toString().trim());
		// This name is the key that registNotifications binds to UpdatePasswordCmd, so the two
		// strings must stay identical.
		INotification notifyMsg = new Notification("CMD_UPDATE_PASSWORD", mediatorName, dataRequest);
		sendNotification(notifyMsg);
	}

	@Override
	public void handNotification(INotification informer) {
		// The name is compared exactly as spelled, and it must match the entry returned by
		// listNotificationInterests.
		if ("RES_UOPDATE_PASSWORD".equals(informer.getName())) {
			handleUpdatePasswordResponse(informer);
		}
	}

	@Override
	public void handleException(SoftException exception) {
		// A failed request only closes the dialog; no message is shown and the form keeps its
		// text.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void initView(View fView, Bundle m) {
		goBackView.setOnClickListener(this);
		titleView.setText(R.string.igore_pass_word_act_update_password_title);

		submitButton.setOnClickListener(this);
	}

	@Override
	public String[] listNotificationInterests() {
		return new String[] { "RES_UOPDATE_PASSWORD" };
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRegister:
			// The request is sent only when validation passes, so invalid input never reaches
			// requestUpdatePassword.
			if (validateInput()) {
				requestUpdatePassword();
			}
			break;
		case R.id.goBack:
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void registNotifications() {
		this.registNotification("CMD_UPDATE_PASSWORD", new UpdatePasswordCmd());
	}

	@Override
	public void removeNotifications() {
		this.removeNotification("CMD_UPDATE_PASSWORD");
	}

}
