/*
 * Finds every projection of one connected query graph into a target graph and hands each one to
 * registered listeners. searchProjections checks and copies the query and turns starred
 * individuals into named variables. init then walks the query depth-first from its first concept
 * and builds one ConceptHandler per query concept. Each query relation becomes an Explorer when it
 * reaches a concept not yet visited, or else a Validator held by the handler that reached it. Each
 * graph concept is tried as the image of the root concept, the Explorers backtrack over the
 * candidates' neighborhoods, and each full match is expanded over the Validators' candidates and
 * fired as DefaultProjection objects.
 */
package fr.prineno.graphik.cogui.core.solver;

import bsh.Interpreter;

import fr.prineno.graphik.cogui.core.model.CGraph;
import fr.prineno.graphik.cogui.core.model.CREdge;
import fr.prineno.graphik.cogui.core.model.CgObject;
import fr.prineno.graphik.cogui.core.model.Concept;
import fr.prineno.graphik.cogui.core.model.DefaultProjection;
import fr.prineno.graphik.cogui.core.model.Relation;
import fr.prineno.graphik.cogui.core.model.Vocabulary;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Stack;

import javax.swing.event.EventListenerList;

public class Search2 {

	protected EventListenerList projectionListenerList = new EventListenerList();

	protected Vocabulary voc;

	protected CGraph query_graph;
	protected CGraph graph;

	/**
	 * Handlers keyed by query concept id; insertion order matters because the first value is the
	 * root handler used by _searchProjections.
	 */
	protected LinkedHashMap<String, ConceptHandler> cHandlers = new LinkedHashMap<String, ConceptHandler>();
	/**
	 * Explorers that currently hold a chosen relation; an Explorer moves between this stack and
	 * waitingExplo as the search advances and backtracks.
	 */
	protected Stack<Explorer> stackExplo = new Stack<Explorer>();
	protected Stack<Explorer> waitingExplo = new Stack<Explorer>();

	private static long timeInMillis;


	public Search2(Vocabulary voc, CGraph graph) {
		this.voc = voc;
		this.graph = graph;
		if (graph == null)
			System.err.println("pb: graph is null in Search2");
	}

	/**
	 * Maps a query concept id to a variable name; filled by searchProjections and read by the
	 * listeners from addListener, so they see the variables of the latest search.
	 */
	final HashMap<String, String> varMap = new HashMap<String, String>();

	public void searchProjections(CGraph query_graph) throws Exception {
		if (query_graph.getVertexCount() == 0)
			throw new Exception("query graph is empty !");

		// Only a query with exactly one connected component is accepted, because init reaches
		// concepts only through relations from the first concept.
		CGraph[] connected_components = query_graph.split("x");

		if (connected_components.length != 1)
			throw new Exception(
					"Operation aborted. The query contains several connected components.");

		CGraph query_graph2 = (CGraph) connected_components[0].clone();
		this.query_graph = query_graph2;
		
		// individuals labelled "*name" are turned into variables bound to "name"
		varMap.clear();
		for (Concept c : query_graph2.getAllConcepts()) {
			if (c.isGeneric() || c.isLiteral())
				continue;
			String indiv = voc.getIndividualLabel(c.getIndividual());
			// For example "*x" binds variable "x" and clears the individual, while a bare "*"
			// fails the length test and stays an individual.
			if (indiv.startsWith("*") && indiv.length() > 1) {
				varMap.put(c.getId(), indiv.substring(1, indiv.length()));
				c.setIndividual(null);
			}
		}
		_searchProjections(query_graph2, graph.getConcepts().iterator());
		this.query_graph = query_graph2;
	}

	/**
	 * Each graph concept from conceptIterator is tried as the root's image; a root candidate
	 * accepted by first.suggest starts a backtracking run over the Explorers.
	 */
	protected void _searchProjections(CGraph query_graph,
			Iterator<Concept> conceptIterator) throws Exception {
		this.query_graph = query_graph;
		init();

		ConceptHandler first = cHandlers.values().iterator().next();
		Concept curc;
		while (conceptIterator.hasNext()) { // i.e canDoProjection
			curc = conceptIterator.next();
			if (first.suggest(curc)) {
				if (waitingExplo.isEmpty()) {
					storeProjection();
				} else {
					pushExplo();
					// The top Explorer advances to its next relation. A success with nothing
					// waiting is a full match, and the same Explorer then keeps looking for
					// another relation. A failure returns it to waitingExplo so the Explorer
					// beneath tries its next choice.
					do {
						if (stackExplo.peek().find()) {
							if (waitingExplo.isEmpty()) {
								storeProjection();
							} else
								pushExplo();
						} else
							waitingExplo.push(stackExplo.pop());
					} while (!stackExplo.isEmpty());
				}
				// Clears every handler's candidate before the next root candidate, so stale
				// candidates cannot satisfy Validation checks.
				clearCandidates();

			}
		}
	}

