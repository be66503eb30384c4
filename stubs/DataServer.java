/* SDK数据服务器的替身（data/upload.php与data/download.php），数据只存于内存。运行：java stubs/DataServer.java 8080 demo:s3cret */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DataServer
{
	//AccessKey对应的SecretKey
	private final Map<String, String> keys = new HashMap<>();
	//数据令牌对应的数据内容
	private final Map<String, String> data = new ConcurrentHashMap<>();
	private final AtomicLong lastToken = new AtomicLong();

	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
	}

	//在127.0.0.1上开始服务，pairs为accessKey:secretKey
	public static HttpServer start(int port, String... pairs) throws IOException
	{
		DataServer server = new DataServer();
		for(String pair : pairs)
		{
			String[] keyAndSecret = pair.split(":", 2);
			server.keys.put(keyAndSecret[0], keyAndSecret[1]);
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/data/upload.php", exchange -> server.handle(exchange, true));
		http.createContext("/data/download.php", exchange -> server.handle(exchange, false));
		http.start();
		return http;
	}

	//验证签名后存入或取出数据
	private void handle(HttpExchange exchange, boolean upload) throws IOException
	{
		Map<String, String> form = new HashMap<>();
		for(String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&"))
		{
			String[] nameAndValue = field.split("=", 2);
			form.put(nameAndValue[0], nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], UTF_8) : "");
		}
		if(!signed(exchange))
			reply(exchange, 403, "signature mismatch");
		else if(upload)
		{
			String dataToken = Long.toString(lastToken.incrementAndGet(), 36);
			data.put(dataToken, String.valueOf(form.get("dataContent")));
			reply(exchange, 200, json("dataToken", dataToken));
		}
		else if(data.containsKey(form.get("dataToken")))
			reply(exchange, 200, json("dataContent", data.get(form.get("dataToken"))));
		else
			reply(exchange, 404, "unknown data token");
	}

	//与SDK相同的签名：HMAC-SHA256，Base64编码
	private boolean signed(HttpExchange exchange)
	{
		try
		{
			String url = exchange.getRequestHeaders().getFirst("FetchUrl");
			String timestamp = exchange.getRequestHeaders().getFirst("TimeStamp");
			String accessKey = exchange.getRequestHeaders().getFirst("AccessKey");
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(keys.get(accessKey).getBytes(UTF_8), "HmacSHA256"));
			byte[] hash = mac.doFinal(("FetchUrl" + url + "TimeStamp" + timestamp + "AccessKey" + accessKey).getBytes(UTF_8));
			return Base64.getEncoder().encodeToString(hash).equals(exchange.getRequestHeaders().getFirst("Signature"));
		}
		catch(Exception e)	//未知的AccessKey
		{
			return false;
		}
	}

	//JSON对象，非ASCII与控制字符以\\u转义
	private static String json(String name, String value)
	{
		StringBuilder text = new StringBuilder("{\"" + name + "\":\"");
		for(char c : value.toCharArray())
			text.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return text.append("\"}").toString();
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
