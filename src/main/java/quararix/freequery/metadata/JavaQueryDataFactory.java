package quararix.freequery.metadata;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.repository.DAOModule;

/**
 * Makes the Java query plug-in of a class name, loaded through the class loader of the uploaded
 * jars.
 */
public class JavaQueryDataFactory {

	public static IJavaQueryData newJavaQueryData(String className) throws Exception {
		Class<?> c = DAOModule.classLoader.loadClass(className);
		// Checked before instantiating, so a class of another type fails with
		// JAVA_QUERY_DEFINE_CLASS_ERROR rather than a ClassCastException.
		if (!IJavaQueryData.class.isAssignableFrom(c))
			throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR)
					.setDetail(className + " is not an " + IJavaQueryData.class.getName());
		// Needs an accessible no-argument constructor; reflection errors go to the caller.
		return (IJavaQueryData) c.getDeclaredConstructor().newInstance();
	}
}
