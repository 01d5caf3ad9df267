/*
 * Holds one merchant's credentials as mutable public fields, plus shared endpoint URLs for unified
 * order, refund and refund query.
 */
package net.ralberex.weixin.config;

public class WeixinConfig {

	// 统一下单
	public static String url = "https://api.mch.weixin.qq.com/pay/unifiedorder";
	// 申请退款
	public static String refund = "https://api.mch.weixin.qq.com/secapi/pay/refund";
	// 退款查询
	public static String refundquery = "https://api.mch.weixin.qq.com/pay/refundquery";

	public String appid;

	public String appsecret;

	public String mchid;

	/**
	 * Key passed to Util.sign when the payment classes sign requests and client parameters.
	 */
	public String apikey;

	/**
	 * Stores the four values as given, with no checks, so any of them may be null.
	 */
	public WeixinConfig(String appid, String appsecret, String mchid, String apikey) {
		super();
		this.appid = appid;
		this.appsecret = appsecret;
		this.mchid = mchid;
		this.apikey = apikey;
	}

}
