package fr.prineno.graphik.cogui.core.solver;

import bsh.EvalError;
import bsh.Interpreter;

import fr.prineno.graphik.cogui.core.model.CGraph;
import fr.prineno.graphik.cogui.core.model.CREdge;
import fr.prineno.graphik.cogui.core.model.Concept;
import fr.prineno.graphik.cogui.core.model.Projection;
import fr.prineno.graphik.cogui.core.model.Relation;
import fr.prineno.graphik.cogui.core.model.Rule;
import fr.prineno.graphik.cogui.core.model.Script;
import fr.prineno.graphik.cogui.core.model.Vocabulary;
import fr.prineno.graphik.cogui.core.util.IDBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Applies rules whose conclusion only links concepts already in the hypothesis. It adds the
 * missing relations to the graph. Scripted hypothesis relations are not matched structurally; they
 * filter projections through BeanShell scripts.
 */
public class RuleApplyer extends Search {
	
	/**
	 * One interpreter serves the whole object. Library scripts are evaluated into it once, and the
	 * per-projection variables argN and me are overwritten on each filter call.
	 */
	final Interpreter interpreter = new Interpreter();
	Map<String,Script> mapRTScript;
	String new_graph_name;
	
	/**
	 * Exceptions while loading the libraries are only printed, and the object is still built.
	 */
	public RuleApplyer(Vocabulary voc, CGraph graph, Map<String,Script> mapRTScript, Collection<Script> libraries, String new_graph_name) 
	{
		super(voc, graph);
		
		this.mapRTScript = mapRTScript;
		this.new_graph_name = new_graph_name;
		
		// opening BeanShell interpreter
		try
		{
			// setting reference to the vocabulary for scripts
			interpreter.set("voc", voc);

			// loading libraries
			for (Script script : libraries)
				interpreter.eval(script.getText());  
			
		}
		catch(Exception e) { e.printStackTrace(); }
	}

	public int apply(Rule rule) {
		return apply(rule, -1);
	}

	/**
	 * nbApply is not read. Returns how many projections added at least one new relation. Returns 0
	 * when some conclusion concept has no hypothesis counterpart.
	 */
	public int apply(Rule rule, int nbApply) {
		
		CGraph hypothesis = rule.getHypothesis();		
		CGraph conclusion = rule.getConclusion();

		// check if the rule create concept
		for (Concept c : conclusion.getConcepts())
			if (rule.getHypothesisOf(c.getId()) == null)
			{
				System.out.println("this rules cannot create new concepts");
				return 0;
			}
		
		ArrayList<Relation> computedRelations = new ArrayList<Relation>();
		ArrayList<Concept []> neighbors = new ArrayList<Concept []>();

		for (Relation r : hypothesis.getRelations())
			if (r.isScripted())
				computedRelations.add(r);

		// free the vertices referenced by computed relation to avoid interference with projection search
		for (Relation r : computedRelations)
		{
			// Arguments are stored at numOrder-1, so edge orders must run from 1 to the relation's
			// arity.
			Set<CREdge> edges = hypothesis.getEdges(r.getId());

			Concept [] n = new Concept[edges.size()];
			neighbors.add(n);

			for (CREdge edge : edges)
				n[edge.getNumOrder()-1] = hypothesis.getConcept(edge);

			// This list, neighbors.get(i), stays aligned with computedRelations.get(i), which
			// filterProjections relies on.
			hypothesis.removeVertex(r.getId());
		}

		// searching for projections

		CGraph [] connected_components = hypothesis.split("x");
		
		try
		{	
			// search for the first connected component
			CGraph g = connected_components[0];
			ArrayList<Projection> projs = _getProjections(g, graph.getConcepts().iterator());

			// If the first component has no projection, crossing is skipped and projs stays empty,
			// so nothing is applied.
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
			
			for (int i = 0; i < computedRelations.size(); i++)
			{
				Relation computed = computedRelations.get(i);
				projs = filterProjections(projs, hypothesis, computed, neighbors.get(i));
			}
		
			// creating new relations walking in the conclusion
			
			ArrayList<String> relation_types = new ArrayList<String>();
			ArrayList<String []> frontierConcepts = new ArrayList<String[]>();
			
			for (Relation r : conclusion.getRelations())
			{
				Set<CREdge> edges = conclusion.getEdges(r.getId());
				
				// Only the first type of a conclusion relation is used.
				relation_types.add(r.getType()[0]);
				
				String [] fc = new String[edges.size()];
				frontierConcepts.add(fc);
				
				for (CREdge edge : edges)
					fc[edge.getNumOrder()-1] = rule.getHypothesisOf(conclusion.getConcept(edge).getId());
					// NB: conclusion concepts that are not frontier concept have been filtered before
			}
				

			int nb_appli = 0;
			for (Projection proj : projs)
			{
				boolean applied = false;
				
				for (int i = 0; i < relation_types.size(); i++)
				{
					String type = relation_types.get(i);
					String [] frontier = frontierConcepts.get(i); // [ id_hypo , id_hypo ]
					// image[j] is the graph concept that the projection gives to frontier[j].
					String [] image = new String[frontier.length]; // [ id_target , id_target ]
	
					boolean found = false;
					
					for (Iterator<String> iteratorProj = proj.sourceIdIterator(); iteratorProj.hasNext(); )
					{
						String id = iteratorProj.next();
						for (int j = 0; j < frontier.length; j++)
							if (id.equals(frontier[j]))
								image[j] = proj.getTarget(id).getId();
					}
		
					// search a relation of a compatible type linking all the images
					search: for (CREdge edge : graph.getEdges(image[0]))
					{
						Relation r = graph.getRelation(edge);
						if (graph.getEdges(r.getId()).size() != frontier.length) continue;
						boolean [] foundNeighbors = new boolean[frontier.length];
		
						for (CREdge edge2 : graph.getEdges(r.getId()))
							if (graph.getConcept(edge2).getId().equals(image[edge2.getNumOrder()-1]))
								foundNeighbors[edge2.getNumOrder()-1] = true;
		
						boolean res = true;
						
						for (boolean flag : foundNeighbors)
							if (!flag) 
							{
								res = false;
								break;
							}
						
						if (res && voc.getRelationTypeHierarchy().isKindOf(r.getType()[0], type))
						{
							// the relation already exists in the graph. Nothing to do
							found = true;
							break search;
						}
					}
					
					if (!found)
					{
						// it is a new relation, adding to the graph
						Relation r = new Relation(IDBuilder.generate("r", false));
						r.addType(type);
						graph.addVertex(r);
						for (int j = 0; j < image.length; j++)
							graph.addEdge(image[j], r.getId(), j+1);

						applied = true;
					}					
				}
				
				// A projection counts once, however many relations it added.
				if (applied)
					nb_appli++;
			}
			System.out.println("applications=" + nb_appli);
			return nb_appli;
		}
		catch (Exception e)
		{
			// Relations added before the exception stay in the graph.
			e.printStackTrace();
			return 0;
		}
	}
	
