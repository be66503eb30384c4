/*
 * Wraps a native data-transfer service and adds HTTP upload and download of data content. The
 * native service is a singleton shared with the lower SDK class. The callbacks it raises come back
 * through onSend and onRecv here and are forwarded to the listener given to start. uploadData
 * exchanges content for a token string, and downloadData exchanges a token back for content. Both
 * send POST requests whose headers carry the AccessKey, a timestamp and an HMAC-SHA256 signature.
 * setAccesskeyAndSecretKey must be called before either request, because Signature reads
 * secretKey.
 */
package com.evdelio.SAE_SDK;

import android.util.Base64;

import java.net.URLEncoder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class XQuquerService implements com.evdelio.SDK.XQuquerService.XQuquerListener
{
	//单例模式
	public static XQuquerService getInstance()
	{
		// The instance is created lazily on the first call, and every later call returns that same
		// object.
		if(instance == null)
		{
			instance = new XQuquerService();
		}
		return instance;
	}
	private static XQuquerService instance = null;

	//数据传输状态监听接口
	public interface XQuquerListener
	{
		//发送事件
		void onSend();
		//接收事件，返回数据令牌
		void onRecv(String dataToken);
	}
	
	//发送方的AccessKey
	private String accessKey;
	//发送方的SecretKey，用于签名认证
	private String secretKey;
	//设置AccessKey和SecretKey，便于使用数据存取服务
	public void setAccesskeyAndSecretKey(String accesskey, String secretkey)
	{
		accessKey = accesskey;
		secretKey = secretkey;
	}
	
	//编码格式
	private final static String Charset = "utf-8";
	//服务器地址，可由系统属性xququer.server设置
	private final static String ServerHost = System.getProperty("xququer.server", "http://sdk-server.example");
	//代理服务器地址
	private final static String ProxyHost = "http://g.apibus.io";
	
	//底层SDK Service封装
	private com.evdelio.SDK.XQuquerService service = null;
	
	//初始化服务对象
	private XQuquerService()
	{
		// This takes the lower SDK's singleton, so every wrapper call drives one shared native
		// service.
		service = com.evdelio.SDK.XQuquerService.getInstance();
	}
	
	//状态监听接口
	private XQuquerListener listener = null;
	//开始数据传输服务
	public void start(XQuquerListener listener)
	{
		this.listener = listener;
		
		// The wrapper itself is registered instead of the caller's listener, so native events
		// reach onSend and onRecv below, which relay them. A second start replaces the stored
		// listener.
		service.start(this);	//调用底层SDK的开始数据传输服务
	}
	//停止数据传输服务
	public void stop()
	{
		service.stop();
	}
	//发送数据令牌
	public boolean sendDataToken(String dataToken)
	{
		return service.sendDataToken(dataToken);
	}

	//源数据上传
	public String uploadData(String dataContent)
	{
		String res = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();

		try {
			String fetchUrl = ServerHost+"/data/upload.php";
			HttpPost httpRequest = new HttpPost(fetchUrl);
			httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httpRequest.setHeader("FetchUrl", fetchUrl);
			httpRequest.setHeader("AccessKey", accessKey);
			// The timestamp is in whole seconds, so 12345678 ms becomes "12345".
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			httpRequest.setHeader("TimeStamp", timestamp);
			// The signature covers this exact fetchUrl and timestamp, so the header values and the
			// signed values must stay identical.
			httpRequest.setHeader("Signature", Signature(fetchUrl, timestamp));
			
			
			// String.valueOf sends a null argument as the literal text "null".
			String data = "dataContent="+URLEncoder.encode(String.valueOf(dataContent), Charset);
			HttpEntity entity = new StringEntity(data,Charset);
			httpRequest.setEntity(entity);
			

			HttpResponse httpResponse = httpClient.execute(httpRequest);	
			
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Only 200 and 201 count as success. The body must be JSON with a dataToken field, and
			// a missing field throws a JSONException that is caught below.
			if(statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED)
			{
				res = EntityUtils.toString(httpResponse.getEntity(),Charset);
				
				JSONObject json = new JSONObject(res);
				res = json.getString("dataToken");
			}
			else
			{
				res = EntityUtils.toString(httpResponse.getEntity(),Charset);
				// For any other status, the response body becomes the exception message, so it is
				// printed by the catch block.
				throw new Exception(res);
			}	
		}
		catch (Exception e) {	//网络或数据错误
			e.printStackTrace();
			// A network, signing, status or JSON failure all end here, so a null return means
			// failure.
			res = null;
		}
		finally {	//关闭连接
			// Each call builds its own client, and this shuts it down on both the success and the
			// failure path.
			httpClient.getConnectionManager().shutdown();
		}
		
		return res;
	}
	
	//源数据下载
	public String downloadData(String dataToken)
	{
		// This follows uploadData step for step but posts to the download path, sends the form
		// field dataToken and returns the dataContent field of the JSON reply.
		String res = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();

		try {
			String fetchUrl = ServerHost+"/data/download.php";
			HttpPost httpRequest = new HttpPost(fetchUrl);
			httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httpRequest.setHeader("FetchUrl", fetchUrl);
			httpRequest.setHeader("AccessKey", accessKey);
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			httpRequest.setHeader("TimeStamp", timestamp);
			httpRequest.setHeader("Signature", Signature(fetchUrl, timestamp));
			
			
			String data = "dataToken="+URLEncoder.encode(String.valueOf(dataToken), Charset);
			HttpEntity entity = new StringEntity(data,Charset);
			httpRequest.setEntity(entity);

			HttpResponse httpResponse = httpClient.execute(httpRequest);		
			
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if(statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED)
			{
				res = EntityUtils.toString(httpResponse.getEntity(),Charset);
				
				JSONObject json = new JSONObject(res);
				res = json.getString("dataContent");
			}
			else
			{
				res = EntityUtils.toString(httpResponse.getEntity(),Charset);
				throw new Exception(res);
			}
		}
		catch (Exception e) {	//网络或数据错误
			e.printStackTrace();
			res = null;
		}
		finally {	//关闭连接
			httpClient.getConnectionManager().shutdown();
		}
		
		return res;
	}
	
	//签名的计算
	private String Signature(String url, String timestamp) throws Exception
	{
		//组装数据
		String content = String.format("FetchUrl%sTimeStamp%sAccessKey%s", url, timestamp, accessKey);
		
		//使用HMAC-SHA256算法计算对称式签名
		SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(),"HmacSHA256");
		// With url "U", timestamp "5" and AccessKey "K", the signed text is
		// "FetchUrlUTimeStamp5AccessKeyK". A null secretKey throws before this line. Both callers
		// catch that exception and return null.
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(key);
		byte[] hashValue = mac.doFinal(content.getBytes());

		//使用Base64对签名进行编码
		String signature = Base64.encodeToString(hashValue, Base64.NO_WRAP);
		
		// The 32-byte digest Base64-encodes to a 44-character string, and NO_WRAP keeps line
		// breaks out of the header value.
		return signature;
	}
	
	//*****************
	//命令发送事件
	//*****************
	@Override
	public void onSend()
	{
		// Events that arrive before start, or after start with a null listener, are dropped.
		if(listener == null)
			return;

		listener.onSend();
	}

	//*****************
	//数据接收事件
	//*****************
	@Override
	public void onRecv(String dataToken)
	{
		if(listener == null)
			return;
		
		listener.onRecv(dataToken);
	}
}
