package org.springframework.remoting.jsonrpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class CommonsHttpInvokerRequestExecutor  {

	private HttpClient httpClient;
	
	/** HTTP method constant (and default method) for POST */
	protected static final String HTTP_METHOD_POST = "POST";

	/** Prefix for the HTTP Content-Type header */
	protected static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";

	/** Prefix for the HTTP Content-Length header */
	protected static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";

	/** Prefix for the HTTP Accept-Encoding header */
	protected static final String HTTP_HEADER_ACCEPT_ENCODING = "Accept-Encoding";

	/** Prefix for the HTTP Content-Encoding header */
	protected static final String HTTP_HEADER_CONTENT_ENCODING = "Content-Encoding";

	/** Value for the HTTP Accept-Encoding header (also used for Content-Encoding) */
	protected static final String ENCODING_GZIP = "gzip";
	
	private boolean acceptGzipEncoding = true;

	
	public CommonsHttpInvokerRequestExecutor() {
		this.httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
	}

	public CommonsHttpInvokerRequestExecutor(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	/**
	 * Set the {@code org.apache.commons.httpclient.HttpClient} to use for
	 * executing HTTP POST requests.
	 * <p>You need to pre-configure the {@code HttpClient} instance (potentially
	 * with a custom target host and credentials) rather than for each web service
	 * exporter instance, to be able to reuse {@code HttpClient}'s
	 * connection pool etc.
	 * @see HttpClient
	 */
	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	/**
	 * Return the {@code org.apache.commons.httpclient.HttpClient} that
	 * this request executor uses.
	 */
	public HttpClient getHttpClient() {
		return httpClient;
	}

	
	protected String executeRequest(String serviceUrl, String json) throws IOException, ClassNotFoundException {
		PostMethod postMethod = createPostMethod(serviceUrl);
		try {
			setRequestBody(postMethod, json);
			executePostMethod(getHttpClient(), postMethod);
			validateResponse(postMethod);
			InputStream responseBody = getResponseBody(postMethod);
			return readRemoteInvocationResult(responseBody);
		}
		finally {
			// Need to explicitly release because it might be pooled.
			postMethod.releaseConnection();
		}
	}
	
	protected String readRemoteInvocationResult(InputStream is) throws IOException, ClassNotFoundException {
		try {
			return doReadRemoteInvocationResult(is);
		}
		finally {
			is.close();
		}
	}
	
	protected String doReadRemoteInvocationResult(InputStream is) throws IOException, ClassNotFoundException {
		byte[] buf = new byte[1024];
		int len;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while((len = is.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		return new String(out.toByteArray());
	}

	/**
	 * Create a PostMethod for the given URL.
	 * <p>The default implementation creates a standard PostMethod.
	 * Can be overridden in subclasses.
	 * @param serviceUrl the service URL to post to
	 * @return the PostMethod instance
	 */
	protected PostMethod createPostMethod(String serviceUrl) throws IOException {
		PostMethod method = new PostMethod(serviceUrl);
		if (isAcceptGzipEncoding()) {
			method.addRequestHeader(HTTP_HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
		}
		return method;
	}
	
	public void setAcceptGzipEncoding(boolean acceptGzipEncoding) {
		this.acceptGzipEncoding = acceptGzipEncoding;
	}

	
	public boolean isAcceptGzipEncoding() {
		return acceptGzipEncoding;
	}

	/**
	 * Set the given serialized remote invocation as request body.
	 * <p>The default implementation sets the given JSON string as
	 * PostMethod's request entity. This can be overridden, for example,
	 * to write a specific encoding and potentially set appropriate HTTP
	 * request headers.
	 * @param postMethod the PostMethod to set the request body on
	 * @param json the JSON string of the serialized RemoteInvocation object
	 * @see org.apache.commons.httpclient.methods.PostMethod#setRequestEntity
	 */
	protected void setRequestBody(PostMethod postMethod, String json)
			throws IOException {
		postMethod.setRequestEntity(new StringRequestEntity(json, null, null));
	}
	
	/**
	 * Execute the given PostMethod instance.
	 * @param httpClient the HttpClient to execute on
	 * @param postMethod the PostMethod to execute
	 * @throws IOException if thrown by HttpClient methods
	 * @see org.apache.commons.httpclient.HttpClient#executeMethod
	 */
	protected void executePostMethod(HttpClient httpClient, PostMethod postMethod)
	throws IOException {
		httpClient.executeMethod(postMethod);
	}

	/**
	 * Validate the given response as contained in the PostMethod object,
	 * throwing an exception if it does not correspond to a successful HTTP response.
	 * <p>Default implementation rejects any HTTP status code beyond 2xx, to avoid
	 * parsing the response body and trying to deserialize from a corrupted stream.
	 * @param postMethod the executed PostMethod to validate
	 * @throws IOException if validation failed
	 * @see org.apache.commons.httpclient.methods.PostMethod#getStatusCode()
	 * @see org.apache.commons.httpclient.methods.PostMethod#getStatusText()
	 */
	protected void validateResponse(PostMethod postMethod) throws IOException {
		if (postMethod.getStatusCode() >= 300) {
			throw new HttpException(
					"Did not receive successful HTTP response: status code = " + postMethod.getStatusCode() +
					", status message = [" + postMethod.getStatusText() + "]");
		}
	}
	

	/**
	 * Return an InputStream for the response body.
	 * @param postMethod the executed PostMethod to read the response from
	 * @return an InputStream for the response body
	 * @throws IOException if thrown by PostMethod methods
	 * @see #isGzipResponse
	 */
	protected InputStream getResponseBody(PostMethod postMethod) throws IOException {
		if (isGzipResponse(postMethod)) {
			return new GZIPInputStream(postMethod.getResponseBodyAsStream());
		}
		else {
			return postMethod.getResponseBodyAsStream();
		}
	}

	/**
	 * Determine whether the given response is a GZIP response.
	 * <p>Default implementation checks whether the HTTP "Content-Encoding"
	 * header contains "gzip" (in any casing).
	 * @param postMethod the PostMethod to check
	 */
	protected boolean isGzipResponse(PostMethod postMethod) {
		Header encodingHeader = postMethod.getResponseHeader(HTTP_HEADER_CONTENT_ENCODING);
		return (encodingHeader != null && encodingHeader.getValue() != null &&
				encodingHeader.getValue().toLowerCase().indexOf(ENCODING_GZIP) != -1);
	}


}
