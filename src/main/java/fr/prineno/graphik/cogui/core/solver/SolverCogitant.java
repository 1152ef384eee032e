package fr.prineno.graphik.cogui.core.solver;

import cogitant.base.Constraint;
import cogitant.base.Graph;
import cogitant.base.GraphEdge;
import cogitant.base.GraphObject;
import cogitant.base.IOHandler;
import cogitant.base.Observer;
import cogitant.base.ObserverMessage;
import cogitant.base.ObserverMessageGraph;
import cogitant.base.SupportObject;
import cogitant.jni.Environment;

import fr.prineno.graphik.cogui.core.io.CogxmlWriter;
import fr.prineno.graphik.cogui.core.model.CGraph;
import fr.prineno.graphik.cogui.core.model.CgObject;
import fr.prineno.graphik.cogui.core.model.Concept;
import fr.prineno.graphik.cogui.core.model.DefaultProjection;
import fr.prineno.graphik.cogui.core.model.GraphSet;
import fr.prineno.graphik.cogui.core.model.Projection;
import fr.prineno.graphik.cogui.core.model.Relation;
import fr.prineno.graphik.cogui.core.model.Rule;
import fr.prineno.graphik.cogui.core.model.Vocabulary;
import fr.prineno.graphik.cogui.core.util.IDBuilder;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * interact with cogitant using its native java mapping
 * 
 */
public class SolverCogitant {

	/**
	 * connected gates every operation; environment is held as Object and cast to the Cogitant
	 * environment at each use.
	 */
	private boolean connected = false;
	private Object environment;
	private int counter = 0;
	private static boolean oldModeProjection = false;
	private boolean useTempFile;

	private static long timeInMillis;
	
	/**
	 * useFile selects writing to a file in the temporary directory instead of an in-memory stream.
	 */
	public SolverCogitant(boolean useFile) {
		setUseTempFile(useFile);
	}

	/**
	 * Open the connection
	 * @throws Exception if error occurred during connection
	 */
	public boolean connect() throws Exception {
		try {
			// The options set here apply to every later load; keeping object identifiers is what
			// lets the lookups by CoGui id in this class find loaded concepts and relations.
			environment = new Environment();
			((cogitant.base.Environment) environment).setIOConfig(
					IOHandler.ConfigPropertyBool.AUTOCREATEINDIVIDUALS, true);
			((cogitant.base.Environment) environment).setIOConfig(
					IOHandler.ConfigPropertyBool.KEEPGRAPHOBJECTIDENTIFIERS, true);
			
			connected = true;
		} catch (Throwable t) {
			connected = false;
			System.out.println("native cogitant library can't be used");
			throw new Exception(t);
		}
		return connected; 
	}

	/**
	 * return if the connection to Cogitant is helded.
	 * @return true if the connection to Cogitant is helded.
	 */
	public boolean isConnected() {
		return connected;
	}

	/**
	 * close the connection to Cogitant
	 */
	public void disconnect() {
		// Dropping the environment reference leaves any later call that uses it without a
		// connection; connected is cleared so guarded methods do nothing or throw.
		environment = null;
		connected = false;
	}

	/**
	 * send CoGui vocabulary to Cogitant
	 * @param vocabulary to send
	 * @throws Exception if an error occurred
	 */
	public void commitVocabulary(Vocabulary vocabulary) throws Exception {
		if (connected) {

			if (useTempFile) {
				String tmpDir = System.getProperty("java.io.tmpdir");
				// A trailing separator is added so the file name can be appended directly.
				if (!tmpDir.endsWith("/")) {
					tmpDir += "/";
				}
	
				// temporary file
				String filename =
							tmpDir
							+ "fromCogui.cogxml";
				FileWriter fileWriter = new FileWriter(filename);
	
				// Write the CoGui Vocabulary in the temporary file.
				CogxmlWriter.writeVocabulary(fileWriter, vocabulary, true, "en",
						false);
				// send the VOC file to cogitant
				((cogitant.base.Environment) environment).loadSupport(filename);
			} else {
				// The in-memory path encodes the text as UTF-8 and names the COGXML format
				// explicitly, since a stream carries no file name.
				StringWriter stringWriter = new StringWriter();
				CogxmlWriter.writeVocabulary(stringWriter, vocabulary, true, "en",
						false);
				((cogitant.base.Environment) environment).loadSupport(new ByteArrayInputStream(stringWriter.toString().getBytes("UTF-8")), IOHandler.Format.COGXML);
			}
		}
	}

