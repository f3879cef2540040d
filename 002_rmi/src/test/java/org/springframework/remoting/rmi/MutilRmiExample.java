package org.springframework.remoting.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

import org.springframework.remoting.RemoteLookupFailureException;

/**
 * Example: exports a Greeting in an RMI registry on 127.0.0.1, then calls it through a
 * MutilRmiProxyFactoryBean whose first address is a port nothing listens on: the first call
 * fails, the second is answered by the live registry.
 */
public class MutilRmiExample {

	public interface Greeting {
		String hello(String name);
	}

	public static class GreetingImpl implements Greeting {
		public String hello(String name) {
			return "hello " + name;
		}
	}

	/** Listens on the loopback address only. */
	public static class LoopbackSocketFactory implements RMIClientSocketFactory, RMIServerSocketFactory, Serializable {
		public Socket createSocket(String host, int port) throws IOException {
			return new Socket(host, port);
		}
		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		}
	}

	/** A free loopback port; nothing listens on it once this returns. */
	public static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** Exports a Greeting as "greeting" in a registry that the exporter creates on the given port. */
	public static RmiServiceExporter export(int port) throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		RmiServiceExporter exporter = new RmiServiceExporter();
		exporter.setServiceName("greeting");
		exporter.setService(new GreetingImpl());
		exporter.setServiceInterface(Greeting.class);
		exporter.setRegistryPort(port);
		exporter.setAlwaysCreateRegistry(true);
		exporter.setRegistryClientSocketFactory(new LoopbackSocketFactory());
		exporter.setClientSocketFactory(new LoopbackSocketFactory());
		exporter.afterPropertiesSet();
		return exporter;
	}

	/** Builds the proxy bean as a Spring context would, serviceName first. */
	public static MutilRmiProxyFactoryBean createProxy(String addresses) throws Exception {
		MutilRmiProxyFactoryBean proxy = new MutilRmiProxyFactoryBean();
		proxy.setServiceName("greeting");
		proxy.setMutilAddresses(addresses);
		proxy.setServiceInterface(Greeting.class);
		proxy.setLookupStubOnStartup(false);
		proxy.afterPropertiesSet();
		return proxy;
	}

	public static void main(String[] args) throws Exception {
		int livePort = freePort();
		RmiServiceExporter exporter = export(livePort);
		try {
			MutilRmiProxyFactoryBean proxy = createProxy("127.0.0.1:" + freePort() + ",127.0.0.1:" + livePort);
			Greeting greeting = (Greeting) proxy.getObject();
			for (int i = 1; i <= 2; i++) {
				try {
					System.out.println("call " + i + ": " + greeting.hello("rmi"));
				} catch (RemoteLookupFailureException e) {
					System.out.println("call " + i + " failed: " + e.getMessage());
				}
				System.out.println("serviceUrl now " + proxy.getServiceUrl());
			}
		} finally {
			exporter.destroy();
		}
	}
}
