/*
 * Holds a type hierarchy as a directed graph of string ids in which an edge runs from a subtype to
 * its supertype, so vertices without outgoing edges are the most general types and vertices
 * without incoming edges the most specific. Subtype tests go through isKindOf, which walks the
 * graph depth-first or, once doClosure has set the closure flag, only looks for a direct edge;
 * addEdge keeps the closure up to date while that flag is set. normalize, isRedundant and the
 * transitive-edge methods build on isKindOf, and transitiveEdgeSet rewires the graph for its test
 * and restores the original edges before returning. getRoot builds a Swing TreeNode view whose
 * children are subtypes, with closed cycles shown as extra roots.
 */
package fr.prineno.graphik.cogui.core.util;

import fr.prineno.graphik.cogui.core.model.CgObject;
import fr.prineno.graphik.cogui.core.model.IEdge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.tree.TreeNode;

import org.jgrapht.EdgeFactory;
import org.jgrapht.alg.CycleDetector;
import org.jgrapht.alg.StrongConnectivityInspector;
import org.jgrapht.alg.TransitiveClosure;
import org.jgrapht.graph.SimpleDirectedGraph;
import org.jgrapht.traverse.DepthFirstIterator;

public class Hierarchy extends CgObject {
	
	/**
	 * Set by doClosure; while true, isKindOf relies on the graph already holding an edge for every
	 * path, and addEdge recomputes the closure after each new edge.
	 */
	protected boolean closure=false;
	/**
	 * A simple directed graph allows no self-loops and at most one edge per ordered pair; edges
	 * come from the factory below as objects holding just their two endpoints.
	 */
	protected SimpleDirectedGraph<String, IEdge> graph =
            new SimpleDirectedGraph<String, IEdge>(new EdgeFactory<String, IEdge>(){
                @Override
                public IEdge createEdge(String sourceVertex, String targetVertex){
                    return new IEdge() {
                        @Override
                        public String getSource() { return sourceVertex;}
                        
						@Override
                        public String getTarget() { return targetVertex;}
                    };
                }
            });
 
	//***********************************************************
	// Constructor 
	public Hierarchy(String id) {
		super(id);
	}


	//***********************************************************	 
	/**
	 * Builds a tree view of the hierarchy under an artificial root whose
	 * children are the vertices without parents and the members of the
	 * strongly connected components that have no edge leaving them.
	 */
	public HNode getRoot()
	{
		// Insertion-ordered map from vertex id to its tree node, shared by every node so children
		// can be resolved by id; the artificial root is not put in it.
		LinkedHashMap<String, HNode> h_nodes = new LinkedHashMap<String, HNode>(); 
		
		// create nodes
		for (Iterator<String> i = graph.vertexSet().iterator(); i.hasNext();) 
		{
			String id=i.next();
			// A vertex with no supertype starts out as a root.
			HNode n = new HNode(h_nodes,id, (graph.outgoingEdgesOf(id).size()==0));
			h_nodes.put(id, n);
		}
		
		// Update roots for strongly connected component
		List<Set<String>> listCC = getStronglyConnectedComponents();
		for(Set<String> connected_component : listCC){
			if(connected_component.size() > 1){
				// A component of two or more vertices counts as a root when none of its members
				// has an edge to a vertex outside it, and then every member becomes a root.
				// Example: with a→b, b→a and no other edges, both a and b are marked.
				boolean isroot = true;
				for(String v : connected_component){
					for(IEdge edge : graph.outgoingEdgesOf(v)){
						if(!connected_component.contains(edge.getTarget())){
							isroot = false;
							break;
						}
					}
				}
				if(isroot)
					for(String v : connected_component){
						h_nodes.get(v).isRoot = true;
					}
			}
		}
		
		// Each edge makes its source a child of its target, so the children of a tree node are its
		// subtypes.
		for (Iterator<IEdge> i=graph.edgeSet().iterator() ; i.hasNext();) 
		{
			IEdge e=i.next();
			HNode n2 = h_nodes.get(e.getTarget());
			if(n2==null) System.out.println("unknown edge source:"+e.getSource()) ;
			n2.addChild(e.getSource()); 
		}
		
		//generate artificial root
		HNode root = new HNode(h_nodes, "$root$");
		Iterator<HNode> i=h_nodes.values().iterator();
		while (i.hasNext())
		{
			HNode hn=i.next();
			if (hn.isRoot) root.addChild(hn.cog);
		}
		
		return root;
	}

	
	public class HNode implements TreeNode
	{
		public String cog; 
		Map<String,HNode> h_nodes; // a poiter to the hnodes map
		
