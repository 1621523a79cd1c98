package quararix.freequery.util;

/**
 * Kinds of fields whose name prefixes the ids of fields made on the fly: TEXT_FIELD for the columns
 * a raw SQL or text query returns.
 */
public enum FieldType {
	/**
	 * Its name() prefixes the generated ids, so renaming it changes those ids.
	 */
	TEXT_FIELD
}