	protected int apply(Projection proj, CGraph conclusion)
	{
		return 0;
	}
	
	/**
	 * Keeps a projection only when the script for the relation's first type returns Boolean true.
	 * If the relation type has no script, every projection is dropped. A non-Boolean result raises
	 * EvalError, which is caught, so that projection is dropped too.
	 */
	protected ArrayList<Projection> filterProjections(ArrayList<Projection> projs, CGraph aquery, Relation computed, Concept [] neighbors)
	{
		ArrayList<Projection> selectedProjs = new ArrayList<Projection>();
		
		// for each projection set the variables argi for every relevant projected concepts
		// the projection is kept if the evaluation of the script associated with the relation returns true
		for (Projection proj : projs)
		{			
			try
			{				
				// set variables
				for (Iterator<String> iteratorProj = proj.sourceIdIterator(); iteratorProj.hasNext(); )
				{
					String id = iteratorProj.next();
					for (int i = 0; i < neighbors.length; i++)
						if (neighbors[i].getId().equals(id))
							interpreter.set("arg"+(i+1), proj.getTarget(id));
				}
				
				// evaluate the filter
				Script script = mapRTScript.get(computed.getType()[0]);
				
				if (script != null)
				{
					// pattern relation
					interpreter.set("me", computed);
					
					Object o = interpreter.eval(script.getText());
					
					if (o == null || !(o instanceof Boolean))
						throw new EvalError("filter cannot be evaluated", null, null);
					
					if (((Boolean) o))
						selectedProjs.add(proj);						
				}
			}
			catch (Exception e) { e.printStackTrace(); }
		}
		
		return selectedProjs;
	}

	/**
	 * Repeats full passes over all rules until a pass adds nothing, and returns the total number
	 * of applications.
	 */
	public int saturation(Rule [] rules) {
		int sum = 0;
		// each rule is applied in saturation
		int nbApply = 0;
		do
		{
			nbApply = 0;
			for (Rule rule : rules)
				nbApply += apply(rule);
			sum += nbApply;
		}
		while (nbApply > 0);

		return sum;
	}
}
