/*
 * Serves a service bean over HTTP as JSON-RPC. A GET request receives generated JavaScript stubs,
 * one function per service interface method. Any other request body is parsed as a JSON
 * RemoteInvocation and every "javaClass" hint in it is checked against exportedTypes. The
 * invocation is then unmarshalled, its arguments are coerced to the declared parameter types, it
 * is invoked on the service proxy, and the result is written back as JSON. setSerializer, the
 * service settings and setBeanName must come before afterPropertiesSet, which registers the
 * converters, builds the proxy and widens exportedTypes.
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
import com.metaparadigm.jsonrpc.MarshallException;
import com.metaparadigm.jsonrpc.NumberSerializer;
import com.metaparadigm.jsonrpc.SerializerState;
import com.metaparadigm.jsonrpc.SetSerializer;
import com.metaparadigm.jsonrpc.StringSerializer;
import com.metaparadigm.jsonrpc.UnmarshallException;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.remoting.support.RemoteExporter;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.util.ClassUtils;
import org.springframework.web.HttpRequestHandler;

/**
 * A Spring Remote Exporter for JSON-RPC-Java.
 * @see com.metaparadigm.jsonrpc.SerializerState
 */
public class JSONRPCServiceExporter extends RemoteExporter implements HttpRequestHandler, InitializingBean, BeanNameAware {

	
	/**
	 * Injected through setSerializer and configured in afterPropertiesSet; this one instance
	 * serves every request.
	 */
	private JSONSerializer serializer;
	
	/**
	 * Set by setBeanName; generateJS drops its first character to name the JavaScript service
	 * object.
	 */
	private String beanName;
	
	/**
	 * Built once in afterPropertiesSet by getProxyForService; every request's invocation runs
	 * against it.
	 */
	private Object proxy;
	
	/** The classes (and their subclasses) that a request may name: the service interface's parameter types and their bean properties are added at start. */
	private Set exportedTypes = new HashSet(Arrays.asList(new Class[] {RemoteInvocation.class, List.class, Set.class, Map.class, Dictionary.class, Date.class}));
	
	private final static Log logger = LogFactory.getLog(JSONRPCServiceExporter.class);
	  
	/**
	 * JSONRPCServiceExporter requires JSONSerializer for JSON(de)serialization 
	 * @param serializer
	 */
	public void setSerializer(JSONSerializer serializer) {
		this.serializer = serializer;
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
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
			// ObjectSerializer is registered last here and is not registered by the client. It
			// handles Object-typed targets, turning JSON numbers into plain decimal strings.
			serializer.registerSerializer(new ObjectSerializer());
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException("JSONSerializer could not be initialized", e);
		} 
		
