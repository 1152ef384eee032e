/*
 * Records one projection as a map from source ids to the objects they are mapped onto in the
 * target graph; projections can be copied and combined.
 */
package fr.prineno.graphik.cogui.core.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A projection of the graph from into the graph to: each source id is mapped to its image.
 */
public class DefaultProjection implements Projection {

	protected CGraph from;
	protected CGraph to;
	/**
	 * The map passed to the constructor is kept as is, not copied.
	 */
	protected Map<String, CgObject> images;

	public DefaultProjection(CGraph from, CGraph to, Map<String, CgObject> images) {
		this.from = from;
		this.to = to;
		this.images = images;
	}

	@Override
	public CgObject getTarget(String conceptHyptId) {
		return images.get(conceptHyptId);
	}

	@Override
	public Iterator<String> sourceIdIterator() {
		return images.keySet().iterator();
	}

	@Override
	public Iterator<CgObject> iteratorTargets() {
		return images.values().iterator();
	}

	@Override
	public Object clone() {
		// The clone gets its own map, so adding to it leaves this projection unchanged; the mapped
		// objects are shared.
		return new DefaultProjection(from, to, new HashMap<String, CgObject>(images));
	}

	public void addProjection(DefaultProjection proj) {
		// On a shared source id, the other projection's image replaces this one's.
		images.putAll(proj.images);
	}
}
