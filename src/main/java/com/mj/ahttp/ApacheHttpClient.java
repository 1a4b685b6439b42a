package com.mj.ahttp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * The shared Apache HttpClient behind NetTool: global headers, time-outs and the retry rule that
 * HTTPRequest applies; it does no retries of its own.
 */
public class ApacheHttpClient {
	private static final int MAX_RETRIES = 2;
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int SOCKET_TIMEOUT = 30 * 1000;
	private final Map<String, String> headers = new ConcurrentHashMap<String, String>();
	private final CloseableHttpClient client;

	public ApacheHttpClient() {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout(SOCKET_TIMEOUT).setConnectionRequestTimeout(CONNECT_TIMEOUT).build();
		client = HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(config)
				.setMaxConnTotal(20).setMaxConnPerRoute(10).disableAutomaticRetries().build();
	}

	public HttpResponse sendRequest(HTTPRequest req) throws IOException {
		RequestParameter rp = req.parameter;
		HttpRequestBase request;
		switch (rp.getMethod()) {
			case RequestParameter.POST:
				request = new HttpPost(rp.getUrl());
				break;
			case RequestParameter.PUT:
				request = new HttpPut(rp.getUrl());
				break;
			case RequestParameter.DELETE:
				request = new HttpDelete(rp.getUrlWithQueryString());
				break;
			case RequestParameter.HEAD:
				request = new HttpHead(rp.getUrlWithQueryString());
				break;
			default:
				request = new HttpGet(rp.getUrlWithQueryString());
		}
		if (request instanceof HttpEntityEnclosingRequestBase) {
			((HttpEntityEnclosingRequestBase) request).setEntity(rp.getEntity());
		}
		for (Map.Entry<String, String> e : headers.entrySet()) {
			request.setHeader(e.getKey(), e.getValue());
		}
		if (rp.getHead() != null) {
			for (Map.Entry<String, String> e : rp.getHead().entrySet()) {
				request.setHeader(e.getKey(), e.getValue());
			}
		}
		req.request = request;
		rp.request = req;
		return client.execute(request);
	}

	/** Time-outs and SSL failures are not retried; other I/O errors up to MAX_RETRIES times. */
	public boolean retryRequest(IOException e, int executionCount) {
		if (executionCount > MAX_RETRIES) return false;
		return !(e instanceof InterruptedIOException || e instanceof SSLException);
	}

	public Map<String, String> headerParameter() {
		return headers;
	}

	public void addHeader(String header, String value) {
		headers.put(header, value);
	}

	public void removeHeader(String header) {
		headers.remove(header);
	}

	public void shutdown() {
		try {
			client.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
