package quararix.freequery.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.Parameter;
import quararix.util.ValueType;

/**
 * Java query plug-ins (job group "Java queries"): made from the class name the user gives.
 */
public class JavaQueryDataFactoryTest {

	public static class Plugin implements IJavaQueryData {
		private String table = "";

		public void setConfigValue(String key, String value) {
			if (key.equals("table"))
				table = value;
		}

		public String saveConfigs() {
			return "{\"table\":\"" + table + "\"}";
		}

		public void loadConfigs(String configs) {
		}

		public List<JavaQueryConfig> getConfigs() {
			return Arrays.asList(new JavaQueryConfig("table", "Table", null, table));
		}

		public void init() {
		}

		public List<JavaQueryOutputField> getOutputFields() {
			return Arrays.asList(new JavaQueryOutputField("ID", "Id", ValueType.INTEGER, null));
		}

		public List<Parameter> getParameters() {
			return new ArrayList<Parameter>();
		}

		public void close() {
		}
	}

	@Test
	public void pluginOfTheClassName() throws Exception {
		IJavaQueryData data = JavaQueryDataFactory.newJavaQueryData(Plugin.class.getName());
		data.setConfigValue("table", "T");
		assertEquals("{\"table\":\"T\"}", data.saveConfigs());
		assertEquals("T", data.getConfigs().get(0).getValue());
	}

	@Test
	public void otherClassesAreRefused() throws Exception {
		try {
			JavaQueryDataFactory.newJavaQueryData(String.class.getName());
			fail("a String is no plug-in");
		} catch (QuararixException e) {
			assertEquals(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e.getErrorCode());
		}
		try {
			JavaQueryDataFactory.newJavaQueryData("no.such.Plugin");
			fail("no such class");
		} catch (ClassNotFoundException e) {
			// MetaDataServiceImpl turns it into JAVA_QUERY_DEFINE_CLASS_ERROR
		}
	}
}
