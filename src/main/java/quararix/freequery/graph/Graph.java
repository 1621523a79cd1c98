/*
 * Directed graph of GraphNode objects keyed by node key, built from links attached to their source
 * nodes. execute runs a breadth-first traversal from a start node and records each reached node's
 * predecessor. getRoute, isConnected and the print methods read those predecessors, so they
 * reflect the most recent execute. Nodes removed from the map are skipped during traversal even
 * though links still point at them.
 */
package quararix.freequery.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class Graph implements Cloneable {
	/**
	 * Push inserts at the front and pop takes from the end, so nodes leave in push order and the
	 * traversal is breadth-first; marking visited at push lets each node enter at most once per
	 * execute.
	 */
	class Queue {
		ArrayList<GraphNode> nodes = new ArrayList<GraphNode>();

		void push(GraphNode node) {
			queueorder.add(node);
			nodes.add(0, node);
			node.setVisited(true);
		}

		GraphNode pop() {
			if (isEmpty()) {
				return null;
			}
			GraphNode ret = nodes.get(nodes.size() - 1);
			nodes.remove(nodes.size() - 1);
			return ret;
		}

		boolean isEmpty() {
			return nodes.size() == 0;
		}

		/**
		 * Every node pushed, in order, kept after popping so printQueue can show the visit order.
		 */
		ArrayList<GraphNode> queueorder = new ArrayList<GraphNode>();

	}

	HashMap<String, GraphNode> nodes = new HashMap<String, GraphNode>();
	/**
	 * Maps each reached node to the node it was reached from; the start maps to null and unreached
	 * nodes are absent.
	 */
	Map<GraphNode, GraphNode> predecessors = new HashMap<GraphNode, GraphNode>();
	GraphNode start;
	Queue queue;

	public HashMap<String, GraphNode> getNodes() {
		return nodes;
	}

	/**
	 * Shallow copy: new maps holding the same GraphNode objects, so removing a node from the copy
	 * leaves this map alone while visited flags and links stay shared; start and queue are not
	 * copied.
	 */
	public Object clone() {
		Graph ret = new Graph();
		ret.nodes.putAll(nodes);
		ret.predecessors.putAll(predecessors);
		return ret;
	}

	/**
	 * Needs a prior execute, since queue is null until then.
	 */
	public void printQueue() {
		Logger.getLogger(getClass()).debug("print queue begin:");
		for (GraphNode node : queue.queueorder) {
			Logger.getLogger(getClass()).debug(node.getKey());
		}
		Logger.getLogger(getClass()).debug("print queue end.");
	}

	public void printExecutedTree() {
		Logger.getLogger(getClass()).debug("printTree begin:");
		for (GraphNode toNode : predecessors.keySet()) {
			GraphNode fromNode = getPredecessor(toNode);
			if (fromNode != null) {
				Logger.getLogger(getClass()).debug(
						fromNode.getKey() + " --> " + toNode.getKey());
			}
		}
		Logger.getLogger(getClass()).debug("printTree end:");
	}

	public String toString() {
		// Edges are appended with no separator, e.g. "A --> BB --> C".
		StringBuffer buf = new StringBuffer();
		for (GraphNode toNode : predecessors.keySet()) {
			GraphNode fromNode = getPredecessor(toNode);
			if (fromNode != null) {
				buf.append(fromNode.getKey() + " --> " + toNode.getKey());
			}
		}
		return buf.toString();
	}

	public void printOriginGraph() {
		Logger.getLogger(getClass()).debug("printOriginGraph begin:");
		for (GraphNode fromNode : nodes.values()) {
			for (GraphNode toNode : fromNode.getDestinations()) {
				Logger.getLogger(getClass()).debug(
						fromNode.getKey() + " --> " + toNode.getKey());
			}
		}
		Logger.getLogger(getClass()).debug("printOriginGraph end:");
	}

	public Graph() {
	}

	/**
	 * A later node with an existing key replaces the earlier one in the map.
	 */
	public Graph(List<Link> links) {
		for (Link link : links) {
			nodes.put(link.getSrcNode().getKey(), link.getSrcNode());
			nodes.put(link.getDestNode().getKey(), link.getDestNode());
			link.getSrcNode().addLink(link);
		}
	}

	public void addAdditionalNode(Set<GraphNode> newNodes) {
		for (GraphNode tmpNode : newNodes) {
			// When the key already exists, the node in the map is kept.
			if (!nodes.containsKey(tmpNode.getKey()))
				nodes.put(tmpNode.getKey(), tmpNode);
		}
	}

	public void execute(GraphNode startNode) {
		start = startNode;
		queue = new Queue();
		// Clears the previous run's predecessors and visited flags so the traversal starts fresh.
		predecessors.clear();
		for (GraphNode node : nodes.values())
			node.setVisited(false);
		queue.push(start);
		predecessors.put(start, null);
		visit();
	}

	private void visit() {
		// Recurses once per popped node, so call depth grows with the number of nodes reached.
		if (!queue.isEmpty()) {
			GraphNode node = queue.pop();
			for (GraphNode tmpNode : node.getDestinations()) {
				// Destinations whose key is no longer in the map, e.g. after removeNode, are not
				// traversed.
				if (!nodes.containsKey(tmpNode.getKey()))
					continue;
				if (!tmpNode.isVisited()) {
					queue.push(tmpNode);
					predecessors.put(tmpNode, node);
				}
			}
			visit();
		}
	}

	public GraphNode getPredecessor(GraphNode node) {
		return predecessors.get(node);
	}

	/**
	 * After execute(A) with A→B→C, the route of C is [A, B, C]; the start or an unreached node
	 * gives a one-element list.
	 */
	public List<GraphNode> getRoute(GraphNode node) {
		ArrayList<GraphNode> ret = new ArrayList<GraphNode>();
		ret.add(node);

		GraphNode preNode = getPredecessor(node);

		while (preNode != null) {
			ret.add(0, preNode);
			preNode = getPredecessor(preNode);
		}
		return ret;
	}

	public boolean isConnected() {
		return isConnected(null);
	}

	/**
	 * A null start takes the first node in HashMap order, which throws NoSuchElementException on
	 * an empty graph; the graph counts as connected when every other node got a predecessor.
	 */
	public boolean isConnected(GraphNode startNode) {
		GraphNode tmpStartNode = startNode;
		if (startNode == null) {
			tmpStartNode = getNodes().values().iterator().next();
		}
		execute(tmpStartNode);
		for (GraphNode tmpEndNode : nodes.values()) {
			if (!tmpEndNode.equals(tmpStartNode))
				if (getRoute(tmpEndNode).size() <= 1)
					return false;
		}
		return true;
	}

	public void removeNode(String key) {
		nodes.remove(key);
	}

	/**
	 * The tree is built from a clone, so changes to its node map leave this graph's map untouched.
	 */
	public MiniSpanTree getMiniSpanTree(GraphNode startNode) {
		return new MiniSpanTree((Graph) clone(), startNode);
	}
}
