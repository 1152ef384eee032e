/*
 * Tests the vocabulary layer. Vocabulary is exercised with its translated concept, relation and
 * nesting types, individuals and their change events, modules and id renames. The undefined
 * vocabulary holds labels that are not yet bound to a type. Hierarchy is checked for reasoning,
 * transitive reduction and its tree view, and Translator as the map from ids to labels per
 * language. Renames are checked to reach the places that store an id: the hierarchy, labels,
 * signatures, banned type sets and dimensions.
 */
package fr.prineno.graphik.cogui.core.model;

import static org.junit.Assert.*;

import fr.prineno.graphik.cogui.core.util.Hierarchy;
import fr.prineno.graphik.cogui.core.util.Translator;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class VocabularyTest {

	@Test
	public void vocabularyTypesIndividualsModulesAndRenames() {
		Vocabulary voc = new Vocabulary("v", true);
		assertTrue(voc.addConceptType("Top", "Top", "the top", "en", 10, 20));
		assertTrue(voc.addConceptType("Top", "Sommet", null, "fr"));
		assertTrue(voc.addConceptType("Cat", "Cat", null, "en"));
		// The label Cat is already taken in English, so a second type with that label is refused.
		assertFalse(voc.addConceptType("Dog", "Cat", null, "en"));
		voc.getConceptTypeHierarchy().addEdge("Cat", "Top");
		// With a null language, the French label Sommet still resolves to Top.
		assertEquals("Top", voc.getConceptTypeId("Sommet", null));
		assertEquals("the top", voc.getConceptTypeDescription("Top", "en"));
		// A missing description reads back as an empty string, not null.
		assertEquals("", voc.getConceptTypeDescription("Top", "fr"));
		assertEquals(20, voc.getConceptTypePosition("Top").y);
		assertArrayEquals(new String[] { "en", "fr" }, voc.getConceptTypeTranslations("Top"));

		voc.addRelationType("eats", "eats", null, "en");
		voc.setConjunctiveSignature("eats", Arrays.asList(new String[] { "Cat", "Top" }, new String[] { "Top" }));
		assertArrayEquals(new String[] { "Cat", "Top" }, voc.getSignature("eats"));
		voc.addNestingType("n", "Description", null, "en");
		voc.addDimension("n", "mod");
		assertEquals("mod", voc.getDimension("n"));
		// Renaming a nesting type moves its dimension to the new id.
		voc.updateNestingTypeId("n", "n2");
		assertEquals("mod", voc.getDimension("n2"));

		final List<String> events = new ArrayList<String>();
		voc.addIndividualListener(new Vocabulary.IndividualListener() {
			public void individualChanged(Vocabulary v, String[] added, String[] removed, String[] renamed) {
				// Each event is coded as the counts of added, removed and renamed individuals, for
				// example 100 for one addition.
				events.add(added.length + "" + removed.length + renamed.length);
			}
		});
		assertTrue(voc.addIndividual("felix", "Felix", "Cat", "en"));
		// Refused because Felix is already felix's English label, and no event is fired for it, so
		// the list ends up with three events.
		assertFalse(voc.addIndividual("tom", "Felix", "Cat", "en"));
		assertTrue(voc.renameIndividual("felix", "Félix"));
		assertTrue(voc.removeIndividual("felix"));
		assertEquals(Arrays.asList("100", "001", "010"), events);

		// Module ids are numbered from 1 with a _mod prefix, and a label that already exists gets
		// null instead of a module.
		assertEquals("_mod1", voc.addModule("Animals", "en").getId());
		assertEquals("_mod2", voc.addModule("Plants", "en").getId());
		assertNull(voc.addModule("Animals", "en"));

		voc.getBannedTypes().addBannedType(Arrays.asList("Cat", "Dog"));
		// The rename of Cat must reach the hierarchy, the labels, the signature and the banned
		// sets, as checked below.
		voc.updateConceptTypeId("Cat", "Felin");
		assertTrue(voc.getConceptTypeHierarchy().isKindOf("Felin", "Top"));
		assertEquals("Cat", voc.getConceptTypeLabel("Felin", "en"));
		assertEquals("Felin", voc.getConjunctiveSignature("eats").get(0)[0]);
		assertTrue(voc.getBannedTypes().getBannedTypesIterator().next().contains("Felin"));
		voc.updateRelationTypeId("eats", "feeds");
		assertEquals(2, voc.getArity("feeds"));
		// The arity of an id that no longer exists is -1.
		assertEquals(-1, voc.getArity("eats"));
	}

	@Test
	public void undefinedVocabularyResolvesTypes() {
		Vocabulary voc = new Vocabulary("v", true);
		voc.addConceptType("Top", "Top", null, "en");
		voc.addConceptType("Top", "Sommet", null, "fr");
		voc.addRelationType("link", "link", null, "en");
		assertTrue(voc.addUndefinedConceptType("u1", "Sommet", "fr"));
		// A blank label is refused.
		assertFalse(voc.addUndefinedConceptType("u2", " ", "fr"));
		voc.addUndefinedConceptType("u3", "Nothing", "fr");
		voc.addUndefinedRelationType("ur", "link", "en");
		assertTrue(voc.undefinedConceptTypeIdExist("u1"));

		CGraph g = new CGraph("g", "g", null);
		Concept c = GraphTest.concept(g, "c", "u1", null);
		Concept d = GraphTest.concept(g, "d", "u3", null);
		Relation r = GraphTest.relation(g, "r", "ur", "c", "d");
		voc.resolveUndefTypes(g);
		assertArrayEquals(new String[] { "Top" }, c.getType());
		assertArrayEquals(new String[] { "u3" }, d.getType());
		assertArrayEquals(new String[] { "link" }, r.getType());

		assertTrue(voc.removeConceptType("Top"));
		assertFalse(voc.conceptTypeIdExist("Top"));
		// Removing a defined type moves its id into the undefined vocabulary.
		assertTrue(voc.undefinedConceptTypeIdExist("Top"));

		// without an undefined vocabulary, new hierarchies drop the labels of the types they lack
		Vocabulary plain = new Vocabulary("p", false);
		plain.addConceptType("Gone", "Gone", "gone type", "en");
		plain.addRelationType("lost", "lost", "lost type", "en");
		plain.updateConceptTypes(new Hierarchy("ct"), plain.getBannedTypes(), new HashMap<String, Point>());
		plain.updateRelationTypes(new Hierarchy("rt"), new HashMap<String, Point>());
		assertFalse(plain.conceptTypeIdExist("Gone"));
		assertEquals("", plain.getConceptTypeDescription("Gone", "en"));
		assertFalse(plain.relationTypeLabelExist("lost"));
	}

	@Test
	public void hierarchyReasoning() {
		Hierarchy h = new Hierarchy("ct");
		// new String("B") is a distinct instance from any literal, so the hierarchy must compare
		// type ids by equals for the later lookups of B to work.
		for (String t : new String[] { "A", new String("B"), "C", "D" })
			h.addVertex(t);
		h.addEdge("B", "A");
		h.addEdge("C", "B");
		h.addEdge("D", "A");
		// The edge C to A is transitive through B; it stays until removeTransitiveEdges.
		h.addEdge("C", "A");
		assertTrue(h.isKindOf("C", "A"));
		assertFalse(h.isKindOf("A", "C"));
		assertArrayEquals(new String[] { "A" }, h.getRoots());
		assertArrayEquals(new String[] { "C", "D" }, h.getLeaves());
		// normalize keeps the most specific types: A is above C and D and B is above C, so only C
		// and D remain.
		assertArrayEquals(new String[] { "C", "D" }, h.normalize(new String[] { "A", "C", "B", "D" }));
		// A set is redundant when one type is a kind of another, as C is of B.
		assertTrue(h.isRedundant(new String[] { "B", "C" }));
		assertFalse(h.isRedundant(new String[] { "C", "D" }));

		h.removeTransitiveEdges();
		// Only C to A is dropped, leaving three of the four edges.
		assertEquals(3, h.edgeSet().size());
		assertFalse(h.cycleDetected());

		// the tree view: A under the artificial root, then B and D under A
		Hierarchy.HNode root = h.getRoot();
		assertEquals(1, root.getChildCount());
		Hierarchy.HNode a = (Hierarchy.HNode) root.getChildAt(0);
		assertEquals("[B, D]", Arrays.asList(a.getChildAt(0).toString(), a.getChildAt(1).toString()).toString());
		assertEquals(0, a.getIndex(a.getChildAt(0)));

		h.doClosure();
		assertTrue(h.isKindOf("C", "A"));
		// After doClosure, isKindOf is reflexive.
		assertTrue(h.isKindOf("A", "A"));
		assertFalse(h.isKindOf("A", "B"));

		h.addEdge("A", "C");
		assertTrue(h.cycleDetected());
		// A to C closes a cycle through A, B and C, and D stays outside it.
		assertEquals(3, h.getCycleVertices().size());

		// a type below two kept types replaces both; an edge leaving a cycle is not transitive
		Hierarchy pets = new Hierarchy("p");
		for (String t : new String[] { "A", "B", "T" })
			pets.addVertex(t);
		pets.addEdge("T", "A");
		pets.addEdge("T", "B");
		assertArrayEquals(new String[] { "T" }, pets.normalize(new String[] { "A", "B", "T" }));
		Hierarchy cycle = new Hierarchy("c");
		for (String t : new String[] { "A", "B", "T" })
			cycle.addVertex(t);
		cycle.addEdge("A", "B");
		cycle.addEdge("B", "A");
		cycle.addEdge("B", "T");
		cycle.removeTransitiveEdges();
		assertEquals(3, cycle.edgeSet().size());
		// cycle members with edges to the same outside type keep each of them
		Hierarchy shared = new Hierarchy("s");
		for (String t : new String[] { "A", "B", "C", "X" })
			shared.addVertex(t);
		for (String[] e : new String[][] { { "A", "B" }, { "B", "C" }, { "C", "A" }, { "A", "X" }, { "B", "X" }, { "C", "X" } })
			shared.addEdge(e[0], e[1]);
		shared.removeTransitiveEdges();
		assertEquals(6, shared.edgeSet().size());
		// a transitive edge leaving a cycle is removed, and no rerouted edge is left in its place
		Hierarchy via = new Hierarchy("v");
		for (String t : new String[] { "A", "B", "X", "Y" })
			via.addVertex(t);
		for (String[] e : new String[][] { { "A", "B" }, { "B", "A" }, { "B", "Y" }, { "Y", "X" }, { "B", "X" } })
			via.addEdge(e[0], e[1]);
		via.removeTransitiveEdges();
		// Five edges go in and four stay: B to X goes, since B reaches X through Y.
		assertEquals(4, via.edgeSet().size());
	}

	@Test
	public void translatorModes() {
		// A default Translator refuses a label that another id already uses in the same language.
		Translator unique = new Translator();
		assertTrue(unique.addLabel("t1", "cat", "en"));
		assertFalse(unique.addLabel("t2", "cat", "en"));
		assertTrue(unique.addLabel("t2", "chat", "fr"));
		assertEquals("t1", unique.getId("cat", "en"));
		assertEquals("cat", unique.getDefaultLabel("t1"));

		Translator shared = new Translator(false);
		assertTrue(shared.addLabel("t1", "cat", "en"));
		assertTrue(shared.addLabel("t2", "cat", "en"));
		// With duplicate labels allowed, cat no longer identifies a single id, so the lookup gives
		// null.
		assertNull(shared.getId("cat", "en"));
		// unique already gives cat to t1 while shared gives it to t2 as well, so add returns
		// false.
		assertFalse(unique.add(shared));

		Translator other = new Translator();
		other.addLabel("t3", "dog", "en");
		other.addLabel("t4", "cat", "en");
		// t3 is added while t4's label cat is taken by t1, yet add still reports true and the ids
		// become t1, t2 and t3.
		assertTrue(unique.add(other));
		assertEquals("[t1, t2, t3]", unique.getIds().toString());

		Hierarchy h = new Hierarchy("ct");
		h.addVertex("t1");
		// clean keeps only the ids present in the hierarchy and returns the others, with their
		// labels, in a new Translator.
		Translator removed = unique.clean(h);
		assertEquals("[t1]", unique.getIds().toString());
		assertEquals("[t2, t3]", removed.getIds().toString());
		assertEquals("chat", removed.getLabel("t2", "fr"));
	}
}
