/*
 * Checks SolverCogitant against a small support: Student under Person under Top, a likes relation
 * type, and Bob as the only declared individual. setUp connects a solver and commits the
 * vocabulary before each test; graph() turns compact item strings into graphs and rule() pairs two
 * such graphs with frontier couples. The tests cover projections, redundancy, sums with individual
 * graphs and normalization, rule closure before querying, constraint violations, and rules applied
 * one step at a time.
 */
package fr.prineno.graphik.cogui.core.solver;

import static org.junit.Assert.*;

import fr.prineno.graphik.cogui.core.model.CGraph;
import fr.prineno.graphik.cogui.core.model.Concept;
import fr.prineno.graphik.cogui.core.model.Projection;
import fr.prineno.graphik.cogui.core.model.Relation;
import fr.prineno.graphik.cogui.core.model.Rule;
import fr.prineno.graphik.cogui.core.model.Vocabulary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

public class SolverCogitantTest {

	private Vocabulary voc;
	private SolverCogitant solver;

	@Before
	public void setUp() throws Exception {
		voc = new Vocabulary("v", true);
		for (String t : new String[] { "Top", "Person", "Student" })
			voc.addConceptType(t, t, "", "en");
		voc.getConceptTypeHierarchy().addEdge("Person", "Top");
		voc.getConceptTypeHierarchy().addEdge("Student", "Person");
		voc.addRelationType("likes", "likes", "", "en");
		// The tests still mark concepts with Alice and expect matches on that marker, so an
		// individual absent from the committed vocabulary must be accepted.
		voc.addIndividual("Bob", "Bob", "Person", "en"); // Alice is left out of the vocabulary
		solver = connected(false);
	}

	/**
	 * connect() must succeed before the vocabulary is committed; only the constraint test asks for
	 * the useFile variant.
	 */
	private SolverCogitant connected(boolean useFile) throws Exception {
		SolverCogitant s = new SolverCogitant(useFile);
		assertTrue(s.connect());
		s.commitVocabulary(voc);
		return s;
	}

	/** Items "id:Type[:Individual]" for concepts, "id:likes:from:to" for relations. */
	private static CGraph graph(String id, String nature, String... items) {
		// Every call lists its concepts before the relations that use them, since relation items
		// add edges to concept ids already in the graph.
		CGraph g = new CGraph(id, id, "set", nature);
		for (String item : items) {
			String[] f = item.split(":");
			// A second field equal to likes always makes a relation: "r1:likes:b:a" gives r1 with
			// b at position 1 and a at position 2.
			if (f[1].equals("likes")) {
				Relation r = new Relation(f[0]);
				r.setType("likes");
				g.addVertex(r);
				g.addEdge(f[2], f[0], 1);
				g.addEdge(f[3], f[0], 2);
			} else {
				Concept c = new Concept(f[0]);
				c.setType(f[1]);
				if (f.length > 2)
					c.setIndividual(f[2]);
				g.addVertex(c);
			}
		}
		return g;
	}

	private static Rule rule(String id, CGraph hypothesis, CGraph conclusion, String... couples) {
		Rule r = Rule.createRule(id, id, hypothesis, conclusion);
		for (String couple : couples)
			r.addCouple(couple.split(":")[0], couple.split(":")[1]);
		return r;
	}

	/** x likes y gives y likes x. */
	private static Rule symmetry() {
		// The conclusion relation k runs from y2 to x2, the reverse of h, and the couples bind x2
		// and y2 to the images of x and y.
		return rule("sym", graph("h", "fact", "x:Person", "y:Person", "h:likes:x:y"),
				graph("c", "fact", "x2:Person", "y2:Person", "k:likes:y2:x2"), "x:x2", "y:y2");
	}

	private static <T> ArrayList<T> list(T... items) {
		return new ArrayList<T>(Arrays.asList(items));
	}

	private static Set<String> set(String... items) {
		return new HashSet<String>(Arrays.asList(items));
	}

