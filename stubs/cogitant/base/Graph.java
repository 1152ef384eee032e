// Stand-in for the cogitant library: a small pure-Java replacement of the members its callers use.
package cogitant.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** A graph: its nodes, concepts before relations when loaded, and its observers. */
public class Graph {
	final String id;
	private final String name;
	String nature;
	String pointerMarker;
	final List<GraphObject> nodes = new ArrayList<GraphObject>();
	private final List<Observer> observers = new ArrayList<Observer>();

	Graph(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public Collection<GraphObject> nodes() {
		return Collections.unmodifiableList(nodes);
	}

	public String name() {
		return name;
	}

	public GraphObject findByIdentifier(String id) {
		for (GraphObject n : nodes) {
			if (id != null && id.equals(n.id)) {
				return n;
			}
		}
		return null;
	}

	public void attachObserver(Observer o) {
		observers.add(o);
		o.messageAttached();
	}

	public void detachObserver(Observer o) {
		if (observers.remove(o)) {
			o.messageDetached();
		}
	}

	void send(ObserverMessage m) {
		for (Observer o : new ArrayList<Observer>(observers)) {
			if (o.wantsMessage(m.type())) {
				o.message(m);
			}
		}
	}
}
