package quararix.freequery.querydata;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;

import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.metadata.TransformRuleBO;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.ReportField;
import quararix.freequery.report.SubtotalFieldDefine;
import quararix.freequery.report.SubtotalSetting;
import quararix.freequery.util.AggregateMethod;
import quararix.util.XmlUtility;

/**
 * Subtotal rows where the grouping field changes, and the grand total of streamed rows.
 */
public class SubtotalCalculatorTest {

	private static ReportField field(String id) {
		Element e = XmlUtility.newDocument().createElement("field");
		e.setAttribute("id", id);
		e.setAttribute("name", id);
		return new ReportField(e);
	}

	private static List<CellData> row(String region, int amount) {
		List<CellData> row = new ArrayList<CellData>();
		CellData r = new CellData();
		r.setStringValue(region);
		row.add(r);
		CellData a = new CellData();
		a.setIntValue(amount);
		row.add(a);
		row.add(new CellData());
		row.get(2).setIntValue(1);
		return row;
	}

	private static String text(List<CellData> row) {
		StringBuilder s = new StringBuilder();
		for (CellData c : row)
			s.append(c.isNull() ? "-" : c.getStringValue()).append(' ');
		return s.toString().trim();
	}

	@Test
	public void subtotalsPerGroupAndTheGrandTotal() {
		BusinessViewState state = new BusinessViewState();
		state.getOutputFields().add(field("REGION"));
		state.getOutputFields().add(field("AMOUNT"));
		state.getOutputFields().add(field("ORDERS"));
		SubtotalSetting setting = new SubtotalSetting();
		setting.getXAxis().add("REGION");
		setting.getYAxis().add(new SubtotalFieldDefine("AMOUNT", AggregateMethod.SUM));
		setting.getYAxis().add(new SubtotalFieldDefine("ORDERS", AggregateMethod.COUNT));
		GridData data = new GridData();
		data.getData().add(row("A", 10));
		data.getData().add(row("A", 5));
		data.getData().add(row("B", 7));
		data.setWarning(2, "W1");

		SubtotalCalculator calculator = new SubtotalCalculator(new DataFormatBO(), new TransformRuleBO(), setting, data,
				state);
		List<String> rows = new ArrayList<String>();
		for (Iterator<List<CellData>> it = calculator.createIterator(data.getData().iterator(), new int[0]); it.hasNext();)
			rows.add(text(it.next()));
		String total = setting.getTotalDesc();
		assertEquals("[A 10 1, A 5 1, " + total + " 15 2, B 7 1, " + total + " 7 1, " + total + " 22 3]",
				rows.toString());

		calculator.calculate();
		assertEquals(5, data.getRowsCount());
		assertEquals(total + " 15 2", text(data.getData().get(2)));
		assertEquals("W1", data.getWarnings().get(3));
	}
}
