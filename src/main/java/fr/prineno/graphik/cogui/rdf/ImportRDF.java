package fr.prineno.graphik.cogui.rdf;

import com.hp.hpl.jena.rdf.model.Statement;

/**
 * This defines the steps of the RDF translation process. The order of calls is
 * as follows: 1. prepare() is called at the beginning of the process
 * 2. parseStatement(stmt) is called for each RDF triple 3. terminate() ends
 * the process.
 */
public interface ImportRDF {

 /**
  * Initiate the translation
  */
 public void prepare();

 /**
  * Terminate the translation.
  */
 public void terminate();

 /**
  * Process a rdf statement Note: the various components of the statement
  * stmt can be accessed using stmt.getSubject() etc.
  *
  * @param stmt
  *
  * @throws Exception
  */
 public void parseStatement(Statement stmt) throws Exception;
}