	@Test
	public void projectionsFollowTypeOrderAndIndividuals() throws Exception {
		CGraph fact = graph("f", "fact", "b:Student:Bob", "a:Person:Alice", "r1:likes:b:a", "r2:likes:a:b");
		CGraph query = graph("q", "query", "x:Person", "y:Person:Alice", "s:likes:x:y");
		solver.commitGraph(fact);

		// Only r1 ends at the Alice concept a in position 2, with b (a Student, hence a Person) as
		// its first end; r2 runs from a to b, and b is not Alice, so there is one projection.
		List<Projection> projections = solver.getProjections(query, fact);
		assertEquals(1, projections.size());
		assertEquals("b", projections.get(0).getTarget("x").getId());
		assertEquals("r1", projections.get(0).getTarget("s").getId());
		// nbProjection takes only the query, so it works on the fact graph committed above.
		assertEquals(1, solver.nbProjection(query, false));
		assertTrue(solver.hasProjection(query, fact));
		// The fact carries Bob and a second relation that the query lacks, so it does not project
		// into the query.
		assertFalse(solver.hasProjection(fact, query));
	}

	@Test
	public void redundantPartIsFoundAndRemoved() throws Exception {
		// Generic x and r2 map onto b and r1 while a maps to itself, so g projects into itself
		// without them; that makes them the redundant part.
		CGraph g = graph("g", "fact", "b:Person:Bob", "a:Person:Alice", "r1:likes:b:a", "x:Person", "r2:likes:x:a");
		assertFalse(solver.isIrredundant(g));
		assertTrue(solver.isIrredundant(graph("f", "fact", "b:Person:Bob", "a:Person:Alice", "r1:likes:b:a")));
		assertEquals(set("x", "r2"), solver.computeRedundancies(g));
	}

	@Test
	public void sumWithIndividualGraphsIsNormalized() throws Exception {
		CGraph f1 = graph("f1", "fact", "b1:Student:Bob");
		CGraph f2 = graph("f2", "fact", "b2:Person:Bob", "a2:Person:Alice", "r2:likes:b2:a2");
		CGraph alice = graph("ia", "individual", "a3:Person:Alice", "y3:Person", "r3:likes:a3:y3");
		alice.setPointer("a3");
		alice.setPointerMarker("Alice");
		TreeSet<String> merged = new TreeSet<String>();

		// Normalization merges b2 into b1 and the added Alice graph's a3 into a2, leaving b1, a2
		// and y3 as concepts and r2, r3 as relations; merged holds the ids that survived a merge.
		CGraph sum = solver.sumGraphs(voc, list(f1, f2), list(alice), true, merged);
		assertEquals(set("b1", "a2"), merged);
		assertEquals(3, sum.getConcepts().size());
		assertEquals(2, sum.getRelations().size());
		// b1 keeps Student because Person, brought by b2, is more general.
		assertArrayEquals(new String[] { "Student" }, sum.getConcept("b1").getType());
		assertEquals(set("r2"), sum.getAdjacents("b1"));
		assertEquals(set("r2", "r3"), sum.getAdjacents("a2"));
	}

	/**
	 * The timeout stops the test should a rule run never end.
	 */
	@Test(timeout = 10000)
	public void rulesThenQueryOnTheSumOrOnEachGraph() throws Exception {
		CGraph f1 = graph("f1", "fact", "b:Person:Bob", "a:Person:Alice", "r:likes:b:a");
		CGraph f2 = graph("f2", "fact", "a2:Student:Alice");
		CGraph studentLikesBob = graph("q1", "query", "s:Student", "p:Person:Bob", "l:likes:s:p");
		CGraph aliceLikesBob = graph("q2", "query", "s:Person:Alice", "p:Person:Bob", "l:likes:s:p");
		ArrayList<Rule> rules = list(symmetry());

		// only the normalized sum knows Alice is a student
		assertEquals(1, solver.applyRulesAndQuery(voc, studentLikesBob, list(f1, f2), rules, true).size());
		// Treated one by one, f1's Alice is only a Person and f2 has no likes relation, so no
		// student likes Bob.
		assertEquals(0, solver.applyRulesAndQuery(voc, studentLikesBob, list(f1, f2), rules, false).size());
		// Symmetry on f1 alone gives Alice likes Bob, so this query needs no sum.
		assertEquals(1, solver.applyRulesAndQuery(voc, aliceLikesBob, list(f1, f2), rules, false).size());

		// the generic student becomes Bob, so the rule stops being useful and the run ends
		Rule isBob = rule("isBob", graph("h", "fact", "x:Student", "y:Person", "h:likes:x:y"),
				graph("c", "fact", "x2:Person:Bob"), "x:x2");
		CGraph fact = graph("f", "fact", "s:Student", "a:Person", "r:likes:s:a", "d:Person");
		List<Projection> found = solver.applyRulesAndQuery(voc, graph("q", "query", "b:Person:Bob", "p:Person",
				"l:likes:b:p"), list(fact), list(isBob), true);
		// After s becomes Bob, Bob likes a already holds, so isBob adds nothing more and the query
		// finds s as Bob.
		assertEquals(1, found.size());
		Concept bob = (Concept) found.get(0).getTarget("b");
		assertEquals("Bob", bob.getIndividual());
		// s keeps Student because the conclusion's Person type is more general.
		assertArrayEquals(new String[] { "Student" }, bob.getType());
	}

