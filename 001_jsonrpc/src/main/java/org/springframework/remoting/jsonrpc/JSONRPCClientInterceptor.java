/*
 * Client side of the JSON-RPC remoting. Each call through the proxy is wrapped in a Spring
 * RemoteInvocation, serialized to JSON, and posted to the service URL by a
 * CommonsHttpInvokerRequestExecutor; the reply text is then decoded back into the return value.
 * setSerializer must run before afterPropertiesSet, which registers the converters that invoke
 * relies on.
 */
package org.springframework.remoting.jsonrpc;

import com.metaparadigm.jsonrpc.ArraySerializer;
import com.metaparadigm.jsonrpc.BeanSerializer;
import com.metaparadigm.jsonrpc.BooleanSerializer;
import com.metaparadigm.jsonrpc.DateSerializer;
import com.metaparadigm.jsonrpc.DictionarySerializer;
import com.metaparadigm.jsonrpc.JSONSerializer;
import com.metaparadigm.jsonrpc.ListSerializer;
import com.metaparadigm.jsonrpc.MapSerializer;
import com.metaparadigm.jsonrpc.NumberSerializer;
import com.metaparadigm.jsonrpc.SerializerState;
import com.metaparadigm.jsonrpc.SetSerializer;
import com.metaparadigm.jsonrpc.StringSerializer;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.UrlBasedRemoteAccessor;

public class JSONRPCClientInterceptor extends UrlBasedRemoteAccessor implements MethodInterceptor, InitializingBean {

	private JSONSerializer serializer;
	
	/**
	 * Each interceptor owns its own executor, and no setter replaces it; the executor's default
	 * constructor builds an HttpClient over a multithreaded connection manager.
	 */
	private CommonsHttpInvokerRequestExecutor executor = new CommonsHttpInvokerRequestExecutor();
	
	private final static Log logger = LogFactory.getLog(JSONRPCClientInterceptor.class);
	
	/**
	 * Registers the same converters as the exporter except ObjectSerializer. The local
	 * ClassSerializer lets the Class objects in a RemoteInvocation's parameter types be written as
	 * class names.
	 */
	public void afterPropertiesSet() {
			
		// Initialize the JSONRPC serializer for this service
		try {
			serializer.registerSerializer(new BeanSerializer());
			serializer.registerSerializer(new ArraySerializer());
			serializer.registerSerializer(new DictionarySerializer());
			serializer.registerSerializer(new MapSerializer());
			serializer.registerSerializer(new SetSerializer());
			serializer.registerSerializer(new ListSerializer());
			serializer.registerSerializer(new DateSerializer());
			serializer.registerSerializer(new StringSerializer());
			serializer.registerSerializer(new NumberSerializer());
			serializer.registerSerializer(new BooleanSerializer());
			serializer.registerSerializer(new PrimitiveSerializer());
			serializer.registerSerializer(new ClassSerializer());
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException("JSONSerializer could not be initialized", e);
		}
	}
	
	public void setSerializer(JSONSerializer serializer) {
		this.serializer = serializer;
	}	
		
	/* (non-Javadoc)
	 * @see org.aopalliance.intercept.MethodInterceptor#invoke(org.aopalliance.intercept.MethodInvocation)
	 */
	public Object invoke(MethodInvocation mi) throws Throwable {
		logger.info("MethodInvocation:" + mi.toString());
		RemoteInvocation ri = new RemoteInvocation(mi);
		String json = this.serializer.toJSON(ri);
		logger.info(json);
		// If the reply status is 300 or above, the executor throws an HttpException, and that
		// exception propagates out of invoke.
		String response = executor.executeRequest(getServiceUrl(), json);
		logger.info(response);
	
		// A primitive, non-void return type is unmarshalled against that type from the raw reply,
		// e.g. a reply of 42 for an int method. Void and reference return types go through
		// fromJSON instead.
		if (mi.getMethod().getReturnType().isPrimitive() && !mi.getMethod().getReturnType().getName().equals("void")) {
			return this.serializer.unmarshall(new SerializerState(), mi.getMethod().getReturnType(), response);
		}	
		else
			return this.serializer.fromJSON(response);
	}

}
