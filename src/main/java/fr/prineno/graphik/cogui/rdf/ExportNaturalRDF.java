package fr.prineno.graphik.cogui.rdf;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.hp.hpl.jena.vocabulary.XSD;

import fr.prineno.graphik.cogui.core.model.CGraph;
import fr.prineno.graphik.cogui.core.model.CREdge;
import fr.prineno.graphik.cogui.core.model.Concept;
import fr.prineno.graphik.cogui.core.model.GraphSet;
import fr.prineno.graphik.cogui.core.model.IEdge;
import fr.prineno.graphik.cogui.core.model.KnowledgeBase;
import fr.prineno.graphik.cogui.core.model.Relation;
import fr.prineno.graphik.cogui.core.util.Hierarchy;
import fr.prineno.graphik.cogui.core.util.IDBuilder;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Export the vocabulary, facts and queries to RDF. Try to preserve good taste
 * and habits of RDF.
 * <ul>
 *   <li>Use rdf:type between an individual from the fact base and its concept type
 *   <li>Use only available XML schema data type (in fact dataTypes values),
 * all are prefixed with "xsd"
 *   <li>Only binary relations are kept as RDF properties, in order to take
 * advantage of the domain and range specifications
 *   <li>Relations of arity higher than 2 are reified as classes (a concept type
 * with the same name and label as the relation type), with one property per
 * argument ("_1", "_2", ...) with domain and range specifications in order to
 * preserve the signature of the relation
 *   <li>Unary relation types are not exported.
 * </ul>
 */
public class ExportNaturalRDF {
		/**
		 * Jena Model
		 */
		protected Model m;
		/** *
		 * If the value is null, all translations of concept types and relation types
		 * are declared else only the value of the variable is only cached.
		 */
		protected String chosenLanguage = null;
		/**
		 * Given an identifier it returns the associated RDF Resource
		 */
		protected HashMap<String, Resource> resources;
		/**
		 * Given an XML schema datatype URI it returns the associated RDF Resource
		 */
		protected HashMap<String, Resource> dataTypes;
		/**
		 * The Knowledge Base linked with the rdf model
		 */
		protected KnowledgeBase kb;

		/**
		 * Constructor
		 * @param kb The KnowledgeBase to export
		 */
		public ExportNaturalRDF(KnowledgeBase kb) {
			this(kb, null);
		}

