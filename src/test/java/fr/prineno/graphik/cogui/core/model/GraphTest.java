/*
 * Tests the graph model on small hand-built graphs: building a CGraph, splitting it into parts,
 * cloning, merging, fusion, nesting and vertex removal. A second test covers rules and how a
 * KnowledgeBase files graphs and rules by their nature. Concepts and relations are both vertices
 * of the same graph, and relation links each argument to its relation by an edge labelled with the
 * argument's position.
 */
package fr.prineno.graphik.cogui.core.model;

import static org.junit.Assert.*;

import org.junit.Test;

public class GraphTest {

	public static Concept concept(CGraph g, String id, String type, String individual) {
		Concept c = new Concept(id);
		c.setType(type);
		c.setIndividual(individual);
		g.addVertex(c);
		return c;
	}

	public static Relation relation(CGraph g, String id, String type, String... args) {
		Relation r = new Relation(id);
		r.setType(type);
		g.addVertex(r);
		// Argument i gets edge label i + 1, so the first argument is position 1.
		for (int i = 0; i < args.length; i++)
			g.addEdge(args[i], id, i + 1);
		return r;
	}

	@Test
	public void buildSplitCloneMergeAndFuse() {
		CGraph g = new CGraph("g", "graph", "set");
		// A graph built without a nature argument is a fact graph.
		assertEquals("fact", g.getNature());
		concept(g, "a", "Person", "bob");
		concept(g, "b", "Person", null);
		relation(g, "r", "knows", "a", "b");
		concept(g, "c", "City", null);
		assertEquals(4, g.getVertexCount());
		assertEquals(1, g.getEdges("a").size());
		assertEquals("r", g.getAdjacents("a").iterator().next());

		// c is linked to nothing, so the graph splits into two parts: a, b and r in one, c alone
		// in the other.
		CGraph[] parts = g.split("p");
		assertEquals(2, parts.length);
		assertNotNull(parts[0].getRelation("r"));
		assertEquals(2, parts[0].getEdges().size());
		assertNotNull(parts[1].getConcept("c"));

		// The clone is checked to be deep: clearing an individual or setting a coreference in the
		// copy leaves g unchanged.
		CGraph copy = (CGraph) g.clone();
		copy.getConcept("a").setIndividual(null);
		assertEquals("bob", g.getConcept("a").getIndividual());
		assertEquals(2, copy.getEdges("r").size());
		copy.getCoreferences().setCorefClass("a", "k");
		assertNull(g.getCoreferences().getCorefClass("a"));

		// b is merged into a: a takes b's edges and types, b is gone
		g.getConcept("b").addType("Employee");
		g.merge("a", "b");
		assertNull(g.getConcept("b"));
		// b's extra type is appended after a's own type.
		assertArrayEquals(new String[] { "Person", "Employee" }, g.getConcept("a").getType());
		// a now holds both edges to r, its own and the one taken over from b.
		assertEquals(2, g.getEdges("a").size());

		CGraph other = new CGraph("o", "other", null);
		concept(other, "d", "City", "paris");
		// fusion brings the other graph's vertices into g, so d is found there with its
		// individual.
		g.fusion(other);
		assertEquals("paris", g.getConcept("d").getIndividual());

		CGraph nested = new CGraph("n", "nested", null);
		concept(nested, "e", "Thing", null);
		g.getConcept("c").addNestedGraph(nested);
		assertNull(g.getConcept("e"));
		// A concept inside a nested graph is found only with the deep flag, and getAllConcepts
		// counts it too: a, c, d and e after the merge make 4.
		assertNotNull(g.getConcept("e", true));
		assertEquals(4, g.getAllConcepts().size());
		g.removeVertex("r");
		// Removing a relation removes its edges as well.
		assertTrue(g.getEdges("a").isEmpty());
	}

	@Test
	public void rulesAndKnowledgeBaseSets() {
		CGraph hyp = new CGraph("h", "h", null);
		concept(hyp, "x", "Person", null);
		concept(hyp, "y", "Person", null);
		relation(hyp, "r1", "parent", "x", "y");
		CGraph conc = new CGraph("c", "c", null);
		concept(conc, "x2", "Person", null);
		concept(conc, "y2", "Person", null);
		relation(conc, "r2", "ancestor", "x2", "y2");

		Rule rule = Rule.createRule("R", "parent is ancestor", hyp, conc);
		assertTrue(rule.addCouple("x", "x2"));
		assertTrue(rule.addCouple("y", "y2"));
		// A couple naming z, which is not in the hypothesis, onto y2, which is already paired, is
		// refused.
		assertFalse(rule.addCouple("z", "y2"));
		assertEquals("x", rule.getHypothesisOf("x2"));

		// getHypothesis keeps only the hypothesis part: r1 and its two edges, without r2.
		CGraph h = rule.getHypothesis();
		assertNotNull(h.getRelation("r1"));
		assertNull(h.getRelation("r2"));
		assertEquals(2, h.getEdges().size());
		CGraph c = rule.getConclusion();
		assertNotNull(c.getConcept("y2"));
		assertNull(c.getConcept("y"));

		Rule copy = (Rule) rule.clone();
		// The clone keeps the couples and the conclusion marks.
		assertEquals("y2", copy.getConclusionOf("y"));
		assertTrue(copy.getConcept("x2").isConclusion());

		KnowledgeBase kb = new KnowledgeBase(new Vocabulary("v", true));
		kb.addRule(rule);
		assertSame(rule, kb.getRuleSet().get("R"));
		// With nature pconstraint, the next rule goes into the PConstraint graph set instead of
		// the rule set.
		hyp.setNature("pconstraint");
		kb.addRule(Rule.createRule("P", "constraint", hyp, conc));
		assertNull(kb.getRule("P"));
		assertNotNull(kb.getPConstraintGraphSet().get("P"));
		// The four-argument constructor sets the nature to query, while the three-argument one
		// leaves fact, and each graph is filed under its nature.
		kb.addGraph(new CGraph("q", "query", null, "query"));
		kb.addGraph(new CGraph("f", "fact", null));
		assertNotNull(kb.getQueryGraphSet().get("q"));
		assertNotNull(kb.getFactGraph("f"));
		assertNull(kb.getFactGraph("q"));
	}
}
