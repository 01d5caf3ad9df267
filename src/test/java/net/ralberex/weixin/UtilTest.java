/*
 * Checks that both sign overloads give one known signature for the same six fields, given in
 * ascending name order.
 */
package net.ralberex.weixin;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralberex.weixin.util.Util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class UtilTest {

	private static final String KEY = "192006250b4c09247ec02edce69f6a2d";

	/**
	 * The expected digest is 32 upper-case hex characters, as sign produces.
	 */
	private static final String SIGN = "9A0A8659F005D6984697E2CA0A9CF3B7";

	// WeChat Pay's documented example; the empty attach must be left out of the signed string.
	@Test
	public void signsTheDocumentedExampleInBothForms() {
		List<NameValuePair> list = Arrays.<NameValuePair>asList(
				new BasicNameValuePair("appid", "wxd930ea5d5a258f4f"),
				new BasicNameValuePair("attach", ""),
				new BasicNameValuePair("body", "test"),
				new BasicNameValuePair("device_info", "1000"),
				new BasicNameValuePair("mch_id", "10000100"),
				new BasicNameValuePair("nonce_str", "ibuaiVcKdpRxkhJA"));
		// A LinkedHashMap keeps the list's order; sign follows iteration order, so a HashMap could
		// reorder the string and change the digest.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (NameValuePair p : list) {
			map.put(p.getName(), p.getValue());
		}
		assertEquals(SIGN, Util.sign(KEY, map));
		assertEquals(SIGN, Util.sign(KEY, list));
	}
}
