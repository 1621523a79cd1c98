package quararix.catalogtree;

/**
 * A read view of a catalog tree node.
 */
public interface ICatalogElement {
	String getId();

	String getName();

	String getAlias();

	String getDesc();

	String getType();

	int getOrder();

	String getExtended();

	boolean isShowOnPC();

	boolean isShowOnPad();

	boolean isShowOnPhone();

	/**
	 * Whether the node has any children, whatever the current user may see.
	 */
	boolean isHasChild();
}
