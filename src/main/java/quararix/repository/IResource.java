package quararix.repository;

/**
 * A resource that the catalog tree holds a node for.
 */
public interface IResource {
	/**
	 * For schedules this id is also the id of their catalog node.
	 */
	String getId();

	String getName();

	String getAlias();

	String getDesc();
}
