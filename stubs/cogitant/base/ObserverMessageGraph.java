// Stand-in for the cogitant library: a small pure-Java replacement of the members its callers use.
package cogitant.base;

/** A change of a graph node; for a merge, node is the kept node and secondNode the merged one. */
public class ObserverMessageGraph extends ObserverMessage {
	private final GraphObject node;
	private final GraphObject secondNode;

	ObserverMessageGraph(Type type, GraphObject node, GraphObject secondNode) {
		super(type);
		this.node = node;
		this.secondNode = secondNode;
	}

	public GraphObject node() {
		return node;
	}

	public GraphObject secondNode() {
		return secondNode;
	}
}
