package fr.prineno.graphik.cogui.core.model;

import java.util.HashSet;

/**
 * Each hierarchy is a hash set, so a type id appears at most once per hierarchy and has no fixed
 * order.
 */
public class Module extends CgObject{

	/**
	 * The designation name of the module
	 */
	protected String name = null;
	
	/**
	 * Set of concept types in the module
	 */
	protected HashSet<String> conceptTypes = new HashSet<String>();
	
	/**
	 * Set of relation types in the module
	 */
	protected HashSet<String> relationTypes = new HashSet<String>();
	
	/**
	 * Set of nesting types in the module
	 */
	protected HashSet<String> nestingTypes = new HashSet<String>();
	
	/**
	 * Construct a module identified by id.
	 * @param id the identifier of the module
	 * @param conceptTypes the array of concept types
	 * @param relationTypes the array of relation types
	 * @param nestingTypes the array of nesting types
	 */
	public Module(String id, String[] conceptTypes, String[] relationTypes, String[] nestingTypes) {
		super(id);
		
		// A null array leaves that hierarchy empty, and repeated ids in an array collapse into one
		// entry.
		if(conceptTypes!=null){
			for(String ct:conceptTypes){
				this.conceptTypes.add(ct);	
			}
		}
		
		if(relationTypes!=null){
			for(String rt:relationTypes){
				this.relationTypes.add(rt);	
			}
		}
		
		if(nestingTypes!=null){
			for(String nt:nestingTypes){
				this.nestingTypes.add(nt);	
			}
		}
		
	}

	/** 
	 * Verifies if the specified module contains the symbol
	 * identified by id on a given hierarchy 
	 * @param id the symbol identifier
	 * @param hierarchy_type the hierarchy type (1 concept, 2 relation, 3 nesting)
	 * @return true if it contains, else false
	 */
	public boolean contains(String id, int hierarchy_type){
		// Hierarchy codes are 1 concept, 2 relation, 3 nesting; any other code answers false
		// instead of failing.
		switch(hierarchy_type){
			case Vocabulary.CONCEPT_TYPE:
				return conceptTypes.contains(id);
			case Vocabulary.RELATION_TYPE:
				return relationTypes.contains(id);
			case Vocabulary.NESTING_TYPE:
				return nestingTypes.contains(id);
			default:
				return false;
		}	
	}
	
	/**
	 * Returns the list concept types of the module
	 * @return the concept types array
	 */
	public String[] getConceptTypes(){
		// A new array is built on each call, so editing it does not change the module; element
		// order follows the hash set and is unspecified.
		return conceptTypes.toArray(new String[conceptTypes.size()]);
	}
	
	/**
	 * Returns the list relation types of the module
	 * @return the relation types array
	 */	
	public String[] getRelationTypes(){
		return relationTypes.toArray(new String[relationTypes.size()]);
	}
	
	/**
	 * Returns the list nesting types of the module
	 * @return the nesting types array
	 */	
	public String[] getNestingTypes(){
		return nestingTypes.toArray(new String[nestingTypes.size()]);
	}
	
	/**
	 * Empties the type sets of the module
	 */
	public void clear() {
		conceptTypes.clear();
		relationTypes.clear();
		nestingTypes.clear();
		
	}
	
	/**
	 * Sets the designation name of the module
	 * @param name
	 */
	public void setName(String name){
		this.name = name;
	}	

	@Override
	public String getName(){
		return name;
	}

	/**
	 * remove a symbol by its id
	 * @param id the id of the symbol to remove
	 * @param hierarchy_type the hierarchy type (1 concept, 2 relation, 3 nesting)
	 */
	public void remove(String id, int hierarchy_type) {
		// An unknown hierarchy code or an absent id leaves the module unchanged without any
		// signal.
		switch(hierarchy_type){
			case Vocabulary.CONCEPT_TYPE:
				conceptTypes.remove(id);
				return;
			case Vocabulary.RELATION_TYPE:
				relationTypes.remove(id);
				return;
			case Vocabulary.NESTING_TYPE:
				nestingTypes.remove(id);
				return;
		}		
	}
	
	/**
	 * add a symbol
	 * @param id
	 * @param hierarchy_type
	 * @return true if the symbol doesn't already exists else false 
	 */
	public boolean add(String id, int hierarchy_type) {
		// False covers both an id already present and an unknown hierarchy code, so callers cannot
		// tell them apart.
		switch(hierarchy_type){
			case Vocabulary.CONCEPT_TYPE:
				return conceptTypes.add(id);
			case Vocabulary.RELATION_TYPE:
				return relationTypes.add(id);
			case Vocabulary.NESTING_TYPE:
				return nestingTypes.add(id);
			default:
				return false;
		}	
	}
}
