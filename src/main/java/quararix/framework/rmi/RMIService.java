/*
 * Bridges JSON calls and Java methods by reflection in both directions. execute picks a public
 * method by name and argument count, and toJava converts each argument. toJava recurses through
 * arrays, collections, maps and beans, and falls back to implementation lookup or a dynamic proxy
 * for abstract types. Results return through toJSON, which walks the object graph with an identity
 * stack. The converters are static and keep no state between calls.
 */
package quararix.framework.rmi;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

import org.hibernate.collection.PersistentCollection;
import org.hibernate.proxy.HibernateProxy;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;

/**
 * A registered service, called by method name with its arguments as a JSON array. Each JSON value
 * is turned into the declared parameter type: a JSON object into a bean of that class, or of the
 * repository class that implements an interface type (IDataSource: DataSource).
 */
public class RMIService {

	/**
	 * Searched in this order for a class named after an abstract or interface type.
	 */
	private static final String[] IMPLEMENTATION_PACKAGES = { "quararix.repository.",
			"quararix.freequery.repository." };

	private final Object service;

	RMIService(Object service) {
		this.service = service;
	}

	public Object getService() {
		return service;
	}

	/**
	 * Invokes the public method of that name and argument count whose parameters the arguments
	 * convert to; a QuararixException of the method reaches the caller as it is.
	 */
	public Object execute(String methodName, JSONArray params) {
		// A null params array counts as a call with no arguments.
		int count = params == null ? 0 : params.length();
		// Candidates come in getMethods order, which is unspecified, so an argument list that fits
		// two overloads may reach either.
		for (Method method : service.getClass().getMethods()) {
			if (!method.getName().equals(methodName) || method.getParameterTypes().length != count)
				continue;
			Object[] args = new Object[count];
			try {
				Type[] types = method.getGenericParameterTypes();
				for (int i = 0; i < count; i++)
					args[i] = toJava(params.get(i), types[i]);
			} catch (RuntimeException e) {
				// A conversion failure, e.g. non-numeric text for an int parameter, moves on to
				// the next candidate instead of failing the call.
				continue;
			}
			try {
				method.setAccessible(true);
				return method.invoke(service, args);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				// The method's own unchecked exceptions and errors are rethrown unwrapped; only
				// checked ones become INVOKE_ERROR with the cause's text as detail.
				if (cause instanceof RuntimeException)
					throw (RuntimeException) cause;
				if (cause instanceof Error)
					throw (Error) cause;
				throw new QuararixException(CommonErrorCode.INVOKE_ERROR, cause).setDetail(cause.toString());
			} catch (IllegalAccessException e) {
				throw new QuararixException(CommonErrorCode.INVOKE_ERROR, e).setDetail(e.toString());
			}
		}
		// Detail is name and argument count, e.g. save/2, also when methods of that name exist but
		// none accepted the arguments.
		throw new QuararixException(CommonErrorCode.METHOD_NOT_FOUND).setDetail(methodName + "/" + count);
	}

	/**
	 * Reduces a generic type to the class checked against: List<String> gives List, ? extends
	 * Number gives Number, and a type variable or generic array type gives Object.
	 */
	static Class<?> rawClass(Type type) {
		if (type instanceof Class)
			return (Class<?>) type;
		if (type instanceof ParameterizedType)
			return rawClass(((ParameterizedType) type).getRawType());
		if (type instanceof WildcardType)
			return rawClass(((WildcardType) type).getUpperBounds()[0]);
		return Object.class;
	}

