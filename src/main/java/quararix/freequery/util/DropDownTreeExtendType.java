package quararix.freequery.util;

/**
 * How a drop-down tree parameter loads its nodes.
 */
public enum DropDownTreeExtendType {
	NONE, ASYNC
}
