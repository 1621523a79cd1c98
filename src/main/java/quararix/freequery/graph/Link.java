package quararix.freequery.graph;

/**
 * A directed edge from one node to another.
 */
public class Link {

	/**
	 * Direction matters: GraphNode.getDestinations follows only destNode.
	 */
	private final GraphNode srcNode;

	private final GraphNode destNode;

	public Link(GraphNode srcNode, GraphNode destNode) {
		this.srcNode = srcNode;
		this.destNode = destNode;
	}

	public GraphNode getSrcNode() {
		return srcNode;
	}

	public GraphNode getDestNode() {
		return destNode;
	}
}
