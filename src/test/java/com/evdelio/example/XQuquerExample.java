/*
 * Runs XQuquerService end to end with keys from the accessKey and secretKey system properties.
 * Each comma-separated entry of the texts property is uploaded and its token sent. The listener
 * prints every send and downloads and prints the content of every received token.
 */
package com.evdelio.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evdelio.SAE_SDK.XQuquerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

//示例：上传并发送texts中的每段文字，下载收到的每个令牌的内容
@RunWith(RobolectricTestRunner.class)
public class XQuquerExample
{
	@Test
	public void run()
	{
		final XQuquerService service = XQuquerService.getInstance();
		service.setAccesskeyAndSecretKey(System.getProperty("accessKey"), System.getProperty("secretKey"));
		service.start(new XQuquerService.XQuquerListener()
		{
			@Override
			public void onSend()
			{
				System.out.println("sent a token");
			}

			@Override
			public void onRecv(String dataToken)
			{
				System.out.println("received " + dataToken + ": " + service.downloadData(dataToken));
			}
		});
		// A missing or empty texts property still splits into one empty string, so one empty text
		// is uploaded.
		for(String text : System.getProperty("texts", "").split(","))
		{
			String dataToken = service.uploadData(text);
			// A failed upload returns null, so that entry is reported and never sent.
			if(dataToken == null)
			{
				System.out.println("upload failed: " + text);
				continue;
			}
			System.out.println("uploaded " + text + " as " + dataToken);
			service.sendDataToken(dataToken);
		}
		// Runs the queued main-looper tasks before stop.
		shadowOf(Looper.getMainLooper()).idle();
		service.stop();
	}
}
