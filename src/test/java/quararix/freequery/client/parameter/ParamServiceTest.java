package quararix.freequery.client.parameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import quararix.QuararixException;
import quararix.TestDatabase;
import quararix.TestServer;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.JDBCTable;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.repository.HibernateUtil;

/**
 * The values of an OBJECT parameter (the distinct values of a field) are read through a business
 * view and a simple report of the session, whose data the licence check refuses.
 */
public class ParamServiceTest {

	@Test
	public void objectValuesEndInTheLicenceRefusal() throws Exception {
		TestServer.start();
		TestDatabase.create("param");
		MetaDataServiceImpl.getInstance().addTables("DS.param",
				Arrays.asList(new JDBCTable("SALES", "ORDERS", JDBCTable.Type.TABLE, "")));
		HibernateUtil.commitSession();
		final List<LoggingEvent> errors = new ArrayList<LoggingEvent>();
		Logger.getLogger(ParamService.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				errors.add(event);
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});

		TestServer.Client client = new TestServer.Client();
		client.call("UserManagerModule", "login", "admin", "admin");
		String id = (String) client.call("ParamService", "createParam", "DS.param", "DS.param", "CUSTOMERS", "Customers",
				"", "STRING", "OBJECT", " ^C_FIELD.param.SALES.ORDERS.CUSTOMER^ ", "CONSTLIST", "", true, false,
				"LISTDIALOG", "", "OBJECT", "", null, "", true, "system", "");
		assertEquals("PARAM.param.CUSTOMERS", id);

		JSONObject answer = client.answer("ParamService", "getParamStandbyValue", id);
		assertEquals(0, answer.getInt("retCode"));
		assertTrue(answer.get("result") instanceof JSONNull);
		assertEquals(1, errors.size());
		assertEquals(FreeQueryErrorCode.LICENSE_ERROR,
				((QuararixException) errors.get(0).getThrowableInformation().getThrowable()).getErrorCode());
	}
}
