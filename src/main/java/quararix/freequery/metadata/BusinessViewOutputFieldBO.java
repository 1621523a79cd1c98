package quararix.freequery.metadata;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.SQLPart;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.util.ValueType;

/**
 * An output field of a business view: the field it refers to (a stored field, calculated field,
 * business attribute, field of a Java query ...), shown under that field's name, alias, type and
 * format. Its SQL part is the column SQL of the referred field; its temp id is the alias of its
 * column in the view's SQL and in the store's tables.
 */
public class BusinessViewOutputFieldBO extends AbstractFieldBO {

	private final String id;

	private String refFieldId;

	private AbstractFieldBO referenced;

	/**
	 * The output field of the id in the view of the id.
	 */
	public BusinessViewOutputFieldBO(String id, String viewId) {
		this.id = id;
	}

	public void setRefBasicFieldId(String refFieldId) {
		this.refFieldId = refFieldId;
		// Clears the cached field, so the next read looks up the new id.
		this.referenced = null;
	}

	public String getReferencedFieldId() {
		return refFieldId;
	}

	/**
	 * The referred field, or null when it is no longer there.
	 */
	public AbstractFieldBO getReferencedField() {
		// Looked up once and then cached. A failed lookup stays null and is tried again on the
		// next call.
		if (referenced == null && refFieldId != null)
			referenced = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(refFieldId);
		return referenced;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		AbstractFieldBO ref = getReferencedField();
		return ref == null ? null : ref.getName();
	}

	public String getAlias() {
		AbstractFieldBO ref = getReferencedField();
		// Falls back to the referred field's name when it has no alias. A missing referred field
		// gives null.
		return ref == null ? null : ref.getAlias() == null ? ref.getName() : ref.getAlias();
	}

	public ValueType getDataType() {
		AbstractFieldBO ref = getReferencedField();
		return ref == null ? null : ref.getDataType();
	}

	@Override
	public String getDataFormat() {
		AbstractFieldBO ref = getReferencedField();
		return ref == null ? null : ref.getDataFormat();
	}

	public String getTransformRule() {
		return null;
	}

	/**
	 * The id of a field made for this output field alone, whose temp id then names the column;
	 * output fields here use their own temp id, so null.
	 */
	public String getTempFieldId() {
		return null;
	}

	public SQLPart getSQLPart() {
		AbstractFieldBO ref = getReferencedField();
		// Unlike the getters, building SQL refuses a missing referred field, and the error names
		// its id.
		if (ref == null)
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_RUNTIME_FIELD_NOT_EXSIST).setDetail(refFieldId);
		return ref.getSQLPart();
	}
}
