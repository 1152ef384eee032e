/*
 * Turns RDF nodes and statements into knowledge base content: concept types, relation types and
 * individuals in the vocabulary, and concepts and relations in a fact graph. The add methods build
 * graph content, with new ids drawn from per-kind counters (c_N, dt_N, r_N, markers m_N). The
 * declare methods register types and individuals, hooking each new concept type under
 * rdfs:Resource and each new relation type under rdf:Property. Labels come from URIs, namespace
 * prefixes and literal lexical forms, with line breaks removed and COGUI_NS stripped. Literals
 * without a language tag, and all non-literals, take default_lang.
 */
package fr.prineno.graphik.cogui.rdf;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.hp.hpl.jena.vocabulary.XSD;

import fr.prineno.graphik.cogui.core.model.CGraph;
import fr.prineno.graphik.cogui.core.model.Concept;
import fr.prineno.graphik.cogui.core.model.KnowledgeBase;
import fr.prineno.graphik.cogui.core.model.Relation;
import fr.prineno.graphik.cogui.core.model.Vocabulary;
import fr.prineno.graphik.cogui.core.util.IDBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the knowledge base contents during an RDF import. Concepts and relations go into the
 * fact graph named by prefixGraphName when there is one, otherwise into the fact graph created in
 * the constructor and found again by idGraph.
 */
public class Environment {

	/**
	 * Namespace stripped from the front of labels, so a term in it is shown by its local part.
	 */
	public static final String COGUI_NS = "http://www.prineno.fr/cogui#";
	/**
	 * Older RDFS namespace, accepted alongside the current one when testing for rdfs:Class.
	 */
	public static final String RDFS_NS2 = "http://www.w3.org/TR/1999/PR-rdf-schema-19990303#";
	/**
	 * Alternative XSD namespace whose datatypes also get short xsd: labels.
	 */
	public static final String XSD_NS2 = "http://www.w3.org/2001/XMLSchema-datatypes";
	
		
	
	protected KnowledgeBase kb;
	protected PrefixMapping prefixMapping;
	
	protected String default_lang;
	protected String prefixGraphName;
	
	/**
	 * Id of the fact graph created in the constructor; getGraph falls back to it when no graph is
	 * found under prefixGraphName.
	 */
	protected String idGraph;
	
	/**
	 * Counters are pre-incremented and never reset, so the first ids are c_1, r_1, dt_1 and m_1.
	 */
	protected int counter_c = 0;
	protected int counter_rel = 0;
	protected int counter_dt = 0;
	protected int counter_m = 0;

	public Environment(KnowledgeBase kb, String default_lang, String prefixGraphName, PrefixMapping prefixMapping) {
		this.kb = kb;
		this.default_lang = default_lang;
		this.prefixGraphName = prefixGraphName;
		this.prefixMapping = prefixMapping;
		
		CGraph graph = new CGraph(IDBuilder.generate(prefixGraphName, false), prefixGraphName, "rdf-imports", "fact");
		idGraph = graph.getId();
		kb.addGraph(graph);
	}


	
	protected Concept addConcept(RDFNode node) {
		if (node.isResource())
			return addConcept((Resource)node);			
		else
			return addConcept((Literal)node);
	}


	protected Concept addConcept() {
		CGraph graph = getGraph();
		
		// A fresh concept typed only rdfs:Resource, with no individual and no tie to any RDF node.
		Concept c = new Concept("c_" + (++counter_c));
		c.addType(RDFS.Resource.getURI());
		graph.addVertex(c);
		return c;
		
	}


	/**
	 * Every literal becomes a new concept dt_N, even when an equal literal was seen before; only
	 * its marker individual can be shared.
	 */
	protected Concept addConcept(Literal literal) {
		RDFDatatype dt = literal.getDatatype();
		
		if(dt != null) {
			String uri = dt.getURI();
			String label = uri;
			if(uri.startsWith(XSD.getURI()) || uri.startsWith(XSD_NS2)) {
				int idx = uri.indexOf('#');
				if(idx > 0 && idx+1 < uri.length()) {
					label = "xsd:"+uri.substring(idx+1);
				}
			}
			kb.getVocabulary().addConceptType(dt.getURI(), label, "", default_lang);
			kb.getVocabulary().getConceptTypeHierarchy().addEdge(dt.getURI(), RDFS.Datatype.getURI());
		}
		
		CGraph graph = getGraph();                                                    
		String id = "dt_" + (++counter_dt);
		Concept c = new Concept(id);
		// The concept of an untyped literal is typed rdfs:Datatype itself.
		c.addType(dt!=null?dt.getURI():RDFS.Datatype.getURI());
		
		//add marker
		String label = literal.getLexicalForm();
		if(label.indexOf("\n") > -1) {
			label = label.replaceAll("\n", "");
		}
		
		if(label.startsWith(Environment.COGUI_NS)) {
			label = label.substring(Environment.COGUI_NS.length());
		}
		
		// An id returned for this label and language is reused, so equal lexical forms share one
		// marker. Otherwise a new m_N is drawn, skipping ids already taken. An empty label with no
		// id found leaves m_id null, and null is what the concept receives.
		String m_id = kb.getVocabulary().getIndividualId(label, default_lang);
		if(m_id == null && label.length() > 0) {
			do { 
				m_id = "m_" + (++counter_m);
			} while(kb.getVocabulary().individualExist(m_id));
			kb.getVocabulary().addIndividual(m_id, label, RDFS.Datatype.getURI(), default_lang);
		}
		c.setIndividual(m_id);
		
		graph.addVertex(c);
		
		return c;
	}