	/**
	 * send a graphSet to Cogitant
	 * @param graphSet
	 * @throws Exception
	 */
	public void commitGraphSet(GraphSet graphSet) throws Exception {
		if (connected) {
			if (useTempFile) {
				String tmpDir = System.getProperty("java.io.tmpdir");
				if (!tmpDir.endsWith("/")) {
					tmpDir += "/";
				}
	
				// temporary file
				String filename =
						tmpDir
						+ "fromCogui.cogxml";
				FileWriter fileWriter = new FileWriter(filename);
	
				// Write the graph set
				CogxmlWriter.writeGraphSet(fileWriter, graphSet, true, "en",
						false);
				// send the file to cogitant
				((cogitant.base.Environment) environment).loadObjects(filename);
			} else {
				StringWriter stringWriter = new StringWriter();
				CogxmlWriter.writeGraphSet(stringWriter, graphSet, true, "en", false);
				((cogitant.base.Environment) environment).loadObjects(new ByteArrayInputStream(stringWriter.toString().getBytes("UTF-8")), IOHandler.Format.COGXML);
			}
		}
	}

	/**
	 * Recomputes redundancies on a freshly committed copy of the graph; the stored Cogitant graph
	 * is left in its irredundant form.
	 */
	public Set<String> computeRedundancies(CGraph graph) throws Exception {
		HashSet<String> redundancies = new HashSet<String>();

		//send graph
		commitGraph(graph);


		// get graph object in Cogitant
		Graph g = ((cogitant.base.Environment) environment).findGraph(graph.getId());
		((cogitant.base.Environment) environment).graphIrredundant(g);

		// get redundancies
		for (Concept c : graph.getAllConcepts()) {
			// After graphIrredundant, an object whose identifier is no longer in g was removed as
			// redundant; its CoGui id is reported.
			if (g.findByIdentifier(c.getId()) == null) {
				redundancies.add(c.getId());
			}
		}
		for (Relation r: graph.getAllRelations()) {
			if (g.findByIdentifier(r.getId()) == null) {
				redundancies.add(r.getId());
			}
		}
		
		return redundancies;
	}

	/**
	 * A graph already stored under this id is checked as is; it is committed only when absent.
	 */
	public boolean isIrredundant(CGraph graph) throws Exception {
		if (connected) {
			Graph q = null;
			q = ((cogitant.base.Environment) environment).findGraph(graph.getId());

			if (q == null) {
				commitGraph(graph);
				q = ((cogitant.base.Environment) environment).findGraph(graph.getId());
			}

			if (q != null) {
				return ((cogitant.base.Environment) environment).graphVerifyIrredundant(q);
			} else {
				throw new Exception("cannot commit graph");
			}
		} else {
			throw new Exception("not connected");
		}
	}

	/**
	 * Count the number of projections from a graph to every other stored graph.
	 * @param graph the source graph.
	 * @param useFile unused
	 * @return the total number of projections from graph to the other stored graphs.
	 * @throws Exception
	 */
	public int nbProjection(CGraph graph, boolean useFile) throws Exception {
		int nb_proj = 0;

		if (connected) {
			Graph q = ((cogitant.base.Environment) environment).findGraph(graph.getId());

			// After the commit, the graph is looked up again; if it still cannot be found, 0 is
			// returned.
			if (q == null) {
				commitGraph(graph);   
			}
			q = ((cogitant.base.Environment) environment).findGraph(graph.getId());
			if (q != null) {
				Collection<Graph> graphs = ((cogitant.base.Environment) environment).graphs();
				for (Graph g: graphs) {
					// Graphs sharing the query's name are skipped, so the query is not counted
					// against itself.
					if (!q.name().equals(g.name())) {
						int n = ((cogitant.base.Environment) environment).projectionNum(q, g);
						nb_proj += n;
					}
				}
			} else {
				return nb_proj; 
			}
		} else {
			return nb_proj;
		}

		return nb_proj;
	}
	
