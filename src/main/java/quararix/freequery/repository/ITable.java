package quararix.freequery.repository;

import java.util.List;

import quararix.repository.IResource;

/**
 * A table or a business view with its fields.
 */
public interface ITable extends IResource {
	/**
	 * The wildcard lets each implementation return a list of its own field class.
	 */
	List<? extends IField> getFields();
}
