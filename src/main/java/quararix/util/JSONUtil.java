/*
 * Builds Java values from JSON: jsonToObject creates a bean by reflection and passes each value to
 * convert, which picks the conversion from the setter's declared type and calls back into
 * jsonToObject for nested objects and into itself for list elements, so the object graph is filled
 * depth-first.
 */
package quararix.util;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * JSON helpers.
 */
public class JSONUtil {

	/**
	 * Whether the text is a JSON object.
	 */
	public static boolean isJsonString(String text) {
		// Cheap reject before parsing: only text whose first non-blank character is a brace can
		// pass, so an array such as [1] gives false.
		if (text == null || !text.trim().startsWith("{"))
			return false;
		try {
			JSONObject.fromString(text);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * A bean of beanClass with the values of the JSON object, each set through the property's
	 * setter and turned into its type (strings, numbers, booleans, enums by name, dates from
	 * milliseconds, lists and nested beans); keys without a setter are left out. Nested objects
	 * and list elements whose type the setter does not tell become beans of elementClass.
	 */
	public static Object jsonToObject(JSONObject json, Class<?> beanClass, Class<?> elementClass) throws Exception {
		// The bean class needs a no-argument constructor reachable from here; otherwise the
		// reflection exception reaches the caller.
		Object bean = beanClass.getDeclaredConstructor().newInstance();
		Map<String, Method> setters = new LinkedHashMap<String, Method>();
		// Properties without a setter, such as the read-only class property, are skipped, so their
		// JSON keys are ignored.
		for (PropertyDescriptor pd : Introspector.getBeanInfo(beanClass).getPropertyDescriptors()) {
			if (pd.getWriteMethod() != null)
				setters.put(pd.getName(), pd.getWriteMethod());
		}
		for (Iterator<?> it = json.keys(); it.hasNext();) {
			String key = (String) it.next();
			Method setter = setters.get(key);
			if (setter != null)
				setter.invoke(bean, convert(json.get(key), setter.getGenericParameterTypes()[0], elementClass));
		}
		return bean;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Object value, Type type, Class<?> elementClass) throws Exception {
		// A type variable or wildcard counts as Object, which later sends a JSON object to
		// elementClass.
		Class<?> raw = type instanceof Class ? (Class<?>) type
				: type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
		boolean isNull = value == null || value instanceof JSONNull
				|| (value instanceof JSONObject && ((JSONObject) value).isNullObject());
		if (isNull) {
			// Primitives cannot take null: boolean becomes false, and int, long and double get
			// zero by converting Integer 0 to their type.
			if (raw == boolean.class)
				return Boolean.FALSE;
			if (raw == int.class || raw == long.class || raw == double.class)
				return convert(Integer.valueOf(0), raw, elementClass);
			return null;
		}
		if (raw == String.class)
			return value.toString();
		if (raw == boolean.class || raw == Boolean.class)
			return Boolean.valueOf(value.toString());
		// number() also parses text, and the cast truncates: the JSON string "2.9" gives 2.
		if (raw == int.class || raw == Integer.class)
			return Integer.valueOf(number(value).intValue());
		if (raw == long.class || raw == Long.class)
			return Long.valueOf(number(value).longValue());
		if (raw == double.class || raw == Double.class)
			return Double.valueOf(number(value).doubleValue());
		if (raw.isEnum())
			return Enum.valueOf((Class<Enum>) raw, value.toString());
		if (Date.class.isAssignableFrom(raw))
			return raw.getConstructor(long.class).newInstance(number(value).longValue());
		if (value instanceof JSONArray && List.class.isAssignableFrom(raw)) {
			// A raw List takes elementClass as its element type; List<String> turns ["a", 1] into
			// "a" and "1".
			Type elementType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0]
					: elementClass;
			JSONArray array = (JSONArray) value;
			List list = new ArrayList();
			for (int i = 0; i < array.length(); i++)
				list.add(convert(array.get(i), elementType, elementClass));
			return list;
		}
		if (value instanceof JSONObject) {
			Class<?> beanClass = raw == Object.class ? elementClass : raw;
			return jsonToObject((JSONObject) value, beanClass, elementClass);
		}
		// Any other pairing passes through unconverted, such as a JSONArray for a property that is
		// not a List.
		return value;
	}

	private static Number number(Object value) {
		return value instanceof Number ? (Number) value : Double.valueOf(value.toString());
	}
}
