/*
 * Sends CMD_POST through Facede from a mediator, and lets PostCmd post the notification's params
 * as a form on a thread of its own to a JDK HttpServer on a free local port. A 200 reply turns
 * into a RES_POST notification addressed back to the sender; a 500 reply reaches the
 * handleException of both the command and the mediator as NET_EXCEPTION. Each delivery to the
 * mediator is expected on the main looper's thread, and the process is reset around each test.
 */
package org.belveto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.normevia.heart.AppRun;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.belveto.framework.controller.control.imp.EXCEPTION_TYPE;
import org.belveto.framework.controller.control.imp.Facede;
import org.belveto.framework.controller.net.http.client.HTTP_TYPE;
import org.belveto.framework.controller.util.imp.FrameworkApplication;
import org.belveto.framework.model.controlMode.imp.ComplexCmd;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.belveto.framework.model.httpMode.HttpRequest;
import org.belveto.framework.model.httpMode.Response;
import org.belveto.framework.model.viewMode.interf.IMediator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * HTTP through the framework, answered by a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FrameworkApplication.class)
public class HttpRequestTest {

	private HttpServer server;
	/**
	 * Written by the server's handler thread and read by the test thread.
	 */
	private final List<String> seen = new CopyOnWriteArrayList<String>();
	/**
	 * Volatile, since the test thread sets it and the server thread reads it when it answers.
	 */
	private volatile int status = 200;

	/** Posts the notification's params, as the app's account commands do, and answers RES_POST. */
	public static class PostCmd extends ComplexCmd {
		private final String url;
		/**
		 * Failures the request reports to the command itself, kept apart from what reaches the
		 * mediator.
		 */
		final List<SoftException> failures = new CopyOnWriteArrayList<SoftException>();

		PostCmd(String url) {
			this.url = url;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void excute(final INotification notification) {
			// The request runs on a new thread, so excute returns before any network call.
			new Thread() {
				@Override
				public void run() {
					HttpRequest request = new HttpRequest(url, PostCmd.this, notification);
					request.setType(HTTP_TYPE.POST);
					// The notification's object must be a Map<String, String>; askThroughCommand
					// sends one.
					request.setmParam((Map<String, String>) notification.getObj());
					sendHttpRequest(request);
				}
			}.start();
		}

		@Override
		public void handleCompleted(Object obj) {
			Response response = (Response) obj;
			// The answer is the HTTP code, a space, and the body as UTF-8, e.g. "200
			// {\"code\":0}", addressed to the mediator named in the response.
			addComplexResult(new Notification("RES_POST", response.getMeditorName(),
					response.getHttpCode() + " " + new String(response.getData(), StandardCharsets.UTF_8)));
		}

		@Override
		public void handleException(SoftException e) {
			failures.add(e);
		}
	}

	/**
	 * Interested only in RES_POST; it records each delivery and the thread that made it.
	 */
	static class Asker implements IMediator {
		final List<INotification> received = new CopyOnWriteArrayList<INotification>();
		final List<SoftException> exceptions = new CopyOnWriteArrayList<SoftException>();
		final List<Thread> threads = new CopyOnWriteArrayList<Thread>();

		@Override
		public String getMediatorName() {
			return "asker";
		}

		@Override
		public String[] listNotificationInterests() {
			return new String[] { "RES_POST" };
		}

		@Override
		public void handNotification(INotification notification) {
			received.add(notification);
			threads.add(Thread.currentThread());
		}

		@Override
		public void handleException(SoftException e) {
			exceptions.add(e);
			threads.add(Thread.currentThread());
		}
	}

	@Before
	public void startServer() throws IOException {
		AppRun.resetProcess();
		// Port 0 binds a free port, and a backlog of 0 leaves the queue length to the system
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Each request is logged as "METHOD Content-Type body" for exact matching.
				seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
						+ new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8));
				// The status is read at reply time, so a test sets it before sending.
				reply(exchange, status, "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
		AppRun.resetProcess();
	}

	private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		// Passing the body length sends a fixed Content-Length before the body is written.
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		// Closing the response body ends the exchange.
		out.close();
	}

	private String url(String path) {
		// Uses the port actually bound, known only after create.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Asker askThroughCommand(PostCmd cmd) {
		Asker asker = new Asker();
		// The mediator is registered before its command, and the command is registered under
		// CMD_POST for the mediator's name.
		Facede.getInstance().registMediator(asker);
		Facede.getInstance().registCommand("CMD_POST", asker.getMediatorName(), cmd);
		// Insertion order fixes the form body as method=login&name=a+b, with the space encoded as
		// '+'.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("method", "login");
		params.put("name", "a b");
		Facede.getInstance().sendNotification(new Notification("CMD_POST", asker.getMediatorName(), params));
		return asker;
	}

	@Test
	public void postIsAnsweredAndTheAnswerReachesTheAsker() throws Exception {
		final Asker asker = askThroughCommand(new PostCmd(url("/api")));
		// Blocks until the RES_POST has been recorded.
		AppRun.waitFor("RES_POST", () -> !asker.received.isEmpty());

		assertEquals("POST application/x-www-form-urlencoded;charset=UTF-8 method=login&name=a+b", seen.get(0));
		assertEquals("200 {\"code\":0}", asker.received.get(0).getObj());
		// The answer is delivered on the main looper's thread, not the request thread.
		assertSame(Looper.getMainLooper().getThread(), asker.threads.get(0));
	}

	@Test
	public void serverErrorReachesHandleException() throws Exception {
		// Must be set before the request goes out.
		status = 500;
		PostCmd cmd = new PostCmd(url("/api"));
		final Asker asker = askThroughCommand(cmd);
		AppRun.waitFor("handleException", () -> !asker.exceptions.isEmpty());

		assertEquals(EXCEPTION_TYPE.NET_EXCEPTION, asker.exceptions.get(0).getType());
		assertSame(Looper.getMainLooper().getThread(), asker.threads.get(0));
		// The command sees the same failure type as the mediator.
		assertEquals(EXCEPTION_TYPE.NET_EXCEPTION, cmd.failures.get(0).getType());
		assertTrue(asker.received.isEmpty());
	}

}
