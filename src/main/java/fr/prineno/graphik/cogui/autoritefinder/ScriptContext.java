package fr.prineno.graphik.cogui.autoritefinder;

import bsh.EvalError;
import bsh.Interpreter;

import fr.prineno.graphik.cogui.core.model.CGraph;
import fr.prineno.graphik.cogui.core.model.KnowledgeBase;

/**
 * Makes the context of a knowledge base available to a script run in a BeanShell interpreter:
 * its vocabulary as "voc" and, when one is given, the graph the script works on as "graph".
 */
public class ScriptContext {

	/**
	 * graph is optional: with null, the interpreter's "graph" variable is left as it was.
	 */
	public ScriptContext(KnowledgeBase kb, Interpreter interpreter, CGraph graph) throws EvalError {
		interpreter.set("voc", kb.getVocabulary());
		if (graph != null)
			interpreter.set("graph", graph);
	}
}
