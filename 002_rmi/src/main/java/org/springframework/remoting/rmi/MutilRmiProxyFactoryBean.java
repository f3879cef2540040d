/*
 * Lets one RMI service be reached at several host:port addresses. A comma-separated address string
 * is checked against a pattern, parsed into an ordered list, and the first entry becomes the
 * service URL. When a stub lookup fails, the URL moves round-robin to the next address and the
 * failure is still thrown. The service name must be set before the addresses, because the URL is
 * built at that moment.
 */
package org.springframework.remoting.rmi;

import java.net.InetSocketAddress;
import java.rmi.Remote;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.ValidatorException;
import org.apache.log4j.Logger;
import org.springframework.remoting.RemoteLookupFailureException;

public class MutilRmiProxyFactoryBean extends RmiProxyFactoryBean {
	private static final  Logger log = Logger.getLogger(MutilRmiProxyFactoryBean.class);
	
	private static Pattern patternIp = Pattern
			.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{1,5}");
	private String serviceName;
	private String mutilAddresses;
	private InetSocketAddress currentAddress;
	/**
	 * setMutilAddresses appends to this list, so a second call keeps the earlier entries.
	 */
	private List<InetSocketAddress> addressList = new LinkedList<InetSocketAddress>();

	public MutilRmiProxyFactoryBean() {
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public InetSocketAddress getCurrentAddress() {
		return currentAddress;
	}

	public void setCurrentAddress(InetSocketAddress currentAddress) {
		this.currentAddress = currentAddress;
	}

	public List<InetSocketAddress> getAddressList() {
		return addressList;
	}

	public void setAddressList(List<InetSocketAddress> addressList) {
		this.addressList = addressList;
	}

	/**
	 * Null or empty input gives false; split drops trailing empty pieces, so a trailing comma
	 * still passes.
	 */
	private boolean isAddressValid(String addresses) {
		if (StringUtils.isNotEmpty(addresses)) {
			String[] array = addresses.split(",");
			System.out.println(array.length);
			if (array.length > 0) {
				for (int i = 0; i < array.length; i++) {
					String address = array[i];
					if (patternIp.matcher(address).matches() == false) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	public String getMutilAddresses() {
		return mutilAddresses;
	}
	private void useAddress(InetSocketAddress address){
		String serviceUrl=new StringBuilder("rmi://").
				append(address.getHostName()).append(":").append(address.getPort()).
				append("/").append(serviceName).toString();
		log.info(new StringBuilder("Rmi change ").append(serviceUrl).toString());
		this.setServiceUrl(serviceUrl);
		
		this.setCurrentAddress(address);
	}

	public static void main(String[] args) {
	}

	public void setMutilAddresses(String mutilAddresses)
			throws ValidatorException {
		this.mutilAddresses = mutilAddresses;
		if (this.isAddressValid(mutilAddresses) == false) {
			throw new ValidatorException(mutilAddresses + " validate failed");
		}

		String[] array = mutilAddresses.split(",");
		try {
			System.out.println(array.length);
			for (int i = 0; i < array.length; i++) {
				String address = array[i];
				String[] ip = address.split(":");
				this.addressList.add(new InetSocketAddress(ip[0], Integer
						.parseInt(ip[1])));
			}
			this.useAddress(this.addressList.get(0));
		} catch (Exception e) {
			e.printStackTrace();
			// A port outside 0 to 65535, such as 99999, makes InetSocketAddress throw, and that
			// ends up here.
			throw new ValidatorException(mutilAddresses + " validate failed: " + e);
		}
	}

	/**
	 * With entries A, B, C and current C, the index equals size-1, so A is returned; a current
	 * address not in the list gives index -1, so the first entry is returned.
	 */
	private InetSocketAddress getNextAvailAddress() {
		if (this.addressList.size() <= 1) {
			return currentAddress;
		}
		int index = addressList.indexOf(currentAddress);
		if (index == addressList.size() - 1) {
			return addressList.get(0);
		} else {
			return addressList.get(index + 1);
		}
	}

	protected Object doInvoke(MethodInvocation invocation, Remote stub)
			throws Throwable {
		return super.doInvoke(invocation, stub);
	}

	/**
	 * The caller still gets this failure; only a later lookup uses the new address.
	 */
	protected Remote getStub() throws RemoteLookupFailureException {
		try {
			return super.getStub();
		} catch (RemoteLookupFailureException e) {
			// switch to the next address for later lookups, then rethrow
			this.useAddress(this.getNextAvailAddress());
			throw e;
		}
	}
}
