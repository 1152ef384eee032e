package fr.prineno.graphik.cogui.core.model;

/**
 * Hypothesis and conclusion share one flag, so they are always opposite, and a new relation starts
 * in the hypothesis.
 */
public class Relation extends CgObject{
	
	/**
	 * The nature of the relation is true if the relation belongs to the conclusion part of a rule,
	 * else it belongs to the hypothesis part.
	 */
	protected boolean conclusion = false;
	
	/**
	 * Starts false and changes only through enableScript.
	 */
	protected boolean scripted = false;
	
	/**
	 * Construct an unlabeled relation
	 * @param id the unique identifier of the relation
	 */
	public Relation(String id) {
		super(id);
	}
	
	/**
	 * @return true if the relation belongs to the hypothesis else false
	 */
	public boolean isHypothesis(){
		return !conclusion;
	}

	/**
	 * Sets the class of the relation : true if the relation belongs to the hypothesis else false for the conclusion
	 * @param hypothesis the class to be set
	 */
	public void setHypothesis(boolean hypothesis) {
		// Negation keeps isHypothesis and isConclusion complementary.
		this.conclusion = !hypothesis;
	}

	/**
	 * return true if the relation belongs to the conclusion else false
	 * @return true if the relation belongs to the conclusion else felse
	 */
	public boolean isConclusion(){
		return conclusion;
	}

	/**
	 * Sets the class of the relation : true if the relation belongs to the conclusion else false for the hypothesis
	 * @param conclusion the class to be set
	 */
	public void setConclusion(boolean conclusion) {
		this.conclusion = conclusion;
	}

	
	public void enableScript(boolean b){
		scripted = b;
	}
	
	public boolean isScripted(){
		return scripted;
	}
}
