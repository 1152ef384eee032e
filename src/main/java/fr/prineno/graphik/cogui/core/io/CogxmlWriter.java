/*
 * Serializes a knowledge base, or parts of it such as a vocabulary, a graph set, a single graph or
 * a rule, into the cogxml XML format. It builds a DOM tree and sends it through a JAXP identity
 * transform. Every public write method follows the same path: create an empty Document, add a
 * cogxml root, append elements made by createSupportElement, createGraphElement or
 * createRuleElement, then call writeDocument, which serializes with indentation and closes the
 * stream. The element builders are static and share no state; they only need the target Document
 * so that new nodes belong to it. Where the for_cogitant flag is set, the vocabulary is written
 * with ids in place of labels, and positions, translations and modules are dropped.
 */
package fr.prineno.graphik.cogui.core.io;

import fr.prineno.graphik.cogui.core.model.BannedTypes;
import fr.prineno.graphik.cogui.core.model.CGraph;
import fr.prineno.graphik.cogui.core.model.CREdge;
import fr.prineno.graphik.cogui.core.model.CgObject;
import fr.prineno.graphik.cogui.core.model.Concept;
import fr.prineno.graphik.cogui.core.model.GraphSet;
import fr.prineno.graphik.cogui.core.model.IEdge;
import fr.prineno.graphik.cogui.core.model.KnowledgeBase;
import fr.prineno.graphik.cogui.core.model.Module;
import fr.prineno.graphik.cogui.core.model.Relation;
import fr.prineno.graphik.cogui.core.model.Rule;
import fr.prineno.graphik.cogui.core.model.RuleSet;
import fr.prineno.graphik.cogui.core.model.Script;
import fr.prineno.graphik.cogui.core.model.Vocabulary;
import fr.prineno.graphik.cogui.core.util.IDBuilder;

import java.awt.Point;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds only static methods, so no instance state is kept between calls and each call builds its
 * own Document.
 */
public class CogxmlWriter {

	/**
	 * Returns an empty DOM document from the default JAXP builder factory, or null when the
	 * factory cannot create a builder with its configuration.
	 */
	public static Document createDomDocument() {
		try {
			// Create the empty document
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.newDocument();

		} catch (ParserConfigurationException e) {
			return null;
		}
	}

	/**
	 * Creates the element in the parent's own document, appends it as the parent's last child and
	 * returns it, so calls can be chained: addElement(addElement(voc, "conceptTypes"), "ctype")
	 * builds a conceptTypes element holding one ctype. The parent must already belong to a
	 * document.
	 */
	public static Element addElement(Element parent, String tagName) {
		Element elem = parent.getOwnerDocument().createElement(tagName);
		parent.appendChild(elem);
		return elem;
	}

	/**
	 * Serializes as UTF-8 with indentation requested; the stream is closed afterwards.
	 */
	public static void writeDocument(Document doc, OutputStream out) throws Exception {
		writeDocument(doc, out, "UTF-8", true);
	}
	
	/**
	 * Uses the same defaults for a character writer. The writer itself decides the byte encoding,
	 * so the UTF-8 here only names the encoding in the XML declaration.
	 */
	public static void writeDocument(Document doc, Writer writer) throws Exception {
		writeDocument(doc, writer, "UTF-8", true);
	}

	/**
	 * Runs an identity transform, which is a Transformer made without a stylesheet, from the DOM
	 * to the writer. The encoding goes into the output properties only, so it must match the
	 * writer's charset for the declared and actual encodings to agree. Indentation is always set
	 * to yes. The writer is closed once transform returns, so callers cannot write more to it
	 * afterwards.
	 */
	public static void writeDocument(Document doc, Writer writer, String encoding, boolean pretty)
			throws Exception {

		// Use a Transformer for output
		DOMSource domSource = new DOMSource(doc);
		StreamResult result = new StreamResult(writer);

		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();

		// Starts from the transformer's current output properties and overrides only the encoding
		// and indent, keeping its other defaults.
		Properties p = transformer.getOutputProperties();
		p.setProperty(OutputKeys.ENCODING, encoding);
		p.setProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperties(p);

		transformer.transform(domSource, result);

		writer.close();
	}

	/**
	 * In this byte stream variant the stream is wrapped in a writer of the requested encoding, so
	 * the bytes produced and the encoding named in the XML declaration are the same. An unknown
	 * encoding name makes the OutputStreamWriter constructor throw before anything is written.
	 */
	public static void writeDocument(Document doc, OutputStream out, String encoding, boolean pretty)
			throws Exception {

		// Use a Transformer for output
		DOMSource domSource = new DOMSource(doc);

		// Buffering batches the many small writes the transformer makes; closing bout flushes it
		// and closes out as well.
		BufferedWriter bout = new BufferedWriter(new OutputStreamWriter(out, encoding));

		StreamResult result = new StreamResult(bout);

		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();

		Properties p = transformer.getOutputProperties();
		p.setProperty(OutputKeys.ENCODING, encoding);
		p.setProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperties(p);

		transformer.transform(domSource, result);

		bout.close();
	}

