/*
 * Turns a stream of RDF, RDFS and OWL statements into a vocabulary, a fact graph and a set of
 * rules, all held by the shared Environment. prepare() declares the root types and must run first.
 * parseStatement() is then called once per statement and tries the schema, OWL, fact and
 * annotation handlers in that order. The first handler that accepts the statement ends the call,
 * and a statement no handler accepts raises UntreatedException. Along the way, anonymous classes
 * and OWL property kinds are collected in instance sets. terminate() runs last and uses those sets
 * to fix the type hierarchy, prune the graph, align relation signatures, type concepts from
 * signatures and emit symmetry, transitivity and inverse rules. The id counters are static, so
 * every instance draws from the same sequences.
 */
package fr.prineno.graphik.cogui.rdf;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import fr.prineno.graphik.cogui.core.model.BannedTypes;
import fr.prineno.graphik.cogui.core.model.CGraph;
import fr.prineno.graphik.cogui.core.model.CREdge;
import fr.prineno.graphik.cogui.core.model.Concept;
import fr.prineno.graphik.cogui.core.model.IEdge;
import fr.prineno.graphik.cogui.core.model.Relation;
import fr.prineno.graphik.cogui.core.model.Rule;
import fr.prineno.graphik.cogui.core.model.Vocabulary;
import fr.prineno.graphik.cogui.core.util.Hierarchy;
import fr.prineno.graphik.cogui.core.util.Translator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImportNaturalRDF implements ImportRDF {
	
	protected Environment env;
	/**
	 * Static, so numbering continues across every importer instance. Relations, concepts and
	 * markers are pre-incremented, giving ids that start at r_1, c_1 and m_1. Rules are
	 * post-incremented, so they start at rule_0, and each generator skips any rule id the
	 * knowledge base already holds.
	 */
	private static int counter_rel = 0;
	private static int counter_con = 0;
	private static int counter_rule = 0;
	private static int counter_m = 0;
	/**
	 * When true, rdfs:domain and rdfs:range are folded into the relation's signature. When false,
	 * each one becomes a separate rule instead.
	 */
	private boolean modifySignature;
	private boolean supportCompletion; 
	/**
	 * When false, no id may be both an individual and a concept or relation type. The constructor
	 * forces it to true whenever OWL is considered.
	 */
	private boolean allowPartitionWithI; 
	private boolean considerOwl;
	private boolean disjointWith;
	private boolean allValuesFrom;
	private boolean symmetry;
	private boolean transitivity;
	private boolean inverse;
	private boolean keepAnonymousClasses;
	private boolean removeIsolatedConcept;
	private boolean removeConceptsReferringToTypes;
	
	/**
	 * Holds the blank-node label strings of classes declared anonymous. getNamedSubClasses reads
	 * it to skip over these classes, and clean() removes them from the hierarchy unless
	 * keepAnonymousClasses is set.
	 */
	private HashSet<String> anonymousClasses = new HashSet<String>();
	/**
	 * Property URIs seen as owl:SymmetricProperty or owl:TransitiveProperty. They are turned into
	 * rules only at the end of terminate().
	 */
	private HashSet<String> symmetricProps = new HashSet<String>();
	private HashSet<String> transitiveProps = new HashSet<String>();
	/**
	 * Maps the subject URI of an owl:inverseOf statement to its object URI. A later statement with
	 * the same subject replaces the earlier entry.
	 */
	private HashMap<String, String> inverseProps = new HashMap<String, String>();
	
	
	public ImportNaturalRDF(Environment env, boolean modifySignature, boolean supportCompletion, 
			boolean allowPartitionWithI, boolean considerOwl, 
			boolean disjointWith, boolean allValuesFrom, boolean symmetry, 
			boolean transitivity, boolean inverse, boolean keepAnonymousClasses, boolean removeIsolatedConcept, 
			boolean removeConceptsReferringToTypes) {
		this.env = env;
		this.modifySignature = modifySignature;
		this.supportCompletion = supportCompletion;
		// Considering OWL always allows an id to be both an individual and a type. As a result,
		// the individual checks in addTypeTC, addTypeTR and both addIndividual methods are
		// skipped.
		this.allowPartitionWithI = allowPartitionWithI || considerOwl;
		this.considerOwl = considerOwl;
		this.disjointWith = disjointWith;
		this.allValuesFrom = allValuesFrom;
		this.symmetry = symmetry;
		this.transitivity = transitivity;
		this.inverse = inverse;
		this.keepAnonymousClasses = keepAnonymousClasses;
		this.removeIsolatedConcept = removeIsolatedConcept;
		this.removeConceptsReferringToTypes = removeConceptsReferringToTypes;
	}
	
	@Override
	public void prepare() {
		try {
			env.declareConceptType(RDFS.Resource,"The maximal type in hierarchy");
			env.declareConceptType(RDFS.Literal);
			env.declareRelationType(RDF.Property,"The maximal binary relation in hierarchy");
			env.getVocabulary().setConjunctiveSignature(RDF.Property.getURI(), 
					buildSignature(RDFS.Resource.getURI(),RDFS.Resource.getURI()));
		} catch (Exception e) {
			System.out.println("Vocabulary cannot be prepared correctly");
			e.printStackTrace();
		}
	}
	
	@Override
	public void parseStatement(Statement statement) throws Exception {
		if (supportCompletion && RDFUtils.isSU(statement.getSubject()) && parseStatementForSupport(statement))
			return;
		if (considerOwl && supportCompletion && parseStatementOwl(statement))
			return;
		if (parseStatementForFact(statement))
			return;
		if (supportCompletion && parseStatementForAnnotation(statement))
			return;
		throw new UntreatedException("this statement is not recognized by parser");		
	}

	/**
	 * Recognises schema triples (class, subclass, property, subproperty, domain, range) and
	 * returns true when it consumed the statement. Both ends are declared as types before any
	 * order is set between them, so the hierarchy already knows both ids.
	 */
	protected boolean parseStatementForSupport(Statement statement) throws Exception {
		// RC2 = {u1 rdf:type rdfs:Class}
		if (statement.getPredicate().getURI().equals(RDF.type.getURI()) && 
				RDFUtils.isU(statement.getObject()) && statement.getObject().as(Resource.class).getURI().equals(RDFS.Class.getURI())) 
		{
			// Declares the subject as a concept type. addTypeTC throws if the subject is already a
			// relation type, or an individual when partitions are not allowed.
			addTypeTC(su1(statement));
			return true;
		}
		// RC3 = {u1 rdfs:subClassOf u2}
		if (statement.getPredicate().getURI().equals(RDFS.subClassOf.getURI()) && 
				RDFUtils.isSU(statement.getObject())) 
		{
			addTypeTC(su1(statement));
			addTypeTC(su3(statement));
			addOrderTC(su1(statement).getURI(), su3(statement).getURI());
			return true;
		}
		// RC4 = {u1 rdf:type rdf:Property}
		if (statement.getPredicate().getURI().equals(RDF.type.getURI()) && 
				RDFUtils.isU(statement.getObject()) && statement.getObject().as(Resource.class).getURI().equals(RDF.Property.getURI())) 
		{
			addTypeTR(su1(statement));
			return true;
		}
		// RC5 = {u1 rdfs:subPropertyOf u2}
		if (statement.getPredicate().getURI().equals(RDFS.subPropertyOf.getURI()) && 
				RDFUtils.isSU(statement.getObject())) 
		{
			addTypeTR(su1(statement));
			addTypeTR(su3(statement));
			addOrderTR(su1(statement).getURI(), su3(statement).getURI());
			return true;
		}
		// RC6 = {a rdfs:domain u1}
		// If the signature can be modified, u1 is added to its first argument,
		// otherwise a rule is added.
		if (statement.getPredicate().getURI().equals(RDFS.domain.getURI()) && 
				RDFUtils.isSU(statement.getObject())) 
		{
			// Index 0 is the relation's first argument, i.e. the domain. The relation must be
			// declared before addTypeInSignature, which reads its existing signature.
			addTypeTR(statement.getSubject());
			addTypeTC(su3(statement));
			if(this.modifySignature)
				addTypeInSignature(su1(statement).getURI(), su3(statement).getURI(), 0);
			else
				addDomainRangeRule(su1(statement).getURI(), su3(statement).getURI(), 0);
			return true;
		}

		// RC7 = {a rdfs:range u1}
		// If the signature can be modified, u1 is added to its second argument,
		// otherwise a rule is added.
		if (statement.getPredicate().getURI().equals(RDFS.range.getURI()) && 
				(RDFUtils.isSU(statement.getObject())||statement.getObject().as(Resource.class).getURI().equals(RDFS.Literal.getURI()))) 
		{
			addTypeTR(su1(statement));
			addTypeTC(su3(statement));
			if(this.modifySignature)
				addTypeInSignature(su1(statement).getURI(), su3(statement).getURI(), 1);
			else
				addDomainRangeRule(su1(statement).getURI(), su3(statement).getURI(), 1);
			return true;
		}
				
		return false;
	}
	
	/**
	 * Recognises OWL class and property declarations, plus subclass links that involve blank
	 * nodes. Returns false to let the statement fall through to the fact handler.
	 */
	protected boolean parseStatementOwl(Statement statement) throws Exception{
		// RC8 = {u1 rdf:type u2 . u2 an OWL or RDF class}
		if (statement.getPredicate().getURI().equals(RDF.type.getURI()) && 
				RDFUtils.isSU(statement.getSubject()) && RDFUtils.isU(statement.getObject())
				&& RDFUtils.isOwlOrRdfClass(statement.getObject().as(Resource.class))) 
		{
			addTypeTC(su1(statement));
			return true;
		}
		// RC9 = {b rdf:type u2 . u2 an OWL or RDF class}
		if (statement.getPredicate().getURI().equals(RDF.type.getURI()) && 
				RDFUtils.isB(statement.getSubject()) && RDFUtils.isU(statement.getObject())
				&& RDFUtils.isOwlOrRdfClass(statement.getObject().as(Resource.class))) 
		{
			// A blank-node class is keyed by its blank-node label string rather than a URI and is
			// recorded as anonymous.
			addAnonymousTC(su1(statement));
			return true;
		}
		
		// RC10 = {b rdfs:subClassOf u3}
		if (statement.getPredicate().getURI().equals(RDFS.subClassOf.getURI()) && 
				RDFUtils.isB(statement.getSubject()) && RDFUtils.isSU(statement.getObject())) 
		{
			addAnonymousTC(su1(statement));
			addTypeTC(su3(statement));
			// The order uses the blank label as the child id, which is the same key addAnonymousTC
			// used. For example, _:b rdfs:subClassOf ex:A makes the label of _:b a kind of ex:A.
			addOrderTC(su1(statement).getId().getLabelString(), su3(statement).getURI());
			return true;
		}		
		// RC11 = {u1 rdfs:subClassOf b3}
		if (statement.getPredicate().getURI().equals(RDFS.subClassOf.getURI()) && 
				RDFUtils.isSU(statement.getSubject()) && RDFUtils.isB(statement.getObject())) 
		{
			addAnonymousTC(su3(statement));
			addTypeTC(su1(statement));
			addOrderTC(su1(statement).getURI(), su3(statement).getId().getLabelString());
			return true;
		}
		
		// RC12 = {u1 rdf:type u2} (symmetric or transitive property) 
		if (statement.getPredicate().getURI().equals(RDF.type.getURI()) &&  RDFUtils.isSU(statement.getSubject()) && RDFUtils.isSU(statement.getObject())) {
			if(statement.getObject().as(Resource.class).getURI().equals(OWL.SymmetricProperty.getURI()))
			{
				addTypeTR(su1(statement));
				this.symmetricProps.add(statement.getSubject().as(Resource.class).getURI());
				return true;
				
			}
			else if(statement.getObject().as(Resource.class).getURI().equals(OWL.TransitiveProperty.getURI()))
			{
				addTypeTR(su1(statement));
				this.transitiveProps.add(statement.getSubject().as(Resource.class).getURI());
				return true;
			}
		}
				
		// RC13 = {u1 owl:inverseOf u2 . u2 rdf:Property} 
		if (statement.getPredicate().getURI().equals(OWL.inverseOf.getURI()) &&
			RDFUtils.isSU(statement.getSubject()) && env.getVocabulary().relationTypeIdExist(statement.getObject().as(Resource.class).getURI())
			&& RDFUtils.isSU(statement.getObject())) 
		{
			addTypeTR(su1(statement));
			addTypeTR(su3(statement));
			this.inverseProps.put(statement.getSubject().as(Resource.class).getURI(), statement.getObject().as(Resource.class).getURI());
			return true;
		}
		return false;
	}

	/**
	 * Turns an instance triple into graph content. URI nodes become individual concepts whose id
	 * is the URI, and blank nodes become generic concepts keyed by their blank-node id. Literals
	 * become marker individuals, and every non-type triple becomes one fresh relation from
	 * argument 1 (subject) to argument 2 (object). The rdf:type cases are tested first, so a
	 * typing triple never turns into a relation.
	 */
	protected boolean parseStatementForFact(Statement statement) throws Exception {
		// F1 = {a rdf:type u2}
		if (statement.getPredicate().getURI().equals(RDF.type.getURI()) && 
				RDFUtils.isSU(statement.getSubject()) && 
				RDFUtils.isSU(statement.getObject())) 
		{
			// With completion on, an unknown class becomes a concept type. Without it, the type
			// must already exist or it is declared as undefined.
			if(this.supportCompletion)
			{
				addIndividual(statement.getSubject(), RDFS.Resource.getURI());
				addTypeTC(su3(statement));
				// The concept id equals the individual URI. Repeated statements about the same
				// subject therefore land on one vertex and add their types to it.
				String id = addConceptInd(su1(statement).getURI());
				addTypeToConcept(id,statement.getObject().as(Resource.class).getURI());
			}
			else
			{
				//check if the type exists in vocab
				if(appartientTC(su3(statement).getURI()))
				{
					//create the individual
					addIndividual(statement.getSubject(), RDFS.Resource.getURI());
					
					String id=addConceptInd(statement.getSubject().getURI());
					addTypeToConcept(id,statement.getObject().as(Resource.class).getURI());
				}
				else
				{
					//unknown type: declare it as undefined, then create the individual with it
					String unType = statement.getObject().as(Resource.class).getURI();
					// The URI is used as both the id and the label of the undefined type.
					env.declareUndefinedConceptType(unType,unType);
					addIndividual(statement.getSubject(), RDFS.Resource.getURI());
					String id=addConceptInd(statement.getSubject().getURI());
					addTypeToConcept(id,unType);
				}
			}
			return true;
		}
		
		// F2 = {b rdf:type u2}
		if (statement.getPredicate().getURI().equals(RDF.type.getURI()) && 
				RDFUtils.isB(statement.getSubject()) && 
				RDFUtils.isSU(statement.getObject())) 
		{
			// Creates the generic concept first so that addTypeToConcept, which ignores missing
			// concepts, finds it.
			addConceptGen(su1(statement).getId().toString());
			if(this.supportCompletion) 
			{
				addTypeTC(su3(statement));
			}
			else
			{
				if(!appartientTC(su3(statement).getURI()))
					env.declareUndefinedConceptType(su3(statement).getURI(),su3(statement).getURI());
			}
			addTypeToConcept(su1(statement).getId().toString(), su3(statement).getURI());
			return true;
		}
		// F3 = {a u2 c}
		if (RDFUtils.isSU(statement.getSubject()) && RDFUtils.isSU(statement.getPredicate()) && 
				RDFUtils.isSU(statement.getObject())) 
		{
			if(this.supportCompletion) 
			{
				addTypeTR(su2(statement));
			}
			else
			{
				if(!appartientTR(su2(statement).getURI()))
					env.declareUndefinedRelationType(su2(statement));
			}		
			addIndividual(su1(statement),RDFS.Resource.getURI());
			addIndividual(su3(statement),RDFS.Resource.getURI());			
			String id1=addConceptInd(su1(statement).getURI());
			String id3=addConceptInd(su3(statement).getURI());
			// Argument 1 is the subject and argument 2 the object; correctTypesWithSignatures
			// relies on this mapping.
			addRelation(su2(statement).getURI(),id1,id3);
			return true;
		}
		// F4 = {b u2 b}
		if (RDFUtils.isB(statement.getSubject()) && RDFUtils.isSU(statement.getPredicate()) && 
				RDFUtils.isB(statement.getObject())) 
		{
			if(supportCompletion) 
			{
				addTypeTR(su2(statement));
			}
			else
			{
				if(!appartientTR(su2(statement).getURI()))
					env.declareUndefinedRelationType(su2(statement));
			}		
			String id1 = addConceptGen(su1(statement).getId().toString());
			String id3 = addConceptGen(su3(statement).getId().toString());
			addRelation(su2(statement).getURI(), id1, id3);
			return true;
		}
		// F5 = {b u2 a}
		if (RDFUtils.isB(statement.getSubject()) && RDFUtils.isSU(statement.getPredicate()) && 
				RDFUtils.isSU(statement.getObject())) 
		{
			if(this.supportCompletion) 
			{
				addTypeTR(su2(statement));
			}
			else
			{
				if(!appartientTR(su2(statement).getURI()))
					env.declareUndefinedRelationType(su2(statement));
			}		
			addIndividual(su3(statement),RDFS.Resource.getURI());
			String id1 = addConceptGen(su1(statement).getId().toString());
			String id3 = addConceptInd(su3(statement).getURI());
			addRelation(su2(statement).getURI(), id1, id3);
			return true;
		}
		// F6 = {a u2 b} 
		if (RDFUtils.isSU(statement.getSubject()) && RDFUtils.isSU(statement.getPredicate()) && 
				RDFUtils.isB(statement.getObject())) 
		{
			if(this.supportCompletion) 
			{
				addTypeTR(su2(statement));
			}
			else
			{
				if(!appartientTR(su2(statement).getURI()))
					env.declareUndefinedRelationType(su2(statement));
			}		
			addIndividual(su1(statement),RDFS.Resource.getURI());
			String id1 = addConceptInd(su1(statement).getURI());
			String id3 = addConceptGen(su3(statement).getId().toString());
			addRelation(su2(statement).getURI(), id1, id3);
			return true;
		}
		// F7 = {a u2 l1n}
		//      - Adds "l1n" as marker
		if (RDFUtils.isSU(statement.getSubject()) && RDFUtils.isSU(statement.getPredicate()) && 
				RDFUtils.isL(statement.getObject())) 
		{
			// A literal defaults to rdfs:Literal. With completion on, a typed literal uses its
			// datatype URI, which addDataType declares under rdfs:Literal.
			String dt = RDFS.Literal.getURI();
			if(this.supportCompletion) 
			{
				addTypeTR(su2(statement));
				dt = addDataType(statement.getObject().as(Literal.class));
			}
			// An existing individual with the same label in the current language is reused. Equal
			// literal values therefore share one marker id, and so one concept.
			String id_marker=addIndividual(statement.getObject().as(Literal.class), dt);
			addIndividual(su1(statement),RDFS.Resource.getURI());
			String id1=addConceptInd(su1(statement).getURI());
			// The marker id doubles as the concept id, so the literal node gets the same sharing.
			String id3=addConceptInd(id_marker);
			addTypeToConcept(id3, dt);
			addRelation(su2(statement).getURI(),id1,id3);
			return true;
		}
		// F8 = {b u2 l1n}
		//      - Adds "l1n" as marker.
		if (RDFUtils.isB(statement.getSubject()) && RDFUtils.isSU(statement.getPredicate()) && 
				RDFUtils.isL(statement.getObject())) 
		{
			String dt = RDFS.Literal.getURI();
			if(this.supportCompletion) 
			{
				addTypeTR(su2(statement));
				dt = addDataType(statement.getObject().as(Literal.class));
			}
			String id_marker=addIndividual(statement.getObject().as(Literal.class),dt);
			String id1 = addConceptGen(su1(statement).getId().toString());
			String id3=addConceptInd(id_marker);
			addTypeToConcept(id3, dt);
			addRelation(su2(statement).getURI(), id1,id3);
			return true;
		}
		
		return false;
	}

	/**
	 * Language-tagged labels and comments are tried first, then plain literals. A branch whose
	 * subject is neither a concept type nor a relation type falls through to the next one. If none
	 * applies, the method returns false and parseStatement throws.
	 */
	protected boolean parseStatementForAnnotation(Statement statement) throws Exception {
		// an = {u1 rdfs:label an}
		if (statement.getPredicate().getURI().equals(RDFS.label.getURI()) && 
				RDFUtils.isSU(statement.getSubject()) && 
				RDFUtils.isLInLanguage(statement.getObject())) 
		{
			// With force set to true, a label that is already taken is stored with a numeric
			// suffix, and a WarningException is then thrown to the caller.
			if(appartientTC(statement.getSubject().getURI()))
				return addTypeLabel(statement.getSubject().getURI(),statement.getObject().as(Literal.class),
						env.getVocabulary().getConceptTypeTranslator(),true);
			else if(appartientTR(statement.getSubject().getURI()))
				return addTypeLabel(statement.getSubject().getURI(),statement.getObject().as(Literal.class),
						env.getVocabulary().getRelationTypeTranslator(),true);
		}
		// C1 = {u1 rdfs:comment c1}
		if (statement.getPredicate().getURI().equals(RDFS.comment.getURI()) && 
				RDFUtils.isSU(statement.getSubject()) && 
				RDFUtils.isLInLanguage(statement.getObject())) 
		{
			if(appartientTC(statement.getSubject().getURI()))
				return addConceptTypeComment(statement.getSubject().getURI(),statement.getObject().as(Literal.class));
			else if(appartientTR(statement.getSubject().getURI()))
				return addRelationTypeComment(statement.getSubject().getURI(),statement.getObject().as(Literal.class));
		}
		// LUj = {u1 rdfs:label l1j}
		if (statement.getPredicate().getURI().equals(RDFS.label.getURI()) && 
				RDFUtils.isSU(statement.getSubject()) && RDFUtils.isL(statement.getObject())) 
		{
			if(appartientTC(statement.getSubject().getURI()))
				return addTypeLabel(statement.getSubject().getURI(),statement.getObject().as(Literal.class),
						env.getVocabulary().getConceptTypeTranslator(),true);
			else if(appartientTR(statement.getSubject().getURI()))
				return addTypeLabel(statement.getSubject().getURI(),statement.getObject().as(Literal.class),
						env.getVocabulary().getRelationTypeTranslator(),true);
		}
		// C1 = {u1 rdfs:comment c1}
		if (statement.getPredicate().getURI().equals(RDFS.comment.getURI()) && 
				RDFUtils.isSU(statement.getSubject()) && 
				RDFUtils.isL(statement.getObject())) 
		{
			if(appartientTC(statement.getSubject().getURI()))
				return addConceptTypeComment(statement.getSubject().getURI(),statement.getObject().as(Literal.class));
			else if(appartientTR(statement.getSubject().getURI()))
				return addRelationTypeComment(statement.getSubject().getURI(),statement.getObject().as(Literal.class));
		}
		return false;
	}

	/**
	 * Builds a two-position conjunctive signature. Index 0 holds the domain types and index 1 the
	 * range types, and each array is the set of types required at that position.
	 */
	private List<String[]> buildSignature(String s1,String s2) {
		List<String[]> sign = new ArrayList<String[]>();
		sign.add(new String[]{s1});
		sign.add(new String[]{s2});
		return sign;
	}

	@Override
	public void terminate() {
		if(this.supportCompletion)
		{
			if(this.considerOwl)
				this.considerOwlIntersectionAndUnion();
			env.getVocabulary().getConceptTypeHierarchy().removeTransitiveEdges();
			env.getVocabulary().getRelationTypeHierarchy().removeTransitiveEdges();
			if(this.considerOwl)
				this.considerOwlOther();		
		}

		this.clean();
		if(this.supportCompletion && this.modifySignature) 
		{
			Hierarchy.HNode root = env.getVocabulary().getRelationTypeHierarchy().getRoot();
	        alignSignature(root,null);
		}
		this.correctTypesWithSignatures();
		if(this.supportCompletion && this.considerOwl)
			this.considerOwlSymmetricAndTransitive();
	}
	
	/**
	 * Returns the argument-2 concept of the first relation of the given type that has c as
	 * argument 1, or null when there is none. Which match counts as first depends on the graph's
	 * edge iteration order. Only the relation's first type is compared.
	 */
	private Concept getAdjacent(Concept c, String predicate)
	{
		CGraph g = env.getGraph();
        for(CREdge edge : g.getEdges(c.getId())) 
        {
		   Relation r = g.getRelation(edge);
		   if(edge.getNumOrder()==1 && r.getType()[0].equals(predicate))
		   {
			   for(CREdge edge2 : g.getEdges(r.getId())) 
			   {
				   if(edge2.getNumOrder()==2)
				   {
					   return g.getConcept(edge2);
				   }
			   }
		   }
	    }
		return null;
	}
	
	/**
	 * Like getAdjacent, but gathers the argument-2 concepts of every matching relation into a
	 * list.
	 */
	private ArrayList<Concept> getAdjacents(Concept c, String predicate)
	{
		CGraph g = env.getGraph();
		ArrayList<Concept> result = new ArrayList<Concept>();
        for(CREdge edge : g.getEdges(c.getId())) 
        {
           Relation r = g.getRelation(edge);
           if(edge.getNumOrder()==1 && r.getType()[0].equals(predicate))
           {
               for(CREdge edge2 : g.getEdges(r.getId())) 
               {
                   if(edge2.getNumOrder()==2)
                   {
                       result.add(g.getConcept(edge2));
                   }
               }
           }
        }
		return result;
	}
	
	/**
	 * Walks an RDF collection stored in the graph through its rdf:first and rdf:rest relations.
	 * The walk ends at null, at a concept whose individual is rdf:nil, or at a node with no
	 * rdf:first. For example, L1 (first A, rest L2) with L2 (first B, rest nil) yields [A, B].
	 */
	private ArrayList<Concept> getList(Concept c)
	{
		ArrayList<Concept> elements = new ArrayList<Concept>();
		if(c==null || RDF.nil.getURI().equals(c.getIndividual()))
			return elements;
		else
		{
			Concept firstValue = this.getAdjacent(c, RDF.first.getURI());
			if(firstValue !=null)
			{
				elements.add(firstValue);
				Concept restValue = this.getAdjacent(c, RDF.rest.getURI());
				elements.addAll(this.getList(restValue));
			}
			return elements;
		}
	}

	
	/*
	 * Returns true if the class ctID was declared as an anonymous class
	 */
	protected boolean isAnonymous(String ctId) 
	{
		return anonymousClasses.contains(ctId);
	}
	
	/*
	 * Returns the named classes that can be found recursively by following incoming edges if ctID is anonymous
	 */
	private ArrayList<String> getNamedSubClasses(String ctId)
	{
		ArrayList<String> namedsubclasses = new ArrayList<String>();
		if(this.isAnonymous(ctId))
		{
			for(IEdge edge: env.getVocabulary().getConceptTypeHierarchy().incomingEdgeSet(ctId))
			{
				namedsubclasses.addAll(this.getNamedSubClasses(edge.getSource()));
			}
		}
		else
		{
			namedsubclasses.add(ctId);
		}
		return namedsubclasses;
	}
	
	/**
	 * Only graph concepts whose id is also a concept type are examined, i.e. classes that were
	 * described through fact triples. For C owl:intersectionOf (A B), C is set below both A and B.
	 * For C owl:unionOf (A B), both A and B are set below C. List members that are not concept
	 * types are ignored.
	 */
	protected void considerOwlIntersectionAndUnion() 
	{
		Collection<Concept> concepts = env.getGraph().getConcepts();
		for (Concept concept : concepts)
		{
		   if (this.appartientTC(concept.getId()))
		   {
		       for(Concept c2 : this.getAdjacents(concept,OWL.intersectionOf.getURI()))
		       {
		           for(Concept c3 : this.getList(c2))
		           {
		               if(this.appartientTC(c3.getId()))
		                   this.addOrderTC(concept.getId(), c3.getId());
		           }
		       }

		       for(Concept c2 : this.getAdjacents(concept,OWL.unionOf.getURI()))
		       {
		           for(Concept c3 : this.getList(c2))
		           {
		               if(this.appartientTC(c3.getId()))
		                   this.addOrderTC(c3.getId(), concept.getId());
		           }
		       }
		   }
		}
	}
	
	/**
	 * Builds and stores the rule "x r y and y r z imply x r z" for relation rId. The relation's
	 * signature must already hold entries at positions 0 and 1. Positions only affect how the rule
	 * is drawn.
	 */
	protected Rule addTransitiveRule(String rId)
	{
	    //create a transitivity rule
	    String idr;
	    do
	        idr = "rule_"+counter_rule++;
	    while (env.kb.getRule(idr) != null);

	    String label = "Transitivity_for_"+env.getVocabulary().getRelationTypeLabel(rId,env.getLanguage());

	    List<String[]> sign = env.getVocabulary().getConjunctiveSignature(rId);

	    //creates hypothesis
	    CGraph hyp = new CGraph("hyp","hyp",null);

	    //hypothesis elements
	    Relation r1 = new Relation("r_"+ ++counter_rel);
	    Relation r2 = new Relation("r_"+ ++counter_rel);
	    Concept first = new Concept("c_"+ ++counter_con);
	    Concept second = new Concept("c_"+ ++counter_con);
	    Concept last = new Concept("c_"+ ++counter_con);

	    //set types
	    for(String type : sign.get(0))
	        first.addType(type);
	    for(String type : sign.get(1))
	        second.addType(type);
        // The middle concept is the object of r1 and the subject of r2, so it gets both the range
        // types and the domain types.
        for(String type : sign.get(0))
            second.addType(type);
        for(String type : sign.get(1))
            last.addType(type);
        r1.setType(rId);
	    r2.setType(rId);

	    //add into hypothesis
	    hyp.addVertex(first);
	    hyp.addVertex(second);
	    hyp.addVertex(last);
	    hyp.addVertex(r1);
	    hyp.addVertex(r2);

	    //set position and draw edges
	    first.setPosition(10, 30);
	    r1.setPosition(10, 100);
	    second.setPosition(10, 170);
	    r2.setPosition(10, 240);
	    last.setPosition(10, 310);

	    hyp.addEdge(first.getId(), r1.getId(), 1);
	    hyp.addEdge(second.getId(), r1.getId(), 2);
	    hyp.addEdge(second.getId(), r2.getId(), 1);
	    hyp.addEdge(last.getId(), r2.getId(), 2);

	    //creates the result
	    CGraph conc = new CGraph("conc","conc",null);

	    //result elements
	    Relation r3 = new Relation("r_"+ ++counter_rel);
	    Concept first2 = new Concept("c_"+ ++counter_con);
	    Concept last2 = new Concept("c_"+ ++counter_con);

	    //set types
	    for(String type : sign.get(0))
	        first2.addType(type);
	    for(String type : sign.get(1))
	        last2.addType(type);
	    r3.setType(rId);

	    //add into result
	    conc.addVertex(first2);
	    conc.addVertex(last2);
	    conc.addVertex(r3);

	    //place nodes and draw edges
	    first2.setPosition(300, 30);
	    r3.setPosition(300, 130);
	    last2.setPosition(300, 230);
	    conc.addEdge(first2.getId(), r3.getId(), 1);
	    conc.addEdge(last2.getId(), r3.getId(), 2);

	    //creates the rule
	    Rule rule = Rule.createRule(idr, label, hyp, conc);

	    //add coreferences
	    rule.addCouple(first.getId(), first2.getId());
	    rule.addCouple(last.getId(), last2.getId());

	    //set rule to transitive rules
	    rule.setSet("transitivity rules");

	    //add the rule to knowledge base
	    env.kb.addRule(rule);
	    
	    return rule;
	}
	
	/**
	 * Builds "x rId y implies y inverseRId x". Both graphs take their types from rId's signature.
	 */
	protected Rule addInverseOfRule(String rId,String inverseRId)
	{
	    //create an inverse rule
	    String idr;
	    do
	        idr = "rule_"+counter_rule++;
	    while (env.kb.getRule(idr) != null);

	    String label = "Inverse_of_"+env.getVocabulary().getRelationTypeLabel(rId,env.getLanguage());

	    List<String[]> sign = env.getVocabulary().getConjunctiveSignature(rId);

	    //creates hypothesis
	    CGraph hyp = new CGraph("hyp","hyp",null);

	    //hypothesis elements
	    Relation r = new Relation("r_"+ ++counter_rel);
	    Concept subject = new Concept("c_"+ ++counter_con);
	    Concept object = new Concept("c_"+ ++counter_con);


	    //set types
	    for(String type : sign.get(0))
	        subject.addType(type);
	    for(String type : sign.get(1))
	        object.addType(type);
	    r.setType(rId);
	    //add into hypothesis
	    hyp.addVertex(subject);
	    hyp.addVertex(object);
	    hyp.addVertex(r);

	    //set position and draw edges
	    subject.setPosition(10, 30);
	    r.setPosition(10, 130);
	    object.setPosition(10, 230);

	    hyp.addEdge(subject.getId(), r.getId(), 1);
	    hyp.addEdge(object.getId(), r.getId(), 2);

	    //creates the result
	    CGraph conc = new CGraph("conc","conc",null);

	    //result elements
	    Relation r2 = new Relation("r_"+ ++counter_rel);
	    Concept subject2 = new Concept("c_"+ ++counter_con);
	    Concept object2 = new Concept("c_"+ ++counter_con);
	    //set types
	    for(String type : sign.get(0))
	        subject2.addType(type);
	    for(String type : sign.get(1))
	        object2.addType(type);
	    r2.setType(inverseRId);
	    //add into result
	    conc.addVertex(subject2);
	    conc.addVertex(object2);
	    conc.addVertex(r2);

	    //place nodes and draw edges
	    subject2.setPosition(300, 30);
	    r2.setPosition(300, 130);
	    object2.setPosition(300, 230);
	    // The edge orders are swapped here: the hypothesis object becomes argument 1 of the
	    // inverse relation and the subject becomes argument 2.
	    conc.addEdge(subject2.getId(), r2.getId(), 2);
	    conc.addEdge(object2.getId(), r2.getId(), 1);

	    //creates the rule
	    Rule rule = Rule.createRule(idr, label, hyp, conc);

	    //add coreferences
	    rule.addCouple(object.getId(), object2.getId());
	    rule.addCouple(subject.getId(), subject2.getId());

	    //set rule to inverseOf rules
	    rule.setSet("inverseOf rules");

	    //add the rule to knowledge base
	    env.kb.addRule(rule);
	    
	    return rule;
	}
	
	/**
	 * Builds "x r y implies y r x". The conclusion's concepts each get both the domain and the
	 * range types, and its edges are reversed.
	 */
	protected Rule addSymmetricRule(String rId)
	{
	    //create a symmetric rule
	    String idr;
	    do
	        idr = "rule_"+counter_rule++;
	    while (env.kb.getRule(idr) != null);

	    String label = "Symmetry_for_"+env.getVocabulary().getRelationTypeLabel(rId,env.getLanguage());

	    List<String[]> sign = env.getVocabulary().getConjunctiveSignature(rId);

	    //creates hypothesis
	    CGraph hyp = new CGraph("hyp","hyp",null);

	    //hypothesis elements
	    Relation r = new Relation("r_"+ ++counter_rel);
	    Concept subject = new Concept("c_"+ ++counter_con);
	    Concept object = new Concept("c_"+ ++counter_con);


	    //set types
	    for(String type : sign.get(0))
	        subject.addType(type);
	    for(String type : sign.get(1))
	        object.addType(type);
	    r.setType(rId);
	    //add into hypothesis
	    hyp.addVertex(subject);
	    hyp.addVertex(object);
	    hyp.addVertex(r);

	    //set position and draw edges
	    subject.setPosition(10, 30);
	    r.setPosition(10, 130);
	    object.setPosition(10, 230);

	    hyp.addEdge(subject.getId(), r.getId(), 1);
	    hyp.addEdge(object.getId(), r.getId(), 2);

	    //creates the result
	    CGraph conc = new CGraph("conc","conc",null);

	    //result elements
	    Relation r2 = new Relation("r_"+ ++counter_rel);
	    Concept subject2 = new Concept("c_"+ ++counter_con);
	    Concept object2 = new Concept("c_"+ ++counter_con);
	    //set types
	    for(String type : sign.get(0))
	    {
	        subject2.addType(type);
	        object2.addType(type);
	    }
	    for(String type : sign.get(1))
	    {
	        subject2.addType(type);
	        object2.addType(type);
	    }
	    r2.setType(rId);
	    //add into result
	    conc.addVertex(subject2);
	    conc.addVertex(object2);
	    conc.addVertex(r2);

	    //place nodes and draw edges
	    subject2.setPosition(300, 30);
	    r2.setPosition(300, 130);
	    object2.setPosition(300, 230);
	    conc.addEdge(subject2.getId(), r2.getId(), 2);
	    conc.addEdge(object2.getId(), r2.getId(), 1);

	    //creates the rule
	    Rule rule = Rule.createRule(idr, label, hyp, conc);

	    //add coreferences
	    rule.addCouple(object.getId(), object2.getId());
	    rule.addCouple(subject.getId(), subject2.getId());

	    //set rule to symmetry rules
	    rule.setSet("symmetry rules");

	    //add the rule to knowledge base
	    env.kb.addRule(rule);
	    
	    return rule;
	}
	
	/**
	 * Each collection is turned into rules only when its flag is on. For an inverse entry p → q,
	 * taken from "p owl:inverseOf q", the rule goes from q to p. For example, hasChild inverseOf
	 * hasParent yields "X hasParent Y implies Y hasChild X", and only that direction is created.
	 */
	protected void considerOwlSymmetricAndTransitive()
	{    
        if (this.symmetry) {
            for (String rId : this.symmetricProps)
                this.addSymmetricRule(rId);
        }

        if (this.transitivity) {
            for (String rId : this.transitiveProps)
                this.addTransitiveRule(rId);
        }

        if (this.inverse) {
            for (String rId : this.inverseProps.keySet())
                this.addInverseOfRule(this.inverseProps.get(rId), rId);
        }

	}
	
	/**
	 * For each graph concept that is a concept type, handles owl:onProperty with owl:allValuesFrom
	 * and owl:disjointWith. Anonymous restriction classes are mapped to their named subclasses
	 * first. Only the first adjacent concept of each predicate is used.
	 */
	protected void considerOwlOther()
	{
		Collection<Concept> concepts = env.getGraph().getConcepts();
		for (Concept concept : concepts)
		{
		   if (this.appartientTC(concept.getId()))
		   {
		       //owl:onProperty with owl:allValuesFrom: one rule per named subclass
		       Concept onProperty = this.getAdjacent(concept, OWL.onProperty.getURI());
		       if(onProperty !=null)
		       {
		           // The property is read from the concept's individual, so a generic onProperty
		           // node yields null and is skipped.
		           String propId = onProperty.getIndividual();
		           if(this.allValuesFrom && propId!=null && this.appartientTR(propId))
		           {
		               //get the allValuesFrom class
		               Concept allValuesFrom = this.getAdjacent(concept, OWL.allValuesFrom.getURI());
		               if(allValuesFrom !=null && env.getVocabulary().conceptTypeIdExist(allValuesFrom.getId()))
		               {
		                   //named classes found recursively by following incoming edges
		                   for(String subClassId : this.getNamedSubClasses(concept.getId()))
		                   {
		                       // Adds one rule per named subclass: an instance of that subclass
		                       // related through propId has its object typed with the
		                       // allValuesFrom class.
		                       this.addAllValuesFromRule(propId, subClassId, allValuesFrom.getId());
		                   }
		               }
		           }
		       }
		       //disjoint constraint
		       if(this.disjointWith)
		       {
		           Concept disjointWithConcept = this.getAdjacent(concept, OWL.disjointWith.getURI());
		           if(disjointWithConcept !=null && env.getVocabulary().conceptTypeIdExist(disjointWithConcept.getId()))
		           {
		               BannedTypes bt = env.getVocabulary().getBannedTypes();
		               ArrayList<String> subclasses = this.getNamedSubClasses(disjointWithConcept.getId());
		               // Bans every pair across the named subclasses of both sides. For example,
		               // with A owl:disjointWith B and both named, a single pair [A, B] is banned.
		               for(String subClassId2 : this.getNamedSubClasses(concept.getId()))
		               {
		                   for(String subClassId : subclasses)
		                   {
		                       ArrayList<String> banned = new ArrayList<String>();
		                       banned.add(subClassId2);
		                       banned.add(subClassId);
		                       bt.addBannedType(banned);
		                   }
		               }
		           }
		       }
		   }
		}
	}
	
	/**
	 * For each relation edge, picks signature position numOrder-1 (argument 1 gives domain types,
	 * argument 2 gives range types), adds those types to the connected concept and normalises the
	 * result. For example, an argument-2 edge of a relation typed [[Person],[Document]] adds
	 * Document to the object concept. A relation type without a signature is reported and skipped.
	 */
	protected void correctTypesWithSignatures()
	{
		//adds the signature types to each concept linked to a relation
		for (CREdge edge : env.getGraph().getEdges()) 
		{
			List<String[]> sign = env.getVocabulary().getConjunctiveSignature(env.getGraph().getRelation(edge).getType()[0]);
			if(sign==null || sign.size()==0)
			{
				System.out.println("no signature for type="+env.getGraph().getRelation(edge).getType()[0]);
				continue;
			}
			//we have a single signature in RDF (conjunctive)
			String[] signType = sign.get(edge.getNumOrder()-1);
			Concept c  = env.getGraph().getConcept(edge);
			for(String t : signType)
				c.addType(t);
			c.setType(env.getVocabulary().getConceptTypeHierarchy().normalize(c.getType()));
		}
	}
		
	/**
	 * Runs in three phases. First, individual concepts that name a concept or relation type are
	 * removed, along with their relations and the individual itself. Second, unless
	 * keepAnonymousClasses is set, anonymous classes are bypassed and removed. Third, if
	 * removeIsolatedConcept is set, concepts left with no edges are removed.
	 */
	protected void clean()
	{
		HashSet<String> to_remove = new HashSet<String>();
		for(Concept concept : env.getGraph().getConcepts()) 
		{
			//if the individual of a concept corresponds to a type => remove it. 
			if (this.removeConceptsReferringToTypes)
			{
				if (!concept.isGeneric() && 
					(env.getVocabulary().conceptTypeIdExist(concept.getIndividual()) || env.getVocabulary().relationTypeIdExist(concept.getIndividual()))
				) 
				{
					// The individual is used as the vertex id, which matches addConceptInd, where
					// the concept id equals the individual.
					to_remove.add(concept.getIndividual());
				}
			}
		}
		int deleted = 0;
		for (String type_to_remove : to_remove)
		{
			// remove the concept, its relations and the individual
			Set<String> adjRelations = this.env.getGraph().getAdjacents(type_to_remove);
			this.env.getGraph().removeVertex(type_to_remove);deleted++;
			for (String rel : adjRelations)
			{
				this.env.getGraph().removeVertex(rel);deleted++;
			}
			this.env.getVocabulary().removeIndividual(type_to_remove);
		}
		
		if(!this.keepAnonymousClasses)
		{
		    for(String type : this.anonymousClasses)
	        {
	            for(IEdge edge : this.env.getVocabulary().getConceptTypeHierarchy().outgoingEdgeSet(type))
	            {
	                for(IEdge edge2 : this.env.getVocabulary().getConceptTypeHierarchy().incomingEdgeSet(type))
	                {
	                    // Every subclass is linked directly to every superclass before the
	                    // anonymous vertex is dropped. For example, A ≤ _:b ≤ C becomes A ≤ C.
	                    this.env.getVocabulary().getConceptTypeHierarchy().addEdge(edge2.getSource(), edge.getTarget());
	                }
	            }
	            this.env.getVocabulary().getConceptTypeHierarchy().removeVertex(type);
	        }
		}
		
		to_remove.clear();
		if(this.removeIsolatedConcept)
		{
		    // Ids are collected first and removed after the loop, so the graph is not changed
		    // while its concepts are being iterated.
		    for(Concept concept : env.getGraph().getConcepts()) 
	        {
	            if(this.removeIsolatedConcept && env.getGraph().getEdges(concept.getId()).size() == 0)
	                to_remove.add(concept.getId());
	        }
	        for(String id : to_remove)
	        {
	            env.getGraph().removeVertex(id);
	        }
		}
	}
	
	/**
	 * Walks the relation hierarchy depth first from the root and lets each node inherit its
	 * parent's signature types. At each position, a parent type is added only when none of the
	 * node's own types is already a kind of it. For example, parent [[Thing],[Thing]] and child
	 * [[Car],[]] give the child [[Car],[Thing]]. Child signatures are assumed to have at least as
	 * many positions as their parent's.
	 */
	protected void alignSignature(Hierarchy.HNode node, List<String[]> parentSignature) {
	       
        List<String[]> node_signature = this.env.getVocabulary().getConjunctiveSignature(node.cog);
        if(parentSignature !=null && parentSignature.size()>0 && node_signature !=null)
        {
            List<String[]> new_signature = new ArrayList<String[]>();
            for(int i=0;i<parentSignature.size();i++)
            {
                String[] types = parentSignature.get(i);
                ArrayList<String> listTypes = new ArrayList<String>();
                for(String type : node_signature.get(i))
                {
                    listTypes.add(type);
                }
                for(String type : types)
                {
                    boolean toAdd = true;
                    for(String nodeType : node_signature.get(i))
                    {
                        if(env.getVocabulary().getConceptTypeHierarchy().isKindOf(nodeType, type))
                        {
                            toAdd = false;
                        }
                    }
                    if(toAdd)
                        listTypes.add(type);
                }
                new_signature.add(listTypes.toArray(new String[listTypes.size()]));
            }
            env.getVocabulary().setConjunctiveSignature(node.cog, new_signature);
            node_signature = new_signature;
        }
        Enumeration<Hierarchy.HNode> children = node.children();
        while (children.hasMoreElements()) 
        {
           Hierarchy.HNode child = children.nextElement();
           // Children receive this node's updated signature. When this node has none, they get
           // null and are left unchanged.
           this.alignSignature(child, node_signature);
        }
    }
	
	/**
	 * Declares the resource as a concept type if it is not one yet
	 * @param r : the RDF resource
	 */
	public void addTypeTC(Resource r) throws Exception
	{		
		if(appartientTR(r.getURI()))
			throw new Exception("non partition with TC: "+env.nsName(r)+" already exist in TR");
		if(!allowPartitionWithI && appartientIndiv(r.getURI()))
			throw new Exception("non partition with TC: "+env.nsName(r)+" already exist in I");
		if(!appartientTC(r.getURI()))
		{
			env.declareConceptType(r);
		}
	}
	
	/**
	 * Keyed by the blank-node label string. No partition checks are made, and the label is
	 * recorded as anonymous only the first time.
	 */
	public void addAnonymousTC(Resource r)
	{
		if(!appartientTC(r.getId().getLabelString()))
		{
			env.declareAnonymousConceptType(r);
			this.anonymousClasses.add(r.getId().getLabelString());
		}
	}
	
	/**
	 * Declares the resource as a relation type if it is not one yet
	 * @param r : the RDF resource
	 */
	public void addTypeTR(Resource r) throws Exception
	{
		if(appartientTC(r.getURI()))
		{
			throw new Exception("non partition with TR: "+env.nsName(r)+" already exist in TC");						
		}
		if(!allowPartitionWithI && appartientIndiv(r.getURI()))
		{
			throw new Exception("non partition with TR: "+env.nsName(r)+" already exist in I");						
		}
		if(!appartientTR(r.getURI()))
		{
			env.declareRelationType(r);
		}
		
	}
	
	/**
	 * Declares the resource as an individual of the given type
	 * @param i : the RDF resource
	 */
	public void addIndividual(Resource i, String type) throws Exception
	{
		if(!allowPartitionWithI && appartientTC(i.getURI()))
		{
			throw new Exception("non partition with I: "+env.nsName(i)+" already exist in TC");						
		}
		if(!allowPartitionWithI &&appartientTR(i.getURI()))
		{
			throw new Exception("non partition with I: "+env.nsName(i)+" already exist in TR");						
		}
		env.declareIndividual(i,type);
	}
	
	/**
	 * Newlines are stripped from the lexical form, and an individual with the same label in the
	 * current language is reused. Otherwise a fresh m_N id is drawn, skipping any id already in
	 * use. For example, "Paris\n" becomes "Paris" and returns the existing id if there is one. For
	 * an empty label with no existing id, m_id stays null and that null goes on to the checks and
	 * addIndividual.
	 */
	public String addIndividual(Literal l, String type) throws Exception
	{		
		String label = l.getLexicalForm();
		if (label.indexOf("\n")>-1)
			label = label.replaceAll("\n","");
		String m_id = env.getVocabulary().getIndividualId(label, env.getLanguage());
		
		if(m_id == null && label.length() > 0)
		{
			do 
            {
                m_id = "m_" + ++counter_m;
            }
        	while (env.getVocabulary().individualExist(m_id));
		}
		if(!allowPartitionWithI && appartientTC(m_id))
		{
			throw new Exception("non partition with I: "+label+" already exist in TC");						
		}
		if(!allowPartitionWithI && appartientTR(m_id))
		{
			throw new Exception("non partition with I: "+label+" already exist in TR");						
		}
		env.getVocabulary().addIndividual(m_id, label, type, env.getLanguage());
		return m_id;
	}
	
	/**
	 * Add an order between two concept types
	 * @param child, parent : String of the RDF resources
	 */
	public void addOrderTC(String child, String parent)
	{
		env.setConceptTypeKindOf(child, parent);
	}

	/**
	 * Add an order between two relation types
	 * @param child, parent : String of the RDF resources
	 */
	public void addOrderTR(String child, String parent)
	{
		env.setRelationTypeKindOf(child, parent);
	}
	
	public boolean appartientTC(String s)
	{
		return env.getVocabulary().conceptTypeIdExist(s);
	}
	
	public boolean appartientTR(String s)
	{
		return env.getVocabulary().relationTypeIdExist(s);
	}
	
	public boolean appartientIndiv(String s)
	{
		return env.getVocabulary().individualExist(s);
	}
	
	/**
	 * Creates the concept at most once, typed rdfs:Resource, with the individual equal to the id.
	 * Later calls return the same id and change nothing.
	 */
	public String addConceptInd(String i)
	{
		CGraph graph = env.getGraph();
		if(graph.getConcept(i)==null)
		{
			Concept c = new Concept(i);			
			c.addType(RDFS.Resource.getURI());
			c.setIndividual(i);
			graph.addVertex(c);
		}	
		return i;
	}
	
	/**
	 * Like addConceptInd, but the concept is generic, with no individual.
	 */
	public String addConceptGen(String v)
	{
		CGraph graph = env.getGraph();
		if(graph.getConcept(v)==null)
		{
			Concept c = new Concept(v);
			c.addType(RDFS.Resource.getURI());
			graph.addVertex(c);
		}
		return v;
	}
	
	/**
	 * A concept that is not in the graph is silently ignored. Otherwise the type set is normalised
	 * by the concept type hierarchy after the addition.
	 */
	public void addTypeToConcept(String id, String t)
	{
		Concept c  = env.getGraph().getConcept(id);
		if (c != null)
		{
			c.addType(t);
			c.setType(env.getVocabulary().getConceptTypeHierarchy().normalize(c.getType()));
		}
	}
		
	/**
	 * Every call makes a new relation vertex, so a repeated triple produces a second relation
	 * between the same concepts.
	 */
	public void addRelation(String t, String idC1,String idC2)
	{
		CGraph graph = env.getGraph();
		Relation r = new Relation("r_"+ ++counter_rel);
		r.setType(t);
		graph.addVertex(r);
		graph.addEdge(idC1,r.getId(),1);
		graph.addEdge(idC2,r.getId(),2);
	}
	
	/**
	 * Builds "x relationType y implies x : conceptType" when numorder is 0 (domain), or "y :
	 * conceptType" when it is 1 (range). The conclusion holds one concept, tied by coreference to
	 * the matching hypothesis concept. The label has the form domain_<relation>_<type> or
	 * range_<relation>_<type>.
	 */
	protected Rule addDomainRangeRule(String relationType, String conceptType, int numorder)
	{
		
		String idr;
	    do
	        idr = "rule_"+counter_rule++;
	    while (env.kb.getRule(idr) != null);

	    String label = ((numorder==0)?"domain_":"range_")+relationType+"_"+conceptType;
	    
		//creates hypothesis
	    CGraph hyp = new CGraph("hyp","hyp",null);

	    //hypothesis elements
	    Relation r = new Relation("r_"+ ++counter_rel);
	    Concept subject = new Concept("c_"+ ++counter_con);
	    subject.setType(RDFS.Resource.getURI());
	    Concept object = new Concept("c_"+ ++counter_con);
	    object.setType(RDFS.Resource.getURI());
	    r.setType(relationType);
	    //add into hypothesis
	    hyp.addVertex(subject);
	    hyp.addVertex(object);
	    hyp.addVertex(r);

	    //set position and draw edges
	    subject.setPosition(10, 30);
	    r.setPosition(10, 130);
	    object.setPosition(10, 230);

	    hyp.addEdge(subject.getId(), r.getId(), 1);
	    hyp.addEdge(object.getId(), r.getId(), 2);

	    //creates the result
	    CGraph conc = new CGraph("conc","conc",null);
	    
	    //result elements
	    Concept specializedConcept = new Concept("c_"+ ++counter_con);
	    specializedConcept.setType(conceptType);
	    specializedConcept.setConclusion(true);
	    //set position
	    specializedConcept.setPosition(300, (numorder==0)? 30 : 230);
	    conc.addVertex(specializedConcept);
	    
	    Rule rule = Rule.createRule(idr, label, hyp, conc);
	    
	    if(numorder == 0)
	    	rule.addCouple(subject.getId(),specializedConcept.getId());
	    else
	    	rule.addCouple(object.getId(), specializedConcept.getId());

	    //set rule to domain or range rules
	    rule.setSet((numorder==0)?"domain rules":"range rules");

	    //add the rule to knowledge base
	    env.kb.addRule(rule);
	    
	    return rule;
		
	}
	
	/**
	 * Builds "x : hypType related by relationType to y implies y : concType". The single
	 * conclusion concept is tied to the hypothesis object.
	 */
	protected Rule addAllValuesFromRule(String relationType,String hypType, String concType)
	{
	    String idr;
	    do
	        idr = "rule_"+counter_rule++;
	    while (env.kb.getRule(idr) != null);

	    String label = "allValuesFrom_"+env.getVocabulary().getConceptTypeLabel(hypType,env.getLanguage())+"_for_"+env.getVocabulary().getRelationTypeLabel(relationType,env.getLanguage());
	    
		//creates hypothesis
	    CGraph hyp = new CGraph("hyp","hyp",null);

	    //hypothesis elements
	    Relation r = new Relation("r_"+ ++counter_rel);
	    Concept subject = new Concept("c_"+ ++counter_con);
	    subject.setType(hypType);
	    Concept object = new Concept("c_"+ ++counter_con);
	    object.setType(RDFS.Resource.getURI());
	    r.setType(relationType);
	    //add into hypothesis
	    hyp.addVertex(subject);
	    hyp.addVertex(object);
	    hyp.addVertex(r);

	    //set position and draw edges
	    subject.setPosition(10, 30);
	    r.setPosition(10, 130);
	    object.setPosition(10, 230);

	    hyp.addEdge(subject.getId(), r.getId(), 1);
	    hyp.addEdge(object.getId(), r.getId(), 2);

	    //creates the result
	    CGraph conc = new CGraph("conc","conc",null);
	    
	    //result elements
	    Concept specializedConcept = new Concept("c_"+ ++counter_con);
	    specializedConcept.setType(concType);
	    specializedConcept.setConclusion(true);
	    //set position
	    specializedConcept.setPosition(300, 230);
	    conc.addVertex(specializedConcept);
	    
	    Rule rule = Rule.createRule(idr, label, hyp, conc);
	    
    	rule.addCouple(object.getId(), specializedConcept.getId());
	   
	    //set rule to allValuesFrom rules
	    rule.setSet("allValuesFrom rules");

	    //add the rule to knowledge base
	    env.kb.addRule(rule);
	    
	    return rule;
	}
	
	/**
	 * Copies the types at position numorder, appends conceptType, normalises the array and writes
	 * it back in place. For example, a range of [Resource] plus Person becomes the normalised
	 * [Resource, Person]. The relation must already have a signature with an entry at that
	 * position, which is why RC6 and RC7 declare the relation first.
	 */
	public void addTypeInSignature(String relationType, String conceptType, int numorder)
	{
		List<String[]> sign = env.getVocabulary().getConjunctiveSignature(relationType);
		String[] extended = new String[sign.get(numorder).length+1];
		int index=0;
		for(String oldType : sign.get(numorder))
		{
			extended[index++]=oldType;
		}
		extended[index]=conceptType;
		extended = env.getVocabulary().getConceptTypeHierarchy().normalize(extended);
		sign.remove(numorder);
		sign.add(numorder, extended);
		env.getVocabulary().setConjunctiveSignature(relationType, sign);
	}
	
	/**
	 * A typed literal's datatype URI is declared as a concept type and placed under rdfs:Literal,
	 * and that URI is returned. An untyped literal simply returns rdfs:Literal.
	 */
	public String addDataType(Literal literal)
	{
		RDFDatatype dt = literal.getDatatype();
		if(dt !=null) {
			env.declareConceptType(dt.getURI(),dt.getURI(),"");
			env.getVocabulary().getConceptTypeHierarchy().addEdge(dt.getURI(),RDFS.Literal.getURI());
			return dt.getURI();
		}
		else
		{
			return RDFS.Literal.getURI();
		}
	}
	
	/**
	 * Returns whether the label was accepted on the first try. With force set and the label taken,
	 * suffixes (1), (2) and so on are tried until one is accepted. The suffixed label stays
	 * stored, and a WarningException then reports it, so "Person" becomes "Person(1)".
	 */
	protected boolean addTypeLabel(String id, Literal l, Translator translator, boolean force) throws WarningException {
		String lang = env.languageOf(l);
		String label = env.labelOf(l);
		boolean first_try = translator.addLabel(id, label, lang);
		if (!first_try && force) {
			int i = 1;
			while(!translator.addLabel(id, label + "("+i+")", lang)) i++;
			throw new WarningException("label "+label+" is already used. Replaced by "+label + "("+(i)+")");
		}
		return first_try;
	}
	
	/** Adds a description to a concept type that has none in this language. */
	protected boolean addConceptTypeComment(String id, Literal l) {
		String lang = env.languageOf(l);
		String label = env.labelOf(l);
		if(env.getVocabulary().getConceptTypeDescription(id, lang).length() != 0)
			return false;
		Translator descriptions = env.getVocabulary().getDescriptionTranslator(Vocabulary.CONCEPT_TYPE);
		descriptions.addLabel(id, label, lang);
		return true;
	}
	
	/** Adds a description to a relation type that has none in this language. */
	protected boolean addRelationTypeComment(String id, Literal l) {
		String lang = env.languageOf(l);
		String label = env.labelOf(l);
		if(env.getVocabulary().getRelationTypeDescription(id, lang).length() != 0)
			return false;
		Translator descriptions = env.getVocabulary().getDescriptionTranslator(Vocabulary.RELATION_TYPE);
		descriptions.addLabel(id, label, lang);
		return true;
	}
	
	/**
	 * Returns the statement's subject; su2 returns the predicate and su3 the object viewed as a
	 * resource, so su3 is only meaningful when the object is a resource.
	 */
	protected Resource su1(Statement st) {
		return st.getSubject();		
	}

	protected Resource su2(Statement st) {
		return st.getPredicate();
	}
		
	protected Resource su3(Statement st) {
		return st.getObject().as(Resource.class);
	}

}
