// Stand-in for the cogitant library: a small pure-Java replacement of the members its callers use.
package cogitant.base;

/** A node added by a rule application, with the conclusion node it comes from. */
public class ObserverMessageGraphNodeComeFrom extends ObserverMessageGraph {
	private final GraphObject nodeOrig;

	ObserverMessageGraphNodeComeFrom(GraphObject node, GraphObject nodeOrig) {
		super(Type.GRAPH_NODE_COMEFROM, node, null);
		this.nodeOrig = nodeOrig;
	}

	public GraphObject nodeOrig() {
		return nodeOrig;
	}
}
