/*
 * Maps an enum-typed property to a VARCHAR column by constant name. Hibernate first calls
 * setParameterValues with the mapping's parameters, which fixes the enum class that returnedClass
 * and nullSafeGet use. Enum constants are immutable single instances, so deepCopy, disassemble,
 * assemble and replace all pass the same object through unchanged.
 */
package quararix.repository;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.usertype.ParameterizedType;
import org.hibernate.usertype.UserType;

/**
 * A Hibernate type that stores a constant of the enum named by the parameter enumClass as its name
 * in a VARCHAR column.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class EnumUserType implements UserType, ParameterizedType {

	private Class<? extends Enum> enumClass;

	public void setParameterValues(Properties parameters) {
		String name = parameters.getProperty("enumClass");
		try {
			// asSubclass throws ClassCastException when the named class exists but is not an enum;
			// only a missing class is turned into a HibernateException.
			enumClass = Class.forName(name).asSubclass(Enum.class);
		} catch (ClassNotFoundException e) {
			throw new HibernateException("Enum class not found: " + name, e);
		}
	}

	public int[] sqlTypes() {
		return new int[] { Types.VARCHAR };
	}

	public Class returnedClass() {
		return enumClass;
	}

	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
		String name = rs.getString(names[0]);
		// A SQL NULL reads as null. A stored name that matches no constant makes Enum.valueOf
		// throw IllegalArgumentException.
		return rs.wasNull() || name == null ? null : Enum.valueOf(enumClass, name);
	}

	public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
		if (value == null)
			st.setNull(index, Types.VARCHAR);
		else
			st.setString(index, ((Enum) value).name());
	}

	public boolean equals(Object x, Object y) {
		// Identity comparison works because each enum constant exists only once per class loader.
		return x == y;
	}

	public int hashCode(Object x) {
		return x.hashCode();
	}

	public Object deepCopy(Object value) {
		return value;
	}

	public boolean isMutable() {
		return false;
	}

	public Serializable disassemble(Object value) {
		return (Serializable) value;
	}

	public Object assemble(Serializable cached, Object owner) {
		return cached;
	}

	public Object replace(Object original, Object target, Object owner) {
		return original;
	}
}
