package quararix.catalogtree;

/**
 * The rights on a catalog node, weakest first: each one includes those before it.
 */
public enum PurviewType {
	/**
	 * isAccessible() compares ordinals, so a new right must go in its place by strength.
	 */
	REF, READ, WRITE, DELETE
}