	/**
	 * Does g1 have a projection to g2
	 * @param g1 object
	 * @param g2 object
	 * @return is there a homomorph
	 * @throws Exception
	 */ 
	public boolean hasProjection(CGraph g1, CGraph g2) throws Exception {
		// Each graph is committed only when no graph with its id is stored yet.
		if (connected) {
			Graph cogitant_g1 = ((cogitant.base.Environment) environment).findGraph(g1.getId());

			if (cogitant_g1 == null) {
				commitGraph(g1);   
				cogitant_g1 = ((cogitant.base.Environment) environment).findGraph(g1.getId());
			}
			
			
			Graph cogitant_g2 = ((cogitant.base.Environment) environment).findGraph(g2.getId()); 

			if (cogitant_g2 == null) {
				commitGraph(g2);   
				cogitant_g2 = ((cogitant.base.Environment) environment).findGraph(g2.getId());
			}
			
			return ((cogitant.base.Environment) environment).projectionHas(cogitant_g1, cogitant_g2);
		} else {
			throw new Exception("Cogitant is not connected");
		}
}
	
	
	/**
	 * send a CoGui CGraph to Cogitant
	 * @param graph
	 * @throws Exception
	 */
	public void commitGraph(CGraph graph) throws Exception {
		if (connected) {
			// A graph already stored under this id is deleted first, so loading the new version
			// replaces it rather than adding a second graph with the same id.
			Graph g = ((cogitant.base.Environment) environment).findGraph(graph.getId());

			// remove previous version of the graph
			if (g!=null) {
				((cogitant.base.Environment) environment).deleteGraph(g);
			} 
			if (useTempFile) {
				String tmpDir = System.getProperty("java.io.tmpdir");
				if (!tmpDir.endsWith("/")) {
					tmpDir += "/";
				}

				// temporary file
				String filename =
						tmpDir
						+ "fromCogui.cogxml";
				FileWriter fileWriter = new FileWriter(filename);

				// Write the graph
				CogxmlWriter.writeGraphForCogitant(fileWriter, graph);
				((cogitant.base.Environment) environment).loadObjects(filename);
			} else {
				StringWriter stringWriter = new StringWriter();
				
				CogxmlWriter.writeGraphForCogitant(stringWriter, graph);
				((cogitant.base.Environment) environment).loadObjects(new ByteArrayInputStream(stringWriter.toString().getBytes("UTF-8")), IOHandler.Format.COGXML);
			}

		}
	}

	/**
	 * send a CoGui Constraint graph to Cogitant
	 * @param constraint
	 * @throws Exception
	 */
	public void commitConstraint(CGraph constraint) throws Exception {
		if (connected) {
			Constraint r = ((cogitant.base.Environment) environment).findConstraint(constraint.getId());

			// remove previous version of the constraint
			if (r != null) {
				((cogitant.base.Environment) environment).deleteConstraint(r);
			} 

			if (useTempFile) {
				String tmpDir = System.getProperty("java.io.tmpdir");
				if (!tmpDir.endsWith("/")) {
					tmpDir += "/";
				}

				// temporary file
				String filename =
						tmpDir
						+ "fromCogui.cogxml";
				FileWriter fileWriter = new FileWriter(filename);

				CogxmlWriter.writeGraphForCogitant(fileWriter, constraint);
				((cogitant.base.Environment) environment).loadObjects(filename);
			} else {
				StringWriter stringWriter = new StringWriter();
				CogxmlWriter.writeGraphForCogitant(stringWriter, constraint);
				((cogitant.base.Environment) environment).loadObjects(new ByteArrayInputStream(stringWriter.toString().getBytes("UTF-8")), IOHandler.Format.COGXML);
			}
		}
	}

	/**
	 * send a CoGui Rule to Cogitant
	 * @param rule
	 * @throws Exception
	 */
	public void commitRule(Rule rule) throws Exception {
		if (connected) {
			cogitant.base.Rule  r = ((cogitant.base.Environment) environment).findRule(rule.getId());

			// remove previous version of the rule
			if (r != null) {
				((cogitant.base.Environment) environment).deleteRule(r);
			} 

			if (useTempFile) {
				String tmpDir = System.getProperty("java.io.tmpdir");
				if (!tmpDir.endsWith("/")) {
					tmpDir += "/";
				}

				// temporary file
				String filename =
						tmpDir
						+ "fromCogui.cogxml";
				FileWriter fileWriter = new FileWriter(filename);

				// Write the rule
				CogxmlWriter.writeRule(fileWriter, rule);
				((cogitant.base.Environment) environment).loadObjects(filename);
			} else {
				StringWriter stringWriter = new StringWriter();
				CogxmlWriter.writeRule(stringWriter, rule);
				((cogitant.base.Environment) environment).loadObjects(new ByteArrayInputStream(stringWriter.toString().getBytes("UTF-8")), IOHandler.Format.COGXML);
			}
		}
	}


