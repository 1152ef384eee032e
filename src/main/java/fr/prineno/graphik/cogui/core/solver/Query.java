/*
 * Holds the state of a projection search for a query graph: found projections, concept handlers in
 * insertion order, and stacks of explorers. Partial projections are combined by cross product.
 */
package fr.prineno.graphik.cogui.core.solver;

import fr.prineno.graphik.cogui.core.model.CGraph;
import fr.prineno.graphik.cogui.core.model.DefaultProjection;
import fr.prineno.graphik.cogui.core.model.Projection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Stack;

public class Query {
	
	protected ArrayList<Projection> projections = new ArrayList<Projection>();
	protected LinkedHashMap<String, Search.ConceptHandler> cHandlers = new LinkedHashMap<String, Search.ConceptHandler>();
	protected Stack<Search.Explorer> stackExplo = new Stack<Search.Explorer>();
	protected Stack<Search.Explorer> waitingExplo = new Stack<Search.Explorer>();
	
	public Query(CGraph query, IndexedGraph indexedGraph) {
		
	}

	/**
	 * Gives |list1| × |list2| results, e.g. 2 and 3 give 6, and an empty list gives an empty
	 * result. Each result starts from a clone of proj1 extended with proj2. Every element must be
	 * a DefaultProjection, otherwise the cast throws.
	 */
	protected ArrayList<Projection> crossProjections(
			ArrayList<Projection> list1, ArrayList<Projection> list2) {
		ArrayList<Projection> list = new ArrayList<Projection>();

		for (Projection proj1 : list1) {
			for (Projection proj2 : list2) {
				DefaultProjection newProj = (DefaultProjection) ((DefaultProjection) proj1)
						.clone();
				newProj.addProjection((DefaultProjection) proj2);
				list.add(newProj);
			}
		}
		return list;
	}
	
}