	public CGraph getGraph() {
		// The lookup under prefixGraphName comes first, so after setPrefixGraphName content goes
		// to that graph once it exists; until then it goes to the constructor's graph.
		CGraph g = kb.getFactGraph(this.prefixGraphName);
		return (g != null) ? g : kb.getFactGraph(this.idGraph);
	}
	
	public String getPrefixGraphName() {
		return prefixGraphName;
	}
	
	public void setPrefixGraphName(String s) {
		prefixGraphName = s;
	}


		
	/**
	 * The URI, or the blank-node id for an anonymous resource, serves as concept id. A concept
	 * already in the current graph under that id is returned, so each resource yields one concept
	 * per graph.
	 */
	protected Concept addConcept(Resource resource) {
		String id;
		if ( resource.isAnon())
			id = resource.getId().toString();
		else
			id = resource.getURI();
		
		if(id.indexOf("\n") > -1) {
			id = id.replaceAll("\n", "");
		}
		
		if(id == null) 
			return null;
		
		Concept c = getGraph().getConcept(id);
		if (c == null) {
			c = new Concept(id);
			c.addType(RDFS.Resource.getURI());
			getGraph().addVertex(c);
		}
		return c;
	}
	
	
	/**
	 * Always makes a new relation, so repeated triples give repeated relations; the subject is
	 * linked as argument 1 and the object as argument 2.
	 */
	protected Relation addRelation(String type, Concept subject, Concept object) {
		CGraph graph = getGraph();
		
		Relation r = new Relation("r_" + (++counter_rel));
		r.setType(type);
		graph.addVertex(r);
		graph.addEdge(subject.getId(), r.getId(), 1);
		graph.addEdge(object.getId(), r.getId(), 2);
		return r;
	}
	
	protected void declareIndividual(Resource resource, String type) throws Exception {
		
		// A prefix is kept only when the mapping gives a non-blank one other than cogui, and it
		// then gets a colon appended.
		String prefix = prefixMapping.getNsURIPrefix(resource.getNameSpace());
		if(prefix != null && prefix.trim().length() != 0 && !prefix.equals("cogui"))
			prefix += ":";
		else
			prefix = "";
		
		String uri = resource.getURI();
		if(uri == null) {
			throw new Exception("Anonymous resource (id:"+ resource.getId()+") cannot be declared");
		}
		else if(uri.trim().length() == 0)
			throw new Exception("URI not defined");
		
		// With a prefix the label is prefix:localName, for example ex:alice. Without one, or with
		// a blank local name, it is the full URI, which loses COGUI_NS below: COGUI_NS+"foo"
		// becomes foo.
		String label;
		if(prefix.length() > 0)
			label = resource.getLocalName();
		else
			label = uri;
		if(label.trim().length() == 0)
			label = uri;
		else
			label = prefix + label;

		if(uri.indexOf("\n") > -1) {
			uri = uri.replaceAll("\n", "");
		}
		
		if(label.indexOf("\n") > -1) {
			label = label.replaceAll("\n", "");
		}
		
		if(label.startsWith(Environment.COGUI_NS)) {
			label = label.substring(Environment.COGUI_NS.length());
		}
		
		// on a label clash, retry with a numeric suffix until it is accepted
		if(!kb.getVocabulary().individualExist(uri) &&
				!kb.getVocabulary().addIndividual(uri, label, type == null?RDFS.Resource.getURI():type, default_lang)) {
			// For example, if ex:alice is refused, ex:alice2 is tried, then ex:alice3, and so on;
			// nothing is added when the URI is already an individual.
			int i = 2;
			while(true) {
				if(kb.getVocabulary().addIndividual(uri, label+i, type == null?RDFS.Resource.getURI():type, default_lang)) {
					break;
				}
				i++;
			}			
		}
	}
	
	
	protected void declareConceptType(Resource resource) throws Exception {
		declareConceptType(resource, null);			
	}


