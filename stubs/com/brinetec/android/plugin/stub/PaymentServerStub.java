// Stand-in for the payment server (not the real service): a small HTTP server on 127.0.0.1 that
// answers the plug-in's TradeCodes "init", "query", "log" and the page's "pay" request.
package com.brinetec.android.plugin.stub;

import com.brinetec.android.plugin.codec.CodecUtils;
import com.brinetec.android.plugin.pub.Constant;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;

public class PaymentServerStub {
	/** The stand-in's own key pairs; "init" hands out their public halves under index "9". */
	public final KeyPair commKeys, pinKeys;
	public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final Set<String> paidOrders = Collections.synchronizedSet(new HashSet<String>());
	/** Settings that "init" hands out besides the keys, e.g. GetLBS. */
	public final JSONObject initSettings = new JSONObject();
	/** When set, answered verbatim to every request (an ErrorInfo reply, a reply that is not JSON). */
	public volatile String rawReply;
	public HttpServer server;

	public PaymentServerStub() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		commKeys = generator.generateKeyPair();
		pinKeys = generator.generateKeyPair();
	}

	public PaymentServerStub start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(Constant.BRINETEC_PLUGIN_URI, this::handle);
		server.start();
		return this;
	}

	public String domain() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** A test's own call: the order counts as paid from now on. */
	public void markPaid(String orderId) {
		paidOrders.add(orderId);
	}

	public static String decrypt(KeyPair keys, String hex) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		return new String(cipher.doFinal(CodecUtils.toBytes(hex)), "UTF-8");
	}

	public String decryptPin(String hex) throws Exception {
		return decrypt(pinKeys, hex);
	}

	/** The session key (hex) that a request carries, when it was encrypted with this stand-in's key. */
	public String sessionKey(JSONObject request) throws Exception {
		return "9".equals(request.optString(Constant.COMM_COMM_P_KEY_INDEX))
				? decrypt(commKeys, request.getString(Constant.COMM_COMM_DES_KEY)) : null;
	}

	/** The last request with this TradeCode, or null. */
	public JSONObject last(String tradeCode) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--) {
				if (tradeCode.equals(requests.get(i).optString(Constant.COMM_TRADE_CODE))) {
					return requests.get(i);
				}
			}
		}
		return null;
	}

	private void handle(HttpExchange exchange) {
		try {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			JSONObject request = new JSONObject(body.toString("UTF-8"));
			requests.add(request);
			String reply = rawReply != null ? rawReply : answer(request).toString();
			byte[] bytes = reply.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	private JSONObject answer(JSONObject request) throws Exception {
		String orderId = request.optString(Constant.COMM_ORDER_ID);
		JSONObject reply = new JSONObject().put(Constant.COMM_ORDER_ID, orderId);
		switch (request.optString(Constant.COMM_TRADE_CODE)) {
		case "init":
			reply = new JSONObject(initSettings.toString()).put(Constant.COMM_ORDER_ID, orderId);
			reply.put("Content", "<html><body><h1>Order " + orderId + "</h1><p>Amount "
					+ request.optString(Constant.COMM_AMOUNT) + "</p></body></html>");
			reply.put(Constant.COMM_COMM_P_KEY, Base64.getEncoder().encodeToString(commKeys.getPublic().getEncoded()));
			reply.put(Constant.COMM_COMM_P_KEY_INDEX, "9");
			reply.put(Constant.COMM_PIN_P_KEY, Base64.getEncoder().encodeToString(pinKeys.getPublic().getEncoded()));
			reply.put(Constant.COMM_PIN_P_KEY_INDEX, "9");
			return reply;
		case "query":
			return reply.put("Status", paidOrders.contains(orderId) ? "paid" : "unpaid");
		case "log":
			return reply;
		case "pay":
			// The PIN block is length (2 digits) + PIN + order id, encrypted with the PinPKey handed out.
			String block = decryptPin(request.getString("PinBlock"));
			int length = Integer.parseInt(block.substring(0, 2));
			if (!block.substring(2 + length).equals(orderId)) {
				return new JSONObject().put(Constant.COMM_ERROR_INFO, "PIN block does not match the order");
			}
			markPaid(orderId);
			return reply.put("Status", "paid");
		default:
			return new JSONObject().put(Constant.COMM_ERROR_INFO, "unknown TradeCode");
		}
	}
}