	/**
	 * Restarts the Explorer's iterator on its handler's current neighborhood, so a re-pushed
	 * Explorer scans from the start for the new candidate.
	 */
	private void pushExplo() {
		Explorer explo = waitingExplo.pop();
		explo.reset();
		stackExplo.push(explo);
	}

	protected void init() {
		cHandlers.clear();
		waitingExplo.clear();
		stackExplo.clear();
		Concept first = query_graph.iteratorConcept().next();
		init(first, new HashSet<String>());
	}

	/**
	 * Creates c's handler before scanning its relations, so c's own argument position always
	 * becomes a Validation.
	 */
	protected ConceptHandler init(Concept c, HashSet<String> qrel_done) {
		ConceptHandler ch = new ConceptHandler(c);
		cHandlers.put(c.getId(), ch);
		for (CREdge edge : query_graph.getEdges(c.getId())) {
			Relation r = query_graph.getRelation(edge);
			if (qrel_done.contains(r.getId()))
				continue;

			Set<CREdge> s = query_graph.getEdges(r.getId());

			// Actions are indexed by argument order, numOrder 1..n to slots 0..n-1. For example, a
			// binary relation with visited c at 1 and unvisited d at 2 gives [Validation(c),
			// Suggestion(d)] and so an Explorer.
			SearchAction[] actions = new SearchAction[s.size()];
			boolean isSuggester = false;
			for (CREdge edge2 : s) { // i.e. neighbors
				Concept cv = query_graph.getConcept(edge2);
				if (cHandlers.get(cv.getId()) == null) {
					// not yet visited
					isSuggester = true;
					actions[edge2.getNumOrder() - 1] = new Suggestion(
							cv.getId());
				} else {
					actions[edge2.getNumOrder() - 1] = new Validation(cv
							.getId());
				}
			}
			if (isSuggester) {
				Explorer explo = new Explorer(ch, r, actions);
				// Inserting at the bottom makes pop return Explorers in creation order, so an
				// Explorer's handler has its candidate set by the root or by an earlier Explorer.
				waitingExplo.insertElementAt(explo, 0);
				qrel_done.add(r.getId());
			} else {
				Validator val = new Validator(r, actions);
				ch.addValidator(val);
				qrel_done.add(r.getId());
			}
			// The recursion comes after the relation is classified, so neighbors reached here are
			// still unvisited when their positions are marked as Suggestions.
			for (CREdge edge2 : query_graph.getEdges(r.getId())) {
				Concept voisin = query_graph.getConcept(edge2);
				if (cHandlers.get(voisin.getId()) == null)
					init(voisin, qrel_done);
			}

		}

		return ch;
	}

	/*******************************
	 * SearchAction
	 *******************************/
	protected abstract class SearchAction {

		String conceptId;

		SearchAction(String conceptId) {
			this.conceptId = conceptId;
		}

		abstract boolean suggest();

		abstract boolean validate(Concept cdt);
	}

	/**
	 * The position's query concept already has a candidate, and only that same object is accepted.
	 */
	protected class Validation extends SearchAction {

		Validation(String conceptId) {
			super(conceptId);
		}

		boolean suggest() {
			return true;
		}

		boolean validate(Concept cdt) {
			return cHandlers.get(conceptId).validate(cdt);
		}

	}

	protected class Suggestion extends SearchAction {

		Suggestion(String conceptId) {
			super(conceptId);
		}

		Concept cdt;

		/**
		 * Proposes the recorded concept to its handler, which sets it as candidate and checks that
		 * handler's validators; with no concept recorded it fails.
		 */
		boolean suggest() {
			if (cdt == null)
				return false;
			else
				return cHandlers.get(conceptId).suggest(cdt);
		}

		boolean validate(Concept cdt) {
			this.cdt = cdt;
			return true;
		}
	}

	/**
	 * Holds the current graph candidate for one query concept, plus Validators for query relations
	 * whose concepts were all handled when this handler was built.
	 */
	protected class ConceptHandler {
		protected Concept query_concept;

		protected ArrayList<Validator> validators = new ArrayList<Validator>();
		private Concept candidat = null;
		private Concept pinned = null;

		private HashSet<Relation> neighborhood = new HashSet<Relation>();

		public ConceptHandler(Concept query_concept) {
			super();
			this.query_concept = query_concept;
		}

		/** From now on this query concept only accepts the given graph concept. */
		public void pinCandidate(Concept cdt) {
			pinned = cdt;
		}

		void addValidator(Validator validator) {
			validators.add(validator);
		}

