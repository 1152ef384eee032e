// Stand-in for the cogitant library: a small pure-Java replacement of the members its callers use.
package cogitant.base;

import java.util.Map;

/** The image in the target graph of each node of the source graph. */
public class Projection {
	private final Graph from;
	final Map<GraphObject, GraphObject> images;

	Projection(Graph from, Map<GraphObject, GraphObject> images) {
		this.from = from;
		this.images = images;
	}

	public GraphObject imageOf(GraphObject o) {
		return images.get(o);
	}

	public Graph graphFrom() {
		return from;
	}

	public void replaceImage(GraphObject oldImage, GraphObject newImage) {
		for (Map.Entry<GraphObject, GraphObject> e : images.entrySet()) {
			if (e.getValue() == oldImage) {
				e.setValue(newImage);
			}
		}
	}
}