	/**
	 * A raw or non-generic type gives Object, so elements or values convert by their JSON shape
	 * alone.
	 */
	private static Type typeArgument(Type type, int index) {
		if (type instanceof ParameterizedType)
			return ((ParameterizedType) type).getActualTypeArguments()[index];
		return Object.class;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object toJava(Object json, Type type) {
		Class<?> raw = rawClass(type);
		// JSON null becomes null, or the primitive's default for a primitive target, read back
		// from a one-element array of that type: 0 for int, false for boolean.
		if (json == null || json instanceof JSONNull
				|| (json instanceof JSONObject && ((JSONObject) json).isNullObject()))
			return raw.isPrimitive() ? Array.get(Array.newInstance(raw, 1), 0) : null;
		// A value that already fits is returned as it is, except that a JSON array or object aimed
		// at Object falls through to become an ArrayList or LinkedHashMap.
		if (raw.isInstance(json) && !(json instanceof JSON && raw == Object.class))
			return json;
		if (raw == String.class)
			return json.toString();
		// Numbers are narrowed from the JSON number or from text parsed as a double, e.g. "3.7" to
		// int gives 3.
		if (raw == int.class || raw == Integer.class)
			return Integer.valueOf(number(json).intValue());
		if (raw == long.class || raw == Long.class)
			return Long.valueOf(number(json).longValue());
		if (raw == double.class || raw == Double.class)
			return Double.valueOf(number(json).doubleValue());
		if (raw == float.class || raw == Float.class)
			return Float.valueOf(number(json).floatValue());
		if (raw == short.class || raw == Short.class)
			return Short.valueOf(number(json).shortValue());
		// Only text equal to true, ignoring case, gives true; any other value, such as 1, gives
		// false.
		if (raw == boolean.class || raw == Boolean.class)
			return Boolean.valueOf(json.toString());
		// Matches the constant name exactly; an unknown name throws, which rejects this method
		// candidate.
		if (raw.isEnum())
			return Enum.valueOf((Class<Enum>) raw, json.toString());
		if (Date.class.isAssignableFrom(raw)) {
			try {
				return raw.getConstructor(long.class).newInstance(number(json).longValue());
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}
		if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			if (raw.isArray()) {
				Object ret = Array.newInstance(raw.getComponentType(), array.length());
				for (int i = 0; i < array.length(); i++)
					Array.set(ret, i, toJava(array.get(i), raw.getComponentType()));
				return ret;
			}
			if (raw == Object.class || Collection.class.isAssignableFrom(raw)) {
				// Set targets get a LinkedHashSet, keeping JSON order and dropping duplicates;
				// Object and other collection types get an ArrayList.
				Collection ret = Set.class.isAssignableFrom(raw) ? new LinkedHashSet() : new ArrayList();
				for (int i = 0; i < array.length(); i++)
					ret.add(toJava(array.get(i), typeArgument(type, 0)));
				return ret;
			}
		}
		if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			if (raw == Object.class || Map.class.isAssignableFrom(raw)) {
				Map ret = new LinkedHashMap();
				Type valueType = typeArgument(type, 1);
				for (Iterator it = object.keys(); it.hasNext();) {
					String key = (String) it.next();
					ret.put(key, toJava(object.get(key), valueType));
				}
				return ret;
			}
			Class<?> impl = implementation(raw);
			// A concrete class, or the implementation found for an abstract type, is filled as a
			// bean; an interface with none found gets a proxy.
			return impl != null ? toBean(object, impl) : toProxy(object, raw);
		}
		throw new IllegalArgumentException("Cannot convert " + json + " to " + type);
	}

	private static Number number(Object json) {
		if (json instanceof Number)
			return (Number) json;
		return Double.valueOf(json.toString());
	}

	private static Class<?> implementation(Class<?> raw) {
		if (!raw.isInterface() && !Modifier.isAbstract(raw.getModifiers()))
			return raw;
		String name = raw.getSimpleName();
		// E.g. IDataSource is looked up as quararix.repository.DataSource, then
		// quararix.freequery.repository.DataSource; a found class counts only if it implements the
		// type.
		if (raw.isInterface() && name.startsWith("I"))
			name = name.substring(1);
		for (String pkg : IMPLEMENTATION_PACKAGES) {
			try {
				Class<?> impl = Class.forName(pkg + name);
				if (raw.isAssignableFrom(impl))
					return impl;
			} catch (ClassNotFoundException e) {
			}
		}
		// An interface with no match returns null and goes to the proxy path, while an abstract
		// class with none cannot be built and throws.
		if (raw.isInterface())
			return null;
		throw new IllegalArgumentException("No implementation of " + raw.getName());
	}

