/*
 * Integration tests for the JSON-RPC exporter, run against a single Jetty server that the class
 * starts once and stops once. The Java proxy path goes through JSONRPCExample.createClient. Raw
 * HTTP helpers act as a browser would: read takes a whole response body, and post hand-builds a
 * RemoteInvocation JSON body. Together they check the GET JavaScript proxy, argument
 * unmarshalling, UTF-8 handling and the error seen on an unmapped path.
 */
package org.springframework.remoting.jsonrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import org.apache.commons.httpclient.HttpException;
import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.remoting.jsonrpc.JSONRPCExample.Calculator;
import org.springframework.remoting.jsonrpc.JSONRPCExample.CalculatorImpl;
import org.springframework.remoting.jsonrpc.JSONRPCExample.Point;

public class JSONRPCServiceExporterTest {

	/**
	 * Static and shared with the server, so a test can see server-side state such as the reset
	 * counter.
	 */
	private static CalculatorImpl service = new CalculatorImpl();

	private static Server server;

	private static String url;

	/**
	 * One server serves all tests; url holds its port.
	 */
	@BeforeClass
	public static void start() throws Exception {
		server = JSONRPCExample.startServer(service);
		url = JSONRPCExample.baseUrl(server) + "/calculator";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String read(HttpURLConnection connection) throws Exception {
		InputStream in = connection.getInputStream();
		// An empty body would make next() throw NoSuchElementException.
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return text;
	}

	/**
	 * The fragments are put into the JSON as they are, with no escaping, so callers must pass JSON
	 * that is already quoted, such as "\"int\"".
	 */
	private static HttpURLConnection post(String methodName, String parameterTypes, String arguments) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Enabling output makes HttpURLConnection send a POST.
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(("{\"methodName\":\"" + methodName + "\",\"parameterTypes\":[" + parameterTypes + "],"
				+ "\"arguments\":[" + arguments + "],\"attributes\":null,"
				+ "\"javaClass\":\"org.springframework.remoting.support.RemoteInvocation\"}").getBytes("UTF-8"));
		// The body has to be complete before read asks for the response.
		out.close();
		return connection;
	}

	@Test
	public void javaProxyRoundTrip() {
		Calculator calculator = JSONRPCExample.createClient(url);
		assertEquals(5, calculator.add(2, 3));
		// 7.25 / 2 = 3.625 is exact in binary, so a delta of 0 is enough.
		assertEquals(3.625, calculator.half(7.25), 0);
		assertEquals("echo:hi, a/b", calculator.echo("echo:hi, a/b"));
		// Strings that look like a number or a boolean must come back as strings.
		assertEquals("12", calculator.echo("12"));
		assertEquals("true", calculator.echo("true"));
		assertNull(calculator.echo(null));
		Point point = calculator.scale(new Point(1, 2), 3);
		assertEquals(3, point.getX());
		assertEquals(6, point.getY());
		assertEquals(Arrays.asList("c", "b", "a"), calculator.reverse(new ArrayList(Arrays.asList("a", "b", "c"))));
		// Compares against the count before the call, so the result does not depend on test order.
		int resets = service.resets;
		calculator.reset();
		assertEquals(resets + 1, service.resets);
	}

	@Test
	public void getWritesJavaScriptProxy() throws Exception {
		String script = read((HttpURLConnection) new URL(url).openConnection());
		assertTrue(script, script.contains("calculator = {};"));
		assertTrue(script, script.contains("calculator.add = function(arg0, arg1, ajax)"));
		// The script records Java parameter type names, here int for the second argument of add.
		assertTrue(script, script.contains("parameterTypes[1] = \"int\""));
		assertTrue(script, script.contains("calculator.reset = function(ajax)"));
		assertTrue(script, script.contains("new RemoteInvocation('reset', parameterTypes, arguments, attributes );"));
	}

	@Test
	public void postOfBrowserJsonUnmarshallsArguments() throws Exception {
		// Point.class.getName() is the binary nested name with "$", which the exporter has to
		// resolve; {"x":1,"y":2} scaled by 4 gives x 4 and y 8.
		HttpURLConnection connection = post("scale", "\"" + Point.class.getName() + "\",\"int\"", "{\"x\":1,\"y\":2},4");
		JSONObject result = new JSONObject(read(connection));
		assertEquals(4, result.getInt("x"));
		assertEquals(8, result.getInt("y"));
		// The X-JSON header has to carry the same result as the body.
		assertEquals(result.toString(), new JSONObject(connection.getHeaderField("X-JSON")).toString());
		// a browser sends UTF-8, whatever the server's default charset (ISO-8859-1 in these tests)
		assertEquals(JSONObject.quote("caf\u00e9 \u2713"), read(post("echo", "\"java.lang.String\"", "\"caf\u00e9 \u2713\"")));
	}

	@Test
	public void unmappedPathRaisesHttpException() {
		try {
			// No bean is mapped at /missing, so the server answers 404.
			JSONRPCExample.createClient(JSONRPCExample.baseUrl(server) + "/missing").add(1, 2);
			fail();
		} catch (UndeclaredThrowableException e) {
			// add declares no checked exception, so the proxy wraps the HttpException in
			// UndeclaredThrowableException.
			assertTrue(e.getCause() instanceof HttpException);
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("status code = 404"));
		}
	}
}
