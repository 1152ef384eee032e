/*
 * Static, stateless tests that classify Jena RDF nodes: URI resources, blank nodes, literals with
 * non-blank text or a language tag, and URIs inside or outside the RDF and RDFS vocabularies.
 */
package fr.prineno.graphik.cogui.rdf;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

public class RDFUtils {

	public static boolean isU(RDFNode node) {
		return node.isURIResource();
	}
	
	/**
	 * True for URI resources whose URI starts with none of the RDF, RDFS and older RDF schema
	 * namespaces.
	 */
	public static boolean isReallySU(RDFNode node) {
		if (isU(node) 
				&& !node.as(Resource.class).getURI().startsWith(RDF.getURI())
				&& !node.as(Resource.class).getURI().startsWith(RDFS.getURI()) 
				&& !node.as(Resource.class).getURI().startsWith("http://www.w3.org/TR/1999/PR-rdf-schema-19990303#"))
			return true;
		else
			return false;
	}
	/**
	 * Accepts everything isReallySU accepts plus six vocabulary terms: rdf:first, rdf:rest,
	 * rdf:value, rdf:nil, rdfs:member and rdfs:isDefinedBy.
	 */
	public static boolean isSU(RDFNode node) {
		if (isReallySU(node))
			return true;
		else if (!node.isURIResource())
			return false;
		else if (node.as(Resource.class).getURI().equals(RDF.first.getURI())
				|| node.as(Resource.class).getURI().equals(RDF.rest.getURI())
				|| node.as(Resource.class).getURI().equals(RDF.value.getURI())
				|| node.as(Resource.class).getURI().equals(RDFS.member.getURI())
				|| node.as(Resource.class).getURI().equals(RDFS.isDefinedBy.getURI())
				|| node.as(Resource.class).getURI().equals(RDF.nil.getURI()))
			return true;
		else
			return false;
	}
	public static boolean isB(RDFNode node) {
		return node.isAnon();
	}
	/**
	 * A literal whose lexical form is empty or only whitespace gives false.
	 */
	public static boolean isL(RDFNode node) {
		if (node.isLiteral() && node.as(Literal.class).getLexicalForm().trim().length() > 0)
			return true;
		else
			return false;
	}
	public static boolean isLInLanguage(RDFNode node) {
    	if (node.isLiteral() && node.as(Literal.class).getLanguage().length() > 0)
    		return true;
    	else
    		return false;
	}

	/**
	 * True only for owl:Class and rdfs:Class, compared by URI string.
	 */
	public static boolean isOwlOrRdfClass(Resource r) {
		if (r.getURI().equals(OWL.Class.getURI())
			|| r.getURI().equals(RDFS.Class.getURI()))
			return true;
		else
			return false;
	}
}
