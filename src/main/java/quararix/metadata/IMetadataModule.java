package quararix.metadata;

import java.util.List;

import quararix.index.IDocument;
import quararix.metadata.assist.CategoryResource;

/**
 * Which stored resources refer to which.
 */
public interface IMetadataModule {
	@SuppressWarnings("rawtypes")
	List getFilterTypes(CategoryResource resource);

	/**
	 * The resources of the given types that name the resource as data source, table or owner, or
	 * in an expression.
	 */
	List<IDocument> searchReferringTo(CategoryResource resource, List<String> types);

	/**
	 * The resources of the types that use the resource while they are in use (e.g. the business
	 * views that show the fields a masking rule masks).
	 */
	List<IDocument> searchByReferenced(CategoryResource resource, List<String> types);
}