	/**
	 * Remove a graph from Cogitant memory.
	 * @param graph to remove
	 * @throws Exception if an error occurs
	 */
	public void removeGraph(CGraph graph) throws Exception {
		if (connected) {

			Graph g = ((cogitant.base.Environment) environment).findGraph(graph.getId());
			if (g != null) {
				((cogitant.base.Environment) environment).deleteGraph(g);
			}
		}
	}

	/**
	 * Remove all graph from Cogitant memory.
	 * @throws Exception if an error occurs
	 */
	public void resetCommitedGraphs() throws Exception {
		// Deletes every graph held by the environment, whether or not it came from CoGui.
		Collection<Graph> graphs = ((cogitant.base.Environment) environment).graphs();

		for(Graph g: graphs) {
			((cogitant.base.Environment) environment).deleteGraph(g);
		}
	}

	/**
	 * Remove all rule from Cogitant memory.
	 * @throws Exception if an error occurs
	 */
	public void resetCommitedRules() throws Exception {
		Collection<cogitant.base.Rule> rules = ((cogitant.base.Environment) environment).rules();

		for(cogitant.base.Rule r: rules) {
			((cogitant.base.Environment) environment).deleteRule(r);
		}
	}

	public ArrayList<Projection> getProjections(CGraph g1, CGraph g2) throws Exception {
		ArrayList<Projection> projs;
		
		// The static flag is false unless changed, so the mapping that walks Cogitant nodes is
		// used by default.
		if(oldModeProjection) {
			projs = getProjectionsOld(g1, g2);
		} else {
			projs = getProjectionsNew(g1, g2);
		}
		return projs;
	}
	
	public ArrayList<Projection> getProjectionsOld(CGraph g1, CGraph g2) throws Exception {
		if (connected) {
			ArrayList<Projection> result = new ArrayList<Projection>();
			Graph cogitant_g1 = ((cogitant.base.Environment) environment).findGraph(g1.getId());

			if (cogitant_g1 == null) {
				commitGraph(g1);   
				cogitant_g1 = ((cogitant.base.Environment) environment).findGraph(g1.getId());
			}
			
			
			Graph cogitant_g2 = ((cogitant.base.Environment) environment).findGraph(g2.getId()); 

			if (cogitant_g2 == null) {
				commitGraph(g2);   
				cogitant_g2 = ((cogitant.base.Environment) environment).findGraph(g2.getId());
			}
			
			
			Collection<cogitant.base.Projection> projs = ((cogitant.base.Environment) environment).projectionFind(cogitant_g1, cogitant_g2);

			// iterate on cogitant projections
			for (cogitant.base.Projection proj : projs) {
				// One index per Cogitant projection, mapping each source identifier to its image
				// in g2.
				HashMap<String, CgObject> sourceIndex = new HashMap<String, CgObject>();

				// look for image of concepts in G1
				Iterator<Concept> ic1 = g1.iteratorConcept(true);
				
				while (ic1.hasNext()) {
					Concept concept = ic1.next();
					GraphObject o1 = cogitant_g1.findByIdentifier(concept.getId());
					
					// Objects absent from the Cogitant graph are reported and skipped; the
					// projection is still added without them.
					if (o1 == null) {
						System.out.println("can't find " + concept.getId() + " graph MUST be reloaded in cogitant");
						continue;
					}
					
					GraphObject o2 = proj.imageOf(o1);

					if (o2 != null) {
						Concept targetConcept = g2.getConcept(o2.identifier(), true);
						sourceIndex.put(o1.identifier(), targetConcept);
					}
				}
				
				// look for image of relations in G1
				Iterator<Relation> ir1 = g1.iteratorRelation(true);
				
				while (ir1.hasNext()) {
					Relation relation = ir1.next();
					GraphObject o1 = cogitant_g1.findByIdentifier(relation.getId());
					
					if (o1 == null) {
						System.out.println("can't find " + relation.getId() + " graph MUST be reloaded in cogitant");
						continue;
					}
					
					GraphObject o2 = proj.imageOf(o1);

					if (o2 != null) {
						Relation targetRelation = g2.getRelation(o2.identifier(), true);
						sourceIndex.put(o1.identifier(), targetRelation);
					}
				}
				
				result.add(new DefaultProjection(g1, g2, sourceIndex));
			}

			return result;
		} else {
			throw new Exception("Cogitant is not connected");
		}
	}
	
