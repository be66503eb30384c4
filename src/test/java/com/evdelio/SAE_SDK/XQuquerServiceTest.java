package com.evdelio.SAE_SDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XQuquerServiceTest
{
	//开始、发送、接收和停止
	@Test
	public void sendsAndReceivesTokensUntilStopped()
	{
		final List<String> events = new ArrayList<>();
		XQuquerService service = XQuquerService.getInstance();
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
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new String[] {"send", "a1", "send", "b2"}, events.toArray());
		service.stop();
		assertFalse(service.sendDataToken("c3"));
	}
}
