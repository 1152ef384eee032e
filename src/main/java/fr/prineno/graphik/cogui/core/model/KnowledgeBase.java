/*
 * Gathers what is read for one knowledge base around a vocabulary: namespace prefixes, two script
 * lists and one graph set per nature. addGraph files a graph by its nature and sends Rule objects
 * on to addRule, which keeps positive constraints apart from ordinary rules. The getters hand out
 * the live lists and sets, so callers that add to them change the knowledge base.
 */
package fr.prineno.graphik.cogui.core.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A vocabulary with its namespaces, scripts and graph sets, one set per graph nature.
 */
public class KnowledgeBase {

	protected Vocabulary vocabulary;

	/**
	 * Maps each prefix to its namespace name in insertion order; adding a known prefix replaces
	 * its name and keeps its place.
	 */
	protected LinkedHashMap<String, String> namespaces = new LinkedHashMap<String, String>();

	protected ArrayList<Script> scripts = new ArrayList<Script>();
	protected ArrayList<Script> rtScripts = new ArrayList<Script>();

	protected GraphSet factGraphSet = new GraphSet("fact");
	protected GraphSet queryGraphSet = new GraphSet("query");
	protected GraphSet prototypicGraphSet = new GraphSet("prototypic");
	protected GraphSet patternGraphSet = new GraphSet("pattern");
	protected GraphSet nConstraintGraphSet = new GraphSet("nconstraint");
	protected GraphSet individualGraphSet = new GraphSet("individual");
	protected GraphSet pConstraintGraphSet = new GraphSet("pconstraint");
	protected RuleSet ruleSet = new RuleSet("rule");

	public KnowledgeBase(Vocabulary vocabulary) {
		this.vocabulary = vocabulary;
	}

	public Vocabulary getVocabulary() {
		return vocabulary;
	}

	public void addNS(String prefix, String name) {
		namespaces.put(prefix, name);
	}

	public Iterator<String> iteratorNSPrefix() {
		return namespaces.keySet().iterator();
	}

	public String getNS(String prefix) {
		return namespaces.get(prefix);
	}

	public ArrayList<Script> getScripts() {
		// Live list: CogxmlReader appends the scripts it reads directly to it.
		return scripts;
	}

	public ArrayList<Script> getRTScripts() {
		return rtScripts;
	}

	/** The script of that set (null matches a script without set) and label, or null. */
	public Script searchScriptByLabel(String set, String label) {
		// Returns the first match in list order; null is compared as a value of its own, so set
		// "a" never matches a script that has no set.
		for (Script s : scripts)
			if (label.equals(s.getName()) && (set == null ? s.getSet() == null : set.equals(s.getSet())))
				return s;
		return null;
	}

	public GraphSet getFactGraphSet() {
		return factGraphSet;
	}

	public GraphSet getQueryGraphSet() {
		return queryGraphSet;
	}

	public GraphSet getPrototypicGraphSet() {
		return prototypicGraphSet;
	}

	public GraphSet getPatternGraphSet() {
		return patternGraphSet;
	}

	public GraphSet getNConstraintGraphSet() {
		return nConstraintGraphSet;
	}

	public GraphSet getIndividualGraphSet() {
		return individualGraphSet;
	}

	public GraphSet getPConstraintGraphSet() {
		return pConstraintGraphSet;
	}

	public RuleSet getRuleSet() {
		return ruleSet;
	}

	/** Files the graph in the set of its nature (a rule goes to addRule). */
	public void addGraph(CGraph g) {
		if (g instanceof Rule) {
			addRule((Rule) g);
			return;
		}
		// The fact set is the default: "fact", null and any nature not tested below, "pconstraint"
		// and "rule" included, file the graph as a fact.
		GraphSet gs = factGraphSet;
		String nature = g.getNature();
		if ("query".equals(nature))
			gs = queryGraphSet;
		else if ("prototypic".equals(nature))
			gs = prototypicGraphSet;
		else if ("pattern".equals(nature))
			gs = patternGraphSet;
		else if ("nconstraint".equals(nature))
			gs = nConstraintGraphSet;
		else if ("individual".equals(nature))
			gs = individualGraphSet;
		// A graph whose id is already in the chosen set replaces the earlier one.
		gs.graphs.put(g.getId(), g);
	}

	public CGraph getFactGraph(String id) {
		return factGraphSet.get(id);
	}

	public Rule getRule(String id) {
		return ruleSet.get(id);
	}

	/** A rule of nature "pconstraint" goes to the positive constraints. */
	public void addRule(Rule rule) {
		// Positive constraints are kept out of the rule set, so getRule does not return them.
		if ("pconstraint".equals(rule.getNature()))
			pConstraintGraphSet.graphs.put(rule.getId(), rule);
		else
			ruleSet.add(rule);
	}
}
