/*
 * Creates one DAO per repository entity when the class is first initialized and hands that same
 * instance to every caller through static getters. Entities with their own DAO subclass get it, so
 * callers can use its extra queries such as getByName; the rest get a generic BaseDAO built from
 * the entity's class. All fields are static final and set by the static initializer in declaration
 * order, and no getter creates anything, so any state a DAO keeps is shared by all callers.
 * Nothing here needs an instance of the class.
 */
package quararix.freequery.repository;

import quararix.freequery.publish.PublishCatalogDAO;
import quararix.freequery.publish.PublishCatalogOrderDAO;
import quararix.freequery.publish.PublishThemeDAO;
import quararix.freequery.repository.mask.MaskingRuleDAO;
import quararix.freequery.repository.mask.MaskingRuleFieldDAO;
import quararix.repository.BaseDAO;

/**
 * Hands out the repository DAOs, one instance of each.
 */
public class FreeQueryDAOFactory {

	/**
	 * Built during class initialization; if any DAO constructor here throws, initialization fails
	 * with ExceptionInInitializerError and later uses of the class throw NoClassDefFoundError.
	 */
	private static final DataSourceDAO dataSourceDAO = new DataSourceDAO();

	private static final BasicTableDAO basicTableDAO = new BasicTableDAO();

	private static final BasicFieldDAO basicFieldDAO = new BasicFieldDAO();

	/**
	 * No subclass is used for procedures, so callers get only this generic BaseDAO built with the
	 * class token; adding a typed query means creating a subclass and changing both this field and
	 * its getter's return type.
	 */
	private static final BaseDAO<BasicProcedure> basicProcedureDAO =
			new BaseDAO<BasicProcedure>(BasicProcedure.class);

	private static final BaseDAO<BasicProcedureParam> basicProcedureParamDAO =
			new BaseDAO<BasicProcedureParam>(BasicProcedureParam.class);

	private static final BaseDAO<BasicProcedureField> basicProcedureFieldDAO =
			new BaseDAO<BasicProcedureField>(BasicProcedureField.class);

	private static final BaseDAO<TempTable> tempTableDAO = new BaseDAO<TempTable>(TempTable.class);

	private static final DataFormatDAO dataFormatDAO = new DataFormatDAO();

	private static final CalcFieldDAO calcFieldDAO = new CalcFieldDAO();

	private static final TableLinkViewDAO tableLinkViewDAO = new TableLinkViewDAO();

	/**
	 * Generic like the procedure DAOs, so Parameter lookups through this getter are limited to the
	 * base methods.
	 */
	private static final BaseDAO<Parameter> parameterDAO = new BaseDAO<Parameter>(Parameter.class);

	private static final TransformRuleDAO transformRuleDAO = new TransformRuleDAO();

	private static final BaseDAO<OrderRule> orderRuleDAO = new BaseDAO<OrderRule>(OrderRule.class);

	private static final ScheduleTaskDAO scheduleTaskDAO = new ScheduleTaskDAO();

	private static final BaseDAO<BusinessTheme> businessThemeDAO =
			new BaseDAO<BusinessTheme>(BusinessTheme.class);

	private static final BusinessObjectDAO businessObjectDAO = new BusinessObjectDAO();

	private static final BusinessAttributeDAO businessAttributeDAO = new BusinessAttributeDAO();

	/**
	 * BusinessView, the ITable implementation in this package, also uses the generic DAO with its
	 * class token.
	 */
	private static final BaseDAO<BusinessView> businessViewDAO =
			new BaseDAO<BusinessView>(BusinessView.class);

	private static final FilterDAO filterDAO = new FilterDAO();

	private static final BaseDAO<JavaQueryDefine> javaQueryDefineDAO =
			new BaseDAO<JavaQueryDefine>(JavaQueryDefine.class);

	private static final BaseDAO<JavaQueryDefineField> javaQueryDefineFieldDAO =
			new BaseDAO<JavaQueryDefineField>(JavaQueryDefineField.class);

	private static final BaseDAO<JumpRule> jumpRuleDAO = new BaseDAO<JumpRule>(JumpRule.class);

	private static final BaseDAO<URLLink> urlLinkDAO = new BaseDAO<URLLink>(URLLink.class);

	private static final BaseDAO<UserProperty> userPropertyDAO =
			new BaseDAO<UserProperty>(UserProperty.class);

	private static final DatasetExtractMarkDAO datasetExtractMarkDAO = new DatasetExtractMarkDAO();

	private static final DatatypeRefParamConfigDAO datatypeRefParamConfigDAO =
			new DatatypeRefParamConfigDAO();

	private static final RowPermissionDAO rowPermissionDAO = new RowPermissionDAO();

	private static final UserConfigDAO userConfigDAO = new UserConfigDAO();

	private static final WarningStyleDAO warningStyleDAO = new WarningStyleDAO();

