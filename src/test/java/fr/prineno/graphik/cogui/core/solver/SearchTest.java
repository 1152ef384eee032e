/*
 * Exercises the solver classes on one small fixture: vocabulary() declares Employee under Person,
 * three relation types and five individuals, facts() builds four concepts joined by four binary
 * relations, and parentRule() builds a rule whose hypothesis relation between x and y yields
 * ancestor between the same two concepts. Each test builds its own vocabulary and fact graph, so
 * what one rule test adds to a graph never reaches another test.
 */
package fr.prineno.graphik.cogui.core.solver;

import static fr.prineno.graphik.cogui.core.model.GraphTest.concept;
import static fr.prineno.graphik.cogui.core.model.GraphTest.relation;
import static org.junit.Assert.*;

import bsh.Interpreter;

import fr.prineno.graphik.cogui.core.model.CGraph;
import fr.prineno.graphik.cogui.core.model.Concept;
import fr.prineno.graphik.cogui.core.model.DefaultProjection;
import fr.prineno.graphik.cogui.core.model.Relation;
import fr.prineno.graphik.cogui.core.model.Rule;
import fr.prineno.graphik.cogui.core.model.Script;
import fr.prineno.graphik.cogui.core.model.Vocabulary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SearchTest {

	static Vocabulary vocabulary() {
		Vocabulary voc = new Vocabulary("v", true);
		for (String t : new String[] { "Person", "Employee" })
			voc.addConceptType(t, t, null, "en");
		voc.getConceptTypeHierarchy().addEdge("Employee", "Person");
		for (String t : new String[] { "parent", "ancestor", "older" })
			voc.addRelationType(t, t, null, "en");
		for (String i : new String[] { "bob", "alice", "c1", "c2" })
			voc.addIndividual(i, i, "Person", "en");
		// The query below gives this individual to its qx concept, yet the test expects qx to
		// match both bob and alice, so in a query it behaves as a variable rather than a fixed
		// individual.
		voc.addIndividual("vx", "*x", "Person", "en");
		return voc;
	}

	/** parent(bob,c1) ancestor(bob,c1) parent(alice,c1) ancestor(alice,c2) */
	static CGraph facts() {
		CGraph g = new CGraph("g", "facts", null);
		concept(g, "bob", "Person", "bob");
		concept(g, "alice", "Employee", "alice");
		concept(g, "c1", "Person", "c1");
		concept(g, "c2", "Person", "c2");
		relation(g, "p1", "parent", "bob", "c1");
		relation(g, "a1", "ancestor", "bob", "c1");
		relation(g, "p2", "parent", "alice", "c1");
		relation(g, "a2", "ancestor", "alice", "c2");
		return g;
	}

	/** parent(x,y) [and a scripted older(x,y)] => ancestor(x,y) */
	static Rule parentRule(String id, String hypType, boolean scripted) {
		CGraph hyp = new CGraph("h", "h", null);
		concept(hyp, "x", "Person", null);
		concept(hyp, "y", "Person", null);
		relation(hyp, "hr", hypType, "x", "y");
		if (scripted)
			relation(hyp, "s", "older", "x", "y").enableScript(true);
		CGraph conc = new CGraph("c", "c", null);
		concept(conc, "x2", "Person", null);
		concept(conc, "y2", "Person", null);
		relation(conc, "cr", "ancestor", "x2", "y2");
		Rule rule = Rule.createRule(id, id, hyp, conc);
		// The couples tie x to x2 and y to y2, so the added ancestor relation links the images of
		// x and y instead of two fresh concepts.
		rule.addCouple("x", "x2");
		rule.addCouple("y", "y2");
		return rule;
	}

	@Test
	public void searchProjectionsWithListenersAndVariables() throws Exception {
		Vocabulary voc = vocabulary();
		CGraph query = new CGraph("q", "query", null);
		concept(query, "qx", "Person", "vx");
		concept(query, "qy", "Person", "c1");
		relation(query, "qr", "parent", "qx", "qy");

		Search2 search = new Search2(voc, facts());
		final List<String> found = new ArrayList<String>();
		search.addProjectionListener(new Search2.ProjectionListener() {
			public void projectionFound(Search2 solver, DefaultProjection proj) {
				// Both parent relations, p1 and p2, end at c1, so this listener should record
				// exactly those two ids.
				found.add(proj.getTarget("qr").getId());
			}
		});
		Interpreter interpreter = new Interpreter();
		// found() reads a variable named x; the assert below expects it to receive bob and then
		// alice, the individuals matched by the vx concept.
		interpreter.eval("names = new java.util.ArrayList(); void found() { names.add(x.getIndividual()); }");
		search.addListener(interpreter, "found");
		search.searchProjections(query);

		// Listener order is not asserted, so the ids are sorted; the script's list is left
		// unsorted, which pins its order.
		Collections.sort(found);
		assertEquals("[p1, p2]", found.toString());
		assertEquals("[bob, alice]", interpreter.get("names").toString());
		// The query keeps its own individual after the search, so images are not written back into
		// it.
		assertEquals("vx", query.getConcept("qx").getIndividual());

		// An unlinked concept splits the query into two connected components, which the search is
		// expected to reject with an exception naming them.
		concept(query, "alone", "Person", null);
		try {
			search.searchProjections(query);
			fail("two connected components");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("connected components"));
		}
	}

	@Test
	public void ruleEngineCountsMissingConclusions() {
		Vocabulary voc = vocabulary();
		CGraph g = facts();
		// parent(bob,c1) already has ancestor(bob,c1), but parent(alice,c1) has only
		// ancestor(alice,c2), so one conclusion is missing; for ancestor implying ancestor none
		// is.
		assertEquals(1, new RuleEngine(voc, g).apply(parentRule("R", "parent", false)));
		assertEquals(0, new RuleEngine(voc, g).apply(parentRule("A", "ancestor", false)));
		// Four concepts plus four relations: counting missing conclusions adds nothing to g.
		assertEquals(8, g.getVertexCount());
	}

	@Test
	public void ruleApplyerAddsRelationsToSaturation() {
		Vocabulary voc = vocabulary();
		CGraph g = facts();
		ArrayList<Script> none = new ArrayList<Script>();
		RuleApplyer applyer = new RuleApplyer(voc, g, Collections.<String, Script> emptyMap(), none, "new");
		// alice's ancestor(alice,c2) must not count as ancestor(alice,c1), nor a ternary relation
		relation(g, "t", "older", "alice", "c1", "bob");
		// The one application adds ancestor(alice,c1), after which saturation finds nothing more
		// to add.
		assertEquals(1, applyer.apply(parentRule("R", "parent", false)));
		assertEquals(0, applyer.saturation(new Rule[] { parentRule("R", "parent", false) }));
		int ancestors = 0;
		for (Relation r : g.getRelations())
			if (r.getType()[0].equals("ancestor") && g.getEdges(r.getId()).size() == 2)
				ancestors++;
		assertEquals(3, ancestors);

		// the scripted relation keeps only the projections its script accepts
		CGraph g2 = facts();
		// Without a1, both bob and alice lack an ancestor to c1; the script accepts only arg1 bob,
		// so one relation is added (ancestor(bob,c1)), alice keeps only a2, and the graph goes
		// from 7 vertices back to 8.
		g2.removeVertex("a1");
		Script older = new Script("s1", "older", null, "arg1.getIndividual().equals(\"bob\")");
		RuleApplyer scripted = new RuleApplyer(voc, g2, Collections.singletonMap("older", older), none, "new");
		assertEquals(1, scripted.apply(parentRule("S", "parent", true)));
		int ofAlice = 0;
		for (String r : g2.getAdjacents("alice"))
			ofAlice += g2.getRelation(r).getType()[0].equals("ancestor") ? 1 : 0;
		assertEquals(1, ofAlice);
		assertEquals(8, g2.getVertexCount());
	}

	@Test
	public void indexedGraphFindsIndividuals() {
		CGraph g = facts();
		IndexedGraph index = new IndexedGraph(vocabulary(), g);
		assertSame(g.getConcept("alice"), index.getConceptOfIndividual("alice"));
		Concept carl = concept(g, "carl", "Person", "carl");
		// The index is filled when it is built, so carl, added later, is only found after
		// refreshIndex.
		assertNull(index.getConceptOfIndividual("carl"));
		index.refreshIndex();
		assertSame(carl, index.getConceptOfIndividual("carl"));
	}
}
