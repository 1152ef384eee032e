/*
 * Applies the Cogitant rules to the Cogitant graph one application per apply() call, and mirrors
 * every change into a model CGraph built at construction, whose positions come from the original
 * graph. apply() attaches an observer that turns node add, merge, change, id-change and come-from
 * messages into updates of modified_graph and of the maps keyed by Cogitant node strings.
 * Applications are searched lazily for one rule at a time, cycling through the rule list in passes
 * called levels. The search ends when a whole level applied nothing. After each application,
 * getHypothesis and getConclusion give the model ids involved in that last step.
 */
package fr.prineno.graphik.cogui.core.solver;

import cogitant.base.Environment;
import cogitant.base.Graph;
import cogitant.base.GraphEdge;
import cogitant.base.GraphObject;
import cogitant.base.Observer;
import cogitant.base.ObserverMessage;
import cogitant.base.ObserverMessageGraph;
import cogitant.base.ObserverMessageGraphNodeComeFrom;
import cogitant.base.ObserverMessageGraphRuleApplication;
import cogitant.base.Projection;
import cogitant.base.Rule;
import cogitant.base.SupportObject;

import fr.prineno.graphik.cogui.core.model.CGraph;
import fr.prineno.graphik.cogui.core.model.CgObject;
import fr.prineno.graphik.cogui.core.model.Concept;
import fr.prineno.graphik.cogui.core.model.Relation;
import fr.prineno.graphik.cogui.core.model.Vocabulary;
import fr.prineno.graphik.cogui.core.util.IDBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AnotherCogitantRuleApplyer implements IRuleApplyer {

	Vocabulary voc;
	Graph g;
	ArrayList<Rule> rules;
	ArrayList<fr.prineno.graphik.cogui.core.model.Rule> coguiRules;
	/**
	 * Starts at -1 so the first increment selects rule 0; the same index is used for both rules
	 * and coguiRules.
	 */
	int appliedRuleIndex = -1;
	/**
	 * One counter of successful applications per pass over the rule list; the last entry is the
	 * current pass, and the constructor adds the first one.
	 */
	ArrayList<Integer> nbApplyByLevel = new ArrayList<Integer>();
	/**
	 * Pending projections for the current rule; ruleApply consumes them from the front, and the
	 * observer redirects their images when nodes merge or change id.
	 */
	ArrayList<Projection> ruleApplications = new ArrayList<Projection>();
	Environment environment;

	protected CGraph modified_graph;

	/**
	 * Keys are the Cogitant node's toString(), and the key is moved when the node's id changes.
	 */
	HashMap<String, Concept> mapConcepts = new HashMap<String, Concept>();

	HashMap<String, Relation> mapRelations = new HashMap<String, Relation>();

	/**
	 * Only nodes added during the current apply(); used afterwards to link the new relations to
	 * their concepts.
	 */
	HashMap<String, GraphObject> currentVertices = new HashMap<String, GraphObject>();

	/**
	 * Maps a produced node's string to the strings of the nodes it was reported to come from.
	 */
	HashMap<String, Set<String>> comeFrom = new HashMap<String, Set<String>>();

	/**
	 * Model ids of the images of the last applied rule's hypothesis.
	 */
	Set<String> hypothesis = new HashSet<String>();

	public AnotherCogitantRuleApplyer(Environment environment, Vocabulary voc,
			Graph g, CGraph origGraph, String graph_name,
			ArrayList<Rule> rules, ArrayList<fr.prineno.graphik.cogui.core.model.Rule> coguiRules) {
		this.voc = voc;
		this.g = g;
		this.rules = rules;
		this.coguiRules = coguiRules;
		this.environment = environment;
		// Fills mapConcepts and mapRelations with the Cogitant-to-model correspondence of the
		// existing nodes.
		this.modified_graph = SolverCogitant.createGraphFromCogitant(voc, g, graph_name, mapConcepts,
				mapRelations);
		// Relies on every converted concept and relation having the same id as one in origGraph.
		for (Concept c : this.modified_graph.getAllConcepts()) {
			c.setPosition(origGraph.getConcept(c.getId()).getPosition());
		}
		for (Relation r : this.modified_graph.getAllRelations()) {
			r.setPosition(origGraph.getRelation(r.getId()).getPosition());
		}
		// Level 0 starts with no applications.
		nbApplyByLevel.add(0);
	}

	public String[] getRules() {
		String[] s = new String[rules.size()];
		for (int i = 0; i < s.length; i++) {
			s[i] = rules.get(i).name();
		}
		return s;
	}

	@Override
	public void stop() {
		this.environment.projectionStop();
	}

	public boolean apply() throws Exception {
		// These three structures only describe the application made by this call.
		currentVertices.clear();
		comeFrom.clear();
		hypothesis.clear();

		Observer obs = new Observer() {

			// The merged pair, kept from MERGE_BEFORE until the matching MERGE_AFTER.
			String merge1 = null;
			String merge2 = null;

			@Override
			public void messageAttached() {

			}

			@Override
			public void messageDetached() {

			}

			@Override
			public void message(ObserverMessage msg) {
				try {
					if (msg instanceof ObserverMessageGraphRuleApplication) {
						((ObserverMessageGraphRuleApplication) msg)
								.projection();
					} else if (msg instanceof ObserverMessageGraphNodeComeFrom) {
						GraphObject node = ((ObserverMessageGraphNodeComeFrom) msg)
								.node();
						GraphObject nodeOrig = ((ObserverMessageGraphNodeComeFrom) msg)
								.nodeOrig();
						// A node may be reported several times, so its origins accumulate in one
						// set.
						Set<String> origs = comeFrom.get(node.toString());
						if (origs == null) {
							origs = new HashSet<String>();
							comeFrom.put(node.toString(), origs);
						}
						origs.add(nodeOrig.toString());
					} else if (msg instanceof ObserverMessageGraph) {
						GraphObject node = ((ObserverMessageGraph) msg).node();
						if (msg.type().equals(ObserverMessage.Type.GRAPH_NODE_ADD)) {
							// ajout d'un nouveau sommet
							if (node.objectType() == GraphObject.Type.CONCEPT) {
								// Gets a fresh id; each type uses the identifier, or the label
								// when the identifier is null.
								Concept concept = new Concept(
										IDBuilder.generate("c", false));
								Collection<SupportObject> types = node
										.conjunctiveType();
								for (SupportObject so : types) {
									String id = so.identifier();
									if (id == null) {
										id = so.label();
									}
									concept.addType(id);
								}
								if (node.referentType() == GraphObject.ReferentType.INDIVIDUAL) {
									SupportObject indiv = node.individual();
									concept.setIndividual(indiv.label());
								}
								modified_graph.addVertex(concept);
								currentVertices.put(node.toString(), node);
								mapConcepts.put(node.toString(), concept);
								return;

							} else if (node.objectType() == GraphObject.Type.RELATION) {
								// on ajoute la relation sans savoir a quoi elle
								// est
								// relié encore...
								Relation relation = new Relation(
										IDBuilder.generate("r", false));
								// Created without edges; the edges are added after normalization,
								// once the neighbourhood is final.
								SupportObject atype = node.type();
								String id = atype.identifier();
								if (id == null) {
									id = atype.label();
								}
								relation.addType(id);
								modified_graph.addVertex(relation);
								currentVertices.put(node.toString(), node);
								mapRelations.put(node.toString(), relation);
							}
						} else if (msg.type().equals(ObserverMessage.Type.GRAPH_NODE_MERGE_BEFORE)) {
							// Pending projections are redirected from the second node to the first
							// so that they stay valid after the merge.
							merge1 = node.toString();
							merge2 = ((ObserverMessageGraph) msg).secondNode()
									.toString();

							for (Projection proj : ruleApplications) {
								proj.replaceImage(
										((ObserverMessageGraph) msg)
												.secondNode(), node);
							}
							return;
						} else if (msg.type().equals(ObserverMessage.Type.GRAPH_NODE_MERGE_AFTER)) {
							// The surviving node is the one whose string equals the message node.
							// For example, if merge1 survives, merge2's model concept is merged
							// into merge1's, merge2's keys are dropped and its origins are added
							// to merge1's set.
							if (merge1 != null && merge2 != null) {
								if (merge1.equals(node.toString())) {
									modified_graph.merge(mapConcepts
											.get(merge1).getId(), mapConcepts
											.get(merge2).getId());
									mapConcepts.remove(merge2);
									currentVertices.remove(merge2);
									Set<String> origs = comeFrom.get(merge2);
									if (origs != null) {
										Set<String> origs1 = comeFrom
												.get(merge1);
										if (origs1 == null) {
											origs1 = new HashSet<String>();
											comeFrom.put(merge1, origs1);
										}
										origs1.addAll(origs);
									}
								} else {
									modified_graph.merge(mapConcepts
											.get(merge2).getId(), mapConcepts
											.get(merge1).getId());
									mapConcepts.remove(merge1);
									currentVertices.remove(merge1);
									Set<String> origs = comeFrom.get(merge1);
									if (origs != null) {
										
										Set<String> origs2 = comeFrom
												.get(merge2);
										if (origs2 == null) {
											origs2 = new HashSet<String>();
											comeFrom.put(merge2, origs2);
										}
										origs2.addAll(origs);
									}
								}
							}
							// Reset so that a later MERGE_AFTER without a MERGE_BEFORE does
							// nothing.
							merge1 = null;
							merge2 = null;
						} else if (msg.type().equals(ObserverMessage.Type.GRAPH_NODE_CHANGE)) {
							if (node.objectType() == GraphObject.Type.CONCEPT) {
								Concept concept = mapConcepts.get(node
										.toString());
								Collection<SupportObject> types = node
										.conjunctiveType();
								// The types are replaced as a whole, not added to the existing
								// ones.
								String[] idTypes = new String[types.size()];
								int i = 0;
								for (SupportObject so : types) {
									String id = so.identifier();
									if (id == null) {
										id = so.label();
									}
									idTypes[i++] = id;
								}
								concept.setType(idTypes);
								if (node.referentType() == GraphObject.ReferentType.INDIVIDUAL) {
									SupportObject indiv = node.individual();
									concept.setIndividual(indiv.label());
								}
								return;
							} else if (node.objectType() == GraphObject.Type.RELATION) {
								Relation relation = mapRelations.get(node.toString());
								SupportObject atype = node.type();
								String id = atype.identifier();
								if (id == null) {
									id = atype.label();
								}
								relation.setType(id);
							}
						} else if (msg.type().equals(ObserverMessage.Type.GRAPH_NODE_ID_CHANGE)) {
							try {
								
								// Re-keys every map from the old node string to the new one held
								// by secondNode, so that later lookups still work.
								if (currentVertices.get(node.toString()) != null) {
									currentVertices.remove(node.toString());
									currentVertices
											.put(((ObserverMessageGraph) msg)
													.secondNode().toString(),
													((ObserverMessageGraph) msg)
															.secondNode());
								}

								Set<String> set = comeFrom.get(node.toString());
								if (set != null) {
									comeFrom.remove(node.toString());
									comeFrom.put(((ObserverMessageGraph) msg)
											.secondNode().toString(),
											set);
								}

								if (mapConcepts.get(node.toString()) != null) {
									mapConcepts
											.put(((ObserverMessageGraph) msg)
													.secondNode().toString(),
													mapConcepts.get(node
															.toString()));
									mapConcepts.remove(node.toString());
								} else if (mapRelations.get(node.toString()) != null) {
									mapRelations
											.put(((ObserverMessageGraph) msg)
													.secondNode().toString(),
													mapRelations.get(node
															.toString()));
									mapRelations.remove(node.toString());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							for (Projection proj : ruleApplications) {
								proj.replaceImage(node,
										((ObserverMessageGraph) msg)
												.secondNode());
							}
						} else {
							// Any other message type is only logged.
							System.out.println("msg type=" + msg.type());
						}
					} else {
						System.out.println("msg type=" + msg.type());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public boolean wantsMessage(ObserverMessage.Type mt) {
				// Limits the messages received to the seven types listed.
				if (!(mt.equals(ObserverMessage.Type.GRAPH_NODE_CHANGE)
						|| mt.equals(ObserverMessage.Type.GRAPH_NODE_ID_CHANGE)
						|| mt.equals(ObserverMessage.Type.GRAPH_NODE_ADD)
						|| mt.equals(ObserverMessage.Type.GRAPH_NODE_MERGE_AFTER)
						|| mt.equals(ObserverMessage.Type.GRAPH_NODE_MERGE_BEFORE)
						|| mt.equals(ObserverMessage.Type.GRAPH_NODE_COMEFROM) || mt
							.equals(ObserverMessage.Type.GRAPH_RULE_APPLICATION))) {
					return false;
				}
				return true;
			}
		};

		// Attached before the search, because applying a rule and normalizing send the messages
		// that keep modified_graph in step.
		g.attachObserver(obs);

		boolean searchRA = false;
		boolean ruleApplied = false;
		// If an application fails (ruleApply returns false), it is dropped and the next pending
		// one is tried; new ones are fetched only once the list is empty.
		do {
			if (ruleApplications.size() == 0) {
				if (!(searchRA = this.searchRuleApplications())) {
					// searchRA == false so no more rule application projection
					// can be found
					g.detachObserver(obs);
					return false;
				}
			}
			ruleApplied = this.ruleApply();
		} while (!ruleApplied);

		// The observer is still attached, so merges made by normalization are also mirrored.
		this.environment.graphNormalize(g);

		g.detachObserver(obs);

		// linking the relations to their concepts in the modified graph
		for (GraphObject r : currentVertices.values()) {
			// Only relations added by this call are linked; edges to concepts without a model
			// counterpart are skipped, and each edge keeps its Cogitant label.
			if (r.objectType() != GraphObject.Type.RELATION) {
				continue;
			}
			Relation relation = mapRelations.get(r.toString());
			if(relation == null) {
				System.out.println("problem with relation " + r.toString() + " in currentVertices but not in mapRelations");
				continue;
			}
			Collection<GraphEdge> edges = r.neighbourhood();
			for (GraphEdge edge : edges) {
				GraphObject c = edge.end();
				if (c != null && c.objectType() == GraphObject.Type.CONCEPT) {
					Concept concept = mapConcepts.get(c.toString());
					if(concept == null) {
						continue;
					}
					modified_graph.addEdge(concept.getId(), relation.getId(),
							edge.label());
				}
			}
		}

		return true;
	}

	protected boolean searchRuleApplications() throws Exception {
		// Pending projections are used up before the next rule is tried.
		if (ruleApplications.size() > 0) {
			return true;
		}
		// if there is no rule application projection saved
		if (++appliedRuleIndex >= rules.size()) {
			if (nbApplyByLevel.get(nbApplyByLevel.size() - 1) == 0) {
				return false;
			}
			appliedRuleIndex = 0;
			nbApplyByLevel.add(0);
		}
		Collection<Projection> c = this.environment.ruleApplications(g,
				rules.get(appliedRuleIndex), true);
		for (Projection proj : c) {
			ruleApplications.add(proj);
		}
		if (ruleApplications.size() > 0) {
			return true;
		}
		// Moves on to the next rule. The recursion ends at the latest after a whole pass with no
		// projection, because that pass leaves a zero counter.
		return this.searchRuleApplications();
	}

	protected boolean ruleApply() throws Exception {
		// Always works on the front projection; the caller makes sure the list is not empty.
		Projection p = ruleApplications.get(0);
		// apply the rule, this can generate merge operations reported to the
		// observer
		boolean ret = this.environment.ruleApply(g,
				rules.get(appliedRuleIndex), p, true);
		// record the images of the rule hypothesis
		if (ret) {
			Projection rule_proj = ruleApplications.remove(0);
			// Adds one to the counter of the current level.
			nbApplyByLevel.set(nbApplyByLevel.size() - 1, nbApplyByLevel.get(nbApplyByLevel.size() - 1) + 1);
			// Each hypothesis node is mapped through the projection to a graph node, then looked
			// up first as a concept and then as a relation.
			for (GraphObject go2 : getAppliedRule().hypothesis().nodes()) {
				GraphObject go = rule_proj.imageOf(go2);
				
				CgObject cog = mapConcepts.get(go.toString());
				if (cog != null) {
					hypothesis.add(cog.getId());
					continue;
				}
				cog = mapRelations.get(go.toString());
				if (cog != null) {
					hypothesis.add(cog.getId());
				}
			}
			return ret;
		}
		// A failed application is discarded so that the loop in apply() can go on.
		ruleApplications.remove(0);

		return ret;
	}

	public CGraph getGraph() {
		return modified_graph;
	}

	protected Rule getAppliedRule() {
		if (appliedRuleIndex < 0) {
			return null;
		}
		return rules.get(appliedRuleIndex);
	}

	public int getNbApplyAtLevel(int level) {
		// Returns -1 for a level that was never reached.
		if (level < 0 || level >= nbApplyByLevel.size()) {
			return -1;
		}
		return nbApplyByLevel.get(level);
	}

	public int getCurrentLevel() {
		// This is 1 right after construction, since level 0 already exists.
		return nbApplyByLevel.size();
	}

	@Override
	public fr.prineno.graphik.cogui.core.model.Rule getCurrentRule() {
		try {
			// Returns null while no rule has been selected (index -1) or when the index is outside
			// coguiRules.
			return this.coguiRules.get(appliedRuleIndex);
		} catch (Exception e) {
			return null;
		}
	}

	public String getAppliedRuleId() {
		Rule applied_rule = getAppliedRule();
		if (applied_rule == null) {
			return null;
		}
		return applied_rule.name();
	}

	public Set<String> getConclusion() {
		HashSet<String> set = new HashSet<String>();
		// Every node that received a come-from report during the last apply() counts as a
		// conclusion, given as its model id.
		for (String node_id : comeFrom.keySet()) {
			CgObject cog = mapConcepts.get(node_id);
			if (cog != null) {
				set.add(cog.getId());
				continue;
			}
			cog = mapRelations.get(node_id);
			if (cog != null) {
				set.add(cog.getId());
			}
		}
		return set;
	}

	public Set<String> getHypothesis() {
		return this.hypothesis;
	}

	public String getHypothesisRuleVertex(String id) {
		GraphObject go = getAppliedRule().hypothesis().findByIdentifier(id);

		if (go == null) {
			return null;
		}
		Set<String> set = comeFrom.get(go.toString());

		// When several origins were recorded, the one returned is whichever the HashSet yields
		// first.
		if (set != null && set.size() > 0) {
			return set.iterator().next();
		}
		return null;
	}

}
