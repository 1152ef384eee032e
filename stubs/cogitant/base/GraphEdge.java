// Stand-in for the cogitant library: a small pure-Java replacement of the members its callers use.
package cogitant.base;

/** An edge from a relation to one of its concepts; the label is the argument order. */
public class GraphEdge {
	GraphObject end;
	final int label;

	GraphEdge(GraphObject end, int label) {
		this.end = end;
		this.label = label;
	}

	public GraphObject end() {
		return end;
	}

	public int label() {
		return label;
	}
}