		/**
		 * Child ids kept in case-insensitive alphabetical order by addChild; getChildAt and
		 * children look them up in h_nodes on each call.
		 */
		ArrayList<String> adjs=new ArrayList<String>(); // adjacent cogs 
		private boolean isRoot; 
		
		HNode(Map<String,HNode> h_nodes, String cog){
			this.cog = cog;
			this.h_nodes = h_nodes;
		}
		HNode(Map<String,HNode> h_nodes, String cog, boolean isRoot){
			this.cog = cog;
			this.h_nodes = h_nodes;
			this.isRoot = isRoot;
		}
				
		boolean isAdjacent(String cog_cdt)
		{
			return adjs.contains(cog_cdt);
		}
		
		void addChild(String cog)
		{
			int i=0;
			
			
			for (i=0;i<adjs.size();i++) 
			{
				// find position; case-insensitive alphabetical order
				String cog2=adjs.get(i);
					// Inserts before the first existing child that sorts higher. Example: [b, d]
					// plus C gives [b, C, d]; an equal name goes after the existing ones.
					if (cog2.trim().toLowerCase().compareTo(cog.toLowerCase())>0) {
					adjs.add(i,cog); return;
				}
			}
			
			adjs.add(cog);
		}

		public void removeTarget(String cog) {
			adjs.remove(cog);
		}
		
		@Override
		public int getIndex(TreeNode node) {
			// Matches by id; the argument must be an HNode, or the cast fails.
			for (int i=0;i<adjs.size();i++) if (adjs.get(i).equals(((HNode) node).cog)) return i;
			return -1;
		}
		@Override
		public TreeNode getChildAt(int index) {
			 String c=adjs.get(index);
			return h_nodes.get(c);
		}
		@Override
		public TreeNode getParent() {
			// The same node object is reached under every supertype through h_nodes, so no single
			// parent is kept.
			return null;
		}
		@Override
		public Enumeration<HNode> children() {
			Vector<HNode> v= new Vector<HNode>();
			for (String adj : adjs) v.addElement(h_nodes.get(adj));
			return v.elements();
		}
		@Override
		public boolean isLeaf() {

			if (adjs.size()==0) return true;
			else return false;
		}
		@Override
		public boolean getAllowsChildren() {
			return true;
		}
		@Override
		public int getChildCount() {
			return adjs.size();
		}

		public String toString ()
		{
			return cog;
		}
		
		/**
		 * Post-order walk: all descendants are appended before this node, and a node reached under
		 * several parents is appended once per path.
		 */
		protected void depthFirst(ArrayList<String> nodes)
		{
			Enumeration e = children();
			while (e.hasMoreElements()) ((HNode) e.nextElement()).depthFirst(nodes);
			nodes.add(cog);
		}

		
		
	}

		// *********************** other methods
		 
		public boolean addVertex(String id){
			return graph.addVertex(id);
		}
		
		/**
		 * When the pair already has an edge, returns null and skips the closure step.
		 */
		public IEdge addEdge(String source,String target) {
			IEdge edge=graph.addEdge(source, target);
			if ((edge!=null) &&(closure)) doClosure();
			return edge;
		}
		public boolean containsVertex(String id){
			return graph.containsVertex(id);
		}
		public boolean cycleDetected(){
			CycleDetector<String, IEdge> cycleDetector = new CycleDetector<String, IEdge>(graph);
			return cycleDetector.detectCycles();
		}
		
		/**
		 * Each set is one component; a vertex on no cycle forms a set of its own, which is why
		 * callers skip sets smaller than two.
		 */
		public List<Set<String>> getStronglyConnectedComponents(){
			StrongConnectivityInspector<String, IEdge> inspector = new StrongConnectivityInspector<String, IEdge>(graph);
			return inspector.stronglyConnectedSets();
		}
		
		/**
		 * All vertices lying on at least one cycle.
		 */
		public Set<String> getCycleVertices(){
			CycleDetector<String, IEdge> cycleDetector = new CycleDetector<String, IEdge>(graph);
			return cycleDetector.findCycles();
		}
		
		public Iterator<String> iteratorVertex(){
			return graph.vertexSet().iterator() ;
		}
		
