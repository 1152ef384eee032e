// Stand-in for the cogitant library: a small pure-Java replacement of the members its callers use.
package cogitant.base;

public class ObserverMessage {
	public enum Type { GRAPH_NODE_ADD, GRAPH_NODE_CHANGE, GRAPH_NODE_ID_CHANGE, GRAPH_NODE_MERGE_BEFORE, GRAPH_NODE_MERGE_AFTER, GRAPH_NODE_COMEFROM, GRAPH_RULE_APPLICATION }

	private final Type type;

	ObserverMessage(Type type) {
		this.type = type;
	}

	public Type type() {
		return type;
	}
}
