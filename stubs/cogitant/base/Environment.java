// Stand-in for the cogitant library: a small pure-Java replacement of the members its callers use.
package cogitant.base;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds a support (types, their order, markers) and the loaded graphs, rules and constraints, and
 * computes on them: projections by plain backtracking, sums, normalization, irredundancy and rules.
 */
public class Environment {
	private final Set<IOHandler.ConfigPropertyBool> options = EnumSet.noneOf(IOHandler.ConfigPropertyBool.class);
	private final Map<String, SupportObject> conceptTypes = new HashMap<String, SupportObject>();
	private final Map<String, SupportObject> relationTypes = new HashMap<String, SupportObject>();
	private final Map<String, SupportObject> markers = new HashMap<String, SupportObject>();
	/** the direct supertypes of each type id */
	private final Map<String, Set<String>> order = new HashMap<String, Set<String>>();
	private final List<Graph> graphs = new ArrayList<Graph>();
	private final List<Rule> rules = new ArrayList<Rule>();
	private final List<Constraint> constraints = new ArrayList<Constraint>();
	private volatile boolean stopRequested;
	private int newGraphs;

	public void setIOConfig(IOHandler.ConfigPropertyBool property, boolean value) {
		if (value) {
			options.add(property);
		} else {
			options.remove(property);
		}
	}

	// ------------------------------------------------------------------ COGXML loading