		public Iterator<IEdge> iteratorEdge(){
			return graph.edgeSet().iterator();
		}
		public Iterator<IEdge> iteratorEdge(String vertex){
			return graph.edgesOf(vertex).iterator();
		}
		public Iterator<IEdge> iteratorIncomingEdge(String vertex){
			return graph.incomingEdgesOf(vertex).iterator();
		}
		
		public Iterator<IEdge> iteratorOutgoingEdge(String vertex){
			return graph.outgoingEdgesOf(vertex).iterator();
		}
		public Set<String> vertexSet(){
			
			return graph.vertexSet();
		}
		
		public Set<IEdge> edgeSet(){
			return graph.edgeSet();
		}
		
		public Set<IEdge> edgeSet(String vertex){
			return graph.edgesOf(vertex);
		}

		public Set<IEdge> incomingEdgeSet(String vertex){
			return graph.incomingEdgesOf(vertex);
		}

		public Set<IEdge> outgoingEdgeSet(String vertex){
			return graph.outgoingEdgesOf(vertex);
		}
		/**
		 * Computes the transitive closure of the graph; afterwards isKindOf
		 * only checks for a direct edge (or the same type) and new edges keep the graph closed.
		 */
		public void doClosure() {
			TransitiveClosure.INSTANCE.closeSimpleDirectedGraph(graph);
			closure=true;
		}

			
		// return true if there is a path between subType and Type
		public boolean isKindOf(String subType, String type) 
		{
			// Without closure, a depth-first walk from subType follows edges to supertypes;
			// subType itself counts, so isKindOf(x, x) is true for any known vertex, closed or not.
			if (closure) return subType.equals(type) ? graph.containsVertex(subType) : graph.containsEdge(subType, type);
			else if(graph.containsVertex(subType)){
				DepthFirstIterator<String,IEdge> i = new DepthFirstIterator<String,IEdge>(graph,subType);
				while (i.hasNext()) {
					String t = i.next();
					if (t.equals(type)) return true;
				}
			}
			// A subType that is not a vertex is never a kind of anything, not even of itself.
			return false;
		}

		/**
		 * True when each type has at least one of subTypes below or equal to it; an empty types
		 * gives true, an empty subTypes with any type gives false.
		 */
		public boolean isKindOf(Collection<String> subTypes, Collection<String> types) {
			for(String t : types){
				boolean hasSubtype = false;
				for(String st : subTypes){
					if(isKindOf(st, t)){
						hasSubtype = true;
					}
				}
				if(!hasSubtype)
					return false;
			}
			return true;
		}
		
		public boolean isKindOf(String[] subTypes, String[] types) {
			for(String t : types){
				boolean hasSubtype = false;
				for(String st : subTypes){
					if(isKindOf(st, t)){
						hasSubtype = true;
					}
				}
				if(!hasSubtype)
					return false;
			}
			return true;
		}
		
		public boolean isKindOf(String[] subTypes, String type) {
			return isKindOf(subTypes, new String[]{type});
		}
		
		/**
		 * True when subType is a kind of at least one of the types; an empty array gives false.
		 */
		public boolean isKindOf(String subType, String[] types){
			for(String t : types){
				if(isKindOf(subType, t))
					return true;
			}
			return false;
		}
		
		/**
		 * True when subType is a kind of every type; an empty array gives true.
		 */
		public boolean isKindOfAll(String subType, String[] types){
			for(String t : types){
				if (!isKindOf(subType, t))
					return false;
			}
			return true;
		}
		
		
		/**
		 * With strict set, answers only when there is exactly one most general type. Otherwise it
		 * takes the alphabetically first root, or, when every vertex has a supertype as in a graph
		 * that is one cycle, whichever vertex the vertex set yields first, or null for an empty
		 * graph.
		 */
		public String getRoot(boolean strict){
			String [] roots = getRoots();
			
			if(strict) return (roots.length == 1) ? roots[0] : null;
			else{
				if (roots.length>0) return roots[0];
				else if (getVertexCount()==0) return null;
				else return iteratorVertex().next();
			}
		}
		
		public String[] getRoots(){
			// The TreeSet returns the roots in case-sensitive natural string order.
			TreeSet<String> roots= new TreeSet<String>();
			String vertex;
			
			Iterator<String> it = graph.vertexSet().iterator();
			
			while(it.hasNext()){
				vertex = it.next();
				
				if(graph.outgoingEdgesOf(vertex).isEmpty())
					roots.add(vertex);
			}
			
			return roots.toArray(new String[roots.size()]);
		}
		
