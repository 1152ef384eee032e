/*
 * Turns a cogxml DOM tree into model objects in two steps. buildVocabulary reads the support: the
 * types of each kind with their labels, signatures and hierarchy edges, then markers, banned type
 * sets and modules. buildKB receives that vocabulary and reads namespaces, scripts, the optional
 * localeTypes and every top-level graph and rule. It then moves each graph named by a nesting
 * element into its concept, lifts coreference classes to the top graph and files the remaining
 * graphs in the knowledge base. Every element lookup goes through children, which follows direct
 * children only.
 */
package fr.prineno.graphik.cogui.core.io;

import fr.prineno.graphik.cogui.core.model.CGraph;
import fr.prineno.graphik.cogui.core.model.Concept;
import fr.prineno.graphik.cogui.core.model.KnowledgeBase;
import fr.prineno.graphik.cogui.core.model.Relation;
import fr.prineno.graphik.cogui.core.model.Rule;
import fr.prineno.graphik.cogui.core.model.Script;
import fr.prineno.graphik.cogui.core.model.Vocabulary;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the cogxml format written by CogxmlWriter back into vocabularies, knowledge bases and
 * rules, through a DOM tree.
 */
public class CogxmlReader {

	public static Document read(URL url) throws Exception {
		// try-with-resources closes the stream whether parse succeeds or throws.
		try (InputStream in = url.openStream()) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
	}

	public static Element getRootElement(Document doc) {
		return doc.getDocumentElement();
	}

	/**
	 * Reads a support element, or a localeTypes one, which has the same form. A type with no
	 * translation takes its label in lang. With acceptUndefinedTypes the vocabulary gets an
	 * (empty) vocabulary of undefined types.
	 */
	public static Vocabulary buildVocabulary(Element support, boolean acceptUndefinedTypes, String lang) {
		Vocabulary voc = new Vocabulary(support.getAttribute("name"), acceptUndefinedTypes);
		// Concept types come first: the hierarchy must be known to normalize signatures.
		String[] tags = { "conceptTypes", "ctype", "relationTypes", "rtype", "nestingTypes", "ntype" };
		// For kind k the group tag is tags[2k-2] and the item tag tags[2k-1]; for example k = 2
		// reads relationTypes and rtype, so the table must follow the order of the kind constants.
		for (int kind = Vocabulary.CONCEPT_TYPE; kind <= Vocabulary.NESTING_TYPE; kind++) {
			String group = tags[2 * kind - 2];
			for (Element t : children(support, group, tags[2 * kind - 1])) {
				String id = t.getAttribute("id");
				int x = coord(t, "x"), y = coord(t, "y");
				List<Element> translations = children(t, "translation");
				// Without translation children the label attribute is filed once under lang; with
				// them there is one entry per translation in its own language, and the element's
				// own label is not used.
				if (translations.isEmpty())
					addType(voc, kind, id, t.getAttribute("label"), null, lang, x, y);
				for (Element tr : translations)
					addType(voc, kind, id, tr.getAttribute("label"), tr.getAttribute("descr"),
							tr.getAttribute("lang"), x, y);
				// One argument per whitespace-separated token, with conjoined types split on ';':
				// "A;B C" becomes two arguments, [A, B] and [C]. trim stops leading blanks from
				// producing an empty first token.
				String signature = t.getAttribute("idSignature").trim();
				if (signature.length() > 0) {
					List<String[]> args = new ArrayList<String[]>();
					for (String arg : signature.split("\\s+"))
						args.add(arg.split(";"));
					voc.setConjunctiveSignature(id, args);
				}
				if (t.hasAttribute("module"))
					voc.addDimension(id, t.getAttribute("module"));
			}
			// Order edges of a kind are read only after every type of that kind has been added.
			for (Element o : children(support, group, "order"))
				voc.getHierarchy(kind).addEdge(o.getAttribute("id1"), o.getAttribute("id2"));
		}
		// Markers come after all types; a marker without idType is added with a null type.
		for (Element m : children(support, "conformity", "marker"))
			voc.addIndividual(m.getAttribute("id"), m.getAttribute("label"), attr(m, "idType"), lang);
		// Each bannedType element becomes one set made of the ids of its type children.
		for (Element bt : children(support, "bannedTypes", "bannedType")) {
			List<String> types = new ArrayList<String>();
			for (Element t : children(bt, "type"))
				types.add(t.getAttribute("id"));
			voc.getBannedTypes().addBannedType(types);
		}
		for (Element m : children(support, "modules", "module"))
			voc.addModule(m.getAttribute("id"), m.getAttribute("label"), "def",
					ids(children(m, "conceptTypes", "ctype")), ids(children(m, "relationTypes", "rtype")),
					ids(children(m, "nestingTypes", "ntype")));
		return voc;
	}