		/**
		 * Constructor
		 */
		public ExportNaturalRDF(KnowledgeBase kb, String chosenLanguage) {
			m = ModelFactory.createDefaultModel();
			this.kb = kb;
			this.chosenLanguage = chosenLanguage;
			resources = new HashMap<>();
			// Preloading these keeps the RDF and RDFS vocabulary from being declared again under
			// the export namespace when it shows up as a type.
			resources.put(RDF.Alt.getURI(), RDF.Alt);
			resources.put(RDF.Bag.getURI(), RDF.Bag);
			resources.put(RDF.List.getURI(), RDF.List);
			resources.put(RDF.nil.getURI(), RDF.nil);
			resources.put(RDF.Property.getURI(), RDF.Property);
			resources.put(RDF.object.getURI(), RDF.object);
			resources.put(RDF.predicate.getURI(), RDF.predicate);
			resources.put(RDF.rest.getURI(), RDF.rest);
			resources.put(RDF.Seq.getURI(), RDF.Seq);
			resources.put(RDF.Statement.getURI(), RDF.Statement);
			resources.put(RDF.subject.getURI(), RDF.subject);
			resources.put(RDF.type.getURI(), RDF.type);
			resources.put(RDF.value.getURI(), RDF.value);
			resources.put(RDFS.Resource.getURI(), RDFS.Resource);
			resources.put(RDFS.Class.getURI(), RDFS.Class);
			resources.put(RDFS.comment.getURI(), RDFS.comment);
			resources.put(RDFS.Container.getURI(), RDFS.Container);
			resources.put(RDFS.ContainerMembershipProperty.getURI(),
					RDFS.ContainerMembershipProperty);
			resources.put(RDFS.domain.getURI(), RDFS.domain);
			resources.put(RDFS.isDefinedBy.getURI(), RDFS.isDefinedBy);
			resources.put(RDFS.label.getURI(), RDFS.label);
			resources.put(RDFS.Literal.getURI(), RDFS.Literal);
			resources.put(RDFS.Datatype.getURI(), RDFS.Datatype);
			resources.put(RDFS.member.getURI(), RDFS.member);
			resources.put(RDFS.range.getURI(), RDFS.range);
			resources.put(RDFS.seeAlso.getURI(), RDFS.seeAlso);
			resources.put(RDFS.subClassOf.getURI(), RDFS.subClassOf);
			resources.put(RDFS.subPropertyOf.getURI(), RDFS.subPropertyOf);
			dataTypes = new HashMap<>();
			// Keys are datatype URIs; getResource returns these and exportConceptTypeHierarchy
			// uses them to skip datatype edges.
			dataTypes.put(XSDDatatype.XSDfloat.getURI(), XSD.xfloat);
			dataTypes.put(XSDDatatype.XSDdouble.getURI(), XSD.xdouble);
			dataTypes.put(XSDDatatype.XSDint.getURI(), XSD.xint);
			dataTypes.put(XSDDatatype.XSDlong.getURI(), XSD.xlong);
			dataTypes.put(XSDDatatype.XSDshort.getURI(), XSD.xshort);
			dataTypes.put(XSDDatatype.XSDbyte.getURI(), XSD.xbyte);
			dataTypes.put(XSDDatatype.XSDunsignedByte.getURI(), XSD.unsignedByte);
			dataTypes.put(XSDDatatype.XSDunsignedShort.getURI(), XSD.unsignedShort);
			dataTypes.put(XSDDatatype.XSDunsignedInt.getURI(), XSD.unsignedInt);
			dataTypes.put(XSDDatatype.XSDunsignedLong.getURI(), XSD.unsignedLong);
			dataTypes.put(XSDDatatype.XSDdecimal.getURI(), XSD.decimal);
			dataTypes.put(XSDDatatype.XSDinteger.getURI(), XSD.integer);
			dataTypes.put(XSDDatatype.XSDnonPositiveInteger.getURI(),
					XSD.nonPositiveInteger);
			dataTypes.put(XSDDatatype.XSDnonNegativeInteger.getURI(),
					XSD.nonNegativeInteger);
			dataTypes.put(XSDDatatype.XSDpositiveInteger.getURI(),
					XSD.positiveInteger);
			dataTypes.put(XSDDatatype.XSDnegativeInteger.getURI(),
					XSD.negativeInteger);
			dataTypes.put(XSDDatatype.XSDboolean.getURI(), XSD.xboolean);
			dataTypes.put(XSDDatatype.XSDstring.getURI(), XSD.xstring);
			dataTypes.put(XSDDatatype.XSDnormalizedString.getURI(),
					XSD.normalizedString);
			dataTypes.put(XSDDatatype.XSDanyURI.getURI(), XSD.anyURI);
			dataTypes.put(XSDDatatype.XSDtoken.getURI(), XSD.token);
			dataTypes.put(XSDDatatype.XSDName.getURI(), XSD.Name);
			dataTypes.put(XSDDatatype.XSDQName.getURI(), XSD.QName);
			dataTypes.put(XSDDatatype.XSDlanguage.getURI(), XSD.language);
			dataTypes.put(XSDDatatype.XSDNMTOKEN.getURI(), XSD.NMTOKEN);
			dataTypes.put(XSDDatatype.XSDENTITY.getURI(), XSD.ENTITY);
			dataTypes.put(XSDDatatype.XSDID.getURI(), XSD.ID);
			dataTypes.put(XSDDatatype.XSDNCName.getURI(), XSD.NCName);
			dataTypes.put(XSDDatatype.XSDIDREF.getURI(), XSD.IDREF);
			dataTypes.put(XSDDatatype.XSDNOTATION.getURI(), XSD.NOTATION);
			dataTypes.put(XSDDatatype.XSDhexBinary.getURI(), XSD.hexBinary);
			dataTypes.put(XSDDatatype.XSDbase64Binary.getURI(), XSD.base64Binary);
			dataTypes.put(XSDDatatype.XSDdate.getURI(), XSD.date);
			dataTypes.put(XSDDatatype.XSDtime.getURI(), XSD.time);
			dataTypes.put(XSDDatatype.XSDdateTime.getURI(), XSD.dateTime);
			dataTypes.put(XSDDatatype.XSDduration.getURI(), XSD.duration);
			dataTypes.put(XSDDatatype.XSDgDay.getURI(), XSD.gDay);
			dataTypes.put(XSDDatatype.XSDgMonth.getURI(), XSD.gMonth);
			dataTypes.put(XSDDatatype.XSDgYear.getURI(), XSD.gYear);
			dataTypes.put(XSDDatatype.XSDgYearMonth.getURI(), XSD.gYearMonth);
			dataTypes.put(XSDDatatype.XSDgMonthDay.getURI(), XSD.gMonthDay);
		}