	private static final MaskingRuleDAO maskingRuleDAO = new MaskingRuleDAO();

	private static final MaskingRuleFieldDAO maskingRuleFieldDAO = new MaskingRuleFieldDAO();

	/**
	 * Each getter returns the shared field unchanged; since every field is assigned with new, the
	 * returned DAO is never null once the class has initialized.
	 */
	public static DataSourceDAO getDataSourceDAO() {
		return dataSourceDAO;
	}

	public static BasicTableDAO getBasicTableDAO() {
		return basicTableDAO;
	}

	public static BasicFieldDAO getBasicFieldDAO() {
		return basicFieldDAO;
	}

	public static BaseDAO<BasicProcedure> getBasicProcedureDAO() {
		return basicProcedureDAO;
	}

	public static BaseDAO<BasicProcedureParam> getBasicProcedureParamDAO() {
		return basicProcedureParamDAO;
	}

	public static BaseDAO<BasicProcedureField> getBasicProcedureFieldDAO() {
		return basicProcedureFieldDAO;
	}

	public static BaseDAO<TempTable> getTempTableDAO() {
		return tempTableDAO;
	}

	public static DataFormatDAO getDataFormatDAO() {
		return dataFormatDAO;
	}

	public static CalcFieldDAO getCalcFieldDAO() {
		return calcFieldDAO;
	}

	public static TableLinkViewDAO getTableLinkViewDAO() {
		return tableLinkViewDAO;
	}

	public static BaseDAO<Parameter> getParameterDAO() {
		return parameterDAO;
	}

	public static TransformRuleDAO getTransformRuleDAO() {
		return transformRuleDAO;
	}

	public static BaseDAO<OrderRule> getOrderRuleDAO() {
		return orderRuleDAO;
	}

	public static ScheduleTaskDAO getScheduleTaskDAO() {
		return scheduleTaskDAO;
	}

	public static BaseDAO<BusinessTheme> getBusinessThemeDAO() {
		return businessThemeDAO;
	}

	public static BusinessObjectDAO getBusinessObjectDAO() {
		return businessObjectDAO;
	}

	public static BusinessAttributeDAO getBusinessAttributeDAO() {
		return businessAttributeDAO;
	}

	public static BaseDAO<BusinessView> getBusinessViewDAO() {
		return businessViewDAO;
	}

	public static FilterDAO getFilterDAO() {
		return filterDAO;
	}

	public static BaseDAO<JavaQueryDefine> getJavaQueryDefineDAO() {
		return javaQueryDefineDAO;
	}

	public static BaseDAO<JavaQueryDefineField> getJavaQueryDefineFieldDAO() {
		return javaQueryDefineFieldDAO;
	}

	public static BaseDAO<JumpRule> getJumpRuleDAO() {
		return jumpRuleDAO;
	}

	public static BaseDAO<URLLink> getUrlLinkDAO() {
		return urlLinkDAO;
	}

	public static BaseDAO<UserProperty> getUserPropertyDAO() {
		return userPropertyDAO;
	}

	public static DatasetExtractMarkDAO getDatasetExtractMarkDAO() {
		return datasetExtractMarkDAO;
	}

	public static DatatypeRefParamConfigDAO getDatatypeRefParamConfigDAO() {
		return datatypeRefParamConfigDAO;
	}

	public static RowPermissionDAO getRowPermissionDAO() {
		return rowPermissionDAO;
	}

	public static UserConfigDAO getUserConfigDAO() {
		return userConfigDAO;
	}

	public static WarningStyleDAO getWarningStyleDAO() {
		return warningStyleDAO;
	}

	/**
	 * The masking DAOs come from the mask subpackage but are held and returned in the same way.
	 */
	public static MaskingRuleDAO getMaskingRuleDAO() {
		return maskingRuleDAO;
	}

	public static MaskingRuleFieldDAO getMaskingRuleFieldDAO() {
		return maskingRuleFieldDAO;
	}
	/**
	 * Declared after the getters, but still static final fields created in the same class
	 * initialization as the rest; none of the initializers here reads another field, so their
	 * position has no effect.
	 */
	private static final PublishThemeDAO publishThemeDAO = new PublishThemeDAO();

	private static final PublishCatalogDAO publishCatalogDAO = new PublishCatalogDAO();

	private static final PublishCatalogOrderDAO publishCatalogOrderDAO = new PublishCatalogOrderDAO();

	/**
	 * Same pattern as the others: the one publish theme DAO created at initialization is returned
	 * to every caller.
	 */
	public static PublishThemeDAO getPublishThemeDAO() {
		return publishThemeDAO;
	}

	public static PublishCatalogDAO getPublishCatalogDAO() {
		return publishCatalogDAO;
	}

	public static PublishCatalogOrderDAO getPublishCatalogOrderDAO() {
		return publishCatalogOrderDAO;
	}
}
