/*
 * Starts the stub server for one merchant config and builds one certificate-backed HTTPS client,
 * which both payment classes receive through anonymous subclasses that override
 * getWeixinHttpClientSSL. It then runs each call in an order where later calls use earlier
 * results: the openid from getOpenId feeds sendJSAPI and transfers, the access token feeds
 * getJsapiTicket, and the transfer's trade number feeds gettransferinfo. Each result is printed as
 * JSON, and the server is stopped at the end.
 */
package net.ralberex.weixin;

import java.math.BigDecimal;

import net.ralberex.weixin.config.WeixinConfig;
import net.ralberex.weixin.msg.TemplateMsg;
import net.ralberex.weixin.msg.TemplateMsgValue;
import net.ralberex.weixin.pay.WeixinEnterprisePayment;
import net.ralberex.weixin.pay.WeixinPay;
import net.ralberex.weixin.stub.WeixinServerStub;
import net.ralberex.weixin.util.Result;
import net.ralberex.weixin.util.WeixinHttpClientSSL;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpsServer;

/**
 * The library as a caller uses it, against the stand-in for WeChat's servers in stubs/: each job
 * once, printing what it returns.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		WeixinConfig config = new WeixinConfig("wxd930ea5d5a258f4f", "3a47701e74af3552709ab8e5c15a1c48",
				"10000100", "192006250b4c09247ec02edce69f6a2d");
		// The server must be running before any call, since every request below goes to it; the
		// same config is used because the certificate's password is the merchant id.
		HttpsServer standIn = WeixinServerStub.start(config);
		final WeixinHttpClientSSL client = new WeixinHttpClientSSL(config, WeixinServerStub.CERT);
		// The payment classes get their client only through this override, so both share the one
		// built above.
		WeixinPay pay = new WeixinPay() {
			@Override
			public WeixinHttpClientSSL getWeixinHttpClientSSL() {
				return client;
			}
		};
		WeixinEnterprisePayment enterprise = new WeixinEnterprisePayment() {
			@Override
			public WeixinHttpClientSSL getWeixinHttpClientSSL() {
				return client;
			}
		};

		String notify = "https://shop.example/notify";
		print("sendAPP", pay.sendAPP("ORDER-1001", "一本书", new BigDecimal("9.99"), notify, null, "127.0.0.1"));
		Result user = pay.getOpenId("CODE-1001");
		print("getOpenId", user);
		// user.message carries the openid from getOpenId.
		print("sendJSAPI", pay.sendJSAPI("ORDER-1002", "一本书", new BigDecimal("9.99"), notify, null, "127.0.0.1",
				user.message));
		Result token = pay.getAccess_token();
		print("getAccess_token", token);
		print("getJsapiTicket", pay.getJsapiTicket(token.message));
		// transfer.message is the partner trade number, TRANSFERS_ followed by 17 digits per
		// WeixinApiTest, and gettransferinfo looks it up.
		Result transfer = enterprise.transfers(user.message, new BigDecimal("1.00"), "提现到零钱", null);
		print("transfers", transfer);
		print("gettransferinfo", enterprise.gettransferinfo(transfer.message));
		// The three unused keyword slots are null, and TemplateMsgTest shows that null slots are
		// left out of the JSON.
		print("TemplateMsg", new TemplateMsg(new TemplateMsgValue("您的订单已支付", "#173177"),
				new TemplateMsgValue("ORDER-1001", "#173177"), new TemplateMsgValue("9.99元", "#173177"), null, null,
				null, new TemplateMsgValue("感谢您的购买", "#000000")));
		standIn.stop(0);
	}

	/**
	 * fastjson prints both the Maps and Result's public fields.
	 */
	private static void print(String job, Object result) {
		System.out.println(job + ": " + JSON.toJSONString(result));
	}
}
