/*
 * A node's identity is its key alone, because equals and hashCode use only the key, so the links
 * and the visited flag do not count. The visited flag is mutable state that a traversal sets and
 * has to clear again before reuse.
 */
package quararix.freequery.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the graph, known by its key, with the links that leave it.
 */
public class GraphNode {

	private final String key;

	private final List<Link> links = new ArrayList<Link>();

	private boolean visited;

	public GraphNode(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public boolean isVisited() {
		return visited;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}

	public void addLink(Link link) {
		links.add(link);
	}

	/**
	 * Builds a fresh list on each call, in link order, and keeps duplicate destinations.
	 */
	public List<GraphNode> getDestinations() {
		List<GraphNode> ret = new ArrayList<GraphNode>();
		for (Link link : links)
			ret.add(link.getDestNode());
		return ret;
	}

	public int hashCode() {
		return key.hashCode();
	}

	public boolean equals(Object o) {
		return o instanceof GraphNode && ((GraphNode) o).key.equals(key);
	}
}
