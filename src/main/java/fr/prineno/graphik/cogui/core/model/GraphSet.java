/*
 * Names a collection of graphs and stores them by id in insertion order.
 */
package fr.prineno.graphik.cogui.core.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Graphs keyed by id, in insertion order.
 */
public class GraphSet {

	protected String id;

	/**
	 * KnowledgeBase fills this map directly; a graph with an existing id replaces the old entry.
	 */
	protected Map<String, CGraph> graphs = new LinkedHashMap<String, CGraph>();

	public GraphSet(String id) {
		this.id = id;
	}

	public CGraph get(String idg) {
		// Null when no graph has that id.
		return graphs.get(idg);
	}

	public Collection<CGraph> values() {
		return graphs.values();
	}

	public Iterator<CGraph> iteratorGraphs() {
		return graphs.values().iterator();
	}
}
