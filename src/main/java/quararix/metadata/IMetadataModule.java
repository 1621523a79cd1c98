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

	List<IDocument> searchReferringTo(CategoryResource resource, List<String> types);
}
