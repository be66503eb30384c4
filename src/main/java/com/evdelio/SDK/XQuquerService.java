/*
 * Bridges Java to the native library through JNI. Static native functions start, stop and send.
 * Native code calls the private onSend and onRecv, which post the listener calls through a
 * Handler. That Handler is created by the first getInstance, so it needs a Looper on that thread.
 */
package com.evdelio.SDK;

import android.os.Handler;

public class XQuquerService
{
	//单例模式
	public static XQuquerService getInstance()
	{
		if(instance == null)
		{
			instance = new XQuquerService();
		}
		return instance;
	}
	private static XQuquerService instance = null;

	//数据传输服务的状态接口
	public interface XQuquerListener
	{
		//成功发送一个数据
		void onSend();
		//接收到一个数据，返回数据令牌
		void onRecv(String dataToken);
	}
	
	private XQuquerListener listener = null;
	private Handler handler = null;
	private String accessKey;
	private String secretKey;
	
	private XQuquerService()
	{
		handler = new Handler();
	}
	
	//初始化数据传输服务
	private static native void XQuquer_Start(Object thiz);
	public void start(XQuquerListener listener)
	{
		this.listener = listener;
		
		// Passing this gives native code the object whose private callbacks it invokes.
		XQuquer_Start(this);
	}
	
	//停止数据传输服务
	private static native void XQuquer_Stop();
	public void stop()
	{
		XQuquer_Stop();
	}
	
	//发送数据令牌
	private static native boolean XQuquer_Send(String dataToken);
	public boolean sendDataToken(String dataToken)
	{
		return XQuquer_Send(dataToken);
	}
	
	//加载XQuquerSDK
	static
	{
		// The library loads when the class initializes, and a load failure throws
		// UnsatisfiedLinkError.
		System.loadLibrary("XQuquerSDK");	//加载libXQuquerSDK.so
		
		instance = null;
	}
	
	//传回发送事件，由JNI调用
	private void onSend()
	{
		if(listener == null)
			return;
		
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				listener.onSend();
			}
		};
		
		// Posting moves the listener call off the native calling thread and onto the Handler's
		// thread.
		handler.post(runnable);
	}
	
	//传回接收事件，由JNI调用
	private void onRecv(final String dataToken)
	{
		if(listener == null)
			return;
		
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				listener.onRecv(dataToken);
			}
		};
		
		handler.post(runnable);
	}
}
