/*
 * Exercises the XQuquerService instance from getInstance under Robolectric, against a DataServer
 * started once for the whole class on the port of the xququer.server system property and holding
 * the single key pair demo:s3cret. One test registers a listener, sends two tokens and checks the
 * reported events and that sending fails after stop. The others set the keys themselves, then
 * check that uploads and downloads match by token and that a wrong secret or an unknown token
 * gives null.
 */
package com.evdelio.SAE_SDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XQuquerServiceTest
{
	private static HttpServer server;
	private final XQuquerService service = XQuquerService.getInstance();

	//在xququer.server的端口上开始数据服务器的替身
	@BeforeClass
	public static void startServer() throws Exception
	{
		// Only the port is taken from the property, because DataServer.start always binds to
		// 127.0.0.1.
		server = stubs.DataServer.start(URI.create(System.getProperty("xququer.server")).getPort(), "demo:s3cret");
	}

	@AfterClass
	public static void stopServer()
	{
		// A delay of 0 makes HttpServer.stop close the server without waiting for exchanges still
		// in progress.
		server.stop(0);
	}

	//开始、发送、接收和停止
	@Test
	public void sendsAndReceivesTokensUntilStopped()
	{
		final List<String> events = new ArrayList<>();
		service.start(new XQuquerService.XQuquerListener()
		{
			@Override
			public void onSend()
			{
				events.add("send");
			}

			@Override
			public void onRecv(String dataToken)
			{
				events.add(dataToken);
			}
		});
		assertTrue(service.sendDataToken("a1"));
		assertTrue(service.sendDataToken("b2"));
		// Runs every task queued on Robolectric's main looper before the events are compared.
		shadowOf(Looper.getMainLooper()).idle();
		// Each sent token is expected to appear as a send event followed by its receipt, in the
		// order sent.
		assertArrayEquals(new String[] {"send", "a1", "send", "b2"}, events.toArray());
		service.stop();
		// Once stopped, the service refuses to send and reports false.
		assertFalse(service.sendDataToken("c3"));
	}

	//上传两段内容，再按各自的令牌下载
	@Test
	public void uploadsAndDownloadsContentByToken()
	{
		service.setAccesskeyAndSecretKey("demo", "s3cret");
		// Non-ASCII text, the form delimiters & and =, a newline and quotes test that the content
		// survives form encoding on upload and DataServer's JSON escaping on download.
		String first = service.uploadData("你好 & a=b\n\"x\"");
		String second = service.uploadData("hello");
		assertEquals("你好 & a=b\n\"x\"", service.downloadData(first));
		assertEquals("hello", service.downloadData(second));
	}

	//错误的SecretKey不能上传，未知的令牌下载不到
	@Test
	public void failsWithWrongSecretKeyOrUnknownToken()
	{
		service.setAccesskeyAndSecretKey("demo", "wrong");
		// DataServer answers 403 when the signature made with the wrong secret does not match, and
		// the upload gives null.
		assertNull(service.uploadData("hello"));
		service.setAccesskeyAndSecretKey("demo", "s3cret");
		// DataServer answers 404 for a token it never issued, which gives null here.
		assertNull(service.downloadData("nope"));
	}
}
