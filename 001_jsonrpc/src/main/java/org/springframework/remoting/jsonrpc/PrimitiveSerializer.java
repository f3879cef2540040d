/*
 * Overrides json-rpc-java's primitive marshalling. A value whose runtime class equals long, short
 * or int is formatted with pattern "#", and one equal to float or double with "#.#" (e.g. 2.56
 * gives "2.6"). Anything else goes to the parent.
 */
package org.springframework.remoting.jsonrpc;

import com.metaparadigm.jsonrpc.MarshallException;
import com.metaparadigm.jsonrpc.SerializerState;

import java.text.DecimalFormat;

public class PrimitiveSerializer extends com.metaparadigm.jsonrpc.PrimitiveSerializer {

	@Override
	public Object marshall(SerializerState state, Object o)
			throws MarshallException {
		if(long.class.equals(o.getClass()) || short.class.equals(o.getClass()) || int.class.equals(o.getClass())) {
			return new DecimalFormat("#").format(o);
		}
		if(float.class.equals(o.getClass()) || double.class.equals(o.getClass())) {
			return new DecimalFormat("#.#").format(o);
		}
		return super.marshall(state, o);
	}
	
	
}
