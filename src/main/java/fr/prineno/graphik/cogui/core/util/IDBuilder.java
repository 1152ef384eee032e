/*
 * Builds unique ids made of a prefix, an underscore and a random UUID, optionally behind a fixed
 * namespace string, and getPrefix recovers the prefix by cutting at the first underscore.
 */
package fr.prineno.graphik.cogui.core.util;

import java.util.UUID;

public class IDBuilder {


	public IDBuilder() {
	}
	
	private static String generate() {
	
		return  UUID.randomUUID().toString();
	}
	
	public static String generate(String prefix, boolean uri) {
		if (uri) return "http://www.graph-lab.example/ns#" + prefix + "_" + generate();
		else return prefix + "_" + generate();
	}
	
	public static String getPrefix(String id) {
		// A prefix that itself contains an underscore comes back cut short: an id built from a_b
		// gives a. An id with no underscore gives null.
		int i=id.indexOf('_');
		if (i<0) return null;
		if (id.startsWith("http://www.graph-lab.example/ns#")) return id.substring("http://www.graph-lab.example/ns#".length(),i);
		else return id.substring(0,i);
	}

}
