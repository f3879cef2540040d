/*
 * Tests the failover order of MutilRmiProxyFactoryBean across a comma-separated address list and
 * its validation of that list. A failed lookup leaves the proxy on the next address, and the next
 * call goes there. Ports taken from freePort stand for registries that are down.
 */
package org.springframework.remoting.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.commons.validator.ValidatorException;
import org.junit.Test;
import org.springframework.remoting.RemoteLookupFailureException;
import org.springframework.remoting.rmi.MutilRmiExample.Greeting;

public class MutilRmiProxyFactoryBeanTest {

	/**
	 * Passes only if the call fails with RemoteLookupFailureException.
	 */
	private static void assertLookupFails(Greeting greeting) {
		try {
			greeting.hello("rmi");
			fail();
		} catch (RemoteLookupFailureException expected) {
		}
	}

	@Test
	public void failsOverToTheNextRegistry() throws Exception {
		int livePort = MutilRmiExample.freePort();
		RmiServiceExporter exporter = MutilRmiExample.export(livePort);
		try {
			MutilRmiProxyFactoryBean proxy = MutilRmiExample.createProxy(
					"127.0.0.1:" + MutilRmiExample.freePort() + ",127.0.0.1:" + livePort);
			Greeting greeting = (Greeting) proxy.getObject();
			assertLookupFails(greeting);
			assertEquals("hello rmi", greeting.hello("rmi"));
			// After failing over, the proxy keeps the live address.
			assertTrue(proxy.getServiceUrl(), proxy.getServiceUrl().endsWith(":" + livePort + "/greeting"));
		} finally {
			exporter.destroy();
		}
	}

	@Test
	public void wrapsFromLastAddressToFirst() throws Exception {
		String first = "127.0.0.1:" + MutilRmiExample.freePort();
		// Both addresses are dead, so every lookup fails.
		MutilRmiProxyFactoryBean proxy = MutilRmiExample.createProxy(first + ",127.0.0.1:" + MutilRmiExample.freePort());
		String firstUrl = proxy.getServiceUrl();
		Greeting greeting = (Greeting) proxy.getObject();
		assertLookupFails(greeting);
		assertLookupFails(greeting);
		// Two failures over two addresses go round the list and come back to the first.
		assertEquals(firstUrl, proxy.getServiceUrl());
		// first.substring(first.indexOf(':')) is ":port", so the URL must end in ":port/greeting".
		assertTrue(firstUrl, firstUrl.endsWith(first.substring(first.indexOf(':')) + "/greeting"));
	}

	@Test(expected = ValidatorException.class)
	public void rejectsAddressWithoutIpAndPort() throws Exception {
		// localhost is not an IP address, so the setter rejects the whole list.
		new MutilRmiProxyFactoryBean().setMutilAddresses("127.0.0.1:1099,localhost:1099");
	}
}