		public void reset() {
			for (Validator ctrl : validators)
				ctrl.reset();
			candidat = null;
		}

		/**
		 * Compares by identity, so only the exact candidate object passes.
		 */
		public boolean validate(Concept cdt) {
			if (candidat != null && candidat == cdt)
				return true;
			else
				return false;
		}

		/**
		 * Iterates the set built by the latest suggest; suggest replaces the set instead of
		 * clearing it, so an Explorer's iterator keeps the older set.
		 */
		public Iterator<Relation> getRelationIterator() {
			return neighborhood.iterator();
		}

		/**
		 * Takes cdt as candidate if it matches the query concept and every
		 * validator finds at least one candidate relation around it.
		 */
		public boolean suggest(Concept cdt) {
			// Resetting first clears every validator's candidates, so results from a previous
			// candidate never remain.
			if (match(cdt)) {
				reset();
				candidat = cdt;
				neighborhood = new HashSet<Relation>();
				// Each relation around the candidate is offered to every validator, so one graph
				// relation can count for several query relations.
				for (CREdge edge : graph.getEdges(candidat.getId())) {
					Relation r = graph.getRelation(edge);
					for (Validator ctrl : validators)
						ctrl.validate(r);
					neighborhood.add(r);
				}
				// Fails if any query relation checked here has no matching graph relation around
				// the candidate.
				for (Validator ctrl : validators)
					if (!ctrl.hasCandidates())
						return false;
				return true;
			}
			return false;
		}

		/**
		 * A pinned concept excludes all others. A generic query concept accepts any subtype, a
		 * literal needs an equal value, and an individual needs the equal individual.
		 */
		public boolean match(Concept c) {
			if (pinned != null && pinned != c)
				return false;
			if (query_concept.isGeneric()) 
				return voc.getConceptTypeHierarchy().isKindOf(c.getType(),query_concept.getType());
			
			if (query_concept.isLiteral()) 
				return query_concept.getValue().equals(c.getValue());

			return query_concept.getIndividual().equals(c.getIndividual());
		}

		public String trace() {
			String msg = "ConceptHandler for "
					+ voc.getConceptTypeLabel(query_concept.getType()[0], "en")
					+":"+ voc.getIndividualLabel(query_concept.getIndividual())+"\n";
			if (candidat != null)
				msg += " suggest candidat concept=" + voc.getConceptTypeLabel(candidat.getType()[0], "en")
				 + ":" + voc.getIndividualLabel(candidat.getIndividual()) + "\n";
			for (Validator validator : validators)
				msg += validator.trace();
			return msg;
		}
	}

	/**
	 * Does not pick one relation; it gathers every fitting graph relation, and storeProjection
	 * later enumerates them.
	 */
	class Validator {

		SearchAction[] actions;

		Relation query_relation;

		HashSet<Relation> candidates = new HashSet<Relation>();

		Validator(Relation query_relation, SearchAction[] actions) {
			this.query_relation = query_relation;
			this.actions = actions;
		}

		void reset() {
			candidates.clear();
		}

		boolean validate(Relation r) {
			if (voc.getRelationTypeHierarchy().isKindOf(r.getType(),
					query_relation.getType())) {
				// Each argument of r, by position, must be the candidate already held by the query
				// concept at that position.
				for (CREdge edge : graph.getEdges(r.getId()))
					if (!actions[edge.getNumOrder() - 1].validate(graph
							.getConcept(edge)))
						return false;
				candidates.add(r);
				return true;
			}

			return false;
		}

		boolean hasCandidates() {
			if (candidates.size() > 0)
				return true;
			return false;
		}

		String trace() {
			String msg = "Validator on query relation " + query_relation.getId()
					+ "("
					+ voc.getRelationTypeLabel(query_relation.getType()[0], "en")
					+ ")" + " proposal=" + candidates.size()+"\n";
			return msg;
		}
	}

	/*******************************
	 * Explorer
	 *******************************/
	class Explorer {

		SearchAction[] actions;

		ConceptHandler ch;

		Relation query_relation;

		Iterator<Relation> itr = null;

		Relation candidat = null;

		Explorer(ConceptHandler ch, Relation r, SearchAction[] actions) {
			this.ch = ch;
			this.query_relation = r;
			this.actions = actions;
		}

		void reset() {
			itr = ch.getRelationIterator();
		}

		/**
		 * Resumes the iterator where the previous call left off, which lets backtracking try the
		 * next relation.
		 */
		boolean find() throws Exception {
			while (itr.hasNext())
				if (suggest(itr.next()))
					return true;
			return false;
		}

