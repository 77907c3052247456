/*
 * Drives the account screens the way a user would through the run helper against the test server.
 * Each flow opens the log-in screen from the Me tab's profile screen, fills in the text fields and
 * clicks. It then waits for a toast, for the screen to finish, or for the stored session. Server
 * calls complete on other threads, so results are awaited rather than read at once. Checks cover
 * local input refusals, refusal reasons passed on from the server, trimming of passwords, and
 * which session fields the log-in overwrites.
 */
package com.normevia.heart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.IgroePassWordAct;
import com.normevia.heart.activity.common.LoginAct;
import com.normevia.heart.activity.common.NewFrameAct;
import com.normevia.heart.activity.common.RegisterAct;
import com.normevia.heart.activity.common.UserInfoAct;
import com.normevia.heart.activity.setting.GuideAgeSettingAct;
import com.normevia.heart.model.Session;
import com.normevia.heart.util.PrefUtil;

import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/**
 * Log in, register, reset the password: LoginAct is reached from the Me tab's profile screen
 * (UserInfoAct), RegisterAct and IgroePassWordAct from LoginAct, all against the server stand-in.
 */
public class AccountJobsTest extends JobsBase {

	/** From the launcher: Me tab, profile screen, log in. */
	private LoginAct openLogin() {
		// openMeTab comes from JobsBase and leaves the main frame on the Me tab, where
		// loginFromMeTab expects tvRight.
		openMeTab();
		return loginFromMeTab();
	}

	/** From the Me tab: profile screen, log in. */
	private LoginAct loginFromMeTab() {
		// tvRight opens the profile screen, and its loginLayout opens LoginAct. run.follow steps
		// into each newly started activity.
		run.click(R.id.tvRight);
		assertTrue(run.follow() instanceof UserInfoAct);
		run.click(R.id.loginLayout);
		return (LoginAct) run.follow();
	}

	/**
	 * Writes straight into the EditText of the activity that run.current points at, so callers
	 * must have made that the screen in front.
	 */
	private void type(int id, String text) {
		((EditText) run.current.findViewById(id)).setText(text);
	}