		this.proxy = getProxyForService();
		// Adds each parameter type of each interface method to the whitelist that checkClassHints
		// and buildRemoteInvocation consult. Through addExportedType, array components and
		// writable bean property types are added as well.
		Method[] methods = this.getServiceInterface().getMethods();
		for(int i = 0; i < methods.length; i++) {
			Class[] parameterTypes = methods[i].getParameterTypes();
			for(int j = 0; j < parameterTypes.length; j++)
				addExportedType(parameterTypes[j]);
		}
	}

	/**
	 * Recursive. Set.add returns false for a type already present, which stops the walk, so
	 * self-referencing beans terminate and each type is walked once. For example, a Person[]
	 * parameter adds Person[], then Person, then the type of each Person property that has a
	 * setter.
	 */
	private void addExportedType(Class type) {
		if(!exportedTypes.add(type))
			return;
		if(type.isArray())
			addExportedType(type.getComponentType());
		PropertyDescriptor[] properties = BeanUtils.getPropertyDescriptors(type);
		for(int i = 0; i < properties.length; i++)
			if(properties[i].getWriteMethod() != null)
				addExportedType(properties[i].getPropertyType());
	}

	/**
	 * Linear scan using isAssignableFrom, so a subtype of any entry passes: ArrayList passes
	 * through the List entry, and a RemoteInvocation subclass passes through RemoteInvocation.
	 */
	private boolean isExported(Class type) {
		for(Iterator i = exportedTypes.iterator(); i.hasNext();)
			if(((Class)i.next()).isAssignableFrom(type))
				return true;
		return false;
	}

	/** Refuses a request whose "javaClass" hints name a class that is not exported, before json-rpc-java instantiates it. */
	private void checkClassHints(Object json) throws ServletException, ClassNotFoundException {
		// Walks the parsed tree depth first through array elements and object values, so a hint
		// nested at any depth is checked.
		if(json instanceof JSONArray)
			for(int i = 0; i < ((JSONArray)json).length(); i++)
				checkClassHints(((JSONArray)json).get(i));
		if(json instanceof JSONObject) {
			JSONObject object = (JSONObject)json;
			// The hint is resolved with the bean class loader. A name that cannot be loaded raises
			// ClassNotFoundException, which handleRequest wraps in a ServletException.
			if(object.has("javaClass") && !isExported(ClassUtils.forName(object.getString("javaClass"), getBeanClassLoader())))
				throw new ServletException(object.getString("javaClass") + " is not exported");
			for(Iterator keys = object.keys(); keys.hasNext();)
				checkClassHints(object.get((String)keys.next()));
		}
	}

	/* (non-Javadoc)
	 * @see org.springframework.web.HttpRequestHandler#handleRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Only GET yields the script; every other HTTP method, not just POST, is handled as a
		// call.
		if(request.getMethod().equalsIgnoreCase("GET")) {
			try {
				this.generateJS(request, response);
			} catch (SecurityException e) {
				throw new ServletException(e);
			} catch (IOException e) {
				throw new ServletException(e);
			} catch (MarshallException e) {
				throw new ServletException(e);
			}
		}
		else {
			try {				
				String json = this.readJson(request);
				logger.info(json);
				
				// Parsing into an org.json tree first lets checkClassHints reject a request before
				// the serializer builds any object. unmarshall gets a null target class, and its
				// result must be a RemoteInvocation or the cast fails.
				Object parsed = new JSONTokener(json).nextValue();
				checkClassHints(parsed);
				RemoteInvocation ri = (RemoteInvocation)serializer.unmarshall(new SerializerState(), null, parsed);
				// buildRemoteInvocation checks the declared parameter types and coerces ri's
				// argument array in place. Its return value in obj is replaced by the invocation
				// result on the next line.
				Object obj = this.buildRemoteInvocation(ri);
				try {
					obj = ri.invoke(this.proxy);
				} catch (NoSuchMethodException e) {
					throw new ServletException(e);
				}
				
				OutputStream os = response.getOutputStream();
				
				// A String result is written as a quoted JSON string, so hi becomes "hi" with
				// quotes; other results go through serializer.toJSON.
				String jsonResponse = obj instanceof String ? JSONObject.quote((String)obj) : serializer.toJSON(obj);
				
				logger.info(jsonResponse);
				
				// The bytes are encoded with the platform default charset, while readJson decodes
				// the request as UTF-8.
				os.write(jsonResponse.getBytes());
									
				response.setHeader("X-JSON", jsonResponse);
				
			} catch (MarshallException e) {
				throw new ServletException(e);
			} catch (UnmarshallException e) {
				throw new ServletException(e);
			} catch (IllegalAccessException e) {
				throw new ServletException(e);
			} catch (InvocationTargetException e) {
				throw new ServletException(e);
			} catch (ParseException e) {
				throw new ServletException(e);
			} catch (ClassNotFoundException e) {
				throw new ServletException(e);
			}
		}	
		

	}

	
	/**
	 * Writes the AjaxInterface and RemoteInvocation prototypes, then one function per interface
	 * method. Each function packs its arguments into a RemoteInvocation and hands toJSON(ri) to
	 * the ajax argument's setBody and makeCall. The script calls Class.create, toJSON and that
	 * ajax object without defining them.
	 */
	private void generateJS(HttpServletRequest request,
			HttpServletResponse response) throws IOException, MarshallException {
		Writer writer = response.getWriter();
		
		//Write Class AjaxInterface
		writer.write("var AjaxInterface = Class.create();" +
						"AjaxInterface.prototype =\n{\n" +
						"  initialize: function(url,options)\n  {\n" +
						"    this.options = options;\n" +
						"    this.url = url;\n" +
						"  }\n" +
						"};\n\n");
		
		//RemoteInvocation
		writer.write(
				"var RemoteInvocation = Class.create();\n" +
				"RemoteInvocation.prototype =\n{\n" +
				"  initialize: function(methodName, parameterTypes, arguments, attributes)\n" +
				"  {\n" +
				"    this.methodName = methodName;\n" + 
				"    this.parameterTypes = parameterTypes;\n" +
				"    this.arguments = arguments;\n" +
				"    this.attributes = attributes;\n" +
				"  } ,\n" +
				"  javaClass : \"org.springframework.remoting.support.RemoteInvocation\"\n" +
				"};\n\n"
		);
		
		
		//Write interfaceName
		String serviceName = beanName.substring(1, beanName.length());
		// The object name is beanName without its first character, e.g. "/userService" gives
		// userService = {};.
		writer.write(serviceName + " = {};\n");
		
		Method[] methods = this.getServiceInterface().getMethods();
		
		//Escribiendo metodos de la interfaz remota
		for(int i = 0; i < methods.length; i++ ){
			String methodName = methods[i].getName();
			Class[] parameterTypes = methods[i].getParameterTypes();
			
			// Two parameters give function(arg0, arg1, ajax); a method with none gives
			// function(ajax).
			writer.write(serviceName + "." + methodName + " = function(" + 
					(parameterTypes.length > 0 ? buildParameterTypes(parameterTypes) + ", " : "") +
					"ajax)\n");
			writer.write("{\n");
			
			writer.write("  var parameterTypes = new Array();\n");
			writer.write("  var arguments = new Array();\n");
			for(int j = 0; j < parameterTypes.length; j++) {
				// Types are written as Class.getName values, e.g. "int" or "[Ljava.lang.String;".
				// ClassSerializer turns these names back into Class objects on the server.
				writer.write("  parameterTypes["+ j +"] = \"" + parameterTypes[j].getName() + "\"\n");
				writer.write("  arguments[" + j + "] = arg" + j +";\n");
			}
			writer.write("  var attributes = null;\n");
			writer.write("  var ri = new RemoteInvocation('" +
					methodName + "', parameterTypes, arguments, attributes );\n");
			writer.write("  var json = toJSON(ri);\n");
			writer.append("  ajax.setBody(json);\n");
			writer.write("  ajax.makeCall();\n");
			
			writer.write("};\n\n");
		}
	}

	

	/**
	 * Uses only the array length: three types give "arg0, arg1, arg2", and an empty array gives an
	 * empty string.
	 */
	public String buildParameterTypes(Class[] types) {
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < types.length; i++) {
			buf.append("arg" + i);
			if(i != (types.length - 1))
				buf.append(", ");
		}
		return buf.toString();
	}
	
	/**
	 * Reads the whole body until read returns 0 or -1, then decodes it as UTF-8.
	 */
	private String readJson(HttpServletRequest request) throws IOException {
		InputStream is = request.getInputStream();
		byte[] buff = new byte[1024];
		int len = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while((len = is.read(buff)) > 0) {
			out.write(buff, 0, len);
		}
		
		return new String(out.toByteArray(), "UTF-8");
		
	}
	
	/**
	 * Requires at least as many parameter types as arguments, and each declared type must pass
	 * isExported. A null argument, or one already an instance of its type, is kept; others are
	 * replaced in place. For a primitive type the argument is unmarshalled from its string form,
	 * e.g. an Integer 5 for an int comes from "5". An interface or array type goes through
	 * fromJSON of that string, and any other class is unmarshalled from a JSONObject parsed from
	 * it.
	 */
	private RemoteInvocation buildRemoteInvocation(RemoteInvocation ri) throws UnmarshallException, ServletException {
		try {
		
			for(int i = 0; i < ri.getArguments().length; i++) { 
				Object riArgument = ri.getArguments()[i];
				Class riParameter =  ri.getParameterTypes()[i];
				if(!isExported(riParameter))
					throw new ServletException(riParameter.getName() + " is not exported");
				
				if(riArgument != null && !riParameter.isInstance(riArgument)) {
					if(riParameter.isPrimitive()) {
						ri.getArguments()[i] = this.serializer.unmarshall(new SerializerState(), riParameter, riArgument.toString());
					}
					else if(riParameter.isInterface() || riParameter.isArray()) {
						ri.getArguments()[i] = this.serializer.fromJSON(riArgument.toString());
					} else {					
						ri.getArguments()[i] = this.serializer.unmarshall(new SerializerState(), riParameter, new JSONObject(riArgument.toString()));
					}
				}
				
			}
		} catch(ParseException e) {
			throw new ServletException(e);
		}

		return ri;
		
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.BeanNameAware#setBeanName(java.lang.String)
	 */
	public void setBeanName(String beanName) {
		this.beanName = beanName;
		
	}

	
}