	public ArrayList<Projection> getProjectionsNew(CGraph g1, CGraph g2) throws Exception {
		if (connected) {
			ArrayList<Projection> result = new ArrayList<Projection>();
			Graph cogitant_g1 = ((cogitant.base.Environment) environment).findGraph(g1.getId());

			if (cogitant_g1 == null) {
				commitGraph(g1);   
				cogitant_g1 = ((cogitant.base.Environment) environment).findGraph(g1.getId());
			}
			
			
			Graph cogitant_g2 = ((cogitant.base.Environment) environment).findGraph(g2.getId()); 

			if (cogitant_g2 == null) {
				commitGraph(g2);   
				cogitant_g2 = ((cogitant.base.Environment) environment).findGraph(g2.getId());
			}
			
			
			Collection<cogitant.base.Projection> projs = ((cogitant.base.Environment) environment).projectionFind(cogitant_g1, cogitant_g2);

			cogitant_g1.nodes();

			// iterate on cogitant projections
			for (cogitant.base.Projection proj : projs) {
				HashMap<String, CgObject> sourceIndex = new HashMap<String, CgObject>();

				// The source objects are taken from the Cogitant graph itself rather than from the
				// CoGui iterators, so objects that are neither concepts nor relations are left out
				// of the index.
				Collection<GraphObject> source = proj.graphFrom().nodes();
				
				for (GraphObject o1 : source) {
					GraphObject o2 = proj.imageOf(o1);

					if (o2.objectType() == GraphObject.Type.CONCEPT) {

						Concept c = g2.getConcept(o2.identifier());

						sourceIndex.put(o1.identifier(), c);
					} else if (o2.objectType() == GraphObject.Type.RELATION) {
						Relation r = g2.getRelation(o2.identifier());
						sourceIndex.put(o1.identifier(), r);
					} 	
				}

				result.add(new DefaultProjection(g1, g2, sourceIndex));
			}

			return result;
		} else {
			throw new Exception("Cogitant is not connected");
		}
	}
	
	/**
	 * return constraint violation
	 * @param g1 source graph
	 * @param g2 target graph
	 * @return list of Projection from g1 to g2
	 * @throws Exception
	 */
	public ArrayList<Projection> getConstraintViolation(CGraph g1, CGraph g2) throws Exception {
		if (connected) {
			ArrayList<Projection> result = new ArrayList<Projection>();
			Graph cogitant_g1 = ((cogitant.base.Environment) environment).findGraph(g1.getId());

			if (cogitant_g1 == null) {
				commitGraph(g1);
				cogitant_g1 = ((cogitant.base.Environment) environment).findGraph(g1.getId());
			}
			
			
			Graph cogitant_g2 = ((cogitant.base.Environment) environment).findGraph(g2.getId()); 

			if (cogitant_g2 == null) {
				commitGraph(g2);
				cogitant_g2 = ((cogitant.base.Environment) environment).findGraph(g2.getId());
			}
			
			
			Collection<cogitant.base.Projection> projs = ((cogitant.base.Environment) environment).projectionFind(cogitant_g1, cogitant_g2);

			// iterate on cogitant projections
			for (cogitant.base.Projection proj : projs) {
				HashMap<String, CgObject> sourceIndex = new HashMap<String, CgObject>();

				// look for image of concepts in G1
				Iterator<Concept> ic1 = g1.iteratorConcept(true);
				
				while (ic1.hasNext()) {
					Concept concept = ic1.next();
					GraphObject o1 = cogitant_g1.findByIdentifier(concept.getId());
					
					if (o1 == null) {
						System.out.println("can't find " + concept.getId() + " graph MUST be reloaded in cogitant");
						continue;
					}
					
					GraphObject o2 = proj.imageOf(o1);

					if (o2 != null) {
						Concept targetConcept = g2.getConcept(o2.identifier(), true);
						sourceIndex.put(o1.identifier(), targetConcept);
					}
				}
				
				// look for image of relations in G1
				Iterator<Relation> ir1 = g1.iteratorRelation(true);
				
				while (ir1.hasNext()) {
					Relation relation = ir1.next();
					GraphObject o1 = cogitant_g1.findByIdentifier(relation.getId());
					
					if (o1 == null) {
						System.out.println("can't find " + relation.getId() + " graph MUST be reloaded in cogitant");
						continue;
					}
					
					GraphObject o2 = proj.imageOf(o1);

					if (o2 != null) {
						Relation targetRelation = g2.getRelation(o2.identifier(), true);
						sourceIndex.put(o1.identifier(), targetRelation);
					}
				}
				
				result.add(new DefaultProjection(g1, g2, sourceIndex));
			}

			return result;
		} else {
			throw new Exception("Cogitant is not connected");
		}
	}
	