	protected void declareAnonymousConceptType(Resource r) {
		// The blank node's label serves as both id and label of the type, which is added only once
		// and placed under rdfs:Resource.
		String id = r.getId().getLabelString();
		if(!kb.getVocabulary().conceptTypeIdExist(id)) {
			kb.getVocabulary().addConceptType(id, id, null, default_lang);
			kb.getVocabulary().getConceptTypeHierarchy().addEdge(id, RDFS.Resource.getURI());
		}
		
	}
	
	protected void declareConceptType(String id, String label, String comment) {
		if(kb.getVocabulary().addConceptType(id, label, comment, default_lang)) {
			// we dont want that RDFS.Resource is parent of RDFS.Resource
			if(!id.equals(RDFS.Resource.getURI()))
				kb.getVocabulary().getConceptTypeHierarchy().addEdge(id, RDFS.Resource.getURI());
		}
	}
	
	
	protected void declareUndefinedConceptType(String id, String label) {
		kb.getVocabulary().addUndefinedConceptType(id, label, default_lang);
	}


	/**
	 * A URI that is already a concept type is left as it is. Otherwise the label is the local
	 * name, or the URI when that is blank. If the vocabulary refuses that label, the URI is used
	 * as label instead. A null comment is stored as an empty string.
	 */
	protected void declareConceptType(Resource resource, String comment) throws Exception {
		String uri = resource.getURI();
		if(uri == null) {
			throw new Exception("Anonymous resource (id:"+ resource.getId()+") cannot be declared");
		}
		else if(uri.trim().length() == 0)
			throw new Exception("URI not defined");
		
		if(uri.indexOf("\n") > -1) {
			uri = uri.replaceAll("\n", "");
		}
		
		if(!kb.getVocabulary().conceptTypeIdExist(uri)) {
			String label = resource.getLocalName();
			if(label.trim().length() == 0)
				label = uri;
			
			if(label.startsWith(Environment.COGUI_NS)) {
				label = label.substring(Environment.COGUI_NS.length());
			}
			
			if(!kb.getVocabulary().addConceptType(uri, label, comment==null?"":comment, default_lang)) { //already exist!
				kb.getVocabulary().addConceptType(uri, uri, "", default_lang);
			}
			
			// we dont want that RDFS.Resource is parent of RDFS.Resource
			if(!uri.equals(RDFS.Resource.getURI()))
				kb.getVocabulary().getConceptTypeHierarchy().addEdge(uri, RDFS.Resource.getURI());
		}	
	}

	protected void declareRelationType(Resource resource) throws Exception {
		declareRelationType(resource, null);			
	}
	
	/**
	 * Registers the type in the vocabulary's undefined part under the label prefix plus local
	 * name, falling back to the URI as label if refused. It gets a two-argument signature with
	 * both arguments rdfs:Resource.
	 */
	protected void declareUndefinedRelationType(Resource resource) throws Exception {
		String prefix = prefixMapping.getNsURIPrefix(resource.getNameSpace());
		if(prefix != null && prefix.trim().length() != 0 && !prefix.equals("cogui"))
			prefix += ":";
		else
			prefix = "";
		
		String uri = resource.getURI();
		if(uri == null) {
			throw new Exception("Anonymous resource (id:"+ resource.getId()+") cannot be declared");
		}
		else if(uri.trim().length() == 0)
			throw new Exception("URI not defined");
		
		if(!kb.getVocabulary().getUndefined().relationTypeIdExist(uri)) {
			String label = prefix + resource.getLocalName();
			
			if(!kb.getVocabulary().addUndefinedRelationType(uri, label, default_lang)) {
				kb.getVocabulary().addUndefinedRelationType(uri, uri, default_lang);
			}
			
			List<String[]> sign = new ArrayList<String[]>();
			sign.add(new String[]{RDFS.Resource.getURI()});
			sign.add(new String[]{RDFS.Resource.getURI()});
			kb.getVocabulary().getUndefined().setConjunctiveSignature(uri, sign);
		}			
		
	}


