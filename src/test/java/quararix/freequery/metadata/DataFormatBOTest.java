package quararix.freequery.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Timestamp;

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
 * Display formats of previewed values (job groups 12 and "data formats").
 */
public class DataFormatBOTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		format("money", ValueType.DOUBLE, "THOUSANDS", 2, "$", null, null, null);
		format("rate", ValueType.DOUBLE, "PERCENT", 1, null, null, null, null);
		format("day", ValueType.DATE, null, 0, null, " (d)", "dd.MM.yyyy", "HH:mm");
		HibernateUtil.commitSession();
	}

	private static void format(String name, ValueType type, String view, int scale, String prefix, String suffix,
			String date, String time) {
		DataFormat f = new DataFormat();
		f.setName(name);
		f.setType(type);
		f.setViewType(view);
		f.setScale(scale);
		f.setPrefix(prefix);
		f.setSuffix(suffix);
		f.setDate(date);
		f.setTime(time);
		FreeQueryDAOFactory.getDataFormatDAO().save(f);
	}

	@Test
	public void valuesInTheirFormats() {
		DataFormatBO bo = new DataFormatBO();
		assertEquals("$1,234.50", bo.formatDouble(1234.5, "money"));
		assertEquals("$7.00", bo.formatInteger(7, "money"));
		assertEquals("12.5%", bo.formatDouble(0.125, "rate"));
		assertEquals("1234.5", bo.formatDouble(1234.5, null));
		assertEquals("x", bo.formatString("x", "unknown"));
		Timestamp t = Timestamp.valueOf("2024-03-04 15:06:07");
		assertEquals("04.03.2024 (d)", bo.formatDate(t, "day"));
		assertEquals("04.03.2024 15:06 (d)", bo.formatTimestamp(t, "day"));
		assertEquals("15:06:07", bo.formatTime(t, null));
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
