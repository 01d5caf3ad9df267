/*
 * Starts the stub server once for the class, then drives WeixinPay and WeixinEnterprisePayment
 * through anonymous subclasses that change only the HTTPS client they return. Successful calls are
 * checked by re-signing the returned map with the merchant key, or by chaining one result into the
 * next call. Failures are produced by a config with a wrong key or secret, an amount below one
 * fen, and unknown codes, tokens or trade numbers. Each failure must come back as status false
 * with the server's message.
 */
package net.ralberex.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import net.ralberex.weixin.config.WeixinConfig;
import net.ralberex.weixin.pay.WeixinEnterprisePayment;
import net.ralberex.weixin.pay.WeixinPay;
import net.ralberex.weixin.stub.WeixinServerStub;
import net.ralberex.weixin.util.Result;
import net.ralberex.weixin.util.Util;
import net.ralberex.weixin.util.WeixinHttpClientSSL;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job against the stand-in for WeChat's servers in stubs/, through a caller's subclasses.
 */
public class WeixinApiTest {

	private static final WeixinConfig CONFIG = new WeixinConfig("wxd930ea5d5a258f4f",
			"3a47701e74af3552709ab8e5c15a1c48", "10000100", "192006250b4c09247ec02edce69f6a2d");

	private static final String NOTIFY = "https://shop.example/notify";

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Later calls to start with another config keep the first merchant, so every test here
		// checks against CONFIG.
		WeixinServerStub.start(CONFIG);
	}

	/**
	 * Only appsecret and apikey vary; appid and merchant id stay as in CONFIG, because the
	 * certificate's password is the merchant id and the stub checks both before the signature.
	 */
	private static WeixinHttpClientSSL client(String appsecret, String apikey) {
		return new WeixinHttpClientSSL(new WeixinConfig(CONFIG.appid, appsecret, CONFIG.mchid, apikey),
				WeixinServerStub.CERT);
	}

	private static WeixinPay pay(final WeixinHttpClientSSL client) {
		return new WeixinPay() {
			@Override
			public WeixinHttpClientSSL getWeixinHttpClientSSL() {
				return client;
			}
		};
	}

	private static WeixinEnterprisePayment enterprise(final WeixinHttpClientSSL client) {
		return new WeixinEnterprisePayment() {
			@Override
			public WeixinHttpClientSSL getWeixinHttpClientSSL() {
				return client;
			}
		};
	}

	/**
	 * This is built during class initialisation, before startStandIn runs; the constructor only
	 * reads the certificate file, so no server is needed yet.
	 */
	private static final WeixinHttpClientSSL CLIENT = client(CONFIG.appsecret, CONFIG.apikey);

	private static final WeixinPay PAY = pay(CLIENT);

	private static final WeixinEnterprisePayment ENTERPRISE = enterprise(CLIENT);

	// The returned fields without sign and status must sign to the returned sign.
	private static void assertSigned(Map<String, Object> result, String signName) {
		assertEquals(true, result.get("status"));
		// A TreeMap gives ascending names, the order sign expects; removing the sign and status
		// entries leaves only the fields that were signed.
		Map<String, Object> fields = new TreeMap<String, Object>(result);
		Object sign = fields.remove(signName);
		fields.remove("status");
		assertEquals(Util.sign(CONFIG.apikey, fields), sign);
	}

	@Test
	public void sendAPPReturnsSignedSdkParameters() throws Exception {
		Map<String, Object> app = PAY.sendAPP("APP-1", "一本书", new BigDecimal("9.99"), NOTIFY, "gift", "127.0.0.1");
		assertSigned(app, "sign");
		// The stub's prepay id is wx followed by 32 hex digits.
		assertTrue(app.get("prepayid").toString().startsWith("wx"));
		assertEquals(CONFIG.mchid, app.get("partnerid"));
	}

	@Test
	public void sendJSAPIReturnsSignedJsParameters() throws Exception {
		Map<String, Object> js = PAY.sendJSAPI("JS-1", "一本书", new BigDecimal("9.99"), NOTIFY, null, "127.0.0.1",
				"openid-1");
		assertSigned(js, "paySign");
		assertTrue(js.get("package").toString().matches("prepay_id=wx[0-9a-f]{32}"));
	}

	@Test
	public void getOpenIdGivesTheCodesOpenid() {
		Result first = PAY.getOpenId("CODE-1");
		assertTrue(first.status);
		assertNotNull(first.obj);
		// The stub derives the openid from appid and code, so a second call with the same code
		// gives the same message; the access token in obj is new each time, which shows that
		// message is the openid.
		assertEquals(first.message, PAY.getOpenId("CODE-1").message);
	}

	@Test
	public void getAccessTokenGivesATokenForTheJsapiTicket() {
		Result token = PAY.getAccess_token();
		assertTrue(token.status);
		Result ticket = PAY.getJsapiTicket(token.message);
		assertTrue(ticket.status);
		assertNotNull(ticket.message);
		assertEquals(CONFIG.appid, ticket.obj);
	}

	@Test
	public void transfersPaysAndGettransferinfoFindsIt() throws Exception {
		Result transfer = ENTERPRISE.transfers("openid-1", new BigDecimal("1.00"), "提现到零钱", null);
		assertTrue(transfer.message, transfer.status);
		assertTrue(transfer.message.matches("TRANSFERS_[0-9]{17}"));
		Result info = ENTERPRISE.gettransferinfo(transfer.message);
		assertTrue(info.status);
		assertEquals("SUCCESS", info.message);
	}

	@Test
	public void payFailuresComeBackAsStatusFalseWithTheServersMessage() throws Exception {
		// With a key that differs from the merchant's, the stub's signature check fails before any
		// amount is looked at.
		WeixinHttpClientSSL wrongKey = client(CONFIG.appsecret, "00000000000000000000000000000000");
		Map<String, Object> app = pay(wrongKey).sendAPP("APP-2", "book", BigDecimal.ONE, NOTIFY, null, "127.0.0.1");
		assertEquals(false, app.get("status"));
		assertEquals("签名错误", app.get("message"));
		assertEquals("签名错误", enterprise(wrongKey).transfers("openid-1", BigDecimal.ONE, "desc", null).message);

		// 0.005 is half a fen, and the stub accepts only amounts that are a positive whole number
		// of fen, so both calls must fail.
		BigDecimal halfFen = new BigDecimal("0.005");
		assertEquals(false, PAY.sendJSAPI("JS-2", "book", halfFen, NOTIFY, null, "127.0.0.1", "openid-1").get("status"));
		assertFalse(ENTERPRISE.transfers("openid-1", halfFen, "desc", null).status);
		// No transfer was stored under this number, so the stub answers FAIL with this message.
		Result unknown = ENTERPRISE.gettransferinfo("TRANSFERS_00000000000000000");
		assertFalse(unknown.status);
		assertEquals("no such partner_trade_no", unknown.message);
	}

	@Test
	public void accountFailuresComeBackAsStatusFalse() {
		// An empty code makes the stub answer errcode 40029.
		assertFalse(PAY.getOpenId("").status);
		// A wrong secret fails the stub's appid and secret check, so no token is issued.
		assertFalse(pay(client("wrong-secret", CONFIG.apikey)).getAccess_token().status);
		Result ticket = PAY.getJsapiTicket("unknown-token");
		assertFalse(ticket.status);
		assertEquals("invalid credential, access_token is invalid", ticket.message);
	}
}
