package net.ralberex.weixin.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.NameValuePair;

public class Util {

	/**
	 * WeChat Pay's MD5 signature: name=value in the order given (callers pass ascending names,
	 * without sign), empty values left out, joined with &amp; and followed by &amp;key=apikey; the
	 * MD5 of its UTF-8 bytes as upper-case hex.
	 */
	public static String sign(String apikey, Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> m : params.entrySet()) {
			if (m.getValue() != null && !"".equals(m.getValue().toString())) {
				sb.append(m.getKey()).append("=").append(m.getValue()).append("&");
			}
		}
		sb.append("key=").append(apikey);
		return DigestUtils.md5Hex(sb.toString()).toUpperCase();
	}

	public static String sign(String apikey, List<NameValuePair> params) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (NameValuePair p : params) {
			map.put(p.getName(), p.getValue());
		}
		return sign(apikey, map);
	}
}
