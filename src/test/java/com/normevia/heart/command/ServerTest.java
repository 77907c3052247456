/*
 * Runs the account and sync commands against a StandInServer started before each test and stopped
 * after it, with the app's server_host setting pointed at its base URL. One test registers, logs
 * in and refuses a wrong password through Screen commands. The other saves a sport row and waits
 * for its asynchronous upload, then checks that a newer firmware is recorded in the session and
 * downloaded to the "dfu" cache directory.
 */
package com.normevia.heart.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.normevia.heart.AppRun;
import com.normevia.heart.AppTest;
import com.normevia.heart.dao.SportDataManager;
import com.normevia.heart.model.BluetoothDeviceModel;
import com.normevia.heart.model.TbV3SportModel;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.RequestJsonFactory;
import com.normevia.heart.util.ServerSyncUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.belveto.framework.controller.net.bitmap.tsz.utils.BitmapUtils;
import org.belveto.framework.controller.util.imp.DevicesUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.StandInServer;

/**
 * The account and sync APIs against the server stand-in, started on a free port that the
 * server_host setting points at.
 */
public class ServerTest extends AppTest {

	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, so the URL must be read back from the server.
		server = StandInServer.start(0);
		PrefUtil.putString(app, "server_host", server.getBaseUrl());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void registerThenLoginStoresTheSessionAndAWrongPasswordIsRefused() throws Exception {
		// An existing account makes the second registration fail.
		server.addUser("bob@example.com", "taken");
		Screen screen = new Screen("account", "RES_REGISTER", "RES_LOGIN");
		screen.regist("CMD_REGISTER", new RegisterCmd());
		screen.regist("CMD_LOGIN", new LoginCmd());
		// The same device identifier goes into every register and login request.
		String device = HeartUtils.getDeviceIdentifier(app);

		Map<?, ?> registered = (Map<?, ?>) screen.ask("CMD_REGISTER", null,
				RequestJsonFactory.buildRegisterRequest("ann@example.com", "s3cret", device), "RES_REGISTER");
		assertEquals(true, registered.get("success"));
		Map<?, ?> taken = (Map<?, ?>) screen.ask("CMD_REGISTER", null,
				RequestJsonFactory.buildRegisterRequest("bob@example.com", "x", device), "RES_REGISTER");
		assertEquals(false, taken.get("success"));
		// The server holds the password exactly as it was sent.
		assertEquals("s3cret", server.user("ann@example.com").getPassword());

		// The profile is set before login because the login answer is what fills the session's
		// birth date.
		server.setProfile("ann@example.com", "Ann", "1", "1988-03-01", "168", "55");
		Map<?, ?> login = (Map<?, ?>) screen.ask("CMD_LOGIN", null, RequestJsonFactory.buildLoginRequest(
				"ann@example.com", "s3cret", device, DevicesUtils.getVersion(app)), "RES_LOGIN");
		assertEquals(true, login.get("success"));
		assertEquals(server.user("ann@example.com").getUid(), app.getSession().getUid());
		assertEquals("1988-03-01", app.getSession().getBirth());
		// Login sends the app version, which the server keeps as the user's app info.
		assertEquals(DevicesUtils.getVersion(app), server.user("ann@example.com").getAppInfo());

		Map<?, ?> wrong = (Map<?, ?>) screen.ask("CMD_LOGIN", null, RequestJsonFactory.buildLoginRequest(
				"ann@example.com", "guess", device, DevicesUtils.getVersion(app)), "RES_LOGIN");
		assertEquals(false, wrong.get("success"));
		assertTrue(String.valueOf(wrong.get("status")).contains("password"));
	}

	@Test
	public void uploadsAreStoredAndTheFirmwareCheckFetchesANewerFirmware() throws Exception {
		String detail = "{\"activity\":30,\"distance\":1.5,\"step\":1200,\"count\":0}";
		// Saving the row also starts its upload, which finishes on another thread.
		SportDataManager.getInstance().saveAndUploadSport(new TbV3SportModel("7", 1, MAC, "", 100, 0, 2024, 3, 12, 11,
				480, 540, detail, "0", "", 20240312));
		// Polls until the server has received exactly one sport upload.
		AppRun.waitFor("the upload", () -> server.uploads("linksmart_sport").size() == 1);
		Map<String, String> sport = server.uploads("linksmart_sport").get(0);
		assertEquals("C01122334455", sport.get("BT_addr"));
		assertEquals("I7S", sport.get("Band_name"));
		assertEquals("1200", sport.get("Steps"));
		assertEquals("480", sport.get("Start_time"));

		byte[] firmware = { 1, 2, 3, 4 };
		// The server offers version 1.0.3 for "I7", while the band reports model "I7S" at 1.0.2,
		// so the check sees a newer firmware.
		server.setFirmware("I7", "1.0.3", "I7S.zip", firmware);
		BluetoothDeviceModel band = new BluetoothDeviceModel();
		band.setDeviceModel("I7S");
		band.setDeviceVersion("1.0.2");
		ServerSyncUtil.checkFirmware(session, band);
		assertEquals("1.0.3", session.getFirmware());
		// The download lands in the "dfu" cache directory under the file name the check put in the
		// session.
		final File file = new File(BitmapUtils.getDiskCacheDir(app, "dfu"), session.getFirmwareFileName());
		// The download runs in the background, so the test waits until the file reaches the full
		// four bytes.
		AppRun.waitFor("the firmware download", () -> file.length() == firmware.length);
		assertArrayEquals(firmware, Files.readAllBytes(file.toPath()));
		List<String> downloads = server.downloads();
		// Exactly one download means the check fetched the firmware only once.
		assertEquals(1, downloads.size());
	}
}