		/** *
		 * If chosenLanguage is equal to null, all translations of concept types and 
		 * relation types are declared else only the value of the variable is cached.
		 * @return
		 */
		protected boolean isMonolingual() {
			// Non-null chosenLanguage means labels and comments are written only in that language.
			if (chosenLanguage != null) {
					return true;
			} else {
					return false;
			}
		}

  
		/**
		 * Get the Resource associated to the identifier, looking first in the
		 * datatypes
		 * @param id
		 * @return 
		 */
		protected Resource getResource(String id) {
			// Datatype URIs are looked up first, so they resolve to the XSD resource even when the
			// same key is also cached as an ordinary resource.
			Resource r = this.dataTypes.get(id);
			if (r == null) {
					r = this.resources.get(id);
			}
			return r;
		}

		/**
		 * It create a URI from the concatenation of the default namespace
		 * and the specific label of the entity. If the label is null, the id is 
		 * used, as is when it already contains a '#'.
		 * @param id
		 * @param label
		 * @param type
		 * @return 
		 */
		protected Resource createResource(String id, String label, Resource type) {
			String uri;
			if (label != null) {
					uri = "http://www.kbexport.example/ns#" + urified(label);
			} else { // otherwise the ID
					// An id that already holds a '#' counts as a full URI and is kept as is; all
					// other ids and labels are placed in the export namespace.
					if (id.contains("#")) {
							uri = id;
					} else {
							uri = "http://www.kbexport.example/ns#" + urified(id);
					}
			}
			Resource r;
			if (type == null) {
					r = m.createResource(uri);
			} else {
					r = m.createResource(uri, type);
			}
			// The cache is keyed on the original id, not the built URI, so later lookups by id
			// find this resource.
			resources.put(id, r);
			return r;
		}

		private String urified(String s) {
			try {
					// Colons and spaces are replaced so that a label such as "a b:c" becomes the
					// local name "a_b-c".
					return s.replaceAll(":", "-").replace(" ", "_");
			} catch (Exception e) {
					e.printStackTrace();
					return s;
			}
		}

		/**
		 * Adds a namespace prefix only when the id is a URI with '#'. A qualified label "p:x"
		 * whose local part matches the id's fragment maps p to the id's namespace; otherwise a
		 * free "nsN" prefix is taken. Returns true only when a prefix was added.
		 */
		private boolean declareNS(String id, String label) {
			if (label != null && id.contains("#")) {
					if (label.contains(":")) // qualified
					{
							if (id.substring(id.lastIndexOf('#') + 1).equals(label.substring(label.lastIndexOf(":") + 1))) {
									String prefix = label.substring(0, label.lastIndexOf(":"));
									if (m.getNsPrefixURI(prefix) == null) {
											m.setNsPrefix(prefix, id.substring(0, id.lastIndexOf('#') + 1));
											return true;
									}
							}
					} else if (m.getNsURIPrefix(id.substring(0, id.lastIndexOf('#') + 1)) == null) {
							int counter = 0;
							// Counts up from ns0 to the first prefix not yet bound.
							while (m.getNsPrefixURI("ns" + counter) != null) {
									counter++;
							}
							m.setNsPrefix("ns" + counter, id.substring(0, id.lastIndexOf('#') + 1));
							return true;
					}
			}
			return false;
		}