		boolean suggest(Relation r) {
			if (voc.getRelationTypeHierarchy().isKindOf(r.getType(),
					query_relation.getType())) {
				for (CREdge edge : graph.getEdges(r.getId()))
					if (!actions[edge.getNumOrder() - 1].validate(graph
							.getConcept(edge)))
						return false;
				// Suggestions run only after every position has validated, and each one sets a
				// neighbor handler's candidate and checks its validators.
				for (SearchAction action : actions) {
					if (action.suggest() == false)
						return false;
				}

				candidat = r;
				return true;
			}
			return false;
		}

		String trace() {
			String msg = "Explorer on query relation " + query_relation.getId()
					+ "("
					+ voc.getRelationTypeLabel(query_relation.getType()[0], "en") + ")"
					+ " proposal=" + (candidat == null ? "null" : candidat.getId()) +"\n";
			return msg;
		}
	}

	protected void clearCandidates() {
		for (ConceptHandler ch : cHandlers.values())
			ch.reset();
	}

	void print(String title) {
		String msg = title+"\n";
		msg += "search query="+query_graph.getName() + " graph="+graph.getName()+"\n";
		for (Iterator<ConceptHandler> it = cHandlers.values().iterator(); it
				.hasNext();)
			msg += it.next().trace();
		msg +="stack explo:"+"\n";
		for (Iterator<Explorer> it = stackExplo.iterator(); it.hasNext();)
			msg += it.next().trace();
		msg +="stack waiting:"+"\n";
		for (Iterator<Explorer> it = waitingExplo.iterator(); it.hasNext();)
			msg += it.next().trace();
		System.out.println(msg);
	}

	/**
	 * The base map binds each query concept to its candidate and each Explorer's query relation to
	 * its chosen relation; every Explorer is on the stack when this runs.
	 */
	public void storeProjection() {
		HashMap<String, CgObject> h = new HashMap<String, CgObject>();
		ArrayList<Validator> listValidators = new ArrayList<Validator>();
		for (ConceptHandler ch : cHandlers.values()) {
			h.put(ch.query_concept.getId(), ch.candidat);					
			for (Explorer explo : stackExplo)
				h.put(explo.query_relation.getId(), explo.candidat);
			listValidators.addAll(ch.validators);			
		}
		// one projection per combination of validator candidates
		ArrayList<HashMap<String, CgObject>> list = new ArrayList<HashMap<String, CgObject>>();
		list.add(h);
		// Cartesian product over validator candidates: a validator with 2 candidates and one with
		// 3 give 2 × 3 = 6 maps, each a copy of the base map.
		for (Validator validator : listValidators) {
			ArrayList<HashMap<String, CgObject>> newlist = new ArrayList<HashMap<String, CgObject>>();
			for (Relation r : validator.candidates)
				for (HashMap<String, CgObject> h2 : list) {
					HashMap<String, CgObject> h3 = (HashMap<String, CgObject>)h2.clone();
					h3.put(validator.query_relation.getId(), r);
					newlist.add(h3);
				}
			list = newlist;
		}
		
		for (HashMap<String, CgObject> map : list) {
			DefaultProjection proj = new DefaultProjection(query_graph,graph,map);
			fireProjectionFound(proj);
		}
	}

	public interface Env {
		public void projectionFound();
	}
	
	public interface ProjectionListener extends EventListener {
		public void projectionFound(Search2 solver, DefaultProjection obj);
	}

	public void addProjectionListener(ProjectionListener l) {
		projectionListenerList.add(ProjectionListener.class, l);
	}

	public void removeProjectionListener(ProjectionListener l) {
		projectionListenerList.remove(ProjectionListener.class, l);
	}

	public ProjectionListener[] getProjectionListeners() {
		return projectionListenerList.getListeners(ProjectionListener.class);
	}

	protected void fireProjectionFound(DefaultProjection proj) {
		Object[] listeners = projectionListenerList.getListenerList();
		// EventListenerList stores class and listener pairs, so stepping back by 2 visits
		// listeners from the last added to the first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ProjectionListener.class) {
				((ProjectionListener) listeners[i + 1]).projectionFound(Search2.this, proj);
			}
		}
	}
	
	/**
	 * Runs the given BeanShell method once per projection, with each variable bound to the graph
	 * concept its query concept maps to and "projection" bound to the projection.
	 */
	public void addListener(final Interpreter interpreter, final String method) {
		addProjectionListener(new ProjectionListener() {
			@Override
			public void projectionFound(Search2 solver, DefaultProjection proj) {
				try {
					for (String c : varMap.keySet()) {
						Concept target = (Concept) proj.getTarget(c);
						interpreter.set(varMap.get(c), target);
					}
					interpreter.set("projection", proj);
					interpreter.eval(method +"();");
					// Unsets the variables after each call so bindings from one projection do not
					// carry into the next.
					for (String c : varMap.keySet())
						interpreter.unset(varMap.get(c));					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});		
	}

}
