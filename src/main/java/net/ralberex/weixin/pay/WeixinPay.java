/*
 * Places unified orders for APP and JSAPI payments, turns the returned prepay id into the signed
 * parameter set a client uses to start payment, and wraps several token and OAuth endpoints.
 * Payment runs sendAPP or sendJSAPI into the private send, which builds an ordered parameter list,
 * signs it, posts it as XML and reduces the reply to a map holding status plus either message and
 * obj or prepayId. The matching toAPPAPIReturnMap or toJSAPIReturnMap then reads that map. The
 * token methods issue GET requests and turn JSON replies into Result objects, and every request
 * goes through the client from the abstract getWeixinHttpClientSSL and its config.
 */
package net.ralberex.weixin.pay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.ralberex.weixin.config.WeixinConfig;
import net.ralberex.weixin.util.Result;
import net.ralberex.weixin.util.Util;
import net.ralberex.weixin.util.WeixinHttpClientSSL;
import net.ralberex.weixin.util.WeixinPayType;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public abstract class WeixinPay {
	
	/**
	 * Format string whose single %s takes the access token; used by getJsapiTicket.
	 */
	private static String jsapi_ticket="https://api.weixin.qq.com/cgi-bin/ticket/getticket?access_token=%s&type=jsapi";
	// 获取 access_token 
	public static String get_access_token="https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=%s&secret=%s";
	
	
	
	// 使用code换取网页授权access_token
	public static String access_token = "https://api.weixin.qq.com/sns/oauth2/access_token";
	// 检验授权凭证（access_token）是否有效
	public static String check_access_token = "https://api.weixin.qq.com/sns/auth?access_token=%s&openid=%s";
	// 刷新access_token
	public static String refresh_token="https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s";
	// 获取用户信息
	public static String userinfo="https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s";
	
	/**
	 * 企业付款到零钱
	 */
	public static String transfers = "https://api.mch.weixin.qq.com/mmpaymkttransfers/promotion/transfers";
	/**
	 * 获取企业付款到零钱
	 */
	public static String gettransferinfo = "https://api.mch.weixin.qq.com/mmpaymkttransfers/gettransferinfo";

	
	
	/**
	 * Subclasses provide the SSL client; its config supplies appid, appsecret, mchid and apikey
	 * for every request in this class.
	 */
	public abstract WeixinHttpClientSSL getWeixinHttpClientSSL();
	
	// 解析接口返回的XML，禁止DOCTYPE以防外部实体
	private static Document parseXml(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// An unsupported feature surfaces as DocumentException instead of letting parsing go
			// ahead.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(text));
	}
	
	/*
	 * 统一下单
	 */
	private Map<String, Object> send(WeixinPayType weixinPayType,
			String orderSn, String body, BigDecimal money, String backEndUrl,
			String attach, String ip, String openId)
			throws DocumentException, UnsupportedEncodingException {

		// Result map: on failure it holds status false, message and the raw reply under obj; on
		// success, status true and prepayId.
		Map<String, Object> map = new HashMap<String, Object>();

		// Parameters are added in ascending name order; in a plain list that order exists only
		// through insertion sequence, so a new field must go in at its alphabetical place to keep
		// the XML sorted.
		List<NameValuePair> packageParams = new LinkedList<NameValuePair>();
		packageParams.add(
				new BasicNameValuePair("appid", getWeixinHttpClientSSL().config.appid));
		// attach is left out when null or empty; it and body are URL-encoded as UTF-8, so a space
		// becomes + and non-ASCII text becomes %XX sequences.
		if (attach != null && !"".equals(attach)) {
			packageParams.add(new BasicNameValuePair("attach",
					URLEncoder.encode(attach, "UTF-8")));
		}
		packageParams.add(
				new BasicNameValuePair("body", URLEncoder.encode(body, "UTF-8")));
		packageParams.add(
				new BasicNameValuePair("mch_id", getWeixinHttpClientSSL().config.mchid));
		packageParams.add(new BasicNameValuePair("nonce_str",
				UUID.randomUUID().toString().replace("-", "")));
		packageParams.add(new BasicNameValuePair("notify_url", backEndUrl));
		// Only JSAPI orders carry openid; for other types the openId argument is ignored.
		if (weixinPayType == WeixinPayType.JSAPI) {
			packageParams.add(new BasicNameValuePair("openid", openId));
		}
		packageParams.add(new BasicNameValuePair("out_trade_no", orderSn));
		packageParams.add(new BasicNameValuePair("spbill_create_ip", ip));

		// Amount in the smallest currency unit with the remainder dropped: 0.015 gives 1.5 and
		// then 1.
		packageParams.add(new BasicNameValuePair("total_fee",
				String.valueOf(money.multiply(new BigDecimal(100)).toBigInteger())));
		packageParams.add(
				new BasicNameValuePair("trade_type", weixinPayType.name()));

		// Signed over every parameter added so far; sign itself is appended last and is not
		// covered.
		packageParams.add(new BasicNameValuePair("sign",
				Util.sign(getWeixinHttpClientSSL().config.apikey, packageParams)));

		StringBuilder xml = new StringBuilder();

		xml.append("<xml>");

		for (int i = 0; i < packageParams.size(); i++) {
			xml.append("<" + packageParams.get(i).getName() + ">");
			xml.append("<![CDATA[" + packageParams.get(i).getValue() + "]]>");
			xml.append("</" + packageParams.get(i).getName() + ">");
		}

		xml.append("</xml>");
		// Default-charset bytes are reread as ISO-8859-1, one char per byte, before posting.
		String xmlstring = new String(xml.toString().getBytes(), "ISO8859-1");

		String content = getWeixinHttpClientSSL().post(WeixinConfig.url, xmlstring);

		Document document = parseXml(content);
		Element rootElement = document.getRootElement();
		// 获取返回代码
		String return_code = rootElement.element("return_code").getText();
		// return_msg is read before return_code is checked, so it is read on success too.
		String return_msg = rootElement.element("return_msg").getText();
		if (!"SUCCESS".equals(return_code)) {
			map.put("status", false);
			map.put("message", return_msg);
			map.put("obj", content);
			return map;
		}
		// 获取业务结果
		String result_code = rootElement.element("result_code").getText();
		if (!"SUCCESS".equals(result_code)) {
			String err_code_des = rootElement.element("err_code_des").getText();
			map.put("status", false);
			map.put("message", err_code_des);
			map.put("obj", content);
			return map;
		}

		String prepay_id = rootElement.element("prepay_id").getText();
		map.put("status", true);
		map.put("prepayId", prepay_id);
		return map;
	}

	 /*
     * APP
     */
    public Map<String, Object> sendAPP(String orderSn, String body, BigDecimal money, String backEndUrl, String attach, String ip)
            throws DocumentException, UnsupportedEncodingException {
        // openId is null here because send adds openid only for JSAPI.
        return this.toAPPAPIReturnMap(this.send(WeixinPayType.APP, orderSn, body, money, backEndUrl, attach, ip, null));
    }

    /*
     * JSAPI
     */
    public Map<String, Object> sendJSAPI(String orderSn, String body, BigDecimal money, String backEndUrl, String attach, String ip, String openId)
            throws DocumentException, UnsupportedEncodingException {
        return this.toJSAPIReturnMap(this.send(WeixinPayType.JSAPI, orderSn, body, money, backEndUrl, attach, ip, openId));
    }

	/*
     * 将统一下单接口成功返回的prepayid封装成给APP的SDK调起支付的参数
     */
    private Map<String, Object> toAPPAPIReturnMap(Map<String, Object> map){

        Map<String, Object> map_ = new TreeMap<String, Object>(
                new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return o1.compareTo(o2);
                    }
                });
        // send sets status on every path, so the cast and unboxing find a value; a failed send map
        // is copied through into the sorted map unchanged.
        if (!(Boolean) map.get("status")) {
        	map_.putAll(map);
            return map_;
        }

        String prepay_id = map.get("prepayId").toString();
        // The signed set is prepayid, partnerid, appid, package, noncestr and timestamp; sign is
        // computed over these six, and status is added after signing so it is left out of the
        // signature.
        map_.put("prepayid", prepay_id);
        map_.put("partnerid",
        		getWeixinHttpClientSSL().config.mchid);
        map_.put("appid",
        		getWeixinHttpClientSSL().config.appid);
        map_.put("package", "Sign=WXPay");
        map_.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
        // Seconds by integer division: 1234567 ms gives 1234.
        map_.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000l));
        map_.put("sign", Util.sign(getWeixinHttpClientSSL().config.apikey, map_));
        map_.put("status", true);

        return map_;
    }

    /*
     * 将统一下单接口成功返回的prepayid封装成给JSAPI调起支付的参数
     */
    private Map<String, Object> toJSAPIReturnMap(Map<String, Object> map) {
		Map<String, Object> map_ = new TreeMap<String, Object>(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
		// As in the APP variant, a failed send map passes through with its status, message and
		// obj.
		if (!(Boolean) map.get("status")) {
			map_.putAll(map);
			return map_;
		}

		// 拼接返回的参数
		map_.put("appId", getWeixinHttpClientSSL().config.appid);
		// Keys here are camel-cased, unlike the APP map, and paySign covers appId, nonceStr,
		// package, signType and timeStamp.
		map_.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000l));
		map_.put("nonceStr", UUID.randomUUID().toString().replace("-", ""));
		// package wraps the id as prepay_id= followed by the prepay id from send.
		map_.put("package", "prepay_id=" + map.get("prepayId").toString());
		map_.put("signType", "MD5");

		// 生成签名
		map_.put("paySign", Util.sign(getWeixinHttpClientSSL().config.apikey, map_));
		// status is added after paySign, keeping it out of the signed set.
		map_.put("status", true);

		return map_;
	}
    
    /**
	 * 通过 code 获取 openId
	 */
	public Result getOpenId(String code) {
		// Exchanges the authorization code for a per-user access token; appid, secret and code go
		// into the query string without URL encoding.
		String result = getWeixinHttpClientSSL().get(access_token + "?"
				+ String.format("appid=%s&secret=%s&code=%s&grant_type=authorization_code", getWeixinHttpClientSSL().config.appid, getWeixinHttpClientSSL().config.appsecret, code));
		// A reply containing errcode counts as failure whatever its value; otherwise the Result
		// carries openid first and the user access token second.
		JSONObject reJsonObject = JSON.parseObject(result);
		// 请求失败
		if (reJsonObject.containsKey("errcode")) {
			return new Result(false, reJsonObject.getString("errmsg"));
		}
		// 返回 openId、用户Token
		return new Result(true, reJsonObject.getString("openid"), reJsonObject.getString("access_token"));
	}
	
	/**
	 * 通过 access_token 获取 Ticket
	 */
	public Result getJsapiTicket(String access_token) {
		// Here failure means a nonzero errcode rather than the key's mere presence as in
		// getOpenId; on success the Result carries the ticket and the configured appid.
		String result = getWeixinHttpClientSSL().get(String.format(jsapi_ticket, access_token));
		JSONObject reJsonObject = JSON.parseObject(result);
		// 请求失败
		if (reJsonObject.getInteger("errcode") != 0) {
			return new Result(false, reJsonObject.getString("errmsg"));
		}
		// 返回 Ticket、appId
		return new Result(true, reJsonObject.getString("ticket"), getWeixinHttpClientSSL().config.appid);
	}
	
	/**
	 * 获取 access_token
	 */
	public Result getAccess_token() {
		// 从远程获取 access_token
		String result = getWeixinHttpClientSSL()
				.get(String.format(get_access_token, getWeixinHttpClientSSL().config.appid, getWeixinHttpClientSSL().config.appsecret));
		// This token comes from appid and appsecret alone, unlike the per-user token from
		// getOpenId; only errcode's presence marks failure.
		JSONObject reJsonObject = JSON.parseObject(result);
		// 请求失败
		if (reJsonObject.containsKey("errcode")) {
			return new Result(false, reJsonObject.getString("errmsg"));
		}
		// 返回 access_token
		return new Result(true, reJsonObject.getString("access_token"));
	}
}