		/**
		 * Export the knowledge base to the RDF format, with the extension XML
		 * @param output An OutputStream
		 */
		public void writeXml(OutputStream output) {

			// The model is filled before prefixes are set; knowledge base prefixes are set last,
			// so they win over the defaults when a prefix name is the same.
			exportConceptTypeHierarchy();
			exportRelationTypeHierarchy();
			exportGraphs();

			RDFWriter w = m.getWriter("RDF/XML-ABBREV");
			// These settings only shape the RDF/XML-ABBREV output; the triples are the same.
			w.setProperty("attributeQuoteChar", "'");
			w.setProperty("showXMLDeclaration", "true");
			w.setProperty("tab", "1");
			w.setProperty(
					"blockRules",
					"daml:collection,parseTypeLiteralPropertyElt,"
					+ "parseTypeResourcePropertyElt,"
					+ "parseTypeCollectionPropertyElt");
			w.setProperty("xmlbase", "http://www.kbexport.example/ns#");
			m.setNsPrefix("cogui", "http://www.kbexport.example/ns#");
			m.setNsPrefix("rdf", RDF.getURI());
			m.setNsPrefix("rdfs", RDFS.getURI());
			m.setNsPrefix("owl", OWL.getURI());
			m.setNsPrefix("xsd", XSD.getURI());
			for (Iterator<String> it = this.kb.iteratorNSPrefix(); it.hasNext();) {
					String prefix = it.next();
					m.setNsPrefix(prefix, this.kb.getNS(prefix));
			}
			w.write(m, output, null);
		}

		/**
		 * Declare every concept type and its subClassOf links
		 */
		protected void exportConceptTypeHierarchy() {

			// 1. Hierarchy of ConceptTypes
			Hierarchy hct = kb.getVocabulary().getConceptTypeHierarchy();

			HashMap<String, Resource> h = new HashMap<>();
			for (String ctId : hct.vertexSet()) {
					// rdfs:Resource is never declared as a class, so edges touching it are skipped
					// below and h never needs an entry for it.
					if (!ctId.equals(RDFS.Resource.getURI())) {
							h.put(ctId, this.declareConceptType(ctId));
					}
			}

			for (IEdge edge : hct.edgeSet()) {
					// Both guards must run before the else branch, because h holds no entry for
					// datatypes or rdfs:Resource and h.get would return null there.
					if (this.dataTypes.get(edge.getTarget()) != null
							|| this.dataTypes.get(edge.getSource()) != null) {
					} // dataTypes are dealt exclutively with Range of RelationType
					else if (edge.getTarget().equals(RDFS.Resource.getURI())
							|| edge.getSource().equals(RDFS.Resource.getURI())) {
					} // dealt with cretaion of concepttyp:RDFS.Resource
					else {
							// Assumes both ends of the edge were declared from vertexSet above; an
							// edge to a vertex outside that set gives a NullPointerException.
							h.get(edge.getSource()).
									addProperty(RDFS.subClassOf,
									h.get(edge.getTarget()));
					}
			}
		}