	/**
	 * Writes a whole knowledge base to a file in a fixed section order: namespace declarations,
	 * user scripts, the support, computed relation type scripts, then the locale types and fact
	 * graphs. After these come the query, prototypic, pattern, NConstraint and individual graph
	 * sets, then the rules and finally the PConstraint graphs. FileOutputStream creates or
	 * truncates the file.
	 */
	public static void write(File file, KnowledgeBase kb, String privileged_language) throws Exception {
		Document newdoc = createDomDocument();
		Element root = newdoc.createElement("cogxml");
		newdoc.appendChild(root);

		// Each registered prefix becomes one namespace element, with its namespace name looked up
		// by that prefix.
		Iterator<String> itNS = kb.iteratorNSPrefix();
		while (itNS.hasNext()) {
			String prefix = itNS.next();
			Element nsElement = addElement(root, "namespace");
			nsElement.setAttribute("prefix", prefix);
			nsElement.setAttribute("name", kb.getNS(prefix));
		}

		// The scripts wrapper is added only when there is at least one script; the set attribute
		// is omitted for a script whose set is null.
		if (kb.getScripts().size() > 0) {
			Element scriptRoot = addElement(root, "scripts");
			for (Script script : kb.getScripts()) {
				Element scriptElem = addElement(scriptRoot, "script");
				scriptElem.setAttribute("id", script.getId());
				scriptElem.setAttribute("name", script.getName());
				String set = script.getSet();
				if (set != null)
					scriptElem.setAttribute("set", set);
				scriptElem.setTextContent(script.getText());
			}
		}

		// The support is written from the full vocabulary with positions saved, and labels are
		// chosen in privileged_language.
		Element voc = createSupportElement(newdoc, kb.getVocabulary(), privileged_language);
		root.appendChild(voc);

		// Computed relation type scripts use the same element layout as user scripts but are never
		// given a set attribute.
		if (kb.getRTScripts().size() > 0) {
			Element scriptRoot = addElement(root, "computedRelationTypes");
			for (Script script : kb.getRTScripts()) {
				Element scriptElem = addElement(scriptRoot, "script");
				scriptElem.setAttribute("id", script.getId());
				scriptElem.setAttribute("name", script.getName());
				scriptElem.setTextContent(script.getText());
			}
		}

		// The locale types block and the fact graphs are written only when a fact graph set
		// exists. Locale types also need getUndefined() to return a vocabulary; otherwise
		// createLocaleTypesElement returns null and nothing is appended.
		if (kb.getFactGraphSet() != null) {
			Element undefTypeElem = createLocaleTypesElement(newdoc, kb.getVocabulary().getUndefined(),
					privileged_language);
			if (undefTypeElem != null) {
				root.appendChild(undefTypeElem);
			}

			createGraphSetElements(newdoc, root, kb.getFactGraphSet(), false, true);
		}

		// The other graph sets may be null; createGraphSetElements then writes nothing for them.
		createGraphSetElements(newdoc, root, kb.getQueryGraphSet(), false, true);

		createGraphSetElements(newdoc, root, kb.getPrototypicGraphSet(), false, true);

		createGraphSetElements(newdoc, root, kb.getPatternGraphSet(), false, true);

		createGraphSetElements(newdoc, root, kb.getNConstraintGraphSet(), false, true);

		createGraphSetElements(newdoc, root, kb.getIndividualGraphSet(), false, true);

		// Rule sets hold Rule objects, and the cast throws ClassCastException for any other
		// CGraph. Each rule yields one rule element for itself and one graph element per nested
		// graph. The rule is passed as root so that coreference classes are looked up in it.
		for (CGraph g : kb.getRuleSet().values()) {
			Rule rule = (Rule) g;
			Iterator<CGraph> itg = rule.iteratorDeepFirstGraphs();
			while (itg.hasNext()) {

				CGraph graph = itg.next();

				if (graph == rule) {
					// root graph is rule
					Element rule_elem = createRuleElement(newdoc, rule);
					root.appendChild(rule_elem);
				} else {
					Element graph_elem = createGraphElement(newdoc, graph, rule, false, true);
					root.appendChild(graph_elem);
				}
			}
		}

		// PConstraint graphs are also cast to Rule and are written exactly like rules, after them
		// in the output.
		for (CGraph g : kb.getPConstraintGraphSet().values()) {
			Rule rule = (Rule) g;
			Iterator<CGraph> itg = rule.iteratorDeepFirstGraphs();
			while (itg.hasNext()) {

				CGraph graph = itg.next();

				if (graph == rule) {
					// root graph is rule
					Element rule_elem = createRuleElement(newdoc, rule);
					root.appendChild(rule_elem);
				} else {
					Element graph_elem = createGraphElement(newdoc, graph, rule, false, true);
					root.appendChild(graph_elem);
				}
			}
		}

		// The stream opened here is closed inside writeDocument after serialization.
		writeDocument(newdoc, new FileOutputStream(file.getPath()));
	}

	/**
	 * Writes only the support of a vocabulary, under a cogxml root, to the given writer, which
	 * writeDocument closes. for_cogitant and savePosition are passed through unchanged.
	 */
	public static void writeVocabulary(Writer out, Vocabulary vocabulary, boolean for_cogitant,
			String privileged_language, boolean savePosition) throws Exception {

		Document newdoc = createDomDocument();
		Element root = newdoc.createElement("cogxml");
		newdoc.appendChild(root);

		Element voc = createSupportElement(newdoc, "support", vocabulary, for_cogitant, privileged_language,
				savePosition);

		root.appendChild(voc);

		writeDocument(newdoc, out);
	}

	/**
	 * Walks each root graph of the set and writes it with its nested graphs. All graph elements
	 * are appended flat under root rather than nested inside each other, and nesting elements
	 * refer to nested graphs by id. A null set is allowed and writes nothing.
	 */
	public static void createGraphSetElements(Document doc, Element root, GraphSet graphset,
			boolean for_cogitant, boolean save_position) {
		if (graphset == null) { return; }
		Iterator<CGraph> itRootGraphs = graphset.iteratorGraphs();
		while (itRootGraphs.hasNext()) {
			CGraph rootGraph = itRootGraphs.next();
			createGraphElements(doc, root, rootGraph, for_cogitant, save_position);
		} // while graphs
	}