	/**
	 * Same steps as the concept-type case, but the comment is passed on unchanged. A binary
	 * signature with both arguments rdfs:Resource is set, and the type is placed under
	 * rdf:Property.
	 */
	protected void declareRelationType(Resource resource, String comment) throws Exception {
		String uri = resource.getURI();
		if(uri == null) {
			throw new Exception("Anonymous resource (id:"+ resource.getId()+") cannot be declared");
		}
		else if(uri.trim().length() == 0)
			throw new Exception("URI not defined");
		
		if(!kb.getVocabulary().relationTypeIdExist(uri)) {
			String label = resource.getLocalName();
			if(label.trim().length() == 0)
				label = uri;
			if(label.startsWith(Environment.COGUI_NS)) {
				label = label.substring(Environment.COGUI_NS.length());
			}
			
			if(!kb.getVocabulary().addRelationType(uri, label, comment, default_lang)) {
				kb.getVocabulary().addRelationType(uri, uri, comment, default_lang);
			}
			
			List<String[]> sign = new ArrayList<String[]>();
			sign.add(new String[]{RDFS.Resource.getURI()});
			sign.add(new String[]{RDFS.Resource.getURI()});
			kb.getVocabulary().setConjunctiveSignature(uri, sign);
			
			// we do not want that RDF.Property is parent of RDF.Property
			if(!uri.equals(RDF.Property.getURI()))
				kb.getVocabulary().getRelationTypeHierarchy().addEdge(uri, RDF.Property.getURI());
		}		
		
	}

	public String getNsURIPrefix(String uri) {
		return prefixMapping.getNsURIPrefix(uri);
	}

	public String getNsPrefixURI(String prefix) {
		return prefixMapping.getNsPrefixURI(prefix);
	}
	
	public Vocabulary getVocabulary() {
		return kb.getVocabulary();
	}

	public void setConceptTypeKindOf(String child, String parent) {
		// Skips self-edges and never gives rdfs:Resource a parent, so it stays a root of the
		// concept type hierarchy.
		if(!child.equals(parent) && !child.equals(RDFS.Resource.getURI()))
			kb.getVocabulary().getConceptTypeHierarchy().addEdge(child, parent);
	}

	public void setRelationTypeKindOf(String child, String parent) {
		if(!child.equals(parent)) //to avoid cycle
			kb.getVocabulary().getRelationTypeHierarchy().addEdge(child, parent);
		
	}


	/**
	 * A literal gives its toString; a resource gives prefix:localName, and here a cogui prefix is
	 * kept. A blank local name falls back to toString for a blank node and to the URI otherwise.
	 */
	public String nsName(RDFNode r) {
		if(r.isLiteral()) {
			return r.toString();
		}
		
		String prefix = prefixMapping.getNsURIPrefix(r.as(Resource.class).getNameSpace());
		if(prefix != null && prefix.trim().length() != 0)
			prefix += ":";
		else
			prefix = "";
		
		String label = r.as(Resource.class).getLocalName();
		if(label == null || label.trim().length() == 0) {
			if(r.isAnon())
				label = r.toString();
			else
				label = r.as(Resource.class).getURI();
		}
		
		return prefix + label;
	}
	
	
	/**
	 * Uses the lexical form for a literal and toString for anything else, then removes line breaks
	 * and trims surrounding whitespace.
	 */
	public String labelOf(RDFNode rdfNode) {
		String s;
		if(rdfNode.isLiteral()) {
			s = rdfNode.asNode().getLiteralLexicalForm();
			
		}
		else
			s = rdfNode.toString();
		
		if(s.indexOf("\n") > -1) {
			s = s.replaceAll("\n", "");
		}
		
		return s.trim();
	}


	public String languageOf(RDFNode rdfNode) {
		String lang = null;
		if(rdfNode.isLiteral()) {
			lang = rdfNode.asNode().getLiteralLanguage();
		}
		// A literal's trimmed language tag; literals without one, and all resources, get
		// default_lang.
		return (lang != null && lang.trim().length() != 0)?lang.trim():default_lang;
	}


	/**
	 * A resource counts as a class when it is rdfs:Class, in either RDFS namespace, or a declared
	 * concept type below one of them. A blank node, having no URI, is not one.
	 */
	public boolean isClass(Resource r) {
		if(r == null || r.getURI() == null)
			return false;
		if(r.getURI().equals(RDFS.Class.getURI()) || r.getURI().equals(Environment.RDFS_NS2+"Class")) {
			return true;
		}
			
		if(getVocabulary().conceptTypeIdExist(r.getURI()) && 
				(getVocabulary().getConceptTypeHierarchy().isKindOf(r.getURI(), RDFS.Class.getURI()) ||
						getVocabulary().getConceptTypeHierarchy().isKindOf(r.getURI(), Environment.RDFS_NS2+"Class") )) {
			return true;
		}
		
		return false;
	}



	public String getLanguage() {
		return default_lang;
	}



	
}
