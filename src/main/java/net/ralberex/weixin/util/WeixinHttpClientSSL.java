package net.ralberex.weixin.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import net.ralberex.weixin.config.WeixinConfig;

import org.apache.http.Consts;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * The HTTPS client a merchant uses with WeChat. The merchant certificate (apiclient_cert.p12, whose
 * password is the merchant id) is its key material; the JVM's default trust stays the trust.
 */
public class WeixinHttpClientSSL {

	public WeixinConfig config;

	private CloseableHttpClient httpClient;

	public WeixinHttpClientSSL(WeixinConfig config, String certPath) {
		super();
		this.config = config;
		try (InputStream in = new FileInputStream(certPath)) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, config.mchid.toCharArray());
			this.httpClient = HttpClients.custom()
					.setSSLSocketFactory(new SSLConnectionSocketFactory(
							SSLContexts.custom().loadKeyMaterial(keyStore, config.mchid.toCharArray()).build()))
					.build();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The callers hand in the UTF-8 bytes already as ISO-8859-1 characters; with no charset given,
	 * StringEntity writes them out as ISO-8859-1, so they reach the server unchanged.
	 */
	public String post(String url, String xml) {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(xml, ContentType.create("text/xml")));
		return execute(post);
	}

	public String get(String url) {
		return execute(new HttpGet(url));
	}

	private String execute(HttpUriRequest request) {
		try (CloseableHttpResponse response = httpClient.execute(request)) {
			return EntityUtils.toString(response.getEntity(), Consts.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
