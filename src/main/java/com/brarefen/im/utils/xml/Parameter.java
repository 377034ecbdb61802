/*
 * Holds a mutable name and value string pair that can be copied into a separate instance.
 */
package com.brarefen.im.utils.xml;

public class Parameter {
	public String NAME;
	public String VALUE;
	
	@Override
	public final Parameter clone() {
		Parameter param = new Parameter();
		
		param.NAME = this.NAME;
		param.VALUE = this.VALUE;
		
		return param;
	}
}
