/*
 * Builds one pooled HttpClient whose plain and TLS connections come from the two nested socket
 * factories. It turns each HTTPRequest's RequestParameter into a GET, POST, PUT, DELETE or HEAD,
 * adds the shared headers and executes it once. retryRequest only answers whether a failure may be
 * tried again; the caller repeats the request and counts the attempts.
 */
package com.mj.ahttp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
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
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * The shared Apache HttpClient behind NetTool: global headers, time-outs and the retry rule that
 * HTTPRequest applies; it does no retries of its own.
 */
public class ApacheHttpClient {
	/**
	 * With the check in retryRequest, attempts numbered 1 and 2 may be retried and the third may
	 * not.
	 */
	private static final int MAX_RETRIES = 2;
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int SOCKET_TIMEOUT = 30 * 1000;
	/**
	 * A concurrent map, so addHeader and removeHeader may run while sendRequest iterates over it.
	 */
	private final Map<String, String> headers = new ConcurrentHashMap<String, String>();
	private final CloseableHttpClient client;

	public ApacheHttpClient() {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout(SOCKET_TIMEOUT).setConnectionRequestTimeout(CONNECT_TIMEOUT).build();
		// Own socket factories: Android's (and android-all's) copies of the old org.apache.http.conn.ssl
		// classes hide the ones httpclient 4.5's SSLConnectionSocketFactory needs.
		PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(RegistryBuilder
				.<ConnectionSocketFactory>create().register("http", new PlainFactory()).register("https", new TlsFactory()).build());
		// At most 20 pooled connections in all and 10 to any one route.
		cm.setMaxTotal(20);
		cm.setDefaultMaxPerRoute(10);
		// Built-in retries are off, so retrying happens only where a caller uses retryRequest.
		client = HttpClientBuilder.create().setConnectionManager(cm).setDefaultRequestConfig(config)
				.disableAutomaticRetries().build();
	}

	/** A connect time-out is reported as a failed connection (HttpHostConnectException). */
	private static class PlainFactory implements ConnectionSocketFactory {
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		public Socket connectSocket(int timeout, Socket sock, HttpHost host, InetSocketAddress remote,
									InetSocketAddress local, HttpContext context) throws IOException {
			if (sock == null) sock = createSocket(context);
			if (local != null) sock.bind(local);
			try {
				sock.connect(remote, timeout);
			} catch (SocketTimeoutException e) {
				// The socket is closed before the time-out is rethrown. retryRequest then sees a
				// ConnectException, not an InterruptedIOException, and allows a retry.
				sock.close();
				throw new ConnectException("Connect to " + host + " timed out");
			}
			return sock;
		}
	}

	/** TLS over the JVM's default SSL context (its trust store), with host name verification. */
	private static class TlsFactory extends PlainFactory implements LayeredConnectionSocketFactory {
		@Override
		public Socket connectSocket(int timeout, Socket sock, HttpHost host, InetSocketAddress remote,
									InetSocketAddress local, HttpContext context) throws IOException {
			// Connects over plain TCP first, then wraps that socket in TLS for the host name,
			// which is also the name verified.
			return createLayeredSocket(super.connectSocket(timeout, sock, host, remote, local, context),
					host.getHostName(), remote.getPort(), context);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			// autoClose is true, so closing the TLS socket also closes the TCP socket under it.
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			// The handshake is forced here so the session holds the peer certificates before they
			// are checked.
			ssl.startHandshake();
			// On a name mismatch the socket is closed before throwing.
			if (!new DefaultHostnameVerifier().verify(target, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException("Certificate does not match host " + target);
			}
			return ssl;
		}
	}

	public HttpResponse sendRequest(HTTPRequest req) throws IOException {
		RequestParameter rp = req.parameter;
		HttpRequestBase request;
		// POST and PUT use the bare URL and send the parameters as an entity. DELETE and HEAD, and
		// GET for any other method code, use the URL with the query string.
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
		// Shared headers go first. setHeader replaces by name, so a per-request header with the
		// same name wins.
		for (Map.Entry<String, String> e : headers.entrySet()) {
			request.setHeader(e.getKey(), e.getValue());
		}
		if (rp.getHead() != null) {
			for (Map.Entry<String, String> e : rp.getHead().entrySet()) {
				request.setHeader(e.getKey(), e.getValue());
			}
		}
		// The two objects are linked to each other before execution starts.
		req.request = request;
		rp.request = req;
		// One attempt only; an IOException reaches the caller.
		return client.execute(request);
	}

	/** Time-outs and SSL failures are not retried; other I/O errors up to MAX_RETRIES times. */
	public boolean retryRequest(IOException e, int executionCount) {
		if (executionCount > MAX_RETRIES) return false;
		// InterruptedIOException covers socket read time-outs. SSLException covers TLS failures,
		// including the SSLPeerUnverifiedException thrown by TlsFactory.
		return !(e instanceof InterruptedIOException || e instanceof SSLException);
	}

	public Map<String, String> headerParameter() {
		// Returns the live map, so changes made through it affect all later requests.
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
			// Closing the client also shuts down its connection pool; an I/O error on close is
			// only printed.
			client.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
