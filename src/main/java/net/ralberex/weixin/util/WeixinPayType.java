/*
 * Defines a fixed set of three payment type constants: JSAPI, NATIVE and APP.
 */
package net.ralberex.weixin.util;

public enum WeixinPayType {
	JSAPI,NATIVE,APP;
}