	// Writes the graph and all its nested graphs, depth first
	public static void createGraphElements(Document doc, Element root, CGraph graph,
			boolean for_cogitant, boolean save_position) {
		// Every graph from the depth-first walk gets graph as its root graph, so concepts in
		// nested graphs take their coreference classes from the outermost graph.
		Iterator<CGraph> itg = graph.iteratorDeepFirstGraphs();
		while (itg.hasNext()) {
			CGraph g = itg.next();
			Element graph_elem = createGraphElement(doc, g, graph, for_cogitant, save_position);
			root.appendChild(graph_elem);
		}
	}

	/**
	 * Opens the file as a UTF-8 writer, matching the UTF-8 that writeDocument declares. The
	 * finally block closes it even when building or writing fails.
	 */
	public static void writeGraphSet(File file, GraphSet graphSet, String privileged_language,
			boolean savePosition) throws Exception {
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			writeGraphSet(out, graphSet, false, privileged_language, savePosition);
		} finally {
			out.close();
		}
	}

	/**
	 * Locale types are written as a support-shaped element named localeTypes, without positions
	 * and never in Cogitant mode. A null vocabulary yields null so the caller can skip it.
	 */
	public static Element createLocaleTypesElement(Document doc, Vocabulary undefinedVoc,
			String privileged_language) {
		if (undefinedVoc == null) { return null; }
		return createSupportElement(doc, "localeTypes", undefinedVoc, false, privileged_language, false);
	}

	/**
	 * Writes a graph set to the writer under a cogxml root, and writeDocument closes the writer.
	 */
	public static void writeGraphSet(Writer out, GraphSet graphSet, boolean for_cogitant,
			String privileged_language, boolean savePosition) throws Exception {

		Document newdoc = createDomDocument();
		Element root = newdoc.createElement("cogxml");
		newdoc.appendChild(root);
		// The instanceof test chooses the rule path because rules need createRuleElement to split
		// hypothesis and conclusion into separate graphs, which createGraphElement does not do.
		if (graphSet instanceof RuleSet) {
			for (CGraph g : graphSet.values()) {
				Rule rule = (Rule) g;
				Iterator<CGraph> itg = rule.iteratorDeepFirstGraphs();
				while (itg.hasNext()) {

					CGraph graph = itg.next();

					if (graph == rule) {
						// root graph is rule
						Element rule_elem = createRuleElement(newdoc, rule);
						root.appendChild(rule_elem);
					} else {

						Element graph_elem = createGraphElement(newdoc, graph, rule, for_cogitant, savePosition);
						root.appendChild(graph_elem);
					}
				}
			}

		} else {
			createGraphSetElements(newdoc, root, graphSet, for_cogitant, savePosition);
		}

		writeDocument(newdoc, out);
	}

	/**
	 * Writes a graph and its nested graphs in Cogitant mode, without positions.
	 */
	public static void writeGraphForCogitant(Writer out, CGraph graph) throws Exception {
		Document newdoc = createDomDocument();
		Element root = newdoc.createElement("cogxml");
		newdoc.appendChild(root);
		createGraphElements(newdoc, root, graph, true, false);
		writeDocument(newdoc, out);
	}

	/**
	 * Writes a single graph element that serves as its own root graph for coreference lookup.
	 * Nested graphs are not walked, so only their ids appear in nesting elements.
	 */
	public static void writeGraph(Writer out, CGraph graph, GraphSet graphSet,
			String privileged_language) throws Exception {

		Document newdoc = createDomDocument();
		Element root = newdoc.createElement("cogxml");
		newdoc.appendChild(root);

		Element graph_elem = createGraphElement(newdoc, graph, graph, false, true);
		root.appendChild(graph_elem);
		writeDocument(newdoc, out);
	}

	/**
	 * Writes one rule element. Unlike the RuleSet path of writeGraphSet, graphs nested in the
	 * rule's concepts are not written.
	 */
	public static void writeRule(Writer out, Rule rule) throws Exception {

		Document newdoc = createDomDocument();
		Element root = newdoc.createElement("cogxml");
		newdoc.appendChild(root);

		Element graph_elem = createRuleElement(newdoc, rule);
		root.appendChild(graph_elem);

		writeDocument(newdoc, out);
	}

	/**
	 * Builds the smallest cogxml document this writer produces and returns its UTF-8 bytes. It
	 * contains one namespace, a support with a Top concept type and a Nesting type, a Link
	 * relation type when withRelation is true, an empty conformity block, and one empty fact
	 * graph. The language is used for the single translation given to each type.
	 */
	public static byte[] writeNew(String language, boolean withRelation) throws Exception {

		Document newdoc = createDomDocument();
		Element root = newdoc.createElement("cogxml");
		newdoc.appendChild(root);

		Element nsElement = addElement(root, "namespace");
		nsElement.setAttribute("prefix", "");
		nsElement.setAttribute("name", "http://www.prineno.fr/cogui#");

		Element voc = addElement(root, "support");
		voc.setAttribute("name", "vocabulary");

		Element elem = addElement(addElement(voc, "conceptTypes"), "ctype");
		// The Top id is kept because the Link relation's signature refers to it twice, once per
		// argument.
		String idTop = IDBuilder.generate("_ct", true);
		elem.setAttribute("id", idTop);
		elem.setAttribute("label", "Top");
		Element transElem = addElement(elem, "translation");
		transElem.setAttribute("lang", language);
		transElem.setAttribute("label", "Top");
		transElem.setAttribute("descr", "");

		// The relationTypes container is added even when withRelation is false, in which case it
		// stays empty.
		Element rtElem = addElement(voc, "relationTypes");
		if (withRelation) {
			elem = addElement(rtElem, "rtype");
			elem.setAttribute("id", IDBuilder.generate("_rt", true));
			elem.setAttribute("label", "Link");
			elem.setAttribute("idSignature", idTop + " " + idTop);
			transElem = addElement(elem, "translation");
			transElem.setAttribute("lang", language);
			transElem.setAttribute("label", "Link");
			transElem.setAttribute("descr", "");
		}

		elem = addElement(addElement(voc, "nestingTypes"), "ntype");
		elem.setAttribute("id", IDBuilder.generate("_nt", true));
		elem.setAttribute("label", "Nesting");
		transElem = addElement(elem, "translation");
		transElem.setAttribute("lang", language);
		transElem.setAttribute("label", "Nesting");
		transElem.setAttribute("descr", "");

		// An empty conformity element means the support lists no individual markers.
		addElement(voc, "conformity");

		Element graph_elem = addElement(root, "graph");
		// The fixed id _g1 and set default_set identify the starting fact graph.
		graph_elem.setAttribute("id", "_g1");
		graph_elem.setAttribute("nature", "fact");
		graph_elem.setAttribute("set", "default_set");

		// writeDocument closes this stream, but closing a ByteArrayOutputStream has no effect, so
		// toByteArray still returns the written bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeDocument(newdoc, out);
		return out.toByteArray();
	}

	/**
	 * Uses the default support layout: the tag is support, labels and translations are written in
	 * full, and positions are saved.
	 */
	public static Element createSupportElement(Document doc, Vocabulary vocabulary,
			String privileged_language) {
		return createSupportElement(doc, "support", vocabulary, false, privileged_language, true);  
	}

	/**
	 * Builds a support-shaped element named tagName from the vocabulary in a fixed child order.
	 * Concept types, relation types and nesting types come first, each followed by order elements
	 * for its hierarchy edges. Conformity markers follow, then banned types when any exist, and
	 * modules when not in Cogitant mode. The element is created in doc but not attached; the
	 * caller appends it.
	 */
	public static Element createSupportElement(Document doc, String tagName, Vocabulary vocabulary,
			boolean for_cogitant, String privilegedLanguage, boolean savePosition) {
		
		// s is reused as scratch space for labels and for building the relation signature.
		String s;
		
		Element support_elem = doc.createElement(tagName);
		support_elem.setAttribute("name", vocabulary.getId());

		// CONCEPT TYPES and HIERARCHY 
		{
			Element conceptTypes = addElement(support_elem, "conceptTypes");
			
			Iterator<String> itConceptType = vocabulary.iteratorConceptTypes();
			while (itConceptType.hasNext()) {
				String ct = itConceptType.next();				
				Element ct_elem = addElement(conceptTypes, "ctype");
				ct_elem.setAttribute("id", ct); 
				if (for_cogitant) {
					// for Cogitant, the id is written instead of the label
					ct_elem.setAttribute("label", ct);					
				} else {
					// For concept types the privileged language is consulted only when the
					// vocabulary is multilingual; otherwise the default label is used directly.
					if (vocabulary.isMultilingual()){
						s = vocabulary.getConceptTypeLabel(ct, privilegedLanguage);
						if (s == null || s.length() == 0) { 
							// no label in the privileged language: use the default label
							ct_elem.setAttribute("label", vocabulary.getConceptTypeTranslator().getDefaultLabel(ct)); 
						}
						else ct_elem.setAttribute("label", s);												
					} else {
						ct_elem.setAttribute("label", vocabulary.getConceptTypeTranslator().getDefaultLabel(ct));
					}
				}
				// Positions are optional per type: a type without a stored point gets no x or y
				// attributes.
				if (savePosition && !for_cogitant) {
					Point p = vocabulary.getConceptTypePosition(ct);
					if (p != null) {
						ct_elem.setAttribute("x", "" + p.x);
						ct_elem.setAttribute("y", "" + p.y);
					}
				}
				if (!for_cogitant) {
					// Adds one translation child per language listed for this type, carrying that
					// language's label and description.
					String[] langs = vocabulary.getConceptTypeTranslations(ct);
					for (String lang : langs) {
						Element translationElem = addElement(ct_elem, "translation");
						translationElem.setAttribute("lang", lang);
						translationElem.setAttribute("label",
								vocabulary.getConceptTypeLabel(ct, lang));
						translationElem.setAttribute("descr",
								vocabulary.getConceptTypeDescription(ct, lang));
					}
				}
			}
			// Each hierarchy edge becomes an order element from source id1 to target id2, written
			// after all ctype elements.
			for (IEdge edge : vocabulary.getConceptTypeHierarchy().edgeSet()) {
				Element elem = addElement(conceptTypes, "order");
				elem.setAttribute("id1", edge.getSource());
				elem.setAttribute("id2", edge.getTarget());
			}
		}

		// RELATION TYPES and HIERARCHY 
		{
			Element relationTypes = addElement(support_elem, "relationTypes");
			
			Iterator<String> itRelationType = vocabulary.iteratorRelationTypes();
			while (itRelationType.hasNext()) {
				String rt = itRelationType.next();
				Element rt_elem = addElement(relationTypes, "rtype");
				rt_elem.setAttribute("id", rt);
				if (for_cogitant) {
					// for Cogitant, the id is written instead of the label
					rt_elem.setAttribute("label", rt);					
				} else {
					// Unlike concept and nesting types, relation types try the privileged language
					// whether or not the vocabulary is multilingual.
					s = vocabulary.getRelationTypeLabel(rt, privilegedLanguage);
					if (s == null || s.length() == 0) { 
						// no label in the privileged language: use the default label
						rt_elem.setAttribute("label", vocabulary.getRelationTypeTranslator().getDefaultLabel(rt)); 
					}
					else rt_elem.setAttribute("label", s);
				}
		
				// conjunctive signature
				List<String[]> csign = vocabulary.getConjunctiveSignature(rt);
				// Types within one argument are joined with ';' and arguments are separated by
				// spaces. For csign [[a, b], [c]] the loop builds "a;b c " and trim removes the
				// last space, giving "a;b c". An empty list gives an empty idSignature.
				s = "";
				String conjunctiveCType;
				for (String[] signature : csign) {
					conjunctiveCType = "";
					for (int j = 0; j < signature.length; j++) {
						if (j > 0) {
							conjunctiveCType = conjunctiveCType + ";";
						}
						conjunctiveCType = conjunctiveCType + signature[j];
					}
					s = s + conjunctiveCType + " ";
				}
				rt_elem.setAttribute("idSignature", s.trim());
				
				if (savePosition && !for_cogitant) {
					Point p = vocabulary.getRelationTypePosition(rt);
					if (p != null) {
						// Integer coordinates, as for concept types: (12, 5) gives "12" and "5".
						rt_elem.setAttribute("x", "" + p.x);
						rt_elem.setAttribute("y", "" + p.y);
					}
				}

				if (!for_cogitant) {
					String[] langs = vocabulary.getRelationTypeTranslations(rt);
					for (String lang : langs) {
						Element translationElem = addElement(rt_elem, "translation");
						translationElem.setAttribute("lang", lang);
						translationElem.setAttribute("label",
								vocabulary.getRelationTypeLabel(rt, lang));
						translationElem.setAttribute("descr",
								vocabulary.getRelationTypeDescription(rt, lang));
					}
				}
			}
			// Relation type hierarchy edges follow all rtype elements, in the same id1/id2 layout
			// as concept types.
			for (IEdge edge : vocabulary.getRelationTypeHierarchy().edgeSet()) {
				Element elem = addElement(relationTypes, "order");
				elem.setAttribute("id1", edge.getSource());
				elem.setAttribute("id2", edge.getTarget());
			}
		}
		
		// NESTING TYPES and HIERARCHY 
		{
			Element nestingTypes = addElement(support_elem,	"nestingTypes");
			Iterator<String> itNestingType = vocabulary.iteratorNestingTypes();
			while (itNestingType.hasNext()) {
				String nt = itNestingType.next();
				Element nt_elem = addElement(nestingTypes, "ntype");
				nt_elem.setAttribute("id", nt);
				if (for_cogitant) {
					// for Cogitant, the id is written instead of the label
					nt_elem.setAttribute("label", nt);
				} else {
					if (vocabulary.isMultilingual()){
						s = vocabulary.getNestingTypeLabel(nt, privilegedLanguage);
						if (s == null || s.length() == 0) { 
							// no label in the privileged language: use the default label
							nt_elem.setAttribute("label", vocabulary.getNestingTypeTranslator().getDefaultLabel(nt)); 
						}
						else nt_elem.setAttribute("label", s);
					} else {
						nt_elem.setAttribute("label", vocabulary.getNestingTypeTranslator().getDefaultLabel(nt));
					}
				}
				// As with the other types, a nesting type with no stored point gets no
				// coordinates.
				if (savePosition && !for_cogitant) {
					Point p = vocabulary.getNestingTypePosition(nt);
					if (p != null) {
						nt_elem.setAttribute("x", "" + p.x);
						nt_elem.setAttribute("y", "" + p.y);
					}
				}
				if (!for_cogitant) {
					// A non-empty dimension of the nesting type is written as its module
					// attribute; a null or empty dimension adds nothing.
					String dim = vocabulary.getDimension(nt);
					if (dim != null && dim.length() > 0) {
						nt_elem.setAttribute("module", dim);
					}
				}
				if (!for_cogitant) {
					String[] langs = vocabulary.getNestingTypeTranslations(nt);
					for (String lang : langs) {
						Element translationElem = addElement(nt_elem, "translation");
						translationElem.setAttribute("lang", lang);
						translationElem.setAttribute("label",
								vocabulary.getNestingTypeLabel(nt, lang));
						translationElem.setAttribute("descr",
								vocabulary.getNestingTypeDescription(nt, lang));
					}
				}
			}
			// Nesting type hierarchy edges follow all ntype elements.
			for (IEdge edge : vocabulary.getNestingTypeHierarchy().edgeSet()) {
				Element elem = addElement(nestingTypes, "order");
				elem.setAttribute("id1", edge.getSource());
				elem.setAttribute("id2", edge.getTarget());
			}
		}
		
		// CONFORMITY INDIVIDUAL MARKER TYPES 
		{
			// Every individual becomes a marker element, labelled with its default label, or with
			// its id in Cogitant mode.
			Element conformity = addElement(support_elem, "conformity");
			Iterator<String> itIndiv = vocabulary.iteratorIndividuals();
			while (itIndiv.hasNext()) {
				String indiv = itIndiv.next();
				Element markerElem = addElement(conformity, "marker");				
				markerElem.setAttribute("id", indiv);
				if (!for_cogitant) {
					markerElem.setAttribute("label",
							vocabulary.getIndividualTranslator().getDefaultLabel(indiv));
				} else {
					markerElem.setAttribute("label", indiv);
				}
				String indivType = vocabulary.getIndividualType(indiv);
				// An individual without a type is reported on standard output, and its marker is
				// kept but has no idType attribute.
				if (indivType == null) {
					System.out.println("marker id=" + indiv + " untyped");
					continue;
				}
				markerElem.setAttribute("idType", indivType);
			}
		}
	
		// BANNED TYPES
		BannedTypes bannedTypes = vocabulary.getBannedTypes();
		// The bannedTypes element is written only when the vocabulary has a BannedTypes object
		// holding at least one set.
		if (bannedTypes != null){
			if (bannedTypes.bannedTypeSize() > 0) {
				Element bannedTypesElt = addElement(support_elem, "bannedTypes");
				Iterator<TreeSet<String>> btIt = bannedTypes.getBannedTypesIterator();
				while(btIt.hasNext()){
					// Each banned set becomes one bannedType element listing its type ids in the
					// TreeSet's sorted order, so the output does not depend on insertion order.
					TreeSet<String> bannedType = btIt.next();
					Element bannedTypeElt = addElement(bannedTypesElt, "bannedType");
					for(String object : bannedType){
						addElement(bannedTypeElt, "type").setAttribute("id", object);
					}
				}			
			}
		}
		
		// MODULES
		if (!for_cogitant) {
			// The modules container is present in every non-Cogitant output, even when the
			// vocabulary has no modules.
			Element modules = addElement(support_elem, "modules");
			Iterator<Module> itModule = vocabulary.iteratorModules();
			while (itModule.hasNext()) {
				Module module = itModule.next();				
				Element moduleElem = addElement(modules, "module");
				moduleElem.setAttribute("id", module.getId());
				moduleElem.setAttribute("label", vocabulary.getModuleTranslator().getDefaultLabel(module.getId()));
				
			    // Each module always gets its three containers. Ids that no longer exist in the
			    // vocabulary are skipped, so a module that names a removed type writes a shorter
			    // or empty list.
			    Element ct_elem = addElement(moduleElem, "conceptTypes");
				String[] conceptsId = module.getConceptTypes();
				if (conceptsId.length > 0) {
					for (String id : conceptsId) {
						if (vocabulary.conceptTypeIdExist(id)) {
							Element concept_type_elem = addElement(ct_elem, "ctype");
							concept_type_elem.setAttribute("id", id);
						}
					}
				}
				
				Element rt_elem = addElement(moduleElem, "relationTypes");
				String[] relationsId = module.getRelationTypes();
				if (relationsId.length > 0) {
					for (String id : relationsId) {
						if (vocabulary.relationTypeIdExist(id)) {
							Element relation_type_elem = addElement(rt_elem, "rtype");
							relation_type_elem.setAttribute("id", id);
						}
					}
				}
				
				Element nt_elem = addElement(moduleElem, "nestingTypes");
				String[] nestingsId = module.getNestingTypes();
				if (nestingsId.length > 0) {
					for (String id : nestingsId) {
						if (vocabulary.nestingTypeIdExist(id)) {
							Element nesting_type_elem = addElement(nt_elem, "ntype");
							nesting_type_elem.setAttribute("id", id);
						}
					}
				}
			}			
		}

		return support_elem;
	}

	/**
	 * Builds an unattached rule element holding a hypt graph, a conc graph and a conPts list.
	 * Concepts and relations go to conc or hypt according to their isConclusion flag. The rule's
	 * nature, set and label are put on the hypt graph only, and for rule id r1 the graph ids
	 * become r1_hypt and r1_conc.
	 */
	public static Element createRuleElement(Document doc, Rule rule) {
		String ruleId = rule.getId();
		Element rule_elem = doc.createElement("rule");
		rule_elem.setAttribute("id", ruleId);
		Element hypt_elem = addElement(addElement(rule_elem, "hypt"), "graph");
		Element conc_elem = addElement(addElement(rule_elem, "conc"), "graph");
		Element couple_elem = addElement(rule_elem, "conPts");
		hypt_elem.setAttribute("id", ruleId + "_hypt");
		conc_elem.setAttribute("id", ruleId + "_conc");

		hypt_elem.setAttribute("nature", rule.getNature());
		String set = rule.getSet();
		if (set != null) {
			hypt_elem.setAttribute("set", set);
		}

		String label = rule.getName();
		if (label != null) {
			hypt_elem.setAttribute("label", label);
		}

		Iterator<Concept> itc = rule.iteratorConcept();
		while (itc.hasNext()) {
			Concept concept = itc.next();
			Element concept_elem;
			if (concept.isConclusion()) {
				concept_elem = addElement(conc_elem, "concept");
				concept_elem.setAttribute("id", concept.getId());
			} else {
				concept_elem = addElement(hypt_elem, "concept");
				concept_elem.setAttribute("id", concept.getId());
				// Only hypothesis concepts are checked for a linked conclusion concept. Each link
				// becomes a couple element with the hypothesis id as idC1 and the conclusion id as
				// idC2.
				String concId = rule.getConclusionOf(concept.getId());				
				if (concId != null) {
					Element el = addElement(couple_elem, "couple");
					el.setAttribute("idC1", concept.getId());
					el.setAttribute("idC2", concId);
				}
			}

			String[] types = concept.getType();
			// A single type goes in idType. Zero or several types are written as type children, so
			// an empty array leaves the concept with no type information at all.
			if (types.length != 1) {
				for (String type : types) {
					addElement(concept_elem, "type").setAttribute("id", type);
				}
			} else {
				concept_elem.setAttribute("idType", types[0]);
			}

			// A literal concept gets either genericvalue, or value plus a value child holding
			// toString of the value. idDatatype is always present and is empty when no datatype is
			// set.
			if (concept.isLiteral()) {
				if (concept.isGeneric()) {
					concept_elem.setAttribute("referent", "genericvalue");

				} else {
					concept_elem.setAttribute("referent", "value");
					addElement(concept_elem, "value").setTextContent(concept.getValue().toString());
				}

				String datatype = "";
				if (concept.getDataType() != null) {
					datatype = concept.getDataType();
				}
				concept_elem.setAttribute("idDatatype", datatype);

			} else {
				// A non-literal generic concept gets no referent attribute at all.
				if (!concept.isGeneric()) {
					concept_elem.setAttribute("referent", "individual");
					concept_elem.setAttribute("idMarker", concept.getIndividual());
				}
			}

			// Coreference classes come from the rule itself.
			String corefClass = rule.getCoreferences().getCorefClass(concept.getId());
			if (corefClass != null) {
				concept_elem.setAttribute("coreferenceClass", corefClass);
			}

			Point p = concept.getPosition();
			// Rules write positions whenever both coordinates are non-negative; there is no
			// savePosition option here. A point such as (-1, 40) is treated as unset and omitted.
			if (p.x >= 0 && p.y >= 0) {
				concept_elem.setAttribute("x", "" + p.x);
				concept_elem.setAttribute("y", "" + p.y);
			}

			// Nestings
			Iterator<CGraph> itng = concept.iteratorNestedGraphs();
			// Each nested graph is recorded by id and nesting type only; its content is written
			// separately by callers that walk iteratorDeepFirstGraphs.
			while (itng.hasNext()) {
				CGraph ng = itng.next();
				Element nesting_elem = addElement(concept_elem, "nesting");
				nesting_elem.setAttribute("nestGraph", ng.getId());
				String[] gtypes = ng.getType();
				if (gtypes.length == 1) {
					nesting_elem.setAttribute("idType", gtypes[0]);
				} else {
					for (String gtype : gtypes) {
						addElement(nesting_elem, "type").setAttribute("id", gtype);
					}
				}
			}
		}

		// Relations
		Iterator<Relation> itr = rule.iteratorRelation();
		while (itr.hasNext()) {
			Relation relation = itr.next();
			Element relation_elem;
			// Relations are split between the conclusion and hypothesis graphs by the same flag
			// used for concepts.
			if (relation.isConclusion()) {
				relation_elem = addElement(conc_elem, "relation");
				relation_elem.setAttribute("id", relation.getId());
			} else {
				relation_elem = addElement(hypt_elem, "relation");
				relation_elem.setAttribute("id", relation.getId());
			}

			String[] types = relation.getType();
			if (types.length != 1) {
				for (String type : types) {
					addElement(relation_elem, "type").setAttribute("id", type);
				}
			} else {
				relation_elem.setAttribute("idType", types[0]);
			}

			Point p = relation.getPosition();
			if (p.x >= 0 && p.y >= 0) {
				relation_elem.setAttribute("x", "" + p.x);
				relation_elem.setAttribute("y", "" + p.y);
			}
			// The scripted attribute is written only when true; its absence means the relation is
			// not scripted.
			if (relation.isScripted()) {relation_elem.setAttribute("scripted", "true");}
		}

		// Edges
		Iterator<CREdge> ite = rule.iteratorEdge();
		// An edge may be stored either way round. The source is first looked up as a concept and,
		// failing that, as a relation, and the target then takes the other role.
		while (ite.hasNext()) {
			CREdge edge = ite.next();
			CgObject c = null;
			CgObject r = null;
			c = rule.getConcept(edge.getSource());
			if (c == null) {
				r = rule.getRelation(edge.getSource());
				c = rule.getConcept(edge.getTarget());
			} else {
				r = rule.getRelation(edge.getTarget());
			}

			// An edge is written only when both ends resolve and lie on the same side of the rule;
			// an edge joining a hypothesis concept to a conclusion relation is left out. The label
			// carries the edge's order number as text, so order 2 gives label "2".
			if (r != null && c != null
					&& ((Relation) r).isConclusion() == ((Concept) c).isConclusion()) {
				Element el = ((Concept) c).isConclusion() ? conc_elem : hypt_elem;
				Element elem = addElement(el, "edge");
				elem.setAttribute("label", "" + edge.getNumOrder());
				elem.setAttribute("rid", r.getId());
				elem.setAttribute("cid", c.getId());
			}
		}
		return rule_elem;
	}

	/**
	 * Builds one unattached graph element with the graph's own concepts, relations and edges.
	 * rootGraph supplies the coreference classes, so nested graphs written through
	 * createGraphElements share the classes of their outermost graph. The nature, set and label
	 * attributes are written only when non-null.
	 */
	public static Element createGraphElement(Document doc, CGraph graph, CGraph rootGraph,
			boolean for_cogitant, boolean savePosition) {

		Element graph_elem = doc.createElement("graph");
		graph_elem.setAttribute("id", graph.getId());

		String nat = graph.getNature();
		if (nat != null) {
			graph_elem.setAttribute("nature", nat);
		}

		String set = graph.getSet();
		if (set != null) {
			graph_elem.setAttribute("set", set);
		}

		String label = graph.getName();
		if (label != null) {
			graph_elem.setAttribute("label", label);
		}

		// Extra attributes depend on the nature string: prototypic adds pointer and pointerType,
		// query adds script and scriptON, pattern adds pattern taken from getPointerType, and
		// individual adds pointer and pointerMarker. Any other nature, or a null nature, adds
		// none.
		if (nat != null && nat.equals("prototypic")) {
			String proto = graph.getPointer();
			if (proto != null) {
				graph_elem.setAttribute("pointer", proto);
				graph_elem.setAttribute("pointerType", graph.getPointerType());
			}
		}

		// scriptON is written only alongside a script, as the text true or false.
		if (nat != null && nat.equals("query")) {
			String script = graph.getScript();
			if (script != null) {
				graph_elem.setAttribute("script", script);
				graph_elem.setAttribute("scriptON", graph.isScriptON() ? "true" : "false");
			}
		}

		if (nat != null && nat.equals("pattern")) {
			String pattern = graph.getPointerType();
			if (pattern != null) {
				graph_elem.setAttribute("pattern", pattern);
			}
		}

		if (nat != null && nat.equals("individual")) {
			String proto = graph.getPointer();
			if (proto != null) {
				graph_elem.setAttribute("pointer", proto);
				graph_elem.setAttribute("pointerMarker", graph.getPointerMarker());
			}
		}

		// Concepts
		Iterator<Concept> itc = graph.iteratorConcept();
		while (itc.hasNext()) {
			Concept concept = itc.next();
			Element concept_elem = addElement(graph_elem, "concept");
			concept_elem.setAttribute("id", concept.getId());

			String[] ctypes = concept.getType();
			// This uses the same type layout as rules: idType for exactly one type, type children
			// otherwise.
			if (ctypes.length != 1) {
				for (String type : ctypes) {
					addElement(concept_elem, "type").setAttribute("id", type);
				}
			} else {
				concept_elem.setAttribute("idType", ctypes[0]);
			}

			// Literal referents follow the same rules as in createRuleElement, including an empty
			// idDatatype when no datatype is set.
			if (concept.isLiteral()) {
				if (concept.isGeneric()) {
					concept_elem.setAttribute("referent", "genericvalue");

				} else {
					concept_elem.setAttribute("referent", "value");
					addElement(concept_elem, "value").setTextContent(concept.getValue().toString());
				}

				String datatype = "";

				if (concept.getDataType() != null) {
					datatype = concept.getDataType();
				}
				concept_elem.setAttribute("idDatatype", datatype);

			} else {
				// Individual concept; for Cogitant, markers starting with '*'
				// are not written
				if (!concept.isGeneric()
						&& !(concept.getIndividual().startsWith("*") && for_cogitant)) {
					// A starred marker skipped in Cogitant mode leaves the concept without a
					// referent attribute, the same output as a generic concept.
					concept_elem.setAttribute("referent", "individual");
					concept_elem.setAttribute("idMarker", concept.getIndividual());
				}
			}

			// The lookup goes through rootGraph, not graph, so a concept inside a nested graph
			// takes its class from the outermost graph.
			String corefClass = rootGraph.getCoreferences().getCorefClass(concept.getId());
			if (corefClass != null) {
				concept_elem.setAttribute("coreferenceClass", corefClass);
			}

			Point p = concept.getPosition();
			// Positions need savePosition, non-Cogitant mode and both coordinates non-negative, so
			// Cogitant output never carries x or y.
			if (savePosition && !for_cogitant && p.x >= 0 && p.y >= 0) {
				concept_elem.setAttribute("x", "" + p.x);
				concept_elem.setAttribute("y", "" + p.y);
			}

			// Nestings
			Iterator<CGraph> itng = concept.iteratorNestedGraphs();
			while (itng.hasNext()) {
				CGraph ng = itng.next();
				Element nesting_elem = addElement(concept_elem, "nesting");
				nesting_elem.setAttribute("nestGraph", ng.getId());
				String[] gtypes = ng.getType();
				if (gtypes.length == 1) {
					nesting_elem.setAttribute("idType", gtypes[0]);
				} else {
					for (String gtype : gtypes) {
						addElement(nesting_elem, "type").setAttribute("id", gtype);
					}
				}
			}
		}

		// Relations
		Iterator<Relation> itr = graph.iteratorRelation();
		while (itr.hasNext()) {
			Relation relation = itr.next();
			Element relation_elem = addElement(graph_elem, "relation");
			relation_elem.setAttribute("id", relation.getId());

			String[] types = relation.getType();
			if (types.length != 1) {
				for (String type : types) {
					addElement(relation_elem, "type").setAttribute("id", type);
				}
			} else {
				relation_elem.setAttribute("idType", types[0]);
			}

			Point p = relation.getPosition();
			// Relation positions pass the same three conditions as concept positions.
			if (savePosition && !for_cogitant && p.x >= 0 && p.y >= 0) {
				relation_elem.setAttribute("x", "" + p.x);
				relation_elem.setAttribute("y", "" + p.y);
			}
			
			if (relation.isScripted()) {relation_elem.setAttribute("scripted", "true");}
		}

		// Edges
		Iterator<CREdge> ite = graph.iteratorEdge();
		while (ite.hasNext()) {
			CREdge edge = ite.next();
			CgObject c = null;
			CgObject r = null;
			// As in rules, the edge's ends are resolved in either order, concept first.
			c = graph.getConcept(edge.getSource());
			if (c == null) {
				r = graph.getRelation(edge.getSource());
				c = graph.getConcept(edge.getTarget());
			} else {
				r = graph.getRelation(edge.getTarget());
			}

			// The filter is the same as for rules: an edge is left out when either end does not
			// resolve in this graph or when the two ends differ in isConclusion.
			if (r != null && c != null
					&& ((Relation) r).isConclusion() == ((Concept) c).isConclusion()) {
				Element elem = addElement(graph_elem, "edge");
				elem.setAttribute("label", "" + edge.getNumOrder());
				elem.setAttribute("rid", r.getId());
				elem.setAttribute("cid", c.getId());
			}
		}
		// The caller appends the returned element, normally directly under the cogxml root.
		return graph_elem;
	}
}
