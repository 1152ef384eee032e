package fr.prineno.graphik.cogui.core.solver;

import fr.prineno.graphik.cogui.core.model.CGraph;
import fr.prineno.graphik.cogui.core.model.Concept;
import fr.prineno.graphik.cogui.core.model.DefaultProjection;
import fr.prineno.graphik.cogui.core.model.Projection;
import fr.prineno.graphik.cogui.core.model.Vocabulary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Search2's projection search in the form the rule appliers call: the projections found are
 * collected in a list, and the search can be rooted at a chosen concept.
 */
public class Search extends Search2 {

	/**
	 * fireProjectionFound fills this list. init(CGraph) replaces it with a new list, so a list
	 * returned earlier keeps the results of its own search.
	 */
	protected ArrayList<Projection> projections = new ArrayList<Projection>();

	public Search(Vocabulary voc, CGraph graph) {
		super(voc, graph);
	}

	@Override
	protected void init() {
		init(query_graph);
	}

	/**
	 * Resets the handlers and stacks, starts a new list of projections and builds the handlers
	 * from the first concept of the query.
	 */
	protected void init(CGraph query_graph) {
		cHandlers.clear();
		waitingExplo.clear();
		stackExplo.clear();
		projections = new ArrayList<Projection>();
		// The search starts at the first concept of the query, so the query must hold at least one
		// concept.
		init(query_graph, query_graph.iteratorConcept().next(), new HashSet<String>());
	}

	protected ConceptHandler init(CGraph query_graph, Concept first, HashSet<String> qrel_done) {
		// The query is stored before the handlers are built from first.
		this.query_graph = query_graph;
		return init(first, qrel_done);
	}

	/**
	 * The projections of the query whose first concept is taken among the candidates.
	 */
	public ArrayList<Projection> _getProjections(CGraph query_graph, Iterator<Concept> candidates) throws Exception {
		_searchProjections(query_graph, candidates);
		return projections;
	}

	@Override
	protected void fireProjectionFound(DefaultProjection proj) {
		// The projection is listed before the inherited notification runs, so the list already
		// holds it at that point.
		projections.add(proj);
		super.fireProjectionFound(proj);
	}

	/**
	 * Cartesian product: each result clones proj1 and adds proj2.
	 */
	protected ArrayList<Projection> crossProjections(ArrayList<Projection> list1, ArrayList<Projection> list2) {
		// The result size is the product of the two sizes: 2 and 3 give 6, and an empty list on
		// either side gives none. Both lists must hold DefaultProjection, or the casts throw.
		ArrayList<Projection> list = new ArrayList<Projection>();
		for (Projection proj1 : list1) {
			for (Projection proj2 : list2) {
				DefaultProjection newProj = (DefaultProjection) ((DefaultProjection) proj1).clone();
				newProj.addProjection((DefaultProjection) proj2);
				list.add(newProj);
			}
		}
		return list;
	}
}
