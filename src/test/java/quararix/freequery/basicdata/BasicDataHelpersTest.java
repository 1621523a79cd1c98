package quararix.freequery.basicdata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The engine hint of an AnalyticDB data source, read from its URL.
 */
public class BasicDataHelpersTest {

	@Test
	public void analyticDBEngineHint() {
		// The engine value is read from the URL's query string. Of the two values tried, MPP adds
		// a hint and OTHER adds none.
		assertEquals("/*+engine=MPP*/\nselect 1", AliyunAnalyticDBHelper.dealEngine("select 1", "jdbc:x?a=1&engine=MPP"));
		assertEquals("select 1", AliyunAnalyticDBHelper.dealEngine("select 1", "jdbc:x?engine=OTHER"));
		// a count around a statement that has a hint takes the hint of the URL in front
		assertEquals("/*+engine=MPP*/\nselect count(*) from (\nselect 1) tcounttable", AliyunAnalyticDBHelper.dealEngine(
				"select count(*) from (/*+engine=COMPUTENODE*/\nselect 1) tcounttable", "jdbc:x?engine=MPP"));
	}
}