	/**
	 * An interface with no class behind it: its getters answer the values of the JSON object.
	 */
	private static Object toProxy(final JSONObject object, Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("toString"))
					return object.toString();
				// Method names map to JSON keys: getFooBar and isFooBar read fooBar, and getURL
				// reads URL because decapitalize keeps two leading capitals. Any other name,
				// equals or hashCode included, reads the key of that name.
				String property = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : name;
				property = Introspector.decapitalize(property);
				return toJava(object.opt(property), method.getGenericReturnType());
			}
		});
	}

	private static Object toBean(JSONObject object, Class<?> clazz) {
		try {
			// Needs a no-argument constructor, which may be private.
			Constructor<?> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			Object bean = constructor.newInstance();
			Map<String, PropertyDescriptor> properties = new LinkedHashMap<String, PropertyDescriptor>();
			for (PropertyDescriptor pd : Introspector.getBeanInfo(clazz).getPropertyDescriptors())
				properties.put(pd.getName(), pd);
			for (Iterator<?> it = object.keys(); it.hasNext();) {
				String key = (String) it.next();
				PropertyDescriptor pd = properties.get(key);
				// A writable property is set through its setter, converted to the setter's
				// parameter type. Otherwise a non-static field of that name in the class or a
				// superclass is set directly, and keys matching neither are ignored.
				if (pd != null && pd.getWriteMethod() != null) {
					Method setter = pd.getWriteMethod();
					setter.setAccessible(true);
					setter.invoke(bean, toJava(object.get(key), setter.getGenericParameterTypes()[0]));
					continue;
				}
				Field field = field(clazz, key);
				if (field != null && !Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					field.set(bean, toJava(object.get(key), field.getGenericType()));
				}
			}
			return bean;
		} catch (RuntimeException e) {
			// Runtime failures pass through unchanged, and checked ones are wrapped, so execute
			// treats either as a failed conversion and tries the next method.
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Field field(Class<?> clazz, String name) {
		// Stops before Object; the nearest declaration wins when a subclass hides a superclass
		// field.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
			}
		}
		return null;
	}

	/**
	 * The JSON text of a result: beans by their getters (but those marked java.beans.Transient), enums by name, dates as milliseconds,
	 * repository proxies and lazy collections by what is behind them (null when it can no longer be
	 * read), iterators as arrays of their items. An object met again inside itself is null.
	 */
	public static String toJSON(Object value) {
		StringBuilder sb = new StringBuilder();
		// The identity map holds only the objects on the current path, so an object shared by two
		// siblings is written twice; only a true cycle writes null.
		write(value, sb, new IdentityHashMap<Object, Object>());
		return sb.toString();
	}

	private static void write(Object o, StringBuilder sb, IdentityHashMap<Object, Object> stack) {
		if (o instanceof HibernateProxy) {
			try {
				o = ((HibernateProxy) o).getHibernateLazyInitializer().getImplementation();
			} catch (RuntimeException e) {
				o = null;
			}
		}
		// Lazy collections are loaded in place and then written as the collection itself.
		if (o instanceof PersistentCollection) {
			try {
				((PersistentCollection) o).forceInitialization();
			} catch (RuntimeException e) {
				o = null;
			}
		}
		if (o == null) {
			sb.append("null");
		} else if (o instanceof JSON) {
			sb.append(o.toString());
		} else if (o instanceof CharSequence || o instanceof Character) {
			sb.append(JSONUtils.quote(o.toString()));
		} else if (o instanceof Number) {
			double d = ((Number) o).doubleValue();
			// NaN and infinities have no JSON form and are written as null.
			sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : o.toString());
		} else if (o instanceof Boolean) {
			sb.append(o.toString());
		} else if (o instanceof Enum) {
			sb.append(JSONUtils.quote(((Enum<?>) o).name()));
		} else if (o instanceof Date) {
			sb.append(((Date) o).getTime());
		} else if (o instanceof Class) {
			sb.append(JSONUtils.quote(((Class<?>) o).getName()));
		} else if (stack.containsKey(o)) {
			sb.append("null");
		} else {
			stack.put(o, o);
			if (o instanceof Map) {
				sb.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
					sb.append(first ? "" : ",").append(JSONUtils.quote(String.valueOf(e.getKey()))).append(':');
					write(e.getValue(), sb, stack);
					first = false;
				}
				sb.append('}');
			} else if (o instanceof Iterable || o instanceof Iterator || o.getClass().isArray()) {
				List<Object> items = new ArrayList<Object>();
				if (o instanceof Iterable || o instanceof Iterator) {
					// An Iterator result is consumed by this walk and is empty afterwards.
					for (Iterator<?> it = o instanceof Iterator ? (Iterator<?>) o : ((Iterable<?>) o).iterator(); it.hasNext();)
						items.add(it.next());
				} else {
					for (int i = 0; i < Array.getLength(o); i++)
						items.add(Array.get(o, i));
				}
				sb.append('[');
				for (int i = 0; i < items.size(); i++) {
					sb.append(i > 0 ? "," : "");
					write(items.get(i), sb, stack);
				}
				sb.append(']');
			} else {
				writeBean(o, sb, stack);
			}
			stack.remove(o);
		}
	}

	private static void writeBean(Object o, StringBuilder sb, IdentityHashMap<Object, Object> stack) {
		sb.append('{');
		boolean first = true;
		try {
			// Stopping the introspection at Object keeps getClass out of the output.
			for (PropertyDescriptor pd : Introspector.getBeanInfo(o.getClass(), Object.class).getPropertyDescriptors()) {
				Method getter = pd.getReadMethod();
				if (getter == null || Boolean.TRUE.equals(pd.getValue("transient")))
					continue;
				Object value;
				try {
					getter.setAccessible(true);
					value = getter.invoke(o);
				} catch (Exception e) {
					// A getter that throws writes null for its property instead of failing the
					// whole answer.
					value = null;
				}
				sb.append(first ? "" : ",").append(JSONUtils.quote(pd.getName())).append(':');
				write(value, sb, stack);
				first = false;
			}
		} catch (java.beans.IntrospectionException e) {
			throw new IllegalStateException(e);
		}
		sb.append('}');
	}
}