		/**
		 * Declare the relation types, their subPropertyOf links and signatures
		 */
		protected void exportRelationTypeHierarchy() {
			// 2. Hierarchy of RelationTypes
			Hierarchy hrt = kb.getVocabulary().getRelationTypeHierarchy();
			for (IEdge edge : hrt.edgeSet()) {

					// Only links where both ends are binary become subPropertyOf, and rdf:Property
					// is left out because it is not declared as an ordinary relation type.
					if (!RDF.Property.getURI().equals(edge.getSource())
							&& kb.getVocabulary().getArity(edge.getSource()) == 2) {
							Resource source = this.declareRelationType(edge.getSource());
							if (!RDF.Property.getURI().equals(edge.getTarget())
									&& kb.getVocabulary().getArity(edge.getTarget()) == 2) {

									Resource target = this.declareRelationType(edge.getTarget());
									source.addProperty(RDFS.subPropertyOf, target);
							}
					}
			}
			Resource ternaryCT, prop;
			int arity;
			for (Iterator<String> it = kb.getVocabulary().getRelationTypeHierarchy().iteratorVertex(); it.hasNext();) {
					String uriProp = it.next();
					if (kb.getVocabulary().getArity(uriProp) == 2) {
							// rdf:Property itself stays the subject of its own domain and range
							// triples instead of being redeclared under the export namespace.
							prop = RDF.Property;
							if (!RDF.Property.getURI().equals(uriProp)) {
									prop = this.declareRelationType(uriProp);
							}

							List<String[]> signature = kb.getVocabulary().getConjunctiveSignature(uriProp);
							// Domain and range are written only when the signature has exactly two
							// argument lists; each list may hold several types, giving one domain
							// or range triple per type.
							if (signature.size() == 2) {
									for (String s : signature.get(0)) {
											if (!s.equals(RDFS.Resource.getURI())) {
													prop.addProperty(RDFS.domain, declareConceptType(s));
											}
									}
									for (String s : signature.get(1)) {
											if (!s.equals(RDFS.Resource.getURI())) {
													prop.addProperty(RDFS.range, declareConceptType(s));
											}
									}
							}
					} else {
							arity = kb.getVocabulary().getArity(uriProp);
							if (arity == 1) {
									System.out.println("Unary relation " + uriProp + " ignored on rdf output");
							} else {
									ternaryCT = this.declareCTypeFromRType(uriProp);
									// Argument numbers start at 1 to match CREdge order numbers,
									// so a ternary relation gets the properties _1, _2 and _3.
									for (int i = 1; i < arity + 1; i++) {
											this.declareRTypeFromRType(uriProp, ternaryCT, i);
									}
							}
					}
			}
		}

		/**
		 * Do as if the Concept concept was a conjunction of predicates. Take account of
		 * references between Concepts.
		 *
		 * @param c	A Concept to be exported
		 * @return
		 */
		protected RDFNode exportConcept(Concept c) {
			RDFNode rsc = null;
			if (c.isGeneric()) {
					// A generic concept becomes a blank node keyed on the concept id, so every
					// relation in the model that mentions the same id shares that node.
					rsc = m.createResource(AnonId.create(c.getId()));
					for (String type : c.getType()) {
							if (!type.equals(RDFS.Resource.getURI())) {
									((Resource) rsc).addProperty(RDF.type,
											this.declareConceptType(type));
							}
					}
					return rsc;
			}
			// Individuals already declared, including datatype and RDF or RDFS vocabulary URIs,
			// are reused rather than created again.
			rsc = this.getResource(c.getIndividual());
			if (rsc == null) {
					String indivLabel = this.kb.getVocabulary().getIndividualLabel(c.getIndividual());
					// Individuals whose type is a kind of rdfs:Literal become literal values
					// instead of resources; all other individuals become named resources.
					if (!this.kb.getVocabulary().getConceptTypeHierarchy().isKindOf(c.getType(), RDFS.Literal.getURI())) {
							rsc = this.createResource(c.getIndividual(), indivLabel, null);
							// 2.2.2 declare concepttypes if it's a specific individual
							for (String type : c.getType()) {
									if (!type.equals(RDFS.Resource.getURI()) && !type.equals(RDFS.Literal.getURI())) {
											((Resource) rsc).addProperty(RDF.type,
													this.declareConceptType(type));
									}
							}
							return rsc;
					} else {
							// Only the first type is looked at: exactly rdfs:Literal gives a plain
							// literal, any other type is passed as the datatype URI of a typed
							// literal.
							if (c.getType()[0].equals(RDFS.Literal.getURI())) {
									rsc = m.createLiteral(indivLabel);
							} else {
									rsc = m.createTypedLiteral(indivLabel, c.getType()[0]);
							}
					}
			}
			return rsc;
		}

		/**
		 * Export the fact graphs and the query graphs
		 */
		protected void exportGraphs() {
			// Convert CoGuI Graphs in RDF Model
			this.exportGraphSet(this.kb.getFactGraphSet());
			this.exportGraphSet(this.kb.getQueryGraphSet());
		}

