/*
 * Runs the library end to end on the cogxml file named by the first argument. It builds the
 * vocabulary and knowledge base and prints each projection of the query "query" into the fact
 * graph "facts". It then applies the rule "ancestors", prints the count that apply returns, and
 * writes the knowledge base to target as cogxml and RDF/XML. The same facts graph goes to the
 * search and to the rule applier, so the projections printed are those found before the rule runs.
 */
import fr.prineno.graphik.cogui.core.io.CogxmlReader;
import fr.prineno.graphik.cogui.core.io.CogxmlWriter;
import fr.prineno.graphik.cogui.core.model.CGraph;
import fr.prineno.graphik.cogui.core.model.KnowledgeBase;
import fr.prineno.graphik.cogui.core.model.Rule;
import fr.prineno.graphik.cogui.core.model.Script;
import fr.prineno.graphik.cogui.core.model.Vocabulary;
import fr.prineno.graphik.cogui.core.solver.RuleApplyer;
import fr.prineno.graphik.cogui.core.solver.Search2;
import fr.prineno.graphik.cogui.rdf.ExportNaturalRDF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Uses the library as a caller would: reads a knowledge base, lists the projections of its query
 * into its facts, applies its rule, then writes the result as COGXML and as RDF/XML.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Document doc = CogxmlReader.read(new File(args[0]).toURI().toURL());
		// getElementsByTagName searches at any depth, so this takes the first support element in
		// document order.
		Element support = (Element) doc.getElementsByTagName("support").item(0);
		Vocabulary voc = CogxmlReader.buildVocabulary(support, true, "en");
		KnowledgeBase kb = CogxmlReader.buildKB(CogxmlReader.getRootElement(doc), voc, "en", true);
		CGraph facts = kb.getFactGraph("facts");

		Search2 search = new Search2(voc, facts);
		// Called once per projection; proj gives the fact concepts that the query concepts qx and
		// qy are mapped onto.
		search.addProjectionListener((solver, proj) -> System.out.println("projection: "
				+ name(voc, proj.getTarget("qx").getId(), facts) + " is a parent of "
				+ name(voc, proj.getTarget("qy").getId(), facts)));
		search.searchProjections(kb.getQueryGraphSet().get("query"));

		Rule rule = kb.getRule("ancestors");
		RuleApplyer applyer = new RuleApplyer(voc, facts, new HashMap<String, Script>(), new ArrayList<Script>(), "facts");
		System.out.println("rule '" + rule.getName() + "' applied " + applyer.apply(rule) + " time(s)");

		// Both writers below open files in target, so it is created first; mkdirs does nothing
		// when the folder already exists.
		new File("target").mkdirs();
		CogxmlWriter.write(new File("target/family-result.cogxml"), kb, "en");
		try (OutputStream out = new FileOutputStream("target/family-result.rdf")) {
			new ExportNaturalRDF(kb, "en").writeXml(out);
		}
		System.out.println("written: target/family-result.cogxml, target/family-result.rdf");
	}

	static String name(Vocabulary voc, String conceptId, CGraph graph) {
		return voc.getIndividualLabel(graph.getConcept(conceptId).getIndividual());
	}
}
