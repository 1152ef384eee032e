// Stand-in for the cogitant library: a small pure-Java replacement of the members its callers use.
package cogitant.base;

import java.util.HashMap;
import java.util.Map;

/** A rule: hypothesis, conclusion, and the hypothesis concept of each conclusion frontier concept. */
public class Rule {
	private final String id;
	final Graph hypothesis;
	final Graph conclusion;
	final Map<GraphObject, GraphObject> frontier = new HashMap<GraphObject, GraphObject>();

	Rule(String id, Graph hypothesis, Graph conclusion) {
		this.id = id;
		this.hypothesis = hypothesis;
		this.conclusion = conclusion;
	}

	/** The rule's identifier. */
	public String name() {
		return id;
	}

	public Graph hypothesis() {
		return hypothesis;
	}
}