	@Test
	public void constraintIsCommittedAndItsViolationsFound() throws Exception {
		// This test alone uses a solver built with useFile true.
		SolverCogitant s = connected(true);
		CGraph constraint = graph("c", "nconstraint", "x:Person:Bob", "y:Person", "l:likes:x:y");
		s.commitConstraint(constraint);

		List<Projection> violations = s.getConstraintViolation(constraint,
				graph("f", "fact", "b:Person:Bob", "a:Student:Alice", "r:likes:b:a"));
		assertEquals(1, violations.size());
		// Alice is a Student, hence a Person, so the one violation maps y to a.
		assertEquals("a", violations.get(0).getTarget("y").getId());
	}

	@Test
	public void rulesAreAppliedStepByStep() throws Exception {
		// Bob likes a new Student Alice, which normalization merges into a
		Rule toAlice = rule("toAlice", graph("h", "fact", "x:Person:Bob"),
				graph("c", "fact", "x2:Person", "n:Student:Alice", "k:likes:x2:n"), "x:x2");
		ArrayList<Rule> rules = list(toAlice, symmetry());
		CGraph f = graph("f", "fact", "b:Person:Bob", "a:Person:Alice");
		IRuleApplyer applyer = solver.getRuleApplyer(voc, f, "saturated", rules);
		CGraph g = applyer.getGraph();

		// toAlice adds n and k; normalization merges n into a, so the conclusion reports a and k
		// and the graph keeps two concepts.
		assertTrue(applyer.apply());
		assertEquals("toAlice", applyer.getAppliedRuleId());
		assertSame(toAlice, applyer.getCurrentRule());
		assertEquals(1, applyer.getCurrentLevel());
		assertEquals(set("b"), applyer.getHypothesis());
		Set<String> conclusion = applyer.getConclusion();
		assertEquals(2, conclusion.size());
		assertTrue(conclusion.contains("a"));
		for (String id : conclusion)
			assertTrue(id, g.getConcept(id) != null || g.getRelation(id) != null);
		assertEquals(2, g.getConcepts().size());

		// Symmetry matches x, y and h (three ids) and adds one reverse likes relation.
		assertTrue(applyer.apply());
		assertEquals("sym", applyer.getAppliedRuleId());
		assertEquals(1, applyer.getCurrentLevel());
		assertEquals(3, applyer.getHypothesis().size());
		assertEquals(1, applyer.getConclusion().size());

		// With nothing left to apply, apply() returns false and the level moves on to 2; a ends
		// two likes relations, one in each direction.
		assertFalse(applyer.apply());
		assertEquals(2, applyer.getCurrentLevel());
		assertEquals(2, g.getConcepts().size());
		assertEquals(2, g.getRelations().size());
		assertEquals(2, g.getAdjacents("a").size());

		// a later run on the stored graph does not reach the finished applier's graph
		Rule likesStudent = rule("likesStudent", graph("h", "fact", "x:Person:Alice"),
				graph("c", "fact", "x2:Person", "n:Student", "k:likes:x2:n"), "x:x2");
		// f has Alice, so this rule would add a relation if it ran on g; g still holding two
		// relations shows the run and the applier do not share that graph.
		solver.applyRulesAndQuery(voc, graph("q", "query", "x:Person"), list(f), list(likesStudent), false);
		assertEquals(2, g.getRelations().size());
	}
}
