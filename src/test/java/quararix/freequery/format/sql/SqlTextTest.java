package quararix.freequery.format.sql;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SqlTextTest {

	@Test
	public void formatsEachStatementOfTheText() {
		String text = new SqlText("select a, b from t where c = 'x;y';  update t set a = 1").format();
		String[] statements = text.split(";\n");
		assertEquals(2, statements.length);
		assertEquals("\n    select\n        a,\n        b \n    from\n        t \n    where\n        c = 'x;y'"
				.replaceAll(" +\n", "\n"), statements[0]);
		assertEquals("\n    update\n        t \n    set\n        a = 1".replaceAll(" +\n", "\n"), statements[1]);
	}

	@Test
	public void breaksTheLineAfterARawSqlMarker() {
		assertEquals("\n    ^R_1^\n    ", new SqlText("^R_1^;").format());
	}
}