	private void awaitToast(String text) {
		// The toast appears only after the server answers, so this polls the latest toast's text.
		run.await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private void logIn(String user, String password) {
		type(R.id.etLoginNameValue, user);
		type(R.id.etLoginPasswdNameValue, password);
		run.click(R.id.btnLogin);
	}

	/** From the log-in screen: register with that name and password. */
	private RegisterAct register(String user, String password) {
		// The first btnRegister belongs to LoginAct and opens RegisterAct. The second click, on
		// the same id, submits that new screen's form.
		run.click(R.id.btnRegister);
		RegisterAct register = (RegisterAct) run.follow();
		type(R.id.etRegisterNameValue, user);
		type(R.id.etRegisterPasswdNameValue, password);
		run.click(R.id.btnRegister);
		return register;
	}

	@Test
	public void registerLogsInAutomaticallyAndStoresTheSession() {
		LoginAct login = openLogin();
		// The password has a trailing space, and the server stores it trimmed to "secret1".
		RegisterAct register = register("ann@example.com", "secret1 ");

		// A successful registration logs in by itself and finishes both the log-in and register
		// screens.
		run.await("the log-in after registering", login::isFinishing);
		assertTrue(register.isFinishing());
		StandInServer.User user = server.user("ann@example.com");
		assertEquals("secret1", user.getPassword());
		// The session is saved in preferences under PARAM_SESSION and also held by the app; both
		// carry the new uid.
		Session session = (Session) PrefUtil.getObject(run.app, "PARAM_SESSION");
		assertEquals(user.getUid(), session.getUid());
		assertEquals(user.getUid(), run.app.getSession().getUid());
		// Registration sends no height, yet the session holds "170".
		assertEquals("170", session.getHeight());
		Intent next = run.nextStarted();
		assertEquals(NewFrameAct.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void logInWithTheProfileOnTheServerAndTheServersReasonsForRefusals() {
		server.addUser("bob@example.com", "secret1");
		server.setProfile("bob@example.com", "Bob", "1", "1990-05-01", "180", "75");
		run.bindBand(run.startBand("I7S", ADDRESS));
		LoginAct login = openLogin();

		// empty fields are refused before anything is sent
		run.click(R.id.btnLogin);
		assertEquals(run.app.getString(R.string.igore_pass_word_act_username_not_null), ShadowToast.getTextOfLatestToast());
		type(R.id.etLoginNameValue, "bob@example.com");
		run.click(R.id.btnLogin);
		assertEquals(run.app.getString(R.string.password_not_null), ShadowToast.getTextOfLatestToast());
		// Both fields are filled but the four-character password is refused locally. No progress
		// dialog was shown, so no request went out.
		logIn("bob@example.com", "ek12");
		assertEquals(run.app.getString(R.string.igore_pass_word_act_new_password), ShadowToast.getTextOfLatestToast());
		assertNull("the log-in was sent", ShadowDialog.getLatestDialog());

		logIn("bob@example.com", "wrong12");
		awaitToast("wrong password");
		logIn("eve@example.com", "secret1");
		awaitToast("user eve@example.com is not registered");
		// The refused log-ins leave the earlier session, uid 7, in place.
		assertEquals(7, run.app.getSession().getUid());

		logIn("bob@example.com", "secret1");
		run.await("logged in", login::isFinishing);
		Session session = run.app.getSession();
		assertEquals(server.user("bob@example.com").getUid(), session.getUid());
		assertEquals("Bob", session.getNick_name());
		assertEquals("1990-05-01", session.getBirth());
		assertEquals("180", session.getHeight());
		// what the server does not send stays: the goals, the bound band
		assertEquals(Arrays.asList(8000, 480, ADDRESS), Arrays.asList(session.getTargetSteps(), session.getTargetSleep(), session.getBluetoothDeviceId()));

		// the main tabs open; the profile screen edits what the server answered, the age screen
		// included (login answers a birth, not an age)
		assertTrue(run.follow() instanceof NewFrameAct);
		// cameraButton opens the Me tab, from which tvRight reaches the profile screen.
		run.click(R.id.cameraButton);
		run.click(R.id.tvRight);
		run.follow();
		assertTrue(run.texts().contains("Bob"));
		run.click(R.id.ageLayout);
		assertTrue(run.follow() instanceof GuideAgeSettingAct);
		// The age shown is worked out from the stored birth date at today's date.
		int age = Period.between(LocalDate.of(1990, 5, 1), LocalDate.now()).getYears();
		assertTrue(run.texts().contains(run.app.getString(R.string.age_name, age + " ")));
	}

	@Test
	public void registeringWhileABandIsBoundKeepsItsRowForTheDeviceTab() {
		// launchToDeviceTab, from JobsBase, leaves a bound I7S on the device tab before
		// registering.
		launchToDeviceTab("I7S");
		run.click(R.id.cameraButton);
		LoginAct login = loginFromMeTab();
		register("ola.n@example.com", "birch77");
		run.await("logged in", login::isFinishing);
		assertTrue(run.follow() instanceof NewFrameAct);
		// hisstoryButton returns to the device tab after the new main frame opens.
		run.click(R.id.hisstoryButton);

		// the next tick's device info shows the version the band reports now
		band.setFirmware("I7S", "1.2.3.5");
		run.await("version shown", () -> run.text(R.id.device_version).endsWith(": 1.2.3.5"));
	}

	@Test
	public void aTakenNameIsRefusedWithTheServersReason() {
		server.addUser("ann@example.com", "secret1");
		openLogin();
		run.click(R.id.btnRegister);
		RegisterAct register = (RegisterAct) run.follow();
		// Submitting the empty form is refused before any request is sent.
		run.click(R.id.btnRegister);
		assertEquals(run.app.getString(R.string.igore_pass_word_act_username_not_null), ShadowToast.getTextOfLatestToast());
		type(R.id.etRegisterNameValue, "ann@example.com");
		type(R.id.etRegisterPasswdNameValue, "other12");
		run.click(R.id.btnRegister);
		awaitToast("user name ann@example.com is already registered");
		// On the server's refusal the register screen stays open and the existing password is
		// unchanged.
		assertFalse(register.isFinishing());
		assertEquals("secret1", server.user("ann@example.com").getPassword());
	}

	@Test
	public void theResetPasswordIsWhatTheNextLogInAccepts() {
		server.addUser("ann@example.com", "secret1");
		LoginAct login = openLogin();
		run.click(R.id.tvIgorePassword);
		IgroePassWordAct reset = (IgroePassWordAct) run.follow();
		type(R.id.etRegisterNameValue, "ann@example.com");
		run.click(R.id.btnRegister);
		// With a name but no new password, the reset is refused locally, and a too-short password
		// is refused next.
		assertEquals(run.app.getString(R.string.igore_pass_word_act_new_password_not_null), ShadowToast.getTextOfLatestToast());
		type(R.id.etRegisterPasswdNameValue, "ek12");
		run.click(R.id.btnRegister);
		assertEquals(run.app.getString(R.string.igore_pass_word_act_new_password), ShadowToast.getTextOfLatestToast());
		assertNull("the reset was sent", ShadowDialog.getLatestDialog());
		type(R.id.etRegisterPasswdNameValue, "newpass1 ");
		run.click(R.id.btnRegister);
		run.await("the reset", reset::isFinishing);
		// The new password's trailing space is dropped before it is sent.
		assertEquals("newpass1", server.user("ann@example.com").getPassword());

		// The reset screen has finished, so run.current is pointed back at the log-in screen still
		// underneath it.
		run.current = login;
		logIn("ann@example.com", "secret1");
		awaitToast("wrong password");
		// The same trailing space is dropped on log-in, so "newpass1 " matches the stored
		// "newpass1".
		logIn("ann@example.com", "newpass1 ");
		run.await("logged in", login::isFinishing);
		assertEquals(server.user("ann@example.com").getUid(), run.app.getSession().getUid());
	}
}
