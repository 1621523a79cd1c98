package quararix.freequery.basicdata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The engine hint of an AnalyticDB data source, read from its URL.
 */
public class BasicDataHelpersTest {

	@Test
	public void analyticDBEngineHint() {
		assertEquals("/*+engine=MPP*/\nselect 1", AliyunAnalyticDBHelper.dealEngine("select 1", "jdbc:x?a=1&engine=MPP"));
		assertEquals("select 1", AliyunAnalyticDBHelper.dealEngine("select 1", "jdbc:x?engine=OTHER"));
	}
}
