package fr.prineno.graphik.cogui.core.model;

/**
 * The edge between a concept (source) and a relation (target); numOrder is the 1-based argument
 * position of the concept in the relation.
 */
public class CREdge implements IEdge {

	/**
	 * Source end: the concept.
	 */
	protected String conceptId;
	protected String relationId;
	/**
	 * 1-based argument position of the concept in the relation.
	 */
	protected int numOrder;

	public CREdge(String conceptId, String relationId, int numOrder) {
		this.conceptId = conceptId;
		this.relationId = relationId;
		this.numOrder = numOrder;
	}

	@Override
	public String getSource() {
		return conceptId;
	}

	@Override
	public String getTarget() {
		return relationId;
	}

	public int getNumOrder() {
		return numOrder;
	}
}