		public String[] getLeaves(){
			TreeSet<String> leaves = new TreeSet<String>();
			String vertex;
			Iterator<String> it = graph.vertexSet().iterator();
			
			while(it.hasNext()){
				vertex = it.next();
		
				// Leaves are the types that no subtype points at.
				if(graph.incomingEdgesOf(vertex).isEmpty())
					leaves.add(vertex);
			}
			
			return leaves.toArray(new String[leaves.size()]);
		}
		
		public int getVertexCount(){
			return graph.vertexSet().size();
		}
		
		public boolean removeVertex(String id){
			return graph.removeVertex(id);
		}
		
		public boolean removeEdge(String source,String target) {
			if (graph.removeEdge(source, target)!=null) return true;
			else return false;
		}

		
		/**
		 * Removal goes by endpoints, so it also works for edge objects that are no longer in the
		 * graph.
		 */
		public void removeTransitiveEdges() {
			IEdge edge;
			for (Iterator<IEdge> i=transitiveEdgeSet().iterator(); i.hasNext() ; ) {
				edge = i.next();
				graph.removeEdge(edge.getSource(), edge.getTarget());
			}
				
		}


		/**
		 * Each edge not lying inside one strongly connected component is removed while isKindOf
		 * asks whether another path joins its endpoints. Re-adding goes through the factory, so
		 * the returned edges are the removed objects, not the ones now in the graph.
		 */
		public Set<IEdge> transitiveEdgeSet_old() {
			List<Set<String>> cycleList = getStronglyConnectedComponents();
			Set<IEdge> transitiveEdges = new HashSet<IEdge>();
			IEdge edge;
			
			Iterator<IEdge> i;
			HashSet<IEdge> eSet = new HashSet<IEdge>(graph.edgeSet());
			
			for (i=eSet.iterator(); i.hasNext() ; ) {
				edge = i.next();
				 
				boolean keepThisEdge = false;
				for(Set<String> connectedComponent : cycleList){
					if(connectedComponent.contains(edge.getSource()) && connectedComponent.contains(edge.getTarget())){
						keepThisEdge = true;
						break;
					}
				}
				
				if(!keepThisEdge){
					graph.removeEdge(edge);
					if(isKindOf(edge.getSource(), edge.getTarget()))
						transitiveEdges.add(edge);
					graph.addEdge(edge.getSource(), edge.getTarget());
				}
			}
			
			return transitiveEdges;
		}
		
