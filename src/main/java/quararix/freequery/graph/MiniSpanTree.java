package quararix.freequery.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * The tree of fewest links that reaches, from the start node, every node the graph reaches: the
 * breadth-first predecessors of each node.
 */
public class MiniSpanTree {

	private final List<Link> links = new ArrayList<Link>();

	public MiniSpanTree(Graph graph, GraphNode start) {
		// Must run before predecessors are read, since they come from this search.
		graph.execute(start);
		for (GraphNode node : graph.getNodes().values()) {
			GraphNode from = graph.getPredecessor(node);
			// The start node and nodes not reached have no predecessor, so they get no incoming
			// link.
			if (from != null)
				links.add(new Link(from, node));
		}
	}

	public List<Link> getLinks() {
		return links;
	}
}
