package fr.prineno.graphik.cogui.core.model;

import java.util.HashMap;

/**
 * The coreference classes of a graph: the class id of each concept that belongs to one.
 */
public class Coreferences {

	protected HashMap<String, String> corefClasses = new HashMap<String, String>();

	public String getCorefClass(String conceptId) {
		return corefClasses.get(conceptId);
	}

	public void setCorefClass(String conceptId, String corefClass) {
		// A concept belongs to at most one class; setting it again replaces the old class.
		corefClasses.put(conceptId, corefClass);
	}
}