	public static CGraph createGraphFromCogitant(Vocabulary voc, Object cogitant_graph, String graphName) {
		return createGraphFromCogitant(voc, cogitant_graph, graphName, 
				new HashMap<String, Concept>(), new HashMap<String, Relation>());
	}
	
	protected static CGraph createGraphFromCogitant(Vocabulary voc, Object cogitant_graph, String graphName, 
			Map<String, Concept> map_concepts, Map<String, Relation> map_relations) {
		
		// Anything that is not a Cogitant Graph yields null.
		if (! (cogitant_graph instanceof Graph))
			return null;
		
		Graph g = (Graph) cogitant_graph;

		// create a new cogui graph
		CGraph cogui_graph = createGraph(graphName);
		HashMap<String, Collection<GraphEdge>> neighbours = new HashMap<String, Collection<GraphEdge>>();

		for (GraphObject node : g.nodes()) {
		
			if (node.objectType() == GraphObject.Type.CONCEPT) {
			
				Concept concept;
				
				// create a new Concept
				if (node.identifier() == null)
					concept = new Concept(IDBuilder.generate("c", false));
				else 
					concept = new Concept(node.identifier());

				// get types
				Collection<SupportObject> types = node.conjunctiveType();
				
				for (SupportObject so : types) {
					String id = so.identifier();

					// A type without identifier is recorded by its label instead.
					if (id == null) {
						id = so.label();
					} 
						
					concept.addType(id);
				}
				
				if (node.referentType() == GraphObject.ReferentType.INDIVIDUAL) {
					SupportObject indiv = node.individual();
					
					concept.setIndividual(indiv.label());
				}
				
				// section records informations on the concepts
				cogui_graph.addVertex(concept);
				// Cogitant nodes are keyed by their toString() value, which is the only link kept
				// between a GraphObject and the Concept built from it; the edge loop below looks
				// concepts up by the same key.
				map_concepts.put(node.toString(), concept); // since there is no intermediate object between Concept and GraphObject
				
			} else if (node.objectType() == GraphObject.Type.RELATION) {

				Relation relation;
				
				if (node.identifier() == null)
					relation = new Relation(IDBuilder.generate("r", false));
				else 
					relation = new Relation(node.identifier());

				SupportObject atype = node.type();
				String id = atype.identifier();

				if (id == null) {
					id = atype.label();
				} 
					
				relation.addType(id);
				
				// section records informations on the relations
				cogui_graph.addVertex(relation);
				map_relations.put(node.toString(), relation); // since there is no intermediate object between Relation and GraphObject
				// The neighbourhood is stored under the same key as map_relations so that edges
				// can be rebuilt once every concept exists.
				neighbours.put(node.toString(), node.neighbourhood());
			}
		}
		

		
		// built original edges between concepts and relations
		for (String r : map_relations.keySet()) {
			Relation relation = map_relations.get(r);
			Collection<GraphEdge> edges = neighbours.get(r);

			for (GraphEdge edge : edges) {
				GraphObject c = edge.end();  // concept at the other side

				// Only edges that end at a concept become CoGui edges; a null end or any other
				// kind of end is skipped.
				if ( (c != null) && (c.objectType() == GraphObject.Type.CONCEPT)) {
					Concept concept = map_concepts.get(c.toString());

					// get the linked concept linked by the edge
					cogui_graph.addEdge(concept.getId(), relation.getId(), edge.label());

				}

			}
		}

		return cogui_graph;
	}