		/**
		 * Export graphs from a graphSet
		 * @param graphSet
		 */
		protected void exportGraphSet(GraphSet graphSet) {
			for (Iterator<CGraph> itg = graphSet.iteratorGraphs(); itg.hasNext();) {
					CGraph g = itg.next();
					for (Relation r : g.getRelations()) {
							Set<CREdge> edges = g.getEdges(r.getId());
							RDFNode[] concepts = new RDFNode[edges.size()];
							for (CREdge edge : edges) {
									Concept c = g.getConcept(edge);
									RDFNode rsc = this.exportConcept(c);
									// Edge order numbers start at 1, so argument n is stored at
									// index n-1; a relation whose order numbers are not exactly
									// 1..size leaves a null slot or throws
									// ArrayIndexOutOfBoundsException.
									concepts[edge.getNumOrder() - 1] = rsc;
							}
							String rt = r.getType()[0];
							if (rt.indexOf(':') < 0 && rt.indexOf('#') < 0) {
									rt = "http://www.kbexport.example/ns#" + rt;
							}
							// A binary relation becomes one triple whose subject is its first
							// argument, which must therefore be a Resource; a literal in first
							// position makes this cast throw ClassCastException.
							if (concepts.length == 2) // property case
							{
									Property p = m.createProperty(rt);
									((Resource) concepts[0]).addProperty(p, concepts[1]);
							} // end if binary relation
							else // reified relation
							{
									// Any other arity gets a fresh blank node typed by the
									// relation type, linked to each argument by the property rt_1,
									// rt_2, ... that declareRTypeFromRType declares for the
									// vocabulary.
									Concept reified = new Concept(IDBuilder.generate("c", false));
									reified.setType(r.getType()[0]);
									Resource resReified = (Resource) this.exportConcept(reified);
									for (int i = 0; i < concepts.length; i++) {
											Property p = m.createProperty(rt + "_" + (i + 1));
											resReified.addProperty(p, concepts[i]);
									}
							}
					} // end for relations
					for (Concept c : g.getConcepts()) {
							if (g.getEdges(c.getId()).isEmpty()) this.exportConcept(c);
					}
			} // end for graphs
		}

		/**
		 * Declare the concept type in the rdf model associated
		 *
		 * @param uri The concept type to declare
		 * @return
		 */
		protected Resource declareConceptType(String uri) {
			Resource r = getResource(uri);
			if (r == null) {
					// Multilingual mode writes one rdfs:label, and a non-blank rdfs:comment, for
					// each translation language.
					if (!this.isMonolingual()) {
							r = createResource(uri, null, RDFS.Class);
							for (String l : kb.getVocabulary().
									getConceptTypeTranslations(uri)) {
									String label = this.kb.getVocabulary().
											getConceptTypeLabel(uri, l);
									declareNS(uri, label);
									r.addProperty(RDFS.label, m.createLiteral(label, l));
									String comment = this.kb.getVocabulary().
											getConceptTypeDescription(uri, l);
									if (comment != null && comment.trim().length() > 0) {
											r.addProperty(RDFS.comment, m.createLiteral(comment, l));
									}
							}
					} else {
							r = createResource(uri, null, RDFS.Class);
							// Monolingual mode reads only chosenLanguage; the label is written
							// whatever the lookup returns.
							String label = this.kb.getVocabulary().getConceptTypeLabel(uri, this.chosenLanguage);
							declareNS(uri, label);
							r.addProperty(RDFS.label, m.createLiteral(label, this.chosenLanguage));
							String comment = this.kb.getVocabulary().getConceptTypeDescription(uri, this.chosenLanguage);
							if (comment != null && comment.trim().length() > 0) {
									r.addProperty(RDFS.comment, m.createLiteral(comment, this.chosenLanguage));
							}
					}
			}
			return r;
		}

		/**
		 * Declare the concept type from a relationType
		 *
		 * @param uri The relation type
		 * @return
		 */
		protected Resource declareCTypeFromRType(String uri) {
			Resource r = this.getResource(uri);
			if (r == null) {
					String uriRef = uri;
					// A bare name with neither ':' nor '#' is placed in the export namespace; the
					// class is cached under the raw relation id, which later lookups use.
					if (uri.indexOf(':') < 0 && uri.indexOf('#') < 0) {
							uriRef = "http://www.kbexport.example/ns#" + uri;
					}
					r = this.m.createResource(uriRef, RDFS.Class);
					for (String lang : kb.getVocabulary().
							getRelationTypeTranslations(uri)) {
							String label = this.kb.getVocabulary().
									getRelationTypeLabel(uri, lang);
							r.addProperty(RDFS.label, m.createLiteral(label, lang));
							String comment = this.kb.getVocabulary().
									getRelationTypeDescription(uri, lang);
							if (comment != null && comment.trim().length() > 0) {
									r.addProperty(RDFS.comment, m.createLiteral(comment, lang));
							}
					}
					this.resources.put(uri, r);
			}
			return r;
		}

