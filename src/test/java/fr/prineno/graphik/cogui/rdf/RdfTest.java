/*
 * Tests RDF import and export through Jena models read from inline text. ONTO is one RDF/XML
 * document mixing RDFS classes and properties, an OWL restriction, disjointness, union,
 * intersection, inverse, symmetric and transitive properties, and an individual with a literal
 * name. natural() and raw() pass a model's statements to the natural or raw importer through
 * load(), which fixes their order; the tests then inspect the knowledge base's vocabulary, fact
 * graphs and rule sets. The export test builds a vocabulary and one fact graph by hand, writes
 * them as RDF/XML and N3, and reads each output back to check the statements.
 */
package fr.prineno.graphik.cogui.rdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import fr.prineno.graphik.cogui.core.model.CGraph;
import fr.prineno.graphik.cogui.core.model.CREdge;
import fr.prineno.graphik.cogui.core.model.Concept;
import fr.prineno.graphik.cogui.core.model.KnowledgeBase;
import fr.prineno.graphik.cogui.core.model.Relation;
import fr.prineno.graphik.cogui.core.model.Rule;
import fr.prineno.graphik.cogui.core.model.Vocabulary;
import fr.prineno.graphik.cogui.core.util.Hierarchy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class RdfTest {

	private static final String NS = "http://ex.org/o#";
	/**
	 * rdfs:Resource serves as the top concept type and as both signature ends of rdf:Property in
	 * the export test.
	 */
	private static final String RES = RDFS.Resource.getURI();

	/**
	 * Teacher is named only inside TA's intersection, and cs101 and ann get no rdf:type, so the
	 * import has to create or infer them.
	 */
	private static final String ONTO = "<rdf:RDF xmlns:rdf='" + RDF.getURI() + "' xmlns:rdfs='" + RDFS.getURI()
			+ "' xmlns:owl='" + OWL.getURI() + "' xmlns:ex='" + NS + "'>"
			+ "<rdfs:Class rdf:about='" + NS + "Person'><rdfs:comment>A human</rdfs:comment></rdfs:Class>"
			+ "<rdfs:Class rdf:about='" + NS + "Student'><rdfs:subClassOf rdf:resource='" + NS + "Person'/>"
			+ "<rdfs:subClassOf><owl:Restriction><owl:onProperty rdf:resource='" + NS + "takes'/>"
			+ "<owl:allValuesFrom rdf:resource='" + NS + "Course'/></owl:Restriction></rdfs:subClassOf></rdfs:Class>"
			+ "<owl:Class rdf:about='" + NS + "Course'><owl:disjointWith rdf:resource='" + NS + "Person'/></owl:Class>"
			+ "<owl:Class><owl:unionOf rdf:parseType='Collection'><owl:Class rdf:about='" + NS + "Person'/>"
			+ "<owl:Class rdf:about='" + NS + "Course'/></owl:unionOf></owl:Class>"
			+ "<owl:Class rdf:about='" + NS + "TA'><owl:intersectionOf rdf:parseType='Collection'>"
			+ "<owl:Class rdf:about='" + NS + "Student'/><owl:Class rdf:about='" + NS + "Teacher'/></owl:intersectionOf></owl:Class>"
			+ "<rdf:Property rdf:about='" + NS + "takes'><rdfs:domain rdf:resource='" + NS + "Student'/>"
			+ "<rdfs:range rdf:resource='" + NS + "Course'/></rdf:Property>"
			+ "<rdf:Property rdf:about='" + NS + "takenBy'><owl:inverseOf rdf:resource='" + NS + "takes'/></rdf:Property>"
			+ "<owl:SymmetricProperty rdf:about='" + NS + "knows'/><owl:TransitiveProperty rdf:about='" + NS + "partOf'/>"
			+ "<ex:Student rdf:about='" + NS + "bob'><ex:takes rdf:resource='" + NS + "cs101'/>"
			+ "<ex:knows rdf:resource='" + NS + "ann'/><ex:name>Bob</ex:name></ex:Student></rdf:RDF>";

	private static Model read(String text, String lang) {
		Model m = ModelFactory.createDefaultModel();
		// The base URI is null because every resource here is absolute; lang selects the Jena
		// syntax.
		m.read(new StringReader(text), null, lang);
		return m;
	}

	/** Runs the import steps, types first and annotations last, so the result does not hang on Jena's order. */
	private static void load(ImportRDF imp, Model m) throws Exception {
		List<Statement> sts = m.listStatements().toList();
		// rdf:type statements sort first (key 0), statements with an RDFS predicate last (key 2),
		// all others, OWL ones included, in between; Collections.sort is stable, so ties keep
		// Jena's order.
		Collections.sort(sts, Comparator.comparingInt((Statement s) -> s.getPredicate().equals(RDF.type) ? 0
				: RDFS.getURI().equals(s.getPredicate().getNameSpace()) ? 2 : 1));
		// The importer is driven by hand: prepare, one parseStatement per sorted statement, then
		// terminate.
		imp.prepare();
		for (Statement s : sts)
			imp.parseStatement(s);
		imp.terminate();
	}

	private static Environment natural(KnowledgeBase kb, Model m, boolean signatures, boolean clean) throws Exception {
		Environment env = new Environment(kb, "en", "nat", m);
		// signatures and clean go in at fixed places in the flag list: clean sets the last two
		// flags and clears the one before them, and every other flag is true.
		load(new ImportNaturalRDF(env, signatures, true, false, true, true, true, true, true, true, !clean, clean, clean), m);
		return env;
	}

	private static Set<String> ruleSets(KnowledgeBase kb) {
		Set<String> sets = new HashSet<String>();
		// Only the set name of each rule is kept, so rules of the same set count once.
		for (CGraph r : kb.getRuleSet().values())
			sets.add(r.getSet());
		return sets;
	}

	@Test
	public void naturalImportBuildsSupportFactsAndOwlRules() throws Exception {
		Model m = read(ONTO, "RDF/XML");
		KnowledgeBase kb = new KnowledgeBase(new Vocabulary("v", true));
		Environment env = natural(kb, m, true, false);
		Vocabulary v = kb.getVocabulary();
		Hierarchy ct = v.getConceptTypeHierarchy();

		assertTrue(ct.isKindOf(NS + "Student", NS + "Person"));
		// TA falls under both members of its intersectionOf, Teacher included though it is never
		// declared.
		assertTrue(ct.isKindOf(NS + "TA", NS + "Teacher") && ct.isKindOf(NS + "TA", NS + "Student"));
		assertTrue(v.getRelationTypeHierarchy().isKindOf(NS + "knows", RDF.Property.getURI()));
		assertEquals("A human", v.getConceptTypeDescription(NS + "Person", "en"));
		List<String[]> sign = v.getConjunctiveSignature(NS + "takes");
		// The signature of takes comes from its rdfs:domain and rdfs:range.
		assertEquals("[" + NS + "Student][" + NS + "Course]", Arrays.toString(sign.get(0)) + Arrays.toString(sign.get(1)));

		// the blank owl:Class is an anonymous class, and the union puts its members under it
		String anon = m.listSubjectsWithProperty(OWL.unionOf).next().getId().getLabelString();
		assertTrue(ct.isKindOf(NS + "Person", anon) && ct.isKindOf(NS + "Course", anon));
		assertFalse(env.isClass(m.listSubjectsWithProperty(OWL.unionOf).next()));
		assertTrue(env.isClass(RDFS.Class));

		// disjointWith yields a banned pair; the TreeSet orders it Course before Person.
		Iterator<TreeSet<String>> banned = v.getBannedTypes().getBannedTypesIterator();
		assertEquals(new TreeSet<String>(Arrays.asList(NS + "Course", NS + "Person")), banned.next());

		CGraph g = env.getGraph();
		assertEquals(NS + "Student", g.getConcept(NS + "bob").getType()[0]);
		// cs101 has no rdf:type in ONTO, so its Course type comes from the range of takes.
		assertEquals(NS + "Course", g.getConcept(NS + "cs101").getType()[0]);
		Relation takes = null;
		for (Relation r : g.getRelations())
			if (r.getType()[0].equals(NS + "takes"))
				takes = r;
		for (CREdge e : g.getEdges(takes.getId()))
			assertEquals(e.getNumOrder() == 1 ? NS + "bob" : NS + "cs101", e.getSource());
		assertNotNull(v.getIndividualId("Bob", "en"));

		// The restriction, knows, partOf and takenBy each give one rule set; with signatures on,
		// domain and range give signatures, not rules.
		assertEquals(new HashSet<String>(Arrays.asList("allValuesFrom rules", "symmetry rules", "transitivity rules",
				"inverseOf rules")), ruleSets(kb));
	}

	@Test
	public void naturalImportWithRulesForSignaturesAndCleaning() throws Exception {
		Model m = read(ONTO, "RDF/XML");
		KnowledgeBase kb = new KnowledgeBase(new Vocabulary("v", true));
		// Signatures off and cleaning on: domain and range become rules, the union class is
		// dropped, and class resources appear neither as concepts nor as individuals.
		Environment env = natural(kb, m, false, true);

		assertTrue(ruleSets(kb).containsAll(Arrays.asList("domain rules", "range rules")));
		String anon = m.listSubjectsWithProperty(OWL.unionOf).next().getId().getLabelString();
		assertFalse(kb.getVocabulary().getConceptTypeHierarchy().containsVertex(anon));
		CGraph g = env.getGraph();
		assertNull(g.getConcept(NS + "Person"));
		assertFalse(kb.getVocabulary().individualExist(NS + "Person"));
		// After cleaning, every concept left in the graph ends at least one relation.
		for (Concept c : g.getConcepts())
			assertFalse(c.getId(), g.getEdges(c.getId()).isEmpty());

		// a property without signature is passed over
		Model one = read("<http://ex.org/a> <http://ex.org/p> <http://ex.org/b> .", "N-TRIPLE");
		env = new Environment(new KnowledgeBase(new Vocabulary("v", true)), "en", "one", one);
		// All flags are false, so this single triple tests the bare path.
		load(new ImportNaturalRDF(env, false, false, false, false, false, false, false, false, false, false, false, false), one);
		assertEquals(1, env.getGraph().getRelations().size());
	}

	private static Environment raw(KnowledgeBase kb, String nt) throws Exception {
		Model m = read(nt, "N-TRIPLE");
		Environment env = new Environment(kb, "en", "raw", m);
		// The raw importer gets three flags, all true.
		load(new ImportRawRDF(env, true, true, true), m);
		return env;
	}

	@Test
	public void rawImportWithAxiomsAndBundledRules() throws Exception {
		KnowledgeBase kb = new KnowledgeBase(new Vocabulary("v", true));
		CGraph g1 = raw(kb, "<http://ex.org/bag> <" + RDF.getURI() + "_3> \"three\" .\n"
				+ "<http://ex.org/bob> <http://ex.org/name> \"Bob\" .\n_:x <http://ex.org/knows> <http://ex.org/bob> .\n").getGraph();

		// The two axiom graphs are asserted at 8 and 30 relations.
		assertEquals(8, kb.getFactGraph("_rdf_axioms").getRelations().size());
		assertEquals(30, kb.getFactGraph("_rdfs_axioms").getRelations().size());
		// 3 data triples and type, domain and range for each of rdf:_1 .. rdf:_3
		assertEquals(12, g1.getRelations().size());
		// rdf:_1 is present though the data uses only rdf:_3.
		assertNotNull(g1.getConcept(RDF.getURI() + "_1"));

		assertEquals(4, kb.getRuleSet().values().size());
		for (CGraph r : kb.getRuleSet().values())
			assertEquals("_triple", ((Rule) r).getConclusion().getRelations().iterator().next().getType()[0]);

		String bob = null;
		for (Concept c : g1.getConcepts())
			if ("Bob".equals(kb.getVocabulary().getIndividualLabel(c.getIndividual())))
				bob = c.getIndividual();
		// A second import into the same knowledge base must keep Bob's label, add Ann, give a
		// graph with only its own relation, and leave the rule count at 4.
		CGraph g2 = raw(kb, "<http://ex.org/ann> <http://ex.org/name> \"Ann\" .\n").getGraph();
		assertEquals("Bob", kb.getVocabulary().getIndividualLabel(bob));
		assertNotNull(kb.getVocabulary().getIndividualId("Ann", "en"));
		assertEquals(1, g2.getRelations().size());
		assertEquals(4, kb.getRuleSet().values().size());
	}

	@Test
	public void exportWritesClassesPropertiesAndFacts() throws Exception {
		Vocabulary v = new Vocabulary("v", true);
		KnowledgeBase kb = new KnowledgeBase(v);
		// A hand-built support: Resource on top with Person and Student under it, Property on top
		// with knows under it, and signatures of (Resource, Resource) and (Person, Person).
		v.addConceptType(RES, "Resource", null, "en");
		v.addConceptType(NS + "Person", "Person", "A human", "en");
		v.addConceptType(NS + "Student", "Student", null, "en");
		v.getConceptTypeHierarchy().addEdge(NS + "Person", RES);
		v.getConceptTypeHierarchy().addEdge(NS + "Student", NS + "Person");
		v.addRelationType(RDF.Property.getURI(), "Property", null, "en");
		v.addRelationType(NS + "knows", "knows", null, "en");
		v.getRelationTypeHierarchy().addEdge(NS + "knows", RDF.Property.getURI());
		v.setSignature(RDF.Property.getURI(), new String[] { RES, RES });
		v.setSignature(NS + "knows", new String[] { NS + "Person", NS + "Person" });
		v.addIndividual(NS + "bob", "bob", NS + "Student", "en");
		v.addIndividual(NS + "ann", "ann", NS + "Person", "en");
		v.addIndividual(NS + "carl", "carl", NS + "Person", "en");
		CGraph g = new CGraph("g", "g", "facts");
		// Concept ids are the plain names while individuals are full URIs.
		for (String[] c : new String[][] { { "bob", "Student" }, { "ann", "Person" }, { "carl", "Person" } }) {
			Concept concept = new Concept(c[0]);
			concept.setType(NS + c[1]);
			concept.setIndividual(NS + c[0]);
			g.addVertex(concept);
		}
		Relation r = new Relation("r");
		r.setType(NS + "knows");
		g.addVertex(r);
		// bob at position 1 and ann at position 2 make bob the subject and ann the object of the
		// exported knows statement.
		g.addEdge("bob", "r", 1);
		g.addEdge("ann", "r", 2);
		kb.addGraph(g);

		// Both formats go through the same checks; N3 is written by writeN3 with the format name,
		// RDF/XML by writeXml.
		for (String format : new String[] { "RDF/XML", "N3" }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (format.equals("N3"))
				new ExportNaturalRDF(kb).writeN3(out, format);
			else
				new ExportNaturalRDF(kb).writeXml(out);
			Model back = ModelFactory.createDefaultModel();
			// Each output is read back with the format it was written in.
			back.read(new ByteArrayInputStream(out.toByteArray()), null, format);

			Resource person = back.getResource(NS + "Person"), student = back.getResource(NS + "Student");
			Property knows = back.getProperty(NS + "knows");
			assertTrue(format, back.contains(student, RDF.type, RDFS.Class) && back.contains(student, RDFS.subClassOf, person));
			assertTrue(format, back.contains(person, RDFS.comment, "A human", "en"));
			assertTrue(format, back.contains(knows, RDF.type, RDF.Property) && back.contains(knows, RDFS.domain, person)
					&& back.contains(knows, RDFS.range, person));
			// The graph holds one knows relation, so this is the single exported fact.
			Statement fact = back.listStatements(null, knows, (Resource) null).next();
			assertTrue(format, back.contains(fact.getSubject(), RDF.type, student));
			assertTrue(format, back.contains(fact.getResource(), RDF.type, person));
			// bob is typed Student, not Person, so only two subjects carry the Person type.
			assertEquals(format, 2, back.listSubjectsWithProperty(RDF.type, person).toList().size()); // ann and the lone carl
		}
	}
}