	protected static CGraph createGraph(String label) {

		String idg = IDBuilder.generate("g", false);
		// The graph always gets a fresh generated id; a null or empty label is replaced by that
		// id. It is placed in "default_set" as a "fact".
		if (label == null || label.length() < 1) {
			label = idg;
		}

		CGraph new_graph = new CGraph(idg, label, "default_set", "fact");

		return new_graph;
	}

	/**
	 * put all the graph in a single graph
	 * @param graphs
	 * @param mergedVertices
	 * @return the graph result
	 */
	
	
	public CGraph sumGraphs(Vocabulary voc, ArrayList<CGraph> graphs, ArrayList<CGraph> individual_graphs, boolean normalize, final TreeSet<String> mergedVertices) throws Exception {
		// When not connected, null is returned instead of throwing.
		if (connected) {
			Graph sum_graph = null;


			// create graph to store the complete result
			sum_graph = ((cogitant.base.Environment) environment).newGraph();


			// commit individual graphs
			ArrayList<Graph> igraphList = new ArrayList<Graph>();

			if (individual_graphs != null) {
				for (CGraph igraph: individual_graphs) {
					Graph ig = ((cogitant.base.Environment) environment).findGraph(igraph.getId());
					if (ig == null) {
						commitGraph(igraph);   
						ig = ((cogitant.base.Environment) environment).findGraph(igraph.getId());
					}
					igraphList.add(ig);
				}
			}

			// iterate on graph to commit and join the result
			for (CGraph graph : graphs) {
				Graph g = ((cogitant.base.Environment) environment).findGraph(graph.getId());

				if (g == null) {
					commitGraph(graph);   
					g = ((cogitant.base.Environment) environment).findGraph(graph.getId());  
				}
				((cogitant.base.Environment) environment).graphDisjointSum(sum_graph, g);
			}

			// Individual graph closure runs only when at least one individual graph was given.
			if (igraphList.size() > 0) {
				((cogitant.base.Environment) environment).individualGraphsClosure(sum_graph, igraphList);
			}

			if (normalize) {

				Observer o = new Observer() {

					public void message(ObserverMessage msg) {
						// Any exception raised while recording a merged node is ignored, so
						// normalization goes on.
						try {

							mergedVertices.add(((ObserverMessageGraph) msg).node().identifier());

						} catch (Exception e) {


						}
					}

					public boolean wantsMessage(ObserverMessage.Type mt) {
						return (mt.equals(ObserverMessage.Type.GRAPH_NODE_MERGE_BEFORE));
					}

					public void messageAttached() {
					}

					public void messageDetached() {
					}
				
					
				};

				// attach the observer before normalizing so that merged vertices are collected
				if (mergedVertices != null)
					sum_graph.attachObserver(o);

				((cogitant.base.Environment) environment).graphNormalize(sum_graph);

				if (mergedVertices != null)
					sum_graph.detachObserver(o);
			}
 
			// counter grows on every sum, giving names such as "sum graph (1)", then "sum graph
			// (2)". The Cogitant sum graph is deleted once copied.
			CGraph sum_graph_cogui = createGraphFromCogitant(voc, sum_graph, "sum graph (" + (++counter) + ")");
			((cogitant.base.Environment) environment).deleteGraph(sum_graph);
			return sum_graph_cogui;
		} else {
			return null;
		}
	}

	  
	/**
	 * Apply rules on a big graph
	 * @param voc
	 * @param query
	 * @param graphs
	 * @param rules
	 * @param bigGraph true to apply the rules on the sum of all graphs, false to apply them on each graph
	 * @return list of projection of query on each graph and sum graph
	 * @throws Exception
	 */
	public ArrayList<Projection> applyRulesAndQuery(Vocabulary voc, CGraph query, 
			ArrayList<CGraph> graphs, ArrayList<Rule> rules, boolean bigGraph) throws Exception {
		
		if (connected) {
			ArrayList<Projection> result = new ArrayList<Projection>();
			Graph sum_graph = null;
			ArrayList<cogitant.base.Rule> ruleList = null;
			
			// With bigGraph, all graphs are summed into a new graph and normalized before rules
			// are applied; otherwise rules are applied to each stored graph separately.
			if (bigGraph) {
				// create graph to store the complete result
				sum_graph = ((cogitant.base.Environment) environment).newGraph();

				// iterate on graph to commit and join the result
				for (CGraph graph : graphs) {
					Graph g = ((cogitant.base.Environment) environment).findGraph(graph.getId());

					if (g == null) {
						commitGraph(graph);   
						g = ((cogitant.base.Environment) environment).findGraph(graph.getId());
					}
					((cogitant.base.Environment) environment).graphDisjointSum(sum_graph, g);
				}

				((cogitant.base.Environment) environment).graphNormalize(sum_graph);  
			}


			// commit rules in cogitant
			ruleList = new ArrayList<cogitant.base.Rule>();

			for (Rule rule : rules) {
				cogitant.base.Rule r = ((cogitant.base.Environment) environment).findRule(rule.getId());

				if (r == null) {
					 commitRule(rule);   
					 r = ((cogitant.base.Environment) environment).findRule(rule.getId());
				}
				ruleList.add(r);
			}

			// The query is always recommitted, replacing any stored version, so projections use
			// its current content.
			commitGraph(query);  
			Graph q = ((cogitant.base.Environment) environment).findGraph(query.getId());

			final int STEP_RULE_APPLY = 1;
			if (bigGraph) {

				// apply all rules to the sum_graph
				int rule_applications = 0;
				int new_applications;
				
				// Each call is limited to one rule application step; the loop keeps calling while
				// the last call applied at least one rule, so it stops at the first call that
				// applies none. rule_applications holds the running total.
				do {
					new_applications = ((cogitant.base.Environment) environment).rulesClosureNormalize(sum_graph, 
																									   ruleList, 
																									   STEP_RULE_APPLY, 
																									   0);
					rule_applications += new_applications;
				} while (new_applications >= STEP_RULE_APPLY);

				// retrieve the modified sum_graph and store it
				CGraph sum_graph_cogui = createGraphFromCogitant(voc, sum_graph, "sum graph (" + (++counter) + ")");
				((cogitant.base.Environment) environment).deleteGraph(sum_graph);

				// apply query on sum graph after rules
				return getProjections(query, sum_graph_cogui);
			} else {

				for (CGraph graph: graphs) {
					Graph g = ((cogitant.base.Environment) environment).findGraph(graph.getId());
					
					if (g == null) {
						commitGraph(graph);   
						g = ((cogitant.base.Environment) environment).findGraph(graph.getId());

					} 

					// apply all rules to the graph
					int rule_applications = 0;
					int count = 0;

					// Same closure loop as for the sum graph, but on each stored graph in place,
					// stopping when a call applies no rule.
					do {
						count =((cogitant.base.Environment) environment).rulesClosureNormalize(g, 
																									   ruleList, 
																									   STEP_RULE_APPLY, 
																									   0);
						rule_applications += count;
				
					} while (count > 0);
				

					// retrieve the modified graph
					CGraph g_cogui = createGraphFromCogitant(voc, g, "modified graph " + graph.getName());

					// apply query on the modified graph after rules
					result.addAll(getProjections(query, g_cogui));
				}

				return result;
			}

			
					 
		} else {
			return null;
		}
	}
	