	/**
	 * Reads everything but the support, which is given as vocabulary. With readLocaleTypes the
	 * localeTypes element becomes the vocabulary's undefined vocabulary.
	 */
	public static KnowledgeBase buildKB(Element root, Vocabulary vocabulary, String lang, boolean readLocaleTypes) {
		KnowledgeBase kb = new KnowledgeBase(vocabulary);
		for (Element ns : children(root, "namespace"))
			kb.addNS(ns.getAttribute("prefix"), ns.getAttribute("name"));
		// A script's set is null when the attribute is absent; its text is the element's whole
		// text content.
		for (Element s : children(root, "scripts", "script"))
			kb.getScripts().add(new Script(s.getAttribute("id"), s.getAttribute("name"), attr(s, "set"),
					s.getTextContent()));
		for (Element s : children(root, "computedRelationTypes", "script"))
			kb.getRTScripts().add(new Script(s.getAttribute("id"), s.getAttribute("name"), null,
					s.getTextContent()));
		if (readLocaleTypes)
			for (Element locale : children(root, "localeTypes"))
				vocabulary.setUndefined(buildVocabulary(locale, false, lang));

		// A nested graph is a graph element of its own, named by a nesting element of its
		// parent's concept: all are read first, then nested graphs move into their concepts.
		Map<Element, Concept> nestings = new LinkedHashMap<Element, Concept>();
		// Keyed by graph id in document order; a later graph with the same id replaces the earlier
		// one.
		Map<String, CGraph> graphs = new LinkedHashMap<String, CGraph>();
		// Only direct graph and rule children of the root are read; other nodes, text included,
		// are skipped.
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			CGraph g = null;
			if ("graph".equals(n.getNodeName()))
				g = readGraph((Element) n, nestings);
			else if ("rule".equals(n.getNodeName()))
				g = readRule((Element) n, nestings);
			if (g != null)
				graphs.put(g.getId(), g);
		}
		for (Map.Entry<Element, Concept> nesting : nestings.entrySet()) {
			// remove takes the nested graph out of the top-level map so it is not filed as a graph
			// of its own; a nestGraph naming no graph left in the map is ignored.
			CGraph ng = graphs.remove(nesting.getKey().getAttribute("nestGraph"));
			if (ng != null) {
				// The nested graph's type comes from the nesting element, through its idType or
				// its type children.
				ng.setType(types(nesting.getKey()));
				nesting.getValue().addNestedGraph(ng);
			}
		}
		// Coreference classes of nested concepts belong to the top graph.
		for (CGraph g : graphs.values()) {
			// The walk starts with g itself, so its own classes are copied onto themselves and
			// only nested graphs add entries.
			for (Iterator<CGraph> it = g.iteratorDeepFirstGraphs(); it.hasNext();)
				copyCorefs(it.next(), g);
			kb.addGraph(g);
		}
		return kb;
	}

	public static Rule readRule(Element rule, Vocabulary vocabulary) {
		// A fresh nesting map is used here, so nesting elements met in this rule are collected but
		// not attached to any concept.
		return readRule(rule, new HashMap<Element, Concept>());
	}

	private static Rule readRule(Element e, Map<Element, Concept> nestings) {
		// The hypt and conc elements must each hold a graph element; get(0) throws
		// IndexOutOfBoundsException otherwise, and only the first graph is read.
		CGraph hypt = readGraph(children(e, "hypt", "graph").get(0), nestings);
		CGraph conc = readGraph(children(e, "conc", "graph").get(0), nestings);
		// A hypothesis without a nature attribute is marked "rule"; the rule's name and set are
		// then taken from it.
		if (hypt.getNature() == null)
			hypt.setNature("rule");
		Rule rule = Rule.createRule(e.getAttribute("id"), hypt.getName(), hypt, conc);
		rule.setSet(hypt.getSet());
		// Coreference classes of hypothesis and conclusion concepts are gathered on the rule
		// itself, keyed by concept id.
		copyCorefs(hypt, rule);
		copyCorefs(conc, rule);
		for (Element couple : children(e, "conPts", "couple"))
			rule.addCouple(couple.getAttribute("idC1"), couple.getAttribute("idC2"));
		return rule;
	}

	/** The nesting elements met are put in nestings with their concept. */
	private static CGraph readGraph(Element e, Map<Element, Concept> nestings) {
		CGraph g = new CGraph(e.getAttribute("id"), attr(e, "label"), attr(e, "set"), attr(e, "nature"));
		g.setPointer(attr(e, "pointer"));
		// A pattern attribute wins over pointerType when both are present.
		g.setPointerType(attr(e, e.hasAttribute("pattern") ? "pattern" : "pointerType"));
		g.setPointerMarker(attr(e, "pointerMarker"));
		g.setScript(attr(e, "script"));
		// Only the exact value "true" turns scripts on; an absent attribute or another spelling
		// gives false.
		g.setScriptON("true".equals(e.getAttribute("scriptON")));
		for (Element ce : children(e, "concept")) {
			Concept c = new Concept(ce.getAttribute("id"));
			c.setType(types(ce));
			// idDatatype is tested first: with it the concept is a literal and idMarker is not
			// read; with several value children the last one is kept.
			if (ce.hasAttribute("idDatatype")) { // a literal
				c.setDataType(ce.getAttribute("idDatatype"));
				for (Element v : children(ce, "value"))
					c.setValue(v.getTextContent());
			} else if ("individual".equals(ce.getAttribute("referent"))) {
				// A concept gets an individual only with referent="individual"; otherwise it stays
				// generic.
				c.setIndividual(ce.getAttribute("idMarker"));
			}
			if (ce.hasAttribute("coreferenceClass"))
				g.getCoreferences().setCorefClass(c.getId(), ce.getAttribute("coreferenceClass"));
			c.setPosition(coord(ce, "x"), coord(ce, "y"));
			// Each nesting child is recorded against this concept so buildKB can resolve it once
			// all graphs exist.
			for (Element ne : children(ce, "nesting"))
				nestings.put(ne, c);
			g.addVertex(c);
		}
		for (Element re : children(e, "relation")) {
			Relation r = new Relation(re.getAttribute("id"));
			r.setType(types(re));
			r.setPosition(coord(re, "x"), coord(re, "y"));
			r.enableScript("true".equals(re.getAttribute("scripted")));
			g.addVertex(r);
		}
		for (Element edge : children(e, "edge"))
			g.addEdge(edge.getAttribute("cid"), edge.getAttribute("rid"), Integer.parseInt(edge.getAttribute("label")));
		return g;
	}

	private static void addType(Vocabulary voc, int kind, String id, String label, String descr, String lang,
			int x, int y) {
		if (kind == Vocabulary.CONCEPT_TYPE)
			voc.addConceptType(id, label, descr, lang, x, y);
		else if (kind == Vocabulary.RELATION_TYPE)
			voc.addRelationType(id, label, descr, lang, x, y);
		else
			voc.addNestingType(id, label, descr, lang, x, y);
	}

	private static void copyCorefs(CGraph from, CGraph to) {
		for (Concept c : from.getConcepts()) {
			String corefClass = from.getCoreferences().getCorefClass(c.getId());
			// Concepts without a class are skipped; an existing entry for the same concept id in
			// the target is replaced.
			if (corefClass != null)
				to.getCoreferences().setCorefClass(c.getId(), corefClass);
		}
	}

	/** One type in idType, otherwise (none or several) type children. */
	private static String[] types(Element e) {
		return e.hasAttribute("idType") ? new String[] { e.getAttribute("idType") } : ids(children(e, "type"));
	}

	private static String[] ids(List<Element> elems) {
		String[] ids = new String[elems.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = elems.get(i).getAttribute("id");
		return ids;
	}

	private static String attr(Element e, String name) {
		// Returns null when absent, so callers can tell a missing attribute from a present one.
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/** -1 (no position) when absent; "12.0" is taken as 12. */
	private static int coord(Element e, String name) {
		// Double parsing accepts "12.7" and the cast truncates toward zero, giving 12; a
		// non-number throws NumberFormatException.
		return e.hasAttribute(name) ? (int) Double.parseDouble(e.getAttribute(name)) : -1;
	}

	/** The child elements reached by following the tag names, one level each. */
	private static List<Element> children(Element e, String... path) {
		List<Element> found = new ArrayList<Element>();
		// Starting from e, each tag replaces the current level with the matching direct children
		// of all its elements, so children(support, "conformity", "marker") collects markers under
		// every conformity child; with no tags, e alone is returned.
		found.add(e);
		for (String tag : path) {
			List<Element> next = new ArrayList<Element>();
			for (Element f : found)
				for (Node n = f.getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Element && tag.equals(n.getNodeName()))
						next.add((Element) n);
			found = next;
		}
		return found;
	}
}
