package quararix.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;

import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.index.IDocument;
import quararix.metadata.assist.CategoryResource;
import quararix.pool.BusinessViewBOPool;
import quararix.repository.HibernateUtil;

/**
 * Answers which stored resources refer to a resource, from the references the repository holds:
 * the data source, table, theme or object a resource belongs to, and the ids its expressions name.
 */
public class MetadataModule implements IMetadataModule {

	/**
	 * For each type of resource that may refer to another: the query of the ids of those that
	 * refer to :id (their expressions hold :like).
	 */
	private static final String[][] REFERRERS = {
			{ "BASETABLE", "select e.id from BasicTable e where e.dataSource.id = :id" },
			{ "BASEPROCEDURE", "select e.id from BasicProcedure e where e.dataSource.id = :id" },
			{ "FIELD", "select e.id from BasicField e where e.table.id = :id" },
			{ "PARAM", "select e.id from Parameter e where e.dataSource.id = :id or e.standByValue like :like"
					+ " or e.defaultValue like :like or e.rootValue like :like" },
			{ "CALC_FIELD", "select e.id from CalcField e where e.dataSource.id = :id or e.expression like :like"
					+ " or e.condition like :like" },
			{ "FILTER", "select e.id from Filter e where e.dataSourceId = :id or e.themeId = :id"
					+ " or e.expression like :like" },
			{ "TRANSFORMRULE", "select e.id from TransformRule e where e.dataSource.id = :id" },
			{ "LINK_VIEWS", "select e.id from TableLinkView e where e.dataSource.id = :id" },
			{ "BUSINESS_THEME", "select e.id from BusinessTheme e where e.dataSource.id = :id"
					+ " or e.tableLinkView.id = :id" },
			{ "BUSINESS_OBJECT", "select e.id from BusinessObject e where e.dataSource.id = :id or e.theme.id = :id"
					+ " or e.parentObject.id = :id" },
			{ "BUSINESS_ATTRIBUTE", "select e.id from BusinessAttribute e where e.dataSource.id = :id"
					+ " or e.theme.id = :id or e.object.id = :id or e.expressionText like :like"
					+ " or e.condition like :like" },
			{ "BUSINESS_VIEW", "select e.id from BusinessView e where e.dataSource.id = :id" },
			{ "MASKINGRULE", "select e.maskingRule.id from MaskingRuleField e where e.fieldId = :id" } };

	/**
	 * Holds no state; every query goes through the calling thread's current Hibernate session.
	 */
	private static final MetadataModule instance = new MetadataModule();

	public static MetadataModule getInstance() {
		return instance;
	}

	/**
	 * Element 0: the resource's own type; element 1: the types of the resources that may refer to
	 * it.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getFilterTypes(CategoryResource resource) {
		List<String> referrers = new ArrayList<String>();
		for (String[] r : REFERRERS)
			referrers.add(r[0]);
		// E.g. a FIELD gives [[FIELD], [BASETABLE, ..., MASKINGRULE]]. The second list is the same
		// for every type, in REFERRERS order.
		return new ArrayList(Arrays.asList(Arrays.asList(resource.getType()), referrers));
	}

	public List<IDocument> searchReferringTo(CategoryResource resource, List<String> types) {
		// A resource found by several queries counts once, in the order REFERRERS first finds it.
		Set<String> ids = new LinkedHashSet<String>();
		for (String[] r : REFERRERS) {
			// Null types, or types naming none of the REFERRERS entries, give an empty result.
			if (types != null && types.contains(r[0]))
				ids.addAll(query(r[1], resource.getId()));
		}
		// A resource whose own expression holds its id would match as its own referrer, so it is
		// dropped.
		ids.remove(resource.getId());
		return documents(ids);
	}

	/**
	 * For a masking rule: the business views in use, of the types, that show a field the rule
	 * masks; other resources are used by none of them.
	 */
	public List<IDocument> searchByReferenced(CategoryResource resource, List<String> types) {
		// Only views in the pool are looked at. A view counts once, however many masked fields it
		// shows.
		Set<String> ids = new LinkedHashSet<String>();
		if ("MASKINGRULE".equals(resource.getType())) {
			List<String> fields = query("select e.fieldId from MaskingRuleField e where e.maskingRule.id = :id",
					resource.getId());
			for (BusinessViewBO view : BusinessViewBOPool.getInstance().getViews())
				for (BusinessViewOutputFieldBO f : view.getOutputFieldList())
					if (types.contains(view.getQueryType().name()) && fields.contains(f.getReferencedFieldId()))
						ids.add(view.getId());
		}
		return documents(ids);
	}

	/**
	 * The references of the resources (e.g. fields a masking rule now names) changed. Nothing is
	 * indexed ahead: searchReferringTo reads the repository when asked, so it is enough that the
	 * changes are flushed to it.
	 */
	public void addDocuments(Set<String> ids) {
		// Pushes the session's pending changes to the database so the next searchReferringTo
		// queries read them.
		HibernateUtil.currentSession().flush();
	}

	/**
	 * The resources' references are going to change; no index holds them (see addDocuments), so
	 * there is nothing to remove.
	 */
	public void deleteDocuments(Set<String> ids) {
	}

	@SuppressWarnings("unchecked")
	private List<String> query(String hql, String id) {
		Query query = HibernateUtil.currentSession().createQuery(hql);
		query.setString("id", id);
		// Only queries naming :like get it, since Hibernate rejects a parameter the query lacks.
		// E.g. id C1 gives "%C1%".
		if (Arrays.asList(query.getNamedParameters()).contains("like"))
			query.setString("like", "%" + id + "%");
		return query.list();
	}

	/**
	 * Each document carries only the id; no name or type is loaded.
	 */
	private List<IDocument> documents(Set<String> ids) {
		List<IDocument> docs = new ArrayList<IDocument>();
		for (final String id : ids) {
			docs.add(new IDocument() {
				public String getId() {
					return id;
				}
			});
		}
		return docs;
	}
}
