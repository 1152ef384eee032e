/*
 * Translates RDF statements into a conceptual-graph knowledge base held by the Environment.
 * prepare declares the URI and literal concept types, reuses a ternary root relation type named
 * Iext or creates _triple, optionally fills RDF and RDFS axiom graphs, and loads bundled rules.
 * parseStatement then turns each triple into subject, predicate and object concepts joined by one
 * ternary relation, with literal objects built by addLiteral. prepare must run before
 * parseStatement, because rtId, the relation type each triple uses, is only set there. A predicate
 * of the form rdf:_n makes the importer emit container-membership axioms for each index up to n
 * not yet covered, tracked by maxSetSize.
 */
package fr.prineno.graphik.cogui.rdf;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.TypeMapper;
import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.impl.LiteralLabel;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import fr.prineno.graphik.cogui.core.io.CogxmlReader;
import fr.prineno.graphik.cogui.core.model.CGraph;
import fr.prineno.graphik.cogui.core.model.Concept;
import fr.prineno.graphik.cogui.core.model.Relation;
import fr.prineno.graphik.cogui.core.model.Rule;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImportRawRDF implements ImportRDF {
	protected Environment env;
	/**
	 * Relation type used for every triple; null until prepare picks the ternary root named Iext or
	 * creates _triple.
	 */
	protected String rtId=null;
	/**
	 * URI of rdfs:Resource, used as the root concept type, as the type of each triple argument,
	 * for blank subjects and for new literal individuals.
	 */
	protected String topId=com.hp.hpl.jena.vocabulary.RDFS.Resource.getURI();
	
	/**
	 * Counters behind the dt_N concept ids and m_N individual ids; they only grow, so ids stay
	 * distinct within one importer.
	 */
	private int counter_dt=0;
	private int counter_m=0;
	/**
	 * Highest n whose rdf:_n container-membership axioms have already been parsed; 0 means none
	 * yet.
	 */
	private int maxSetSize=0;

	/**
	 * Flags set once by the constructor; only prepare reads them.
	 */
	private boolean addRDFaxioms = false;
	private boolean addRDFSaxioms = false;
	private boolean generateRules = false;
	
	public ImportRawRDF(Environment env, boolean generateRules, boolean addRDFaxioms, boolean addRDFSaxioms) {
		super();
		this.env = env;
		this.addRDFaxioms = addRDFaxioms;
		this.addRDFSaxioms = addRDFSaxioms;
		this.generateRules = generateRules;
	}

	@Override
	public void prepare() {
		try {
			// Ajout du type racine, puis du type "_URI" et des types de litteraux
			this.env.declareConceptType(topId, "Resource", "The maximal type in hierarchy");

			this.env.declareConceptType("_URI", "URI", "URI Ref");
			this.env.declareConceptType("_Literal", "Literal", "Literal");
			this.env.declareConceptType("_PlainLiteral", "Plain literal", "Plain literal");
			// Literal types form a tree under _Literal: plain and typed literals directly, and
			// XML, well-typed and ill-typed literals under _TypedLiteral.
			this.env.getVocabulary().getConceptTypeHierarchy().addEdge("_PlainLiteral", "_Literal");
			this.env.declareConceptType("_TypedLiteral", "Typed literal", "Typed literal");
			this.env.getVocabulary().getConceptTypeHierarchy().addEdge("_TypedLiteral", "_Literal");
			this.env.declareConceptType("_XMLLiteral", "XML literal", "XML literal");
			this.env.getVocabulary().getConceptTypeHierarchy().addEdge("_XMLLiteral", "_TypedLiteral");
			this.env.declareConceptType("_WellTyped", "Well typed literal", "Well typed literal");
			this.env.getVocabulary().getConceptTypeHierarchy().addEdge("_WellTyped", "_TypedLiteral");
			this.env.declareConceptType("_IllTyped", "Ill typed literal", "Ill typed literal");
			this.env.getVocabulary().getConceptTypeHierarchy().addEdge("_IllTyped", "_TypedLiteral");
			// Well-typed and ill-typed are registered together as one banned combination of types.
			Collection<String> bannedTypes = new ArrayList<String>();
			bannedTypes.add("_WellTyped");
			bannedTypes.add("_IllTyped");
			this.env.getVocabulary().getBannedTypes().addBannedType(bannedTypes);
			
			// Ajout du du predicat ternaire "_triple"
			// Encore faut il verifier s'il existe deja un type declare comme ternaire
			String roots[] = this.env.getVocabulary().getRelationTypeHierarchy().getRoots();
			// Only a root relation type named Iext with a three-part signature is reused; any
			// other root is ignored.
			for (String root : roots)
				// il s'agit d'un predicat ternaire nomme "Iext"
				if (this.env.getVocabulary().getConjunctiveSignature(root).size() == 3 && root.equals("Iext"))
					// On note le type en tant que triple
					this.rtId = root;
			if (this.rtId==null) {
				// s'il n'y a pas de declaration de triple, on en cree une et 
				// la seule exigence est un signature ternaire
				this.rtId = "_triple";
				String label = "triple";
				// Underscores are prefixed until the label is free in the default language, e.g.
				// triple, then _triple, then __triple.
				while (this.env.getVocabulary().getRelationTypeId(label, this.env.default_lang) != null)
					label = "_" + label;
				// on s'assure de la declaration de ce predicat ternaire (inconnue du langages cogui)
				this.env.getVocabulary().addRelationType(this.rtId, label, "ternary relation type used to represent RDF triple.", this.env.default_lang);
		        ArrayList<String[]> sign = new ArrayList<String[]>();
		        sign.add(new String[]{topId});
		        sign.add(new String[]{topId});
		        sign.add(new String[]{topId});
		        // Each of the three arguments is typed with the root type, so any subject,
		        // predicate or object concept fits.
		        this.env.getVocabulary().setConjunctiveSignature(this.rtId, sign);
			}
				
			// nettoyage de la hierarchie dans le cas ou il y aurait quelques transitions 
	        this.env.getVocabulary().getConceptTypeHierarchy().removeTransitiveEdges();
	        this.env.getVocabulary().getRelationTypeHierarchy().removeTransitiveEdges();

	        // Saved so it can be restored once the axiom graphs have been filled.
	        String graphName = this.env.getPrefixGraphName();
			
            // creer un jeu avec les axiomes de RDF
	        Model m = ModelFactory.createDefaultModel();
	        // RDF axioms are added only when the flag is set and no _rdf_axioms graph exists yet,
	        // so preparing the same base twice does not duplicate them.
	        CGraph rdf_axioms_graph = this.env.kb.getFactGraph("_rdf_axioms");
			if (rdf_axioms_graph == null && this.addRDFaxioms) {
				rdf_axioms_graph = new CGraph("_rdf_axioms", "rdf_axioms", "axioms", "fact");
				this.env.kb.addGraph(rdf_axioms_graph);
				// The prefix graph name points at the axiom graph while its statements go through
				// the same parseStatement path as imported data.
				this.env.setPrefixGraphName("_rdf_axioms");
				
				this.parseStatement(m.createStatement(RDF.type, RDF.type, RDF.Property));
				this.parseStatement(m.createStatement(RDF.subject, RDF.type, RDF.Property));
				this.parseStatement(m.createStatement(RDF.predicate, RDF.type, RDF.Property));
				this.parseStatement(m.createStatement(RDF.object, RDF.type, RDF.Property));
				this.parseStatement(m.createStatement(RDF.first, RDF.type, RDF.Property));
				this.parseStatement(m.createStatement(RDF.rest, RDF.type, RDF.Property));
				this.parseStatement(m.createStatement(RDF.value, RDF.type, RDF.Property));
				this.parseStatement(m.createStatement(RDF.nil, RDF.type, RDF.List));
			}
			

            // creer un jeu avec les axiomes de RDFS
			CGraph rdfs_axioms_graph = this.env.kb.getFactGraph("_rdfs_axioms");
			if (rdfs_axioms_graph == null && this.addRDFSaxioms) {
				rdfs_axioms_graph = new CGraph("_rdfs_axioms", "rdfs_axioms", "axioms", "fact");
				this.env.kb.addGraph(rdfs_axioms_graph);
				this.env.setPrefixGraphName("_rdfs_axioms");

				this.parseStatement(m.createStatement(RDF.type, RDFS.domain, RDFS.Resource));
				this.parseStatement(m.createStatement(RDFS.domain, RDFS.domain, RDF.Property));
				this.parseStatement(m.createStatement(RDFS.range, RDFS.domain, RDF.Property));
				this.parseStatement(m.createStatement(RDFS.subPropertyOf, RDFS.domain, RDF.Property));
				this.parseStatement(m.createStatement(RDFS.subClassOf, RDFS.domain, RDFS.Class));
				this.parseStatement(m.createStatement(RDF.subject, RDFS.domain, RDF.Statement));
				this.parseStatement(m.createStatement(RDF.predicate, RDFS.domain, RDF.Statement));
				this.parseStatement(m.createStatement(RDF.object, RDFS.domain, RDF.Statement));
				this.parseStatement(m.createStatement(RDFS.member, RDFS.domain, RDFS.Resource));
				this.parseStatement(m.createStatement(RDF.first, RDFS.domain, RDF.List));
				this.parseStatement(m.createStatement(RDF.rest, RDFS.domain, RDF.List));
				this.parseStatement(m.createStatement(RDFS.seeAlso, RDFS.domain, RDFS.Resource));

				this.parseStatement(m.createStatement(RDF.type, RDFS.range, RDFS.Class));
				this.parseStatement(m.createStatement(RDFS.domain, RDFS.range, RDFS.Class));
				this.parseStatement(m.createStatement(RDFS.range, RDFS.range, RDFS.Class));
				this.parseStatement(m.createStatement(RDFS.subPropertyOf, RDFS.range, RDF.Property));
				this.parseStatement(m.createStatement(RDFS.subClassOf, RDFS.range, RDFS.Class));
				this.parseStatement(m.createStatement(RDF.subject, RDFS.range, RDFS.Resource));
				this.parseStatement(m.createStatement(RDF.predicate, RDFS.range, RDFS.Resource));
				this.parseStatement(m.createStatement(RDF.object, RDFS.range, RDFS.Resource));
				this.parseStatement(m.createStatement(RDFS.member, RDFS.range, RDFS.Resource));
				this.parseStatement(m.createStatement(RDF.first, RDFS.range, RDFS.Resource));
				this.parseStatement(m.createStatement(RDF.rest, RDFS.range, RDF.List));
				this.parseStatement(m.createStatement(RDF.Alt, RDFS.subClassOf, RDFS.Container));
				this.parseStatement(m.createStatement(RDF.Bag, RDFS.subClassOf, RDFS.Container));
				this.parseStatement(m.createStatement(RDF.Seq, RDFS.subClassOf, RDFS.Container));
				this.parseStatement(m.createStatement(RDFS.ContainerMembershipProperty, RDFS.subClassOf, RDF.Property));


				// rdf:XMLLiteral is taken from Jena's XML literal datatype URI rather than a
				// vocabulary constant.
				Resource xmlLiteral = ResourceFactory.createResource(XMLLiteralType.theXMLLiteralType.getURI());
				this.parseStatement(m.createStatement(xmlLiteral, RDF.type, RDFS.Datatype));
				this.parseStatement(m.createStatement(xmlLiteral, RDFS.subClassOf, RDFS.Literal));
				
				this.parseStatement(m.createStatement(RDFS.Datatype, RDFS.subClassOf, RDFS.Class));
			}
			
			
			// Restores the prefix graph name saved before the axiom graphs.
			this.env.setPrefixGraphName(graphName);
			
			// Rules come from a cogxml resource on the classpath; a rule whose id is already in
			// the base is skipped, so repeated preparation adds no duplicates.
			if (this.generateRules) {
				
				// chargement des regles fournies avec le module d'import
				Document doc_rules = CogxmlReader.read(ImportRawRDF.class.getResource("/fr/prineno/graphik/cogui/rdf/import_rdf_rules.cogxml"));
				NodeList ruleList = doc_rules.getElementsByTagName("rule");
				for (int x = 0; x < ruleList.getLength(); x++) {
					Element element = (Element) ruleList.item(x);
					Rule rule = CogxmlReader.readRule(element, this.env.getVocabulary());
					if (this.env.kb.getRule(rule.getId()) == null)
						this.env.kb.addRule(rule);
				}
			}
		
		} catch (Exception ex) {
			// Any failure is printed and swallowed, so prepare returns normally and callers get no
			// exception even if only part of the preparation was done.
			System.out.println("Vocabulary cannot be prepared correctly");
            ex.printStackTrace();
		}
	}
		
	/**
	 * Returns n for rdf:_n, e.g. "...rdf-syntax-ns#_3" gives 3, or -1 when the URI is not in the
	 * RDF namespace or its local part is not "_" followed by an integer.
	 */
	private int containerMembershipPosition(String uri) {
		if (uri.startsWith(RDF.getURI() + "_")) {
			try {
				return Integer.parseInt(uri.substring(RDF.getURI().length() + 1));
			} catch (Exception e) {
				return -1;
			}
		} else {
			return -1;
		}
	}
	
	/**
	 * Parses type, domain and range axioms for each rdf:_i from maxSetSize+1 to num, then raises
	 * maxSetSize, so each index is emitted once. Example: with maxSetSize 0 and num 3, nine
	 * statements cover rdf:_1 to rdf:_3, and a later num 2 does nothing. Their predicates are
	 * rdf:type, rdfs:domain and rdfs:range, so parseStatement never calls back here from them.
	 */
	private void definedContainerMembershipProperty(int num) throws Exception {
		if (this.maxSetSize < num) {
			Model m = ModelFactory.createDefaultModel();
			for (int i=this.maxSetSize+1; i<=num; i++) {
				this.parseStatement(m.createStatement(RDF.li(i), RDF.type, RDFS.ContainerMembershipProperty));
				this.parseStatement(m.createStatement(RDF.li(i), RDFS.domain, RDFS.Resource));
				this.parseStatement(m.createStatement(RDF.li(i), RDFS.range, RDFS.Resource));
			}
			this.maxSetSize = num;
		}
	}
	
	@Override
	public void parseStatement(Statement statement) throws Exception {
		// Blank subjects keep the root type and get no individual; URI subjects become _URI
		// concepts whose individual is the URI, declared in the vocabulary under the root type.
		Concept s = this.env.addConcept(statement.getSubject());
		if (statement.getSubject().isAnon()) {
			// les noeuds blancs n'ont pas de label et leur type est non informatif
			s.setType(topId);
		} else {
			this.env.declareIndividual(statement.getSubject(), topId);
			s.setIndividual(statement.getSubject().getURI());
			s.setType("_URI");
		}
		Concept p = this.env.addConcept(statement.getPredicate());
		p.setType("_URI");
		this.env.declareIndividual(statement.getPredicate(), "_URI");
		p.setIndividual(statement.getPredicate().getURI());
		// The relation joins subject and predicate; the object is attached afterwards as third
		// argument by the edge with index 3.
		Relation r = this.env.addRelation(this.rtId, s, p);
		Concept o;
		if (statement.getObject().isLiteral()) {
			o = addLiteral(statement.getObject());
		} else {
			o = this.env.addConcept((Resource)statement.getObject());
			// Blank objects keep whatever concept the environment returns; no type or individual
			// is set here.
			if (!statement.getObject().isAnon()) {
				o.setType("_URI");
				this.env.declareIndividual((Resource)statement.getObject(), "_URI");
				o.setIndividual(((Resource)statement.getObject()).getURI());
			}
		}
		this.env.getGraph().addEdge(o.getId(), r.getId(), 3);
		
		// Only rdf:_n with n above 0 triggers the container axioms; rdf:_0 gives 0 and other URIs
		// give -1. Example: a first rdf:_2 statement emits axioms for rdf:_1 and rdf:_2.
		int position = this.containerMembershipPosition(statement.getPredicate().getURI());
		if (position > 0)
			this.definedContainerMembershipProperty(position);
	}
			
	/**
	 * Builds a new dt_N concept for each literal occurrence, never reusing one, and adds it to the
	 * current graph; returns null for a non-literal node.
	 */
	protected Concept addLiteral(RDFNode node) {
		if (!node.isLiteral())
            return null;
		
		String id = "dt_" + (++this.counter_dt) ;
		
		Concept c = new Concept(id);
		RDFDatatype dt = ((Literal) node).getDatatype();
		// A literal without datatype is plain; otherwise it gets two types, XML or typed, plus
		// well-typed or ill-typed by Jena's well-formedness check.
		if (dt == null) {
			c.addType("_PlainLiteral");
		} else {
			if (node.asNode().getLiteral().isXML() )
	 			c.addType("_XMLLiteral");
			else
	 			c.addType("_TypedLiteral");
			
			if (node.asNode().getLiteral().isWellFormed() )
	 			c.addType("_WellTyped");
			else
	 			c.addType("_IllTyped");
		}
    	
        // Trimmed, then newlines removed, e.g. " a\nb " becomes "ab".
        String label = ((Literal) node).getLexicalForm().trim();
        
        if (label.indexOf("\n")>-1)
        	label = label.replaceAll("\n", "");
        
		// Individuals are looked up by label only, so literals with the same lexical form but
		// different datatypes share one individual. If nothing is found and the label is empty,
		// m_id stays null and the concept has no individual.
		String m_id = this.env.getVocabulary().getIndividualId(label, this.env.getLanguage());
        if (m_id == null) {
        	if (label.length() > 0) {
        		// s'il y a une etiquette non nulle alors on peut newtyper lindividu
            	do { m_id = "m_" + (++this.counter_m); } while (this.env.getVocabulary().individualExist(m_id));
            	this.env.getVocabulary().addIndividual(m_id, label, topId, this.env.getLanguage());
        	}
        }
        c.setIndividual(m_id);

		this.env.getGraph().addVertex(c);
		return(c);
	}
    /**
     * False unless dt is a URI node; true for a blank value; false for a URI value. For a literal,
     * a datatyped one that is not well-formed fails, rdfs:Literal accepts any other, and other
     * datatypes are resolved by URI through Jena's TypeMapper and asked whether the literal is
     * valid.
     */
    public static boolean isTypeOK(com.hp.hpl.jena.graph.Node val, com.hp.hpl.jena.graph.Node dt) {
	    if (!dt.isURI())
	        return false;

	    else if (val.isBlank())
	        return true;

	    else if (val.isLiteral()) {
	    	// test de la bonne formation du type
	    	LiteralLabel ll = val.getLiteral();
	    	if ( ll.getDatatype() != null && !ll.isWellFormed() )
	    		return false;

        	if (dt.equals(com.hp.hpl.jena.vocabulary.RDFS.Nodes.Literal) )
	    		return true;
	    		    		
	        RDFDatatype dtype = TypeMapper.getInstance().getSafeTypeByName(dt.getURI());
	        return dtype.isValidLiteral(val.getLiteral());
	    }
	    else
	    	return false;
	}

	/**
	 * Nothing is held across an import, so there is nothing to finish.
	 */
	@Override
	public void terminate() {}
}
