// Stand-in for the cogitant library: a small pure-Java replacement of the members its callers use.
package cogitant.base;

/** A loaded graph whose nature is a positive or negative constraint. */
public class Constraint {
	final Graph graph;

	Constraint(Graph graph) {
		this.graph = graph;
	}
}