		public Set<IEdge> transitiveEdgeSet() {
			// Members of a cycle reach each other, so edges into or out of a component are first
			// rerouted through one reference member. Example: with a→b, b→a, a→x and b→x, each
			// edge to x has a detour through the cycle and would look transitive; rerouted, both
			// become one ref→x edge with no detour.
			List<Set<String>> cycleList = getStronglyConnectedComponents();
			Set<IEdge> transitiveEdges = new HashSet<IEdge>();
			
			HashMap<IEdge,IEdge> halfCcEdges = new HashMap<IEdge,IEdge>(); // original -> rerouted edge
			Set<IEdge> newEdges = new HashSet<IEdge>();
			Set<IEdge> ccEdges = new HashSet<IEdge>();
			
			HashSet<IEdge> eSet = new HashSet<IEdge>(graph.edgeSet());
			for(IEdge edge : eSet){
				for(Set<String> connectedComponent : cycleList){
					if (connectedComponent.size()<2) continue;
					// The reference member is whichever element the component's iterator returns
					// first.
					String ref = connectedComponent.iterator().next();
					if(connectedComponent.contains(edge.getSource()) && connectedComponent.contains(edge.getTarget())){
						ccEdges.add(edge);
						// This continue moves on to the next component, not to the next edge.
						continue;
					}
					// An edge already on the reference vertex stays; several edges rerouted to the
					// same vertex share one edge.
					else if(connectedComponent.contains(edge.getSource()) && !ref.equals(edge.getSource())){
						graph.removeEdge(edge);
						IEdge newEdge =  addEdge(ref,edge.getTarget());
						if (newEdge != null) newEdges.add(newEdge);
						// The map stores the edge now joining ref and the target, whether it was
						// just added or was already there.
						halfCcEdges.put(edge,graph.getEdge(ref,edge.getTarget()));
						continue;
					}
					else if(connectedComponent.contains(edge.getTarget()) && !ref.equals(edge.getTarget())){
						graph.removeEdge(edge);
						IEdge newEdge = addEdge(edge.getSource(),ref);
						if (newEdge != null) newEdges.add(newEdge);
						halfCcEdges.put(edge,graph.getEdge(edge.getSource(),ref));
						continue;
					}
				}
			}
			
			eSet = new HashSet<IEdge>(graph.edgeSet());
			// Tests each edge of the rewired graph by removing it and checking for another path,
			// then puts the same edge object back.
			for(IEdge edge : eSet){
				graph.removeEdge(edge);
				if(isKindOf(edge.getSource(), edge.getTarget()))
					transitiveEdges.add(edge);
				graph.addEdge(edge.getSource(), edge.getTarget(), edge);
			}

			// Passes the edges inside components to addEdge again, which adds an edge only where
			// that pair has none.
			for(IEdge edge : ccEdges){
				addEdge(edge.getSource(),edge.getTarget());
			}
			
			// Every original edge is put back in place of the rerouted ones, and is reported when
			// the edge it was rerouted to is transitive.
			for(IEdge edgeToReplace : halfCcEdges.keySet()){
				if(transitiveEdges.contains(halfCcEdges.get(edgeToReplace)))
					transitiveEdges.add(edgeToReplace);
			}
			// Edges created by rerouting are dropped from both the result and the graph before the
			// original edges are put back.
			transitiveEdges.removeAll(newEdges);
			graph.removeAllEdges(newEdges);
			for(IEdge edgeToReplace : halfCcEdges.keySet()){
				graph.addEdge(edgeToReplace.getSource(), edgeToReplace.getTarget(), edgeToReplace);
			}
			
			return transitiveEdges;
		}
		
		
		/**
		 * True when some type is a kind of an earlier one in the array, or an earlier one is a
		 * kind of it; a repeated known type counts, since isKindOf(x, x) is true. Example: [Cat,
		 * Animal] gives true when Cat lies below Animal.
		 */
		public boolean isRedundant(String[] types){
			ArrayList<String> newTypes =  new ArrayList<String>();
			for(int i=0; i<types.length; i++){
				for(int j=0; j<newTypes.size(); j++){
					if(!isKindOf(types[i], newTypes.get(j))){
						if(isKindOf(newTypes.get(j), types[i])){
							return true;
						}
						
					}
					
					else{
						return true;		
					}
				}
				newTypes.add(types[i]);
			}
			
			return false;
		}
		
		/**
		 * Keeps only the most specific types: a more specific type replaces every more general one,
		 * and a more general one is dropped. Example: [Animal, Cat] gives [Cat].
		 */
		public String[] normalize(String[] types){
			ArrayList<String> newTypes =  new ArrayList<String>();
			boolean keepIt;
			for(int i=0; i<types.length; i++){
				keepIt = true;
				for(int j=0; j<newTypes.size(); j++){
					if(!isKindOf(types[i], newTypes.get(j))){
						if(isKindOf(newTypes.get(j), types[i])){
							keepIt = false;
							break;
						}
						
					}
					
					else	
					{
						// An earlier, more general type is dropped; j-- keeps the loop from
						// skipping the element that slides into slot j.
						newTypes.remove(j--);
					}
				}
				// Duplicates of a known type collapse to one, while a repeated unknown type is
				// kept each time because isKindOf is false for it.
				if(keepIt) newTypes.add(types[i]);
			}
			
			return newTypes.toArray(new String[newTypes.size()]);
		}
		
		/**
		 * oldId must already be a vertex, since its edges are read first. Neighbours are copied
		 * out before removeVertex drops its edges, then reconnected to newId; if newId already
		 * exists, the edges are merged onto it, and the closure is not recomputed.
		 */
		public void updateId(String oldId ,String newId){
			Set<IEdge> edgeSet;
			
			Set<String> outVertices = new HashSet<String>();
			edgeSet = graph.outgoingEdgesOf(oldId);
			for(IEdge edge : edgeSet){
				outVertices.add(edge.getTarget());
			}
			
			Set<String> inVertices = new HashSet<String>();
			edgeSet = graph.incomingEdgesOf(oldId);
			for(IEdge edge : edgeSet){
				inVertices.add(edge.getSource());
			}
			
			graph.removeVertex(oldId);
			graph.addVertex(newId);
			
			for(String outVertex : outVertices){
				graph.addEdge(newId, outVertex);
			}
			
			for(String inVertex : inVertices){
				graph.addEdge(inVertex, newId);
			}			
		}
		
}
