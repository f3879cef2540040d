/*
 * Extends json-rpc-java's StringSerializer for targets declared as java.lang.Object. A JSON value
 * that is a Double, Integer, Float, Long or Short is unmarshalled to a decimal string; any other
 * value goes to the parent.
 */
package org.springframework.remoting.jsonrpc;

import com.metaparadigm.jsonrpc.SerializerState;
import com.metaparadigm.jsonrpc.StringSerializer;
import com.metaparadigm.jsonrpc.UnmarshallException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ObjectSerializer extends StringSerializer {

	@Override
	public Class[] getJSONClasses() {
		return new Class[]{};
	}

	@Override
	public Class[] getSerializableClasses() {
		return new Class[]{};
	}

	@Override
	public boolean canSerialize(Class clazz, Class jsonClazz) {
		return clazz.getName().equals("java.lang.Object");
	}	

	@Override
	public Object unmarshall(SerializerState state, Class clazz, Object json) throws UnmarshallException {
		// ROOT symbols give a '.' separator, "#.#" has no grouping, and up to 340 fraction digits
		// are kept: 3.0 gives "3" and 2.5 gives "2.5".
		DecimalFormat df = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.ROOT));
		df.setDecimalSeparatorAlwaysShown(false);
		df.setMaximumFractionDigits(340);
		if(json instanceof Double || json instanceof Integer || json instanceof Float || json instanceof Long || json instanceof Short) {
			return df.format(json);
		}
		return super.unmarshall(state, clazz, json);
	}
		

}
