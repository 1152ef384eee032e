/*
 * Represents a rule as a single graph whose concepts and relations each carry a hypothesis or
 * conclusion flag. createRule sets those flags, then merges both parts into one new rule. The
 * couples bimap links hypothesis frontier ids to conclusion ids and can be looked up in either
 * direction. getHypothesis and getConclusion rebuild two separate graphs by filtering on the
 * flags, and each edge goes with its concept's side.
 */
package fr.prineno.graphik.cogui.core.model;

import com.google.common.collect.HashBiMap;

import java.util.Iterator;
import java.util.Map;

public class Rule extends CGraph{

	/**
	 * Values must stay unique as well as keys, so the inverse lookup in getHypothesisOf has a
	 * single answer.
	 */
	protected HashBiMap<String, String> couples = null;
	
	public Rule(String id, String name) {
		super(id, name, null);
		this.couples = HashBiMap.create();
		setNature("rule");
	}

	/**
	 * The flags are set on the objects of the given graphs before fusion, so both argument graphs
	 * are changed by this call.
	 */
	public static Rule createRule(String id, String name, CGraph hypothesis, CGraph conclusion){
		for(Concept c:hypothesis.concepts.values()){
			c.setHypothesis(true);
		}
		for(Relation r:hypothesis.relations.values()){
			r.setHypothesis(true);
		}
		
		for(Concept c:conclusion.concepts.values()){
			c.setConclusion(true);
		}
		for(Relation r:conclusion.relations.values()){
			r.setConclusion(true);
		}
		
		Rule newRule = new Rule(id, name);
		newRule.fusion(hypothesis);
		newRule.fusion(conclusion);
		// A hypothesis nature of "pconstraint" replaces the default "rule" nature set in the
		// constructor.
		if(hypothesis.getNature().equals("pconstraint"))
			newRule.setNature("pconstraint");
		return newRule;
	}		
	
	public boolean addCouple(String idHypt, String idConc){
		// HashBiMap.put throws IllegalArgumentException when the conclusion id is already bound to
		// another key. That case returns false. A repeated hypothesis id instead replaces its old
		// value and returns true.
		try{
			couples.put(idHypt, idConc);
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	public String getConclusionOf(String hyptId){
		return couples.get(hyptId);
	}	
	

	public String getHypothesisOf(String concId){
		return couples.inverse().get(concId);
	}	

	public void clearCouples(){
		couples.clear();
	}

	public Iterator<String> iteratorHypothesisFrontier(){
		return couples.keySet().iterator();
	}
	
	public Iterator<String> iteratorConclusionFrontier(){
		return couples.values().iterator();
	}
	
	@Override
	protected void completeClone(Object clone, Map<String,String> cloneMapConcept, Map<String, String> cloneMapRelation){
		Rule cloneRule = (Rule)clone;
		cloneRule.couples = HashBiMap.create();
		for(String key:couples.keySet()){
			// Both ends are translated through the concept map, so couples are expected to join
			// concept ids only.
			cloneRule.couples.put(cloneMapConcept.get(key),cloneMapConcept.get(couples.get(key)));
		}
	}
	
	public CGraph getHypothesis(){
		CGraph hypothesis = new CGraph("h_"+getId(), "hypothesis "+getId(),null);
		for(Concept c:concepts.values()){
			if(!c.isConclusion())
				hypothesis.addVertex(c);
		}
		for(Relation r:relations.values()){
			if(!r.isConclusion())
				hypothesis.addVertex(r);
		}
		for(CREdge edge:getEdges()){
			// An edge is kept or dropped by its concept's flag alone; the relation's flag is not
			// checked here.
			if(!getConcept(edge).isConclusion()){
				hypothesis.addEdge(getConcept(edge).getId(), getRelation(edge).getId(), edge.getNumOrder());
			}
		}
		return hypothesis;
	}
	
	public CGraph getConclusion(){
		CGraph conclusion = new CGraph("c_"+getId(), "conclusion "+getId(),null);
		for(Concept c:concepts.values()){
			if(c.isConclusion())
				conclusion.addVertex(c);
		}
		for(Relation r:relations.values()){
			if(r.isConclusion())
				conclusion.addVertex(r);
		}
		for(CREdge edge:getEdges()){
			if(getConcept(edge).isConclusion()){
				conclusion.addEdge(getConcept(edge).getId(), getRelation(edge).getId(), edge.getNumOrder());
			}
		}
		return conclusion;		
	}
}
