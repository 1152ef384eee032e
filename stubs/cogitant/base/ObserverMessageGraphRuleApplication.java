// Stand-in for the cogitant library: a small pure-Java replacement of the members its callers use.
package cogitant.base;

public class ObserverMessageGraphRuleApplication extends ObserverMessageGraph {
	private final Projection projection;

	ObserverMessageGraphRuleApplication(Projection projection) {
		super(Type.GRAPH_RULE_APPLICATION, null, null);
		this.projection = projection;
	}

	public Projection projection() {
		return projection;
	}
}
