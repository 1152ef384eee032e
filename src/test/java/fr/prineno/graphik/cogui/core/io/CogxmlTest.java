/*
 * Round-trip tests for the cogxml format: knowledge bases, vocabularies, rule sets, single rules
 * and single graphs are written with CogxmlWriter into temporary files and read back with
 * CogxmlReader. root writes or opens a file and returns its document element, support picks the
 * vocabulary element out of it, and load builds the vocabulary first and then the knowledge base
 * on top of it. kb builds one knowledge base with translated types, positions, a signature, an
 * individual, an undefined type, a script, a nested graph, a coreference and a rule; the first and
 * third tests both reuse it.
 */
package fr.prineno.graphik.cogui.core.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.prineno.graphik.cogui.core.model.CGraph;
import fr.prineno.graphik.cogui.core.model.Concept;
import fr.prineno.graphik.cogui.core.model.KnowledgeBase;
import fr.prineno.graphik.cogui.core.model.Relation;
import fr.prineno.graphik.cogui.core.model.Rule;
import fr.prineno.graphik.cogui.core.model.Script;
import fr.prineno.graphik.cogui.core.model.Vocabulary;

import java.awt.Point;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class CogxmlTest {

	@org.junit.Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Lets a test pass a writer call as a lambda, with root(Writing) supplying a Writer on a new
	 * temporary file.
	 */
	interface Writing {
		void to(Writer out) throws Exception;
	}

	private Element root(File f) throws Exception {
		return CogxmlReader.getRootElement(CogxmlReader.read(f.toURI().toURL()));
	}

	private Element root(Writing w) throws Exception {
		File f = tmp.newFile();
		w.to(new FileWriter(f));
		return root(f);
	}

	private Element support(Element root) {
		// Takes the first support element, which is where the vocabulary is read from.
		return (Element) root.getElementsByTagName("support").item(0);
	}

	private KnowledgeBase load(File f, String lang) throws Exception {
		Element root = root(f);
		// buildKB is given the vocabulary built from the same file's support element, so the
		// vocabulary has to be read first.
		return CogxmlReader.buildKB(root, CogxmlReader.buildVocabulary(support(root), true, lang), lang, true);
	}

	private static Concept concept(CGraph g, String id, String type) {
		Concept c = new Concept(id);
		c.setType(type);
		g.addVertex(c);
		return c;
	}

	/**
	 * Relation of type k with c1 as argument 1 and c2 as argument 2; the edge labels are argument
	 * positions counted from 1.
	 */
	private static Relation relation(CGraph g, String id, String c1, String c2) {
		Relation r = new Relation(id);
		r.setType("k");
		g.addVertex(r);
		g.addEdge(c1, id, 1);
		g.addEdge(c2, id, 2);
		return r;
	}

	private KnowledgeBase kb() {
		Vocabulary voc = new Vocabulary("voc", true);
		// Each type is added once per language under the same id, and positions are given only
		// with the first label, for example T at 10,20.
		voc.addConceptType("T", "Top", "top type", "en", 10, 20);
		voc.addConceptType("T", "Sommet", "", "fr");
		voc.addConceptType("P", "Person", "", "en", 30, 40);
		voc.addConceptType("P", "Personne", "", "fr");
		voc.addConceptType("A", "Animal", "", "en");
		voc.getConceptTypeHierarchy().addEdge("P", "T");
		voc.addRelationType("k", "knows", "", "en", 50, 60);
		// One type array per argument: P for the first argument, and P together with A for the
		// second.
		voc.setConjunctiveSignature("k", Arrays.asList(new String[] { "P" }, new String[] { "P", "A" }));
		voc.addNestingType("D", "Description", "", "en", 70, 80);
		voc.addIndividual("bob", "Bob", "P", "en");
		voc.addUndefinedConceptType("U", "Unknown", "en");
		KnowledgeBase kb = new KnowledgeBase(voc);
		kb.addNS("", "http://x#");
		kb.getScripts().add(new Script("s1", "X", "BATCH", "print(1);"));

		// g1 is a fact graph in set default_set; c2 nests graph n1 of nesting type D, and c3
		// inside n1 gets coreference class k1 from the outer graph's coreferences.
		CGraph g = new CGraph("g1", "fact one", "default_set");
		concept(g, "c1", "P").setIndividual("bob");
		Concept c2 = concept(g, "c2", "P");
		c2.setPosition(5, 6);
		CGraph nested = new CGraph("n1", null, null);
		nested.setType("D");
		concept(nested, "c3", "A");
		c2.addNestedGraph(nested);
		g.getCoreferences().setCorefClass("c3", "k1");
		relation(g, "r1", "c1", "c2").setPosition(7, 8);
		kb.addGraph(g);

		CGraph h = new CGraph("h", null, null);
		concept(h, "x", "P");
		CGraph c = new CGraph("c", null, null);
		concept(c, "y", "P");
		concept(c, "z", "T");
		relation(c, "kr", "y", "z");
		// The couple pairs x in the hypothesis with y in the conclusion, leaving z and the
		// relation kr only in the conclusion.
		Rule rule = Rule.createRule("r1", "rule one", h, c);
		rule.addCouple("x", "y");
		kb.addRule(rule);
		return kb;
	}

	/**
	 * Writing, reading and writing again must give identical text, so any field the reader drops
	 * or the writer formats differently shows up before the field checks do.
	 */
	@Test
	public void knowledgeBaseReadsBackEqual() throws Exception {
		File f1 = tmp.newFile(), f2 = tmp.newFile();
		CogxmlWriter.write(f1, kb(), "en");
		KnowledgeBase kb = load(f1, "en");
		CogxmlWriter.write(f2, kb, "en");
		String xml = new String(Files.readAllBytes(f1.toPath()), "UTF-8");
		assertEquals(xml, new String(Files.readAllBytes(f2.toPath()), "UTF-8"));
		// The relation and nesting type positions must appear as plain integer attributes.
		assertTrue("integer positions", xml.contains("x=\"50\" y=\"60\"") && xml.contains("x=\"70\" y=\"80\""));

		Vocabulary voc = kb.getVocabulary();
		assertEquals("Personne", voc.getConceptTypeLabel("P", "fr"));
		assertEquals("top type", voc.getConceptTypeDescription("T", "en"));
		assertEquals(new Point(50, 60), voc.getRelationTypePosition("k"));
		assertEquals(new Point(70, 80), voc.getNestingTypePosition("D"));
		assertTrue(voc.getConceptTypeHierarchy().isKindOf("P", "T"));
		assertArrayEquals(new String[] { "P", "A" }, voc.getConjunctiveSignature("k").get(1));
		assertEquals("P", voc.getIndividualType("bob"));
		assertEquals("BATCH", kb.searchScriptByLabel("BATCH", "X").getSet());
		CGraph g = kb.getFactGraph("g1");
		assertEquals("bob", g.getConcept("c1").getIndividual());
		assertEquals(2, g.getEdges("r1").size());
		CGraph nested = g.getConcept("c2").iteratorNestedGraphs().next();
		// The coreference of c3, which lives in the nested graph, is stored on the outer graph g.
		assertEquals("k1", g.getCoreferences().getCorefClass(nested.getConcept("c3").getId()));
		// The nested graph must not come back as a fact graph of its own.
		assertNull(kb.getFactGraph("n1"));
		Rule rule = kb.getRule("r1");
		assertEquals("y", rule.getConclusionOf("x"));
		// z exists only in the conclusion and reads back marked as a conclusion concept.
		assertTrue(rule.getConcept("z").isConclusion());
	}

	/**
	 * writeNew gives the bytes of a new knowledge base, which must read back with a Top concept
	 * type, a Link relation whose second argument is typed Top, a Nesting type, an undefined
	 * vocabulary and a fact graph _g1.
	 */
	@Test
	public void newKnowledgeBaseReadsBackUsable() throws Exception {
		File f = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(CogxmlWriter.writeNew("en", true));
		}
		KnowledgeBase kb = load(f, "en");
		Vocabulary voc = kb.getVocabulary();
		String top = voc.getConceptTypeId("Top", "en");
		assertNotNull(top);
		assertArrayEquals(new String[] { top }, voc.getConjunctiveSignature(voc.getRelationTypeId("Link", "en")).get(1));
		assertNotNull(voc.getNestingTypeId("Nesting", "en"));
		assertNotNull(voc.getUndefined());
		assertEquals("fact", kb.getFactGraph("_g1").getNature());
	}

	/**
	 * Checks the writers that output only part of a knowledge base; where a file carries no
	 * vocabulary, it is read with the vocabulary of kb().
	 */
	@Test
	public void otherWritersReadBack() throws Exception {
		KnowledgeBase kb = kb();
		Vocabulary voc = kb.getVocabulary();

		Vocabulary cv = CogxmlReader.buildVocabulary(
				support(root(out -> CogxmlWriter.writeVocabulary(out, voc, true, "en", true))), false, "en");
		assertEquals("P", cv.getConceptTypeLabel("P", "en"));
		assertTrue(cv.getConceptTypeHierarchy().isKindOf("P", "T"));
		assertEquals(2, cv.getArity("k"));

		File f = tmp.newFile();
		// The rule set is written as a graph set file and read through buildKB with the existing
		// vocabulary.
		CogxmlWriter.writeGraphSet(f, kb.getRuleSet(), "en", true);
		assertEquals("y", CogxmlReader.buildKB(root(f), voc, "en", false).getRule("r1").getConclusionOf("x"));

		Element rule = root(out -> CogxmlWriter.writeRule(out, kb.getRule("r1")));
		// readRule takes the rule element itself, so the test first fetches it from the document.
		Rule r = CogxmlReader.readRule((Element) rule.getElementsByTagName("rule").item(0), voc);
		assertEquals("y", r.getConclusionOf("x"));
		assertEquals(2, r.getEdges("kr").size());

		CGraph g1 = kb.getFactGraph("g1");
		// Even with a null second argument, writeGraph gives a file that buildKB accepts, and the
		// relation position survives.
		CGraph g = CogxmlReader.buildKB(root(out -> CogxmlWriter.writeGraph(out, g1, null, "en")), voc, "en", false)
				.getFactGraph("g1");
		assertEquals(new Point(7, 8), g.getRelation("r1").getPosition());
		Element cogitant = root(out -> CogxmlWriter.writeGraphForCogitant(out, g1));
		// The Cogitant form writes no x attribute on relations, and a DOM read of an absent
		// attribute gives the empty string; individuals and edges must still survive.
		assertEquals("", ((Element) cogitant.getElementsByTagName("relation").item(0)).getAttribute("x"));
		g = CogxmlReader.buildKB(cogitant, voc, "en", false).getFactGraph("g1");
		assertEquals("bob", g.getConcept("c1").getIndividual());
		assertEquals(2, g.getEdges("r1").size());
	}
}
