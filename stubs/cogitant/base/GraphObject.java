// Stand-in for the cogitant library: a small pure-Java replacement of the members its callers use.
package cogitant.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** A concept or a relation node; a relation holds the edges to its concepts. */
public class GraphObject {
	public enum Type { CONCEPT, RELATION }
	public enum ReferentType { GENERIC, INDIVIDUAL }

	private static final AtomicInteger COUNT = new AtomicInteger();
	private final int serial = COUNT.incrementAndGet();
	final Type kind;
	final String id;
	final List<SupportObject> types = new ArrayList<SupportObject>();
	SupportObject individual;
	final List<GraphEdge> edges = new ArrayList<GraphEdge>();

	GraphObject(Type kind, String id) {
		this.kind = kind;
		this.id = id;
	}

	public Type objectType() {
		return kind;
	}

	public String identifier() {
		return id;
	}

	public Collection<SupportObject> conjunctiveType() {
		return types;
	}

	public SupportObject type() {
		return types.get(0);
	}

	public ReferentType referentType() {
		return individual == null ? ReferentType.GENERIC : ReferentType.INDIVIDUAL;
	}

	public SupportObject individual() {
		return individual;
	}

	public Collection<GraphEdge> neighbourhood() {
		return edges;
	}

	/** Unique and stable for each node. */
	@Override
	public String toString() {
		return kind.name().toLowerCase() + "#" + serial;
	}
}
