/*
 * Holds a graph as two id-keyed vertex maps and a set of concept-to-relation edges, plus an
 * adjacency index from each vertex id to its edges that addEdge and removeVertex keep in step.
 * Nested graphs hang off concepts; iteratorDeepFirstGraphs flattens them in preorder, and the deep
 * lookups and getAll methods build on it. fusion, merge and split create their edges through
 * addEdge so the index stays complete. clone copies concepts, relations and nested graphs, and
 * leaves subclasses to copy their own data in completeClone.
 */
package fr.prineno.graphik.cogui.core.model;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A conceptual graph: concepts and relations keyed by id in insertion order, and the edges
 * between them. Concepts may hold nested graphs.
 */
public class CGraph extends CgObject implements Cloneable {

	protected String name;
	protected String set;
	/**
	 * Decides which graph set KnowledgeBase.addGraph files the graph in; the three-argument
	 * constructor sets "fact".
	 */
	protected String nature;
	protected String pointer;
	protected String pointerType;
	protected String pointerMarker;
	protected String script;
	protected boolean scriptON = false;

	protected Coreferences coreferences = new Coreferences();

	protected LinkedHashMap<String, Concept> concepts = new LinkedHashMap<String, Concept>();
	protected LinkedHashMap<String, Relation> relations = new LinkedHashMap<String, Relation>();
	/**
	 * CREdge has no equals of its own, so the set holds edges by identity: two addEdge calls with
	 * the same ids and position store two edges.
	 */
	protected LinkedHashSet<CREdge> edges = new LinkedHashSet<CREdge>();
	/** the edges of each vertex */
	protected HashMap<String, LinkedHashSet<CREdge>> adjacency = new HashMap<String, LinkedHashSet<CREdge>>();

	public CGraph(String id, String name, String set) {
		this(id, name, set, "fact");
	}

