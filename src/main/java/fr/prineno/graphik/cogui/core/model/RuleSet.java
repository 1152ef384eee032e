/*
 * Holds rules by id, with typed add and get over the inherited graph map.
 */
package fr.prineno.graphik.cogui.core.model;

public class RuleSet extends GraphSet{
	
	public RuleSet(String id){
		super(id);
	}
	
	public void add(Rule rule){
		graphs.put(rule.getId(), rule);
	}
	
	@Override
	public Rule get(String idg){
		return (Rule)graphs.get(idg);
	}
}
