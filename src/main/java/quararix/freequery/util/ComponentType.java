package quararix.freequery.util;

/**
 * The input component of a parameter.
 */
public enum ComponentType {
	TEXTINPUT, DATETIMEPICK, LISTDIALOG
}