	public CGraph(String id, String name, String set, String nature) {
		super(id);
		this.name = name;
		this.set = set;
		this.nature = nature;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getNature() {
		return nature;
	}

	public void setNature(String nature) {
		this.nature = nature;
	}

	public String getSet() {
		return set;
	}

	public void setSet(String set) {
		this.set = set;
	}

	public String getPointer() {
		return pointer;
	}

	public void setPointer(String pointer) {
		this.pointer = pointer;
	}

	public String getPointerType() {
		return pointerType;
	}

	public void setPointerType(String pointerType) {
		this.pointerType = pointerType;
	}

	public String getPointerMarker() {
		return pointerMarker;
	}

	public void setPointerMarker(String pointerMarker) {
		this.pointerMarker = pointerMarker;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public boolean isScriptON() {
		return scriptON;
	}

	public void setScriptON(boolean scriptON) {
		this.scriptON = scriptON;
	}

	public Coreferences getCoreferences() {
		return coreferences;
	}

	// *********************** vertices and edges

	public void addVertex(Concept c) {
		concepts.put(c.getId(), c);
	}

	public void addVertex(Relation r) {
		relations.put(r.getId(), r);
	}

	/** Removes the concept or relation of that id with its edges. */
	public void removeVertex(String id) {
		// Removes the id from both maps, then every edge touching it from the edge set and from
		// the other end's adjacency set, so no index still refers to it.
		concepts.remove(id);
		relations.remove(id);
		LinkedHashSet<CREdge> es = adjacency.remove(id);
		if (es == null)
			return;
		for (CREdge e : es) {
			edges.remove(e);
			// An edge links a concept and a relation, so the other end is whichever of source and
			// target is not id.
			String other = e.getSource().equals(id) ? e.getTarget() : e.getSource();
			Set<CREdge> oes = adjacency.get(other);
			if (oes != null)
				oes.remove(e);
		}
	}

	/**
	 * The vertices need not exist yet; the edge is indexed under both ids, and their adjacency
	 * sets are created on first use.
	 */
	public CREdge addEdge(String conceptId, String relationId, int numOrder) {
		CREdge e = new CREdge(conceptId, relationId, numOrder);
		edges.add(e);
		adjacencyOf(conceptId).add(e);
		adjacencyOf(relationId).add(e);
		return e;
	}

	private LinkedHashSet<CREdge> adjacencyOf(String id) {
		LinkedHashSet<CREdge> es = adjacency.get(id);
		if (es == null) {
			es = new LinkedHashSet<CREdge>();
			adjacency.put(id, es);
		}
		return es;
	}

	public Set<CREdge> getEdges() {
		return edges;
	}

	/** The edges of one concept or relation (empty when it has none). */
	public Set<CREdge> getEdges(String id) {
		Set<CREdge> es = adjacency.get(id);
		// With no edges a new empty set is returned and not stored, so adding to it does not
		// change the graph; a non-empty result is the live index set.
		return (es == null) ? new LinkedHashSet<CREdge>() : es;
	}

	public Concept getConcept(CREdge edge) {
		// Edge sources are concept ids and targets are relation ids, so each lookup uses its own
		// map and returns null for an unknown id.
		return concepts.get(edge.getSource());
	}

	public Relation getRelation(CREdge edge) {
		return relations.get(edge.getTarget());
	}

	public Concept getConcept(String id) {
		return concepts.get(id);
	}

	public Relation getRelation(String id) {
		return relations.get(id);
	}

	/** With deep, the nested graphs are looked into too. */
	public Concept getConcept(String id, boolean deep) {
		// Linear search in depth-first order; if nested graphs reuse an id, the first match wins.
		for (Iterator<Concept> it = iteratorConcept(deep); it.hasNext();) {
			Concept c = it.next();
			if (c.getId().equals(id))
				return c;
		}
		return null;
	}

	public Relation getRelation(String id, boolean deep) {
		for (Iterator<Relation> it = iteratorRelation(deep); it.hasNext();) {
			Relation r = it.next();
			if (r.getId().equals(id))
				return r;
		}
		return null;
	}

	public Iterator<Concept> iteratorConcept() {
		return concepts.values().iterator();
	}

	public Iterator<Relation> iteratorRelation() {
		return relations.values().iterator();
	}

	public Iterator<Concept> iteratorConcept(boolean deep) {
		// With deep, the iterator runs over a list built now, so later changes are not seen;
		// without it, it is a live view.
		return deep ? getAllConcepts().iterator() : iteratorConcept();
	}

	public Iterator<Relation> iteratorRelation(boolean deep) {
		return deep ? getAllRelations().iterator() : iteratorRelation();
	}

	public Iterator<CREdge> iteratorEdge() {
		return edges.iterator();
	}

	public Collection<Concept> getConcepts() {
		return concepts.values();
	}

	public Collection<Relation> getRelations() {
		return relations.values();
	}

	/** The concepts of this graph and of its nested graphs. */
	public ArrayList<Concept> getAllConcepts() {
		ArrayList<Concept> all = new ArrayList<Concept>();
		for (Iterator<CGraph> it = iteratorDeepFirstGraphs(); it.hasNext();)
			all.addAll(it.next().concepts.values());
		return all;
	}

	public ArrayList<Relation> getAllRelations() {
		ArrayList<Relation> all = new ArrayList<Relation>();
		for (Iterator<CGraph> it = iteratorDeepFirstGraphs(); it.hasNext();)
			all.addAll(it.next().relations.values());
		return all;
	}

	/** The ids of the relations of a concept. */
	public Set<String> getAdjacents(String conceptId) {
		// Targets of the concept's edges are relation ids, taken in edge insertion order; a
		// relation reached twice appears once.
		Set<String> ids = new LinkedHashSet<String>();
		for (CREdge e : getEdges(conceptId))
			ids.add(e.getTarget());
		return ids;
	}

	public int getVertexCount() {
		// Counts only this graph's own vertices, not those of nested graphs.
		return concepts.size() + relations.size();
	}

	/** This graph, then its nested graphs, depth first. */
	public Iterator<CGraph> iteratorDeepFirstGraphs() {
		// The whole list is built before iteration starts; a graph object nested under two
		// concepts appears twice.
		ArrayList<CGraph> list = new ArrayList<CGraph>();
		addDeepFirst(list);
		return list.iterator();
	}

	private void addDeepFirst(ArrayList<CGraph> list) {
		// Preorder: this graph, then, concept by concept in insertion order, each nested graph
		// with its own nesting before the next one.
		list.add(this);
		for (Concept c : concepts.values())
			for (Iterator<CGraph> it = c.iteratorNestedGraphs(); it.hasNext();)
				it.next().addDeepFirst(list);
	}

	// *********************** operations

	/** Adds the vertices and edges of g to this graph. */
	public void fusion(CGraph g) {
		// Vertices of g whose id is already here replace the existing ones, and the same objects
		// are shared, not copied; edges are re-added through addEdge so the adjacency index covers
		// them.
		concepts.putAll(g.concepts);
		relations.putAll(g.relations);
		for (CREdge e : g.edges)
			addEdge(e.getSource(), e.getTarget(), e.getNumOrder());
	}

	/**
	 * The edges of the merged concept move to the kept one, which also takes its types; the
	 * merged concept is removed.
	 */
	public void merge(String keptId, String mergedId) {
		Concept kept = concepts.get(keptId);
		Concept merged = concepts.get(mergedId);
		for (String t : merged.getType())
			kept.addType(t);
		// Iterates over a copy while addEdge adds the moved edges; for example an edge (c2, r1, 2)
		// yields (c1, r1, 2), and removeVertex then drops the old edge from r1's index.
		for (CREdge e : new ArrayList<CREdge>(getEdges(mergedId)))
			addEdge(keptId, e.getTarget(), e.getNumOrder());
		removeVertex(mergedId);
	}

	/** The connected components, named prefix0, prefix1...; vertices keep their ids. */
	public CGraph[] split(String prefix) {
		ArrayList<CGraph> components = new ArrayList<CGraph>();
		LinkedHashSet<String> todo = new LinkedHashSet<String>(concepts.keySet());
		todo.addAll(relations.keySet());
		// Every vertex starts unvisited; each pass takes the first one left and grows its
		// component with a depth-first stack.
		while (!todo.isEmpty()) {
			CGraph g = new CGraph(prefix + components.size(), name, set, nature);
			ArrayList<String> stack = new ArrayList<String>();
			stack.add(todo.iterator().next());
			while (!stack.isEmpty()) {
				String v = stack.remove(stack.size() - 1);
				// A vertex can be pushed once per edge reaching it; only its first pop adds it.
				if (!todo.remove(v))
					continue;
				// The component receives this graph's own Concept and Relation objects, not
				// copies.
				if (concepts.containsKey(v))
					g.addVertex(concepts.get(v));
				else
					g.addVertex(relations.get(v));
				for (CREdge e : getEdges(v))
					stack.add(e.getSource().equals(v) ? e.getTarget() : e.getSource());
			}
			// Every edge starts at a concept, so testing the source finds all edges of the
			// component. Example: c1 and c2 both linked to r1, plus a lone c3, give prefix0 with
			// c1, r1 and c2, and prefix1 with c3.
			for (CREdge e : edges)
				if (g.concepts.containsKey(e.getSource()))
					g.addEdge(e.getSource(), e.getTarget(), e.getNumOrder());
			components.add(g);
		}
		return components.toArray(new CGraph[components.size()]);
	}

	/** A deep copy: new concepts, relations and nested graphs with the same ids. */
	@Override
	public Object clone() {
		CGraph g;
		try {
			// super.clone copies fields shallowly; each collection below is then replaced so the
			// copy shares none of them.
			g = (CGraph) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
		g.type = type.clone();
		g.position = new Point(position);
		g.concepts = new LinkedHashMap<String, Concept>();
		g.relations = new LinkedHashMap<String, Relation>();
		g.edges = new LinkedHashSet<CREdge>();
		g.adjacency = new HashMap<String, LinkedHashSet<CREdge>>();
		g.coreferences = new Coreferences();
		// Coreference entries map ids to class ids, and the copies keep their ids, so copying the
		// entries is enough.
		g.coreferences.corefClasses.putAll(coreferences.corefClasses);
		// Both maps pair each original id with its copy's id; since copies reuse ids, each entry
		// maps an id to itself.
		HashMap<String, String> conceptIds = new HashMap<String, String>();
		HashMap<String, String> relationIds = new HashMap<String, String>();
		// Each concept is rebuilt field by field with a cloned type array and position, and its
		// nested graphs are cloned recursively.
		for (Concept c : concepts.values()) {
			Concept c2 = new Concept(c.getId());
			c2.setType(c.getType().clone());
			c2.setPosition(new Point(c.getPosition()));
			c2.setConclusion(c.isConclusion());
			c2.setIndividual(c.getIndividual());
			c2.setDataType(c.getDataType());
			c2.setValue(c.getValue());
			for (Iterator<CGraph> it = c.iteratorNestedGraphs(); it.hasNext();)
				c2.addNestedGraph((CGraph) it.next().clone());
			g.addVertex(c2);
			conceptIds.put(c.getId(), c2.getId());
		}
		for (Relation r : relations.values()) {
			Relation r2 = new Relation(r.getId());
			r2.setType(r.getType().clone());
			r2.setPosition(new Point(r.getPosition()));
			r2.setConclusion(r.isConclusion());
			r2.enableScript(r.isScripted());
			g.addVertex(r2);
			relationIds.put(r.getId(), r2.getId());
		}
		// Edges are rebuilt through addEdge rather than copied, so the new adjacency index is
		// filled.
		for (CREdge e : edges)
			g.addEdge(e.getSource(), e.getTarget(), e.getNumOrder());
		completeClone(g, conceptIds, relationIds);
		return g;
	}

	/** Lets a subclass copy its own data; the maps give the clone's id of each original id. */
	protected void completeClone(Object clone, Map<String, String> conceptIds, Map<String, String> relationIds) {
	}
}
