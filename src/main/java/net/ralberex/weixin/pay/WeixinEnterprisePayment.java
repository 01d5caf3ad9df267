/*
 * Sends merchant-to-user transfer requests over the merchant API and looks up their state. Each
 * public method collects its parameters in a key-sorted map, signs them with the configured API
 * key, writes them as a flat <xml> document of CDATA elements, posts it through the
 * subclass-supplied SSL client and parses the XML reply. Replies are checked in two stages,
 * return_code then result_code, and a non-SUCCESS value at either stage ends the call with a
 * failed Result carrying the API's message. The trade number that transfers returns is what
 * gettransferinfo takes to query the same transfer.
 */
package net.ralberex.weixin.pay;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.ralberex.weixin.util.Result;
import net.ralberex.weixin.util.Util;
import net.ralberex.weixin.util.WeixinHttpClientSSL;

import org.apache.http.client.utils.DateUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public abstract class WeixinEnterprisePayment {

    /**
     * 企业付款到零钱
     */
    public static String transfers = "https://api.mch.weixin.qq.com/mmpaymkttransfers/promotion/transfers";
    /**
     * 获取企业付款到零钱
     */
    public static String gettransferinfo = "https://api.mch.weixin.qq.com/mmpaymkttransfers/gettransferinfo";

    /**
     * Subclasses supply the client; its config provides appid, mchid and apikey, and its post
     * sends the request, with each method calling this several times.
     */
    public abstract WeixinHttpClientSSL getWeixinHttpClientSSL();

    // 解析接口返回的XML，禁止DOCTYPE以防外部实体
    private static Document parseXml(String text) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            // If the parser cannot set this feature, the SAXException is rethrown as a
            // DocumentException, so callers handle one exception type and no reply is parsed
            // without the restriction.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        return reader.read(new StringReader(text));
    }

    public Result transfers(String openid, BigDecimal money, String desc, String ip) throws DocumentException, UnsupportedEncodingException {
        // The millisecond timestamp (17 digits from this pattern) is both the nonce and the suffix
        // of the trade number, giving TRANSFERS_ followed by those 17 digits.
        String nonce = DateUtils.formatDate(new Date(), "yyyyMMddHHmmssSSS");
        String partner_trade_no = "TRANSFERS_" + nonce;

        // String.compareTo matches natural order, so keys iterate in ascending order both for
        // Util.sign and for the XML written below.
        Map<String, Object> map_ = new TreeMap<String, Object>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });

        // Converts the amount to the smallest currency unit and drops any remainder: 12.345
        // becomes 1234.5 and then 1234.
        map_.put("amount", String.valueOf(money.multiply(new BigDecimal(100)).toBigInteger()));
        map_.put("check_name", "NO_CHECK");
        map_.put("desc", desc);
        map_.put("mch_appid", getWeixinHttpClientSSL().config.appid);
        map_.put("mchid", getWeixinHttpClientSSL().config.mchid);
        map_.put("nonce_str", nonce);
        map_.put("openid", openid);
        map_.put("partner_trade_no", partner_trade_no);
        // A null or empty ip falls back to the fixed address.
        map_.put("spbill_create_ip", ip != null && !ip.equals("") ? ip : "192.168.0.1");//默认本地IP
        // The signature is computed before the sign entry exists, so it covers every other field;
        // the TreeMap then places sign between partner_trade_no and spbill_create_ip in the XML.
        map_.put("sign", Util.sign(getWeixinHttpClientSSL().config.apikey, map_));

        StringBuilder xml = new StringBuilder();
        xml.append("<xml>");
        for (Map.Entry<String, Object> m : map_.entrySet()) {
            xml.append("<" + m.getKey() + ">");
            // Keys are written raw as element names and each value inside a CDATA section, in the
            // map's sorted order.
            xml.append("<![CDATA[" + m.getValue() + "]]>");
            xml.append("</" + m.getKey() + ">");
        }
        xml.append("</xml>");

        // Encodes the XML with the platform default charset and decodes those bytes as ISO-8859-1,
        // giving one char per encoded byte before the post.
        String xmlstring = new String(xml.toString().getBytes(), "ISO8859-1");
        String result = getWeixinHttpClientSSL().post(transfers, xmlstring);

        Document document = parseXml(result);
        Element rootElement = document.getRootElement();

        //获取返回代码
        String return_code = rootElement.element("return_code").getText();
        // return_code reports whether the call itself went through; only when it is SUCCESS is
        // result_code, the business outcome, read.
        if (!"SUCCESS".equals(return_code)) {
            String return_msg = rootElement.element("return_msg").getText();
            return new Result(false, return_msg);
        }
        //获取业务结果
        String result_code = rootElement.element("result_code").getText();
        if (!"SUCCESS".equals(result_code)) {
            String err_code_des = rootElement.element("err_code_des").getText();
            return new Result(false, err_code_des);
        }

        // On success the Result carries the generated trade number, which gettransferinfo takes,
        // and the raw reply XML.
        return new Result(true, partner_trade_no, result);
    }

    public Result gettransferinfo(String partner_trade_no) throws DocumentException {
        Map<String, Object> map_ = new TreeMap<String, Object>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });

        // This query names its fields appid and mch_id, unlike mch_appid and mchid in transfers.
        map_.put("appid", getWeixinHttpClientSSL().config.appid);

        map_.put("mch_id", getWeixinHttpClientSSL().config.mchid);

        // A random UUID with hyphens removed gives a 32-character hex nonce.
        map_.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));

        map_.put("partner_trade_no", partner_trade_no);

        map_.put("sign", Util.sign(getWeixinHttpClientSSL().config.apikey, map_));

        StringBuilder xml = new StringBuilder();
        xml.append("<xml>");
        for (Map.Entry<String, Object> m : map_.entrySet()) {
            xml.append("<" + m.getKey() + ">");
            xml.append("<![CDATA[" + m.getValue() + "]]>");
            xml.append("</" + m.getKey() + ">");
        }
        xml.append("</xml>");

        String xmlstring = xml.toString();
        String result = getWeixinHttpClientSSL().post(gettransferinfo, xmlstring);

        Document document = parseXml(result);
        Element rootElement = document.getRootElement();

        //获取返回代码
        String return_code = rootElement.element("return_code").getText();
        if (!"SUCCESS".equals(return_code)) {
            String return_msg = rootElement.element("return_msg").getText();
            return new Result(false, return_msg);
        }
        //获取业务结果
        String result_code = rootElement.element("result_code").getText();
        if (!"SUCCESS".equals(result_code)) {
            String err_code_des = rootElement.element("err_code_des").getText();
            return new Result(false, err_code_des);
        }
        //转账状态
        if ("SUCCESS".equals(rootElement.element("status").getText())) {
            return new Result(true, rootElement.element("status").getText(), result);
        } else {
            return new Result(false, rootElement.element("status").getText(), result);
        }
    }
}
