/*
 * Runs a JSON-RPC calculator service and calls it over HTTP from the same JVM; the test class
 * reuses startServer, baseUrl and createClient. startServer wires the service into a Spring web
 * context served by Jetty, baseUrl reads back the port Jetty chose, and createClient builds a
 * proxy whose calls become HTTP requests to that URL. main uses them in that order and stops the
 * server in any case.
 */
package org.springframework.remoting.jsonrpc;

import com.metaparadigm.jsonrpc.JSONSerializer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Example: exports a Calculator as the bean "/calculator" through a DispatcherServlet in an
 * embedded Jetty on 127.0.0.1, calls it from Java through a JSONRPCClientInterceptor proxy, then
 * prints the JavaScript proxy that a GET returns.
 */
public class JSONRPCExample {

	/**
	 * Between them the methods cover primitives, a double, a String, a bean, a raw List and a void
	 * call, so each kind of argument and result crosses the wire.
	 */
	public interface Calculator {
		int add(int a, int b);
		double half(double d);
		String echo(String text);
		Point scale(Point p, int factor);
		List reverse(List list);
		void reset();
	}

	/**
	 * The no-argument constructor and setters let a bean serializer rebuild a Point from JSON such
	 * as {"x":1,"y":2}.
	 */
	public static class Point {
		private int x;
		private int y;
		public Point() {
		}
		public Point(int x, int y) {
			this.x = x;
			this.y = y;
		}
		public int getX() {
			return x;
		}
		public void setX(int x) {
			this.x = x;
		}
		public int getY() {
			return y;
		}
		public void setY(int y) {
			this.y = y;
		}
		public String toString() {
			return "Point(" + x + ", " + y + ")";
		}
	}

	public static class CalculatorImpl implements Calculator {
		/**
		 * Counts reset calls on this instance; the test reads it to confirm that a void call
		 * reached the server.
		 */
		int resets;
		public int add(int a, int b) {
			return a + b;
		}
		public double half(double d) {
			return d / 2;
		}
		public String echo(String text) {
			return text;
		}
		public Point scale(Point p, int factor) {
			// Scales both coordinates, e.g. Point(1, 2) with factor 3 gives Point(3, 6); a null
			// point throws NullPointerException.
			return new Point(p.getX() * factor, p.getY() * factor);
		}
		public List reverse(List list) {
			// Reverses a copy, so the list passed in keeps its order.
			List reversed = new ArrayList(list);
			Collections.reverse(reversed);
			return reversed;
		}
		public void reset() {
			resets++;
		}
	}

	/** Starts Jetty on 127.0.0.1 and a free port, with the exporter bean "/calculator". */
	public static Server startServer(final Calculator service) throws Exception {
		GenericWebApplicationContext context = new GenericWebApplicationContext();
		// The bean name begins with "/", so Spring's default bean-name URL mapping in
		// DispatcherServlet serves it at the path /calculator.
		context.registerBean("/calculator", JSONRPCServiceExporter.class, () -> {
			JSONRPCServiceExporter exporter = new JSONRPCServiceExporter();
			exporter.setService(service);
			exporter.setServiceInterface(Calculator.class);
			exporter.setSerializer(new JSONSerializer());
			return exporter;
		});
		// Port 0 lets the OS pick a free port; baseUrl reads the real one back after start.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(new ServletHolder(new DispatcherServlet(context)), "/");
		// The gzip handler wraps the servlet handler, so responses to both GET and POST may be
		// compressed for clients that accept gzip.
		GzipHandler gzip = new GzipHandler();
		gzip.setIncludedMethods("GET", "POST");
		gzip.setHandler(handler);
		server.setHandler(gzip);
		server.start();
		return server;
	}

	public static String baseUrl(Server server) {
		// Valid only after start(), once the first connector has bound its port.
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static Calculator createClient(String serviceUrl) {
		JSONRPCClientInterceptor interceptor = new JSONRPCClientInterceptor();
		interceptor.setServiceUrl(serviceUrl);
		interceptor.setSerializer(new JSONSerializer());
		interceptor.setServiceInterface(Calculator.class);
		// With no container, afterPropertiesSet has to be called by hand, and only after every
		// setter above.
		interceptor.afterPropertiesSet();
		// Each call on the returned Calculator goes through the interceptor, which sends it to
		// serviceUrl.
		return (Calculator) ProxyFactory.getProxy(Calculator.class, interceptor);
	}

	public static void main(String[] args) throws Exception {
		Server server = startServer(new CalculatorImpl());
		try {
			String url = baseUrl(server) + "/calculator";
			Calculator calculator = createClient(url);
			System.out.println("add(2, 3) = " + calculator.add(2, 3));
			System.out.println("half(7.25) = " + calculator.half(7.25));
			System.out.println("echo(\"echo:hi there\") = " + calculator.echo("echo:hi there"));
			System.out.println("echo(\"12\") = " + calculator.echo("12"));
			System.out.println("scale(Point(1, 2), 3) = " + calculator.scale(new Point(1, 2), 3));
			System.out.println("reverse([a, b, c]) = " + calculator.reverse(new ArrayList(Arrays.asList("a", "b", "c"))));
			calculator.reset();
			System.out.println("reset() done");
			// A plain GET on the service URL returns the generated JavaScript proxy rather than a
			// call result.
			InputStream in = new URL(url).openStream();
			// The "\A" delimiter makes the whole body one token.
			System.out.println(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
		} finally {
			// Stopping in finally frees the port even if a remote call throws.
			server.stop();
		}
	}
}