	public IRuleApplyer getRuleApplyer(Vocabulary voc, CGraph graph, String modified_graph_name, 
			ArrayList<Rule> rules) throws Exception {

		if (connected) {
			ArrayList<cogitant.base.Rule> ruleList;
			
			ruleList = new ArrayList<cogitant.base.Rule>();

			// commit rules in cogitant
			for (Rule rule : rules) {
				cogitant.base.Rule r = ((cogitant.base.Environment) environment).findRule(rule.getId());

				if (r == null) {
					 commitRule(rule);   
					 r = ((cogitant.base.Environment) environment).findRule(rule.getId());
				}
				ruleList.add(r);
			}

			Graph g = ((cogitant.base.Environment) environment).findGraph(graph.getId());

			if (g == null) {
				commitGraph(graph);   
				g = ((cogitant.base.Environment) environment).findGraph(graph.getId());
			}

			// Rules are committed before the graph so the applyer receives both already stored in
			// Cogitant.
			return new AnotherCogitantRuleApplyer(((cogitant.base.Environment) environment), voc, g, graph, modified_graph_name, ruleList, rules);
		} else {
			return null;
		}
	}

	public boolean useTempFile() {
		return useTempFile;
	}

	public void setUseTempFile(boolean useTempFile) {
		this.useTempFile = useTempFile;
	}

	/**
	 * Forwards a stop request to the projection running in Cogitant.
	 */
	public void projectionStop() {
		((cogitant.base.Environment) environment).projectionStop();
	}
	
}
