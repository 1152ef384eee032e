/*
 * Indexes the concepts of a CGraph by their individual marker, so that the concept of an
 * individual can be found with a single map lookup. The index is built at construction and must be
 * rebuilt with refreshIndex after the graph changes.
 */
package fr.prineno.graphik.cogui.core.solver;

import fr.prineno.graphik.cogui.core.model.CGraph;
import fr.prineno.graphik.cogui.core.model.Concept;
import fr.prineno.graphik.cogui.core.model.Vocabulary;

import java.util.HashMap;

public class IndexedGraph  {
	
	protected Vocabulary voc;
	protected CGraph graph;
	/**
	 * If two concepts share an individual, the one iterated last is kept.
	 */
	protected HashMap<String, Concept> indexIndividuals = new HashMap<String, Concept>();
	
	public IndexedGraph(Vocabulary voc, CGraph graph) {
		this.voc = voc;
		this.graph = graph;
		this.buildIndex();
	}
	
	protected void buildIndex() {
		for(Concept c : graph.getConcepts()) {
			String indiv = c.getIndividual();
			if(indiv != null) {
				this.indexIndividuals.put(indiv, c);
			}
		}
	}
	
	public Concept getConceptOfIndividual(String indiv) {
		return indexIndividuals.get(indiv);
	}
	
	public void refreshIndex() {
		this.indexIndividuals.clear();
		this.buildIndex();
	}
}