		/**
		 * Declare the relation type in the RDF model associated
		 *
		 * @param uri The relation type to declare
		 * @return
		 */
		protected Resource declareRelationType(String uri) {
			Resource p = getResource(uri);
			if (p == null) {
					if (!this.isMonolingual()) {
							p = this.createResource(uri, null, RDF.Property);
							for (String l : this.kb.getVocabulary().getRelationTypeTranslations(uri)) {
									String label = this.kb.getVocabulary().getRelationTypeLabel(uri, l);
									declareNS(uri, label);
									p.addProperty(RDFS.label, m.createLiteral(label, l));
									String comment = this.kb.getVocabulary().getRelationTypeDescription(uri, l);
									if (comment != null && comment.trim().length() > 0) {
											p.addProperty(RDFS.comment, m.createLiteral(comment, l));
									}
							}
					} else {
							p = this.createResource(uri, null, RDF.Property);
							String label = this.kb.getVocabulary().getRelationTypeLabel(uri, this.chosenLanguage);
							declareNS(uri, label);
							p.addProperty(RDFS.label, m.createLiteral(label, this.chosenLanguage));
							String comment = this.kb.getVocabulary().getRelationTypeDescription(uri, this.chosenLanguage);
							if (comment != null && comment.trim().length() > 0) {
									p.addProperty(RDFS.comment, m.createLiteral(comment, this.chosenLanguage));
							}
					}
			}
			return p;
		}

		/**
		 * Declare RelationType
		 *
		 * @param uri URI of the RelationType
		 * @param reified The reified class of the RelationType
		 * @param num_order
		 * @return
		 */
		protected Resource declareRTypeFromRType(String uri, Resource reified, int num_order) {
			String uriRef = uri;
			if (uri.indexOf(':') < 0 && uri.indexOf('#') < 0) {
					uriRef = "http://www.kbexport.example/ns#" + uri;
			}
			// The argument number is added to both the URI and each label, e.g. "owns" with
			// num_order 2 gives "owns_2".
			uriRef += "_" + num_order;
			Resource p = this.m.createResource(uriRef, RDF.Property);
			for (String lang : this.kb.getVocabulary().
					getRelationTypeTranslations(uri)) {
					String label = this.kb.getVocabulary().
							getRelationTypeLabel(uri, lang) + "_" + num_order;
					p.addProperty(RDFS.label, m.createLiteral(label, lang));
					String comment = this.kb.getVocabulary().
							getRelationTypeDescription(uri, lang);
					if (comment != null && comment.trim().length() > 0) {
							p.addProperty(RDFS.comment, m.createLiteral(comment, lang));
					}
			}
			p.addProperty(RDFS.domain, reified);
			List<String[]> signature = this.kb.getVocabulary().getConjunctiveSignature(uri);
			// Needs at least num_order argument lists in the signature, otherwise get throws.
			for (String s : signature.get(num_order - 1)) {
					if (!s.equals(RDFS.Resource.getURI())) {
							p.addProperty(RDFS.range, this.declareConceptType(s));
					}
			}
			// Declared again on each call; addProperty on an existing model resource adds only
			// triples that are not already there.
			this.resources.put(uriRef, p);
			return p;
		}

		/**
		 * Same export steps as writeXml, but with no extra namespace prefixes and the writer style
		 * chosen by the caller.
		 */
		public void writeN3(OutputStream output, String style) {
			String baseURI = "http://www.kbexport.example/ns#";
			this.exportConceptTypeHierarchy();
			this.exportRelationTypeHierarchy();
			this.exportGraphs();
			RDFWriter w = m.getWriter(style);
			w.write(m, output, baseURI);
		}

}
