package fr.prineno.graphik.cogui.core.solver;

import fr.prineno.graphik.cogui.core.model.CGraph;
import fr.prineno.graphik.cogui.core.model.Concept;
import fr.prineno.graphik.cogui.core.model.Projection;
import fr.prineno.graphik.cogui.core.model.Rule;
import fr.prineno.graphik.cogui.core.model.Vocabulary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Counts hypothesis projections whose conclusion is not yet present in the graph, without adding
 * anything to it.
 */
public class RuleEngine extends Search {

    // conclusion concept ids mapped to the graph concepts they are pinned to
    // while searching the projections of a conclusion piece.
    protected HashMap<String,Concept> pinnedConcepts = new LinkedHashMap<String,Concept>();

    
		public RuleEngine(Vocabulary voc, CGraph graph) {
			super(voc, graph);
		}
	
		/**
		 * Resets search state for a new query. With pins, the search starts at the first pinned
		 * concept. Otherwise the query graph must hold at least one concept.
		 */
		@Override
		protected void init(CGraph query_graph)
		{
			cHandlers.clear();
			waitingExplo.clear();
			stackExplo.clear();		
			projections = new ArrayList<Projection>();
	
	    Concept first;
      if (pinnedConcepts.size() > 0) 
      {
          // case when data and query graph are overlapped, select the first pinned element as first element
          String firstKey = pinnedConcepts.keySet().iterator().next();
          first = query_graph.getConcept(firstKey);
      }
      else {
          first = query_graph.iteratorConcept().next();
      }


      init(query_graph, first, new HashSet<String>());


    	for(String conceptQueryId : pinnedConcepts.keySet()) {
    	    	// Every pinned id must be a concept of query_graph. This holds because pins are
    	    	// rebuilt and then cleared for each piece.
    	    	cHandlers.get(conceptQueryId).pinCandidate(pinnedConcepts.get(conceptQueryId));
    	}

	}
		
		/////////////////////////////////
		// Rule application
		/////////////////////////////////

		/**
		 * @return number of applications of the rule.
		 */
		public int apply(Rule rule) 
		{
			return apply(rule, -1);
		}

		/**
		 * 
		 * @param rule
		 * @param nbApply
		 *            : not used.
		 * @return number of projections of the hypothesis for which at least
		 *         one conclusion piece has no projection.
		 */
		public int apply(Rule rule, int nbApply) 
		{
			CGraph hypothesis = rule.getHypothesis();		
			CGraph conclusion = rule.getConclusion();

			CGraph [] connected_components = hypothesis.split("hyp");
			
			try
			{
				// PROJECTIONS SEARCH
				// first search for the projections of every hypothesis's connected components in the graph.
				// projections are accumulated in 'projs'
			
				// search for projections of the first 
				CGraph g = connected_components[0];
				ArrayList<Projection> projs = _getProjections(g, graph.getConcepts().iterator());

				if (connected_components.length > 1)
					if (projs.size() > 0)
					{
						// search for every other connected components
						for (int i = 1; i < connected_components.length; i++)
						{
							g = connected_components[i];
							ArrayList<Projection> projs2 = _getProjections(g, graph.getConcepts().iterator());

							if (projs2.size() == 0)
								return 0; // no projections means no rule application

							projs = crossProjections(projs, projs2);
						}
					}
				
				// if no projection, nothing to do
				
				int nb_appli = 0;
				// Counts a projection once when at least one conclusion piece cannot be found in
				// the graph.
				for (Projection proj : projs)
				{
					// check if the proj allows a new fact to be created
					
					// decompose the conclusion according to pinned concepts
					CGraph [] pieces = conclusion.split("conc");
					boolean [] to_apply = new boolean[pieces.length]; 
					
					// compute all projection in concept-wise way
					for (int i = 0; i < pieces.length; i++)
					{
						CGraph piece = pieces[i];
						
						// extends the pinnedConcepts hashmap as these concepts 
						// becomes pinned for the other conclusion pieces
						
						Concept first_pinned_concept = null;
						
						for (Concept c : piece.getConcepts())
						{
							// search the pinned concepts
							String frontierConceptId = rule.getHypothesisOf(c.getId());
							
							if (frontierConceptId != null)
							{
								// this concepts is a pinned one
								Concept pinnedConcept = (Concept) proj.getTarget(frontierConceptId);
								
								if (first_pinned_concept == null)
									first_pinned_concept = pinnedConcept;
								
		                        // A frontier concept of the piece is fixed to the graph concept
		                        // that its hypothesis counterpart was projected to.
		                        this.pinnedConcepts.put(c.getId(), pinnedConcept);
					        
							}
						}

						// compute projections of this piece, then estimate if a fact must be created or not
						Iterator<Concept> it;
						
		                    if (pinnedConcepts.size() > 0) 
		                    {
		    	                HashSet<Concept> set = new HashSet<Concept>();
			                    // Candidate starts are limited to the first pinned target. This is
			                    // the graph concept init pins the starting query concept to.
			                    set.add(pinnedConcepts.values().iterator().next());
		    	                it = set.iterator();
		                    }
		                    else
		                    	it = graph.getConcepts().iterator();

							ArrayList<Projection> projs_piece = _getProjections(piece, it);

							// No projection means this piece of the conclusion is not yet in the
							// graph.
							to_apply[i] = (projs_piece.size() == 0);
						
							// Cleared so pins from this piece do not constrain the next piece or
							// later searches.
							this.pinnedConcepts.clear();
						
					}					

					for (int i = 0; i < to_apply.length; i++)
						if (to_apply[i])
						{
							nb_appli++;
							break;
						}
					
				}				
				System.out.println("applications=" + nb_appli);
				return nb_appli;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return 0;
			}
		}		
}
