package fr.prineno.graphik.cogui.core.model;

import java.util.Iterator;

/**
 * Links source ids to ontology objects; the iterators walk the source ids and the targets used.
 */
public interface Projection {
	
	/**
	 * Retrieve the object of the raw ontology (concept or relation) for a given id
	 * @return the object corresponding the the id
	 */
	public CgObject getTarget(String conceptHyptId);
	
	/**
	 * The set of source id used for projection
	 * @return iterator on the source id 
	 */
	public Iterator<String> sourceIdIterator();
	
	/**
	 * The set of target used for projection
	 * @return iterator on the target 
	 */
	public Iterator<CgObject> iteratorTargets();

}
