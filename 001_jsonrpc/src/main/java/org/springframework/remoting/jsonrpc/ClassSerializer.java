/*
 * Converts java.lang.Class values for json-rpc-java. marshall writes a class as its name string,
 * and unmarshall turns such a name back into a Class by matching the eight primitive names first
 * and loading any other name with Class.forName. canSerialize claims only java.lang.Class itself,
 * compared by name.
 */
package org.springframework.remoting.jsonrpc;

import com.metaparadigm.jsonrpc.AbstractSerializer;
import com.metaparadigm.jsonrpc.MarshallException;
import com.metaparadigm.jsonrpc.ObjectMatch;
import com.metaparadigm.jsonrpc.SerializerState;
import com.metaparadigm.jsonrpc.UnmarshallException;

public class ClassSerializer extends AbstractSerializer {

	public Class[] getSerializableClasses() {
		return new Class[]{};
	}

	public boolean canSerialize(Class clazz, Class jsonClazz) {
		return clazz.getName().equals("java.lang.Class");
	}

	public Class[] getJSONClasses() {
		return new Class[]{};
	}

	public Object marshall(SerializerState state, Object o) throws MarshallException {
		return ((Class)o).getName();
	}

	public ObjectMatch tryUnmarshall(SerializerState state, Class clazz, Object json) throws UnmarshallException {
		return null;
	}

	public Object unmarshall(SerializerState state, Class clazz, Object json) throws UnmarshallException {
		try {
			// Primitive type names cannot be resolved by Class.forName
			if(int.class.getName().equals(json)) {
				return int.class;
			}
			if(double.class.getName().equals(json)) {
				return double.class;
			}
			if(float.class.getName().equals(json)) {
				return float.class;
			}
			if(char.class.getName().equals(json)) {
				return char.class;
			}
			if(long.class.getName().equals(json)) {
				return long.class;
			}
			if(short.class.getName().equals(json)) {
				return short.class;
			}
			if(boolean.class.getName().equals(json)) {
				return boolean.class;
			}
			if(byte.class.getName().equals(json)) {
				return byte.class;
			}
			// Any other name, e.g. "java.lang.String" or "[I", is loaded through Class.forName. A
			// name that cannot be found becomes an UnmarshallException carrying the lookup's
			// message, and a json value that is not a String fails the cast.
			return Class.forName((String)json);
		} catch (ClassNotFoundException e) {
			throw new UnmarshallException(e.getMessage());
		}
	}
	
	
}
