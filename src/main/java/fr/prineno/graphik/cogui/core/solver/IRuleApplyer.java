package fr.prineno.graphik.cogui.core.solver;

import fr.prineno.graphik.cogui.core.model.CGraph;
import fr.prineno.graphik.cogui.core.model.Rule;

import java.util.Set;

/**
 * apply performs at most one rule application per call. The getters describe that last application
 * and use vertex ids of getGraph().
 */
public interface IRuleApplyer {
	
	/**
	 * apply once a rule of the rule base in this order the rule base is given
	 * 
	 * @return true if a rule was applied, else false
	 */
	boolean apply() throws Exception;
	
	CGraph getGraph();
	
	Set<String> getHypothesis();
	
	Set<String> getConclusion();
	
	String getAppliedRuleId();
	
	void stop();
	
	String[] getRules();
	
	Rule getCurrentRule();
	
	/**
	 * @return the current level of search when going into hypothesis, 1 is the first
	 * level of hypothesis
	 */
	int getCurrentLevel();

}