	public void loadSupport(String file) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			loadSupport(in, IOHandler.Format.COGXML);
		}
	}

	/** Replaces the support by the one of the document. */
	public void loadSupport(InputStream in, IOHandler.Format format) throws Exception {
		Element root = parse(in);
		conceptTypes.clear();
		relationTypes.clear();
		markers.clear();
		order.clear();
		readTypes(kids(root, "support", "conceptTypes"), "ctype", conceptTypes);
		readTypes(kids(root, "support", "relationTypes"), "rtype", relationTypes);
		for (Element m : kids(root, "support", "conformity", "marker")) {
			markers.put(m.getAttribute("id"), new SupportObject(m.getAttribute("id"), m.getAttribute("label")));
		}
	}

	private void readTypes(List<Element> sections, String tag, Map<String, SupportObject> types) {
		for (Element section : sections) {
			for (Element t : kids(section, tag)) {
				types.put(t.getAttribute("id"), new SupportObject(t.getAttribute("id"), t.getAttribute("label")));
			}
			for (Element o : kids(section, "order")) {
				Set<String> supers = order.get(o.getAttribute("id1"));
				if (supers == null) {
					order.put(o.getAttribute("id1"), supers = new HashSet<String>());
				}
				supers.add(o.getAttribute("id2"));
			}
		}
	}

	public void loadObjects(String file) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			loadObjects(in, IOHandler.Format.COGXML);
		}
	}

	/** Adds the graphs and rules of the document; an object replaces the one of the same id. */
	public void loadObjects(InputStream in, IOHandler.Format format) throws Exception {
		Element root = parse(in);
		for (Element e : kids(root, "graph")) {
			Graph g = readGraph(e, new HashMap<String, GraphObject>());
			Graph old = findGraph(g.id);
			if (old != null) {
				graphs.remove(old);
			}
			graphs.add(g);
			if ("pconstraint".equals(g.nature) || "nconstraint".equals(g.nature)) {
				Constraint c = findConstraint(g.id);
				if (c != null) {
					constraints.remove(c);
				}
				constraints.add(new Constraint(g));
			}
		}
		for (Element e : kids(root, "rule")) {
			Map<String, GraphObject> hypt = new HashMap<String, GraphObject>();
			Map<String, GraphObject> conc = new HashMap<String, GraphObject>();
			Rule r = new Rule(e.getAttribute("id"), readGraph(kids(e, "hypt", "graph").get(0), hypt),
					readGraph(kids(e, "conc", "graph").get(0), conc));
			for (Element couple : kids(e, "conPts", "couple")) {
				r.frontier.put(conc.get(couple.getAttribute("idC2")), hypt.get(couple.getAttribute("idC1")));
			}
			Rule old = findRule(r.name());
			if (old != null) {
				rules.remove(old);
			}
			rules.add(r);
		}
	}

	/** Reads a graph element; byId receives each node under its id in the file. */
	private Graph readGraph(Element e, Map<String, GraphObject> byId) {
		Graph g = new Graph(e.getAttribute("id"), attribute(e, "label"));
		g.nature = attribute(e, "nature");
		g.pointerMarker = attribute(e, "pointerMarker");
		boolean keepIds = options.contains(IOHandler.ConfigPropertyBool.KEEPGRAPHOBJECTIDENTIFIERS);
		for (String tag : new String[] { "concept", "relation" }) {
			boolean concept = tag.equals("concept");
			for (Element x : kids(e, tag)) {
				GraphObject n = new GraphObject(concept ? GraphObject.Type.CONCEPT : GraphObject.Type.RELATION,
						keepIds ? x.getAttribute("id") : null);
				List<String> typeIds = new ArrayList<String>();
				if (x.hasAttribute("idType")) {
					typeIds.add(x.getAttribute("idType"));
				}
				for (Element t : kids(x, "type")) {
					typeIds.add(t.getAttribute("id"));
				}
				for (String t : typeIds) {
					n.types.add(supportObject(concept ? conceptTypes : relationTypes, t));
				}
				if ("individual".equals(x.getAttribute("referent"))) {
					n.individual = marker(x.getAttribute("idMarker"));
				}
				byId.put(x.getAttribute("id"), n);
				g.nodes.add(n);
			}
		}
		for (Element x : kids(e, "edge")) {
			byId.get(x.getAttribute("rid")).edges.add(
					new GraphEdge(byId.get(x.getAttribute("cid")), Integer.parseInt(x.getAttribute("label"))));
		}
		return g;
	}

	private static SupportObject supportObject(Map<String, SupportObject> types, String id) {
		SupportObject t = types.get(id);
		if (t == null) {
			types.put(id, t = new SupportObject(id, id));
		}
		return t;
	}

	private SupportObject marker(String id) {
		if (!markers.containsKey(id) && !options.contains(IOHandler.ConfigPropertyBool.AUTOCREATEINDIVIDUALS)) {
			throw new IllegalArgumentException("unknown individual marker " + id);
		}
		return supportObject(markers, id);
	}

	private static Element parse(InputStream in) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
	}

	private static String attribute(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/** The elements reached from e through child elements of the successive tags. */
	private static List<Element> kids(Element e, String... path) {
		List<Element> level = Collections.singletonList(e);
		for (String tag : path) {
			List<Element> next = new ArrayList<Element>();
			for (Element p : level) {
				for (Node c = p.getFirstChild(); c != null; c = c.getNextSibling()) {
					if (c instanceof Element && tag.equals(c.getNodeName())) {
						next.add((Element) c);
					}
				}
			}
			level = next;
		}
		return level;
	}

	// ------------------------------------------------------------------ stored objects

	public Graph findGraph(String id) {
		for (Graph g : graphs) {
			if (g.id.equals(id)) {
				return g;
			}
		}
		return null;
	}

	public Graph newGraph() {
		String id = "_graph" + (++newGraphs);
		Graph g = new Graph(id, id);
		graphs.add(g);
		return g;
	}

	public void deleteGraph(Graph g) {
		graphs.remove(g);
	}

	public Collection<Graph> graphs() {
		return new ArrayList<Graph>(graphs);
	}

	public Rule findRule(String id) {
		for (Rule r : rules) {
			if (r.name().equals(id)) {
				return r;
			}
		}
		return null;
	}

	public void deleteRule(Rule r) {
		rules.remove(r);
	}

	public Collection<Rule> rules() {
		return new ArrayList<Rule>(rules);
	}

	public Constraint findConstraint(String id) {
		for (Constraint c : constraints) {
			if (c.graph.id.equals(id)) {
				return c;
			}
		}
		return null;
	}

	public void deleteConstraint(Constraint c) {
		constraints.remove(c);
	}

	// ------------------------------------------------------------------ projections

	/** Every projection of g1 into g2. */
	public Collection<Projection> projectionFind(Graph g1, Graph g2) {
		stopRequested = false;
		return new Search(g1, g2.nodes, Collections.<GraphObject, GraphObject> emptyMap(), false).found;
	}

	public int projectionNum(Graph g1, Graph g2) {
		return projectionFind(g1, g2).size();
	}

	public boolean projectionHas(Graph g1, Graph g2) {
		stopRequested = false;
		return !new Search(g1, g2.nodes, Collections.<GraphObject, GraphObject> emptyMap(), true).found.isEmpty();
	}

	/** Ends the running search; it then returns what it has found so far. */
	public void projectionStop() {
		stopRequested = true;
	}

	/** sub is the type or a subtype of sup, through the support's order. */
	private boolean kindOf(SupportObject sub, SupportObject sup) {
		return kindOf(sub.id, sup.id, new HashSet<String>());
	}

	private boolean kindOf(String sub, String sup, Set<String> seen) {
		if (sub.equals(sup)) {
			return true;
		}
		if (seen.add(sub) && order.containsKey(sub)) {
			for (String s : order.get(sub)) {
				if (kindOf(s, sup, seen)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Backtracking over the source's nodes, each next one reached through a relation where it can be,
	 * so an edge is checked once both its ends have images; a concept reached through a relation with
	 * an image takes its image among that image's concepts; fixed nodes have a given image.
	 */
	private final class Search {
		final Graph from;
		final List<GraphObject> to;
		final Map<GraphObject, GraphObject> fixed;
		final boolean firstOnly;
		final List<GraphObject> sources = new ArrayList<GraphObject>();
		final Map<GraphObject, GraphObject> images = new HashMap<GraphObject, GraphObject>();
		final List<Projection> found = new ArrayList<Projection>();

		Search(Graph from, List<GraphObject> to, Map<GraphObject, GraphObject> fixed, boolean firstOnly) {
			this.from = from;
			this.to = to;
			this.fixed = fixed;
			this.firstOnly = firstOnly;
			for (GraphObject.Type kind : GraphObject.Type.values()) {
				for (GraphObject n : from.nodes) {
					if (n.kind == kind && !sources.contains(n)) {
						sources.add(n);
						for (int i = sources.size() - 1; i < sources.size(); i++) {
							for (GraphObject m : from.nodes) {
								if (!sources.contains(m) && (ends(sources.get(i), m) || ends(m, sources.get(i)))) {
									sources.add(m);
								}
							}
						}
					}
				}
			}
			extend(0);
		}

		/** Returns true when the search is over. */
		boolean extend(int i) {
			if (stopRequested) {
				return true;
			}
			if (i == sources.size()) {
				found.add(new Projection(from, new HashMap<GraphObject, GraphObject>(images)));
				return firstOnly;
			}
			GraphObject n = sources.get(i);
			List<GraphObject> candidates = to;
			if (fixed.containsKey(n)) {
				candidates = to.contains(fixed.get(n)) ? Collections.singletonList(fixed.get(n))
						: Collections.<GraphObject> emptyList();
			}
			for (GraphObject r : sources.subList(0, i)) {
				for (GraphEdge e : r.edges) {
					if (e.end == n && candidates == to) {
						candidates = new ArrayList<GraphObject>();
						for (GraphEdge f : images.get(r).edges) {
							if (f.label == e.label) {
								candidates.add(f.end);
							}
						}
					}
				}
			}
			for (GraphObject m : candidates) {
				images.put(n, m);
				if (fits(n, m) && extend(i + 1)) {
					return true;
				}
				images.remove(n);
			}
			return false;
		}

		boolean fits(GraphObject n, GraphObject m) {
			if (n.kind != m.kind) {
				return false;
			}
			for (SupportObject t : n.types) {
				if (!hasKindOf(m.types, t)) {
					return false;
				}
			}
			if (n.individual != null && (m.individual == null || !m.individual.id.equals(n.individual.id))) {
				return false;
			}
			for (GraphObject r : n.kind == GraphObject.Type.RELATION ? Collections.singleton(n) : images.keySet()) {
				for (GraphEdge e : r.edges) {
					// only the edges between n and a node already placed are checked
					if ((r == n || e.end == n) && images.containsKey(e.end)) {
						boolean kept = false;
						for (GraphEdge f : images.get(r).edges) {
							kept |= f.label == e.label && f.end == images.get(e.end);
						}
						if (!kept) {
							return false;
						}
					}
				}
			}
			return true;
		}
	}

	private boolean hasKindOf(List<SupportObject> types, SupportObject sup) {
		for (SupportObject t : types) {
			if (kindOf(t, sup)) {
				return true;
			}
		}
		return false;
	}

	/** Adds the types not already implied, dropping those a new type specializes; true if any added. */
	private boolean addTypes(GraphObject n, Collection<SupportObject> types) {
		boolean added = false;
		for (SupportObject t : types) {
			if (!hasKindOf(n.types, t)) {
				for (SupportObject old : new ArrayList<SupportObject>(n.types)) {
					if (kindOf(t, old)) {
						n.types.remove(old);
					}
				}
				n.types.add(t);
				added = true;
			}
		}
		return added;
	}

	// ------------------------------------------------------------------ graph operations

	/** Adds a copy of g to sum; copies keep their identifiers unless sum already uses them. */
	public void graphDisjointSum(Graph sum, Graph g) {
		copy(g, sum);
	}

	private void copy(Graph from, Graph to) {
		Map<GraphObject, GraphObject> copies = new HashMap<GraphObject, GraphObject>();
		for (GraphObject n : from.nodes) {
			GraphObject c = new GraphObject(n.kind, to.findByIdentifier(n.id) == null ? n.id : null);
			c.types.addAll(n.types);
			c.individual = n.individual;
			copies.put(n, c);
			to.nodes.add(c);
		}
		for (GraphObject n : from.nodes) {
			for (GraphEdge e : n.edges) {
				copies.get(n).edges.add(new GraphEdge(copies.get(e.end), e.label));
			}
		}
	}

	/** Adds to g the individual graph of each individual named in g, until none is left to add. */
	public void individualGraphsClosure(Graph g, Collection<Graph> individualGraphs) {
		Set<Graph> added = new HashSet<Graph>();
		for (boolean grown = true; grown;) {
			grown = false;
			for (Graph ig : individualGraphs) {
				if (!added.contains(ig) && ig.pointerMarker != null && names(g, ig.pointerMarker)) {
					copy(ig, g);
					grown = added.add(ig);
				}
			}
		}
	}

	private static boolean names(Graph g, String marker) {
		for (GraphObject n : g.nodes) {
			if (n.individual != null && n.individual.id.equals(marker)) {
				return true;
			}
		}
		return false;
	}

	/** Merges the concepts having the same individual into the first of them. */
	public void graphNormalize(Graph g) {
		for (int i = 0; i < g.nodes.size(); i++) {
			GraphObject kept = g.nodes.get(i);
			for (int j = g.nodes.size() - 1; j > i && kept.individual != null; j--) {
				GraphObject other = g.nodes.get(j);
				if (other.individual != null && other.individual.id.equals(kept.individual.id)) {
					merge(g, kept, other);
				}
			}
		}
	}

	private void merge(Graph g, GraphObject kept, GraphObject merged) {
		g.send(new ObserverMessageGraph(ObserverMessage.Type.GRAPH_NODE_MERGE_BEFORE, kept, merged));
		addTypes(kept, merged.types);
		for (GraphObject r : g.nodes) {
			for (GraphEdge e : r.edges) {
				if (e.end == merged) {
					e.end = kept;
				}
			}
		}
		g.nodes.remove(merged);
		g.send(new ObserverMessageGraph(ObserverMessage.Type.GRAPH_NODE_MERGE_AFTER, kept, merged));
	}

	public void graphIrredundant(Graph g) {
		for (GraphObject n = redundantNode(g); n != null; n = redundantNode(g)) {
			g.nodes.remove(n);
		}
	}

	public boolean graphVerifyIrredundant(Graph g) {
		return redundantNode(g) == null;
	}

	/** A relation, or a concept without relation, whose removal leaves a graph g projects into. */
	private GraphObject redundantNode(Graph g) {
		stopRequested = false;
		for (GraphObject n : g.nodes) {
			if (n.kind == GraphObject.Type.RELATION || !linked(g, n)) {
				List<GraphObject> rest = new ArrayList<GraphObject>(g.nodes);
				rest.remove(n);
				if (!new Search(g, rest, Collections.<GraphObject, GraphObject> emptyMap(), true).found.isEmpty()) {
					return n;
				}
			}
		}
		return null;
	}

	private static boolean linked(Graph g, GraphObject concept) {
		for (GraphObject r : g.nodes) {
			if (ends(r, concept)) {
				return true;
			}
		}
		return false;
	}

	/** r is a relation having c among its concepts. */
	private static boolean ends(GraphObject r, GraphObject c) {
		for (GraphEdge e : r.edges) {
			if (e.end == c) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ rules

	/** The projections of the rule's hypothesis into g; with onlyUseful, those that add something. */
	public Collection<Projection> ruleApplications(Graph g, Rule rule, boolean onlyUseful) {
		stopRequested = false;
		List<Projection> result = new ArrayList<Projection>();
		for (Projection p : new Search(rule.hypothesis, g.nodes, Collections.<GraphObject, GraphObject> emptyMap(), false).found) {
			if (!onlyUseful || useful(g, rule, p)) {
				result.add(p);
			}
		}
		return result;
	}

	/** The conclusion, its frontier on the hypothesis images, does not already project into g. */
	private boolean useful(Graph g, Rule rule, Projection p) {
		Map<GraphObject, GraphObject> fixed = new HashMap<GraphObject, GraphObject>();
		for (Map.Entry<GraphObject, GraphObject> f : rule.frontier.entrySet()) {
			fixed.put(f.getKey(), p.imageOf(f.getValue()));
		}
		return new Search(rule.conclusion, g.nodes, fixed, true).found.isEmpty();
	}

	/**
	 * Adds the conclusion to g unless the projection is stale or the application adds nothing.
	 * The boolean is accepted for the callers and has no effect here.
	 */
	public boolean ruleApply(Graph g, Rule rule, Projection p, boolean unused) {
		if (!g.nodes.containsAll(p.images.values()) || !useful(g, rule, p)) {
			return false;
		}
		g.send(new ObserverMessageGraphRuleApplication(p));
		Map<GraphObject, GraphObject> images = new HashMap<GraphObject, GraphObject>();
		for (GraphObject c : rule.conclusion.nodes) {
			GraphObject h = rule.frontier.get(c);
			if (h != null) {
				GraphObject image = p.imageOf(h);
				images.put(c, image);
				boolean named = c.individual != null && image.individual == null;
				if (named) {
					image.individual = c.individual;
				}
				if (addTypes(image, c.types) || named) {
					g.send(new ObserverMessageGraph(ObserverMessage.Type.GRAPH_NODE_CHANGE, image, null));
				}
				continue;
			}
			GraphObject n = new GraphObject(c.kind, null);
			n.types.addAll(c.types);
			n.individual = c.individual;
			for (GraphEdge e : c.edges) {
				n.edges.add(new GraphEdge(images.get(e.end), e.label));
			}
			images.put(c, n);
			g.nodes.add(n);
			g.send(new ObserverMessageGraph(ObserverMessage.Type.GRAPH_NODE_ADD, n, null));
			g.send(new ObserverMessageGraphNodeComeFrom(n, c));
		}
		return true;
	}

	/**
	 * Applies the rules, normalizing after each pass, until maxApplications useful applications
	 * were made (no limit when it is not positive) or none is left; returns how many were made.
	 * The last argument is accepted for the callers and has no effect here.
	 */
	public int rulesClosureNormalize(Graph g, Collection<Rule> rules, int maxApplications, int unused) {
		int done = 0;
		int before;
		do {
			before = done;
			for (Rule r : rules) {
				for (Projection p : ruleApplications(g, r, true)) {
					if ((maxApplications <= 0 || done < maxApplications) && ruleApply(g, r, p, true)) {
						done++;
					}
				}
			}
			graphNormalize(g);
		} while (done > before && (maxApplications <= 0 || done < maxApplications));
		return done;
	}
}
