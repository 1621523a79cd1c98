package quararix.freequery.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GraphTest {

	private final GraphNode a = new GraphNode("a"), b = new GraphNode("b"), c = new GraphNode("c"),
			d = new GraphNode("d");

	private Graph graph() {
		return new Graph(Arrays.asList(new Link(a, b), new Link(b, c), new Link(a, c), new Link(c, d)));
	}

	private String keys(List<GraphNode> route) {
		StringBuilder sb = new StringBuilder();
		for (GraphNode node : route)
			sb.append(node.getKey());
		return sb.toString();
	}

	@Test
	public void routesAreTheShortestAlongTheLinks() {
		Graph graph = graph();
		graph.execute(a);
		assertEquals("acd", keys(graph.getRoute(d)));
		assertEquals("ab", keys(graph.getRoute(b)));
		graph.execute(b);
		assertEquals("a", keys(graph.getRoute(a)));
	}

	@Test
	public void connectivityFollowsTheDirectionOfLinks() {
		Graph graph = graph();
		assertTrue(graph.isConnected(a));
		assertFalse(graph.isConnected(b));
		Graph clone = (Graph) graph.clone();
		clone.removeNode("c");
		assertFalse(clone.isConnected(a));
		assertTrue(graph.isConnected(a));
		assertEquals(3, graph.getMiniSpanTree(a).getLinks().size());
	}
}
