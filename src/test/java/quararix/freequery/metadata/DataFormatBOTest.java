package quararix.freequery.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.QuararixException;
import quararix.TestServer;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.DataFormat;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.repository.HibernateUtil;
import quararix.util.ValueType;

/**
 * The default display format of a value type: the first of its formats by name.
 */
public class DataFormatBOTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		format("money", ValueType.DOUBLE);
		format("rate", ValueType.DOUBLE);
		HibernateUtil.commitSession();
	}

	private static void format(String name, ValueType type) {
		DataFormat f = new DataFormat();
		f.setName(name);
		f.setType(type);
		FreeQueryDAOFactory.getDataFormatDAO().save(f);
	}

	@Test
	public void defaultFormatOfAType() {
		assertEquals("money", new DataFormatBO().getDefaultFormat(ValueType.DOUBLE).getName());
		try {
			new DataFormatBO().getDefaultFormat(ValueType.TIME);
			fail("no TIME format");
		} catch (QuararixException e) {
			assertEquals(FreeQueryErrorCode.META_DATAFORMAT_NOT_EXISTS, e.getErrorCode());
		}
	}
}
