package fr.prineno.graphik.cogui.core.model;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A concept node: generic when it has no individual (or, for a literal, no value). A literal
 * concept carries a datatype. Hypothesis and conclusion share one flag, as in Relation.
 */
public class Concept extends CgObject {

	protected boolean conclusion = false;

	protected String individual = null;

	protected String dataType = null;

	protected Object value = null;

	protected ArrayList<CGraph> nestedGraphs = new ArrayList<CGraph>();

	public Concept(String id) {
		super(id);
	}

	public boolean isHypothesis() {
		// Every concept not flagged as a conclusion counts as hypothesis.
		return !conclusion;
	}

	public void setHypothesis(boolean hypothesis) {
		this.conclusion = !hypothesis;
	}

	public boolean isConclusion() {
		return conclusion;
	}

	public void setConclusion(boolean conclusion) {
		this.conclusion = conclusion;
	}

	public String getIndividual() {
		return individual;
	}

	public void setIndividual(String individual) {
		this.individual = individual;
	}

	public boolean isLiteral() {
		return dataType != null;
	}

	public boolean isGeneric() {
		// For a literal only its value counts, and the individual is ignored.
		return isLiteral() ? value == null : individual == null;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public void addNestedGraph(CGraph g) {
		// Nested graphs keep the order in which they were added.
		nestedGraphs.add(g);
	}

	public Iterator<CGraph> iteratorNestedGraphs() {
		return nestedGraphs.iterator();
	}
}
