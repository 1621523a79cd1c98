package quararix.index;

/**
 * A resource found by the metadata search, known by its id.
 */
public interface IDocument {
	/**
	 * The resource's id; the search hands back nothing more than this.
	 */
	String getId();
}
