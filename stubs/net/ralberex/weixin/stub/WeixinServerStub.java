/*
 * Runs a loopback HTTPS server that answers WeChat Pay's XML calls and the official account's JSON
 * calls for the single merchant it was started with, and keeps transfers and issued tokens in
 * memory.
 */
package net.ralberex.weixin.stub;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ralberex.weixin.config.WeixinConfig;
import net.ralberex.weixin.util.Util;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.ssl.SSLContexts;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * A stand-in for WeChat's API servers (api.mch.weixin.qq.com and api.weixin.qq.com), for the tests
 * and the example: an HTTPS server on this machine's port 443 that knows one merchant and computes
 * each answer from the request. stubs/hosts points those names here; stubs/weixin.p12 is its key.
 */
public class WeixinServerStub {

	/** The stand-in's TLS key, the JVM's trust store and the merchant certificate in one. */
	public static final String CERT = "stubs/weixin.p12";

	private static HttpsServer server;

	private static WeixinConfig merchant;

	// partner_trade_no to the transfer's openid and amount
	private static final Map<String, String[]> transfers = new ConcurrentHashMap<String, String[]>();

	private static final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());

	/** Starts the stand-in once per JVM, for the merchant whose id is also the certificate's password. */
	public static synchronized HttpsServer start(WeixinConfig config) throws Exception {
		if (server == null) {
			merchant = config;
			char[] password = config.mchid.toCharArray();
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(
					SSLContexts.custom().loadKeyMaterial(new File(CERT), password, password).build()));
			server.createContext("/", WeixinServerStub::handle);
			server.start();
		}
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String answer;
		if ("POST".equals(exchange.getRequestMethod())) {
			Map<String, String> request = new LinkedHashMap<String, String>();
			try {
				for (Element e : new SAXReader().read(exchange.getRequestBody()).getRootElement().elements()) {
					request.put(e.getName(), e.getText());
				}
			} catch (DocumentException e) {
				throw new IOException(e);
			}
			answer = pay(path, request);
		} else {
			Map<String, String> query = new LinkedHashMap<String, String>();
			for (NameValuePair p : URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8)) {
				query.put(p.getName(), p.getValue());
			}
			JSONObject json = official(path, query);
			answer = json == null ? null : json.toJSONString();
		}
		byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	// WeChat Pay's XML calls: unified order, transfer to change and its query.
	private static String pay(String path, Map<String, String> request) {
		Element xml = DocumentHelper.createElement("xml");
		String appid = request.containsKey("mch_appid") ? request.get("mch_appid") : request.get("appid");
		String mchid = request.containsKey("mchid") ? request.get("mchid") : request.get("mch_id");
		String amount = request.containsKey("amount") ? request.get("amount") : request.get("total_fee");
		String sign = request.remove("sign");
		if (!merchant.appid.equals(appid) || !merchant.mchid.equals(mchid)) {
			return fields(xml, "return_code", "FAIL", "return_msg", "appid or mch_id is wrong");
		}
		if (!Util.sign(merchant.apikey, new TreeMap<String, Object>(request)).equals(sign)) {
			return fields(xml, "return_code", "FAIL", "return_msg", "签名错误");
		}
		fields(xml, "return_code", "SUCCESS", "return_msg", "OK");
		String no = request.get("partner_trade_no");
		if (amount != null && !amount.matches("[1-9][0-9]*")) {
			return fields(xml, "result_code", "FAIL", "err_code_des", "amount must be a positive number of fen");
		} else if (path.equals("/pay/unifiedorder")) {
			return fields(xml, "result_code", "SUCCESS", "prepay_id", "wx" + newId());
		} else if (path.equals("/mmpaymkttransfers/promotion/transfers")) {
			transfers.put(no, new String[] { request.get("openid"), amount });
			return fields(xml, "result_code", "SUCCESS", "partner_trade_no", no, "payment_no", newId());
		} else if (path.equals("/mmpaymkttransfers/gettransferinfo") && transfers.containsKey(no)) {
			String[] transfer = transfers.get(no);
			return fields(xml, "result_code", "SUCCESS", "status", "SUCCESS", "openid", transfer[0],
					"payment_amount", transfer[1]);
		} else if (path.equals("/mmpaymkttransfers/gettransferinfo")) {
			return fields(xml, "result_code", "FAIL", "err_code_des", "no such partner_trade_no");
		}
		return null;
	}

	// The official account's JSON calls: OAuth code, access_token and JS-SDK ticket.
	private static JSONObject official(String path, Map<String, String> query) {
		JSONObject json = new JSONObject();
		boolean account = merchant.appid.equals(query.get("appid")) && merchant.appsecret.equals(query.get("secret"));
		String code = query.get("code");
		if (path.equals("/sns/oauth2/access_token") && account && code != null && !code.isEmpty()) {
			// The openid here depends on the code, and a code can be used again; WeChat gives one
			// openid per user of the app and accepts each OAuth code only once.
			json.put("openid", "o" + DigestUtils.md5Hex(merchant.appid + code));
			json.put("access_token", newId());
		} else if (path.equals("/sns/oauth2/access_token")) {
			json.put("errcode", 40029);
			json.put("errmsg", "invalid code or appsecret");
		} else if (path.equals("/cgi-bin/token") && account) {
			String token = newId();
			tokens.add(token);
			// Tokens here never expire and no expires_in is sent, unlike WeChat, whose
			// access_token answer includes expires_in and whose tokens lapse.
			json.put("access_token", token);
		} else if (path.equals("/cgi-bin/token")) {
			json.put("errcode", 40125);
			json.put("errmsg", "invalid appsecret");
		} else if (path.equals("/cgi-bin/ticket/getticket")) {
			boolean known = tokens.contains(query.get("access_token"));
			json.put("errcode", known ? 0 : 40001);
			json.put("errmsg", known ? "ok" : "invalid credential, access_token is invalid");
			if (known) {
				json.put("ticket", newId());
			}
		} else {
			return null;
		}
		return json;
	}

	// Adds the name, value pairs to the answer and gives the answer as text.
	private static String fields(Element xml, String... namesAndValues) {
		for (int i = 0; i < namesAndValues.length; i += 2) {
			xml.addElement(namesAndValues[i]).addCDATA(namesAndValues[i + 1]);
		}
		return xml.asXML();
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
