package quararix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.sf.json.JSONObject;

import org.junit.Test;

import quararix.freequery.repository.Parameter;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.ParamExprType;

/**
 * The JSON of a parameter kept while a business theme is rebuilt becomes a parameter again (job
 * group 11).
 */
public class JSONUtilTest {

	@Test
	public void parameterRoundTrip() throws Exception {
		Parameter p = new Parameter();
		p.setId("BIZATTR.ds.t.a.defaultparameter");
		p.setName("a");
		p.setType(ValueType.DATE);
		p.setStandByType(ParamExprType.SQL);
		p.setComponentType(ComponentType.DATETIMEPICK);
		p.setManual(true);
		p.setComponentDefine("{\"noNull\":false}");
		JSONObject json = JSONObject.fromBean(p);
		Parameter back = (Parameter) JSONUtil.jsonToObject(json, Parameter.class, Parameter.class);
		assertEquals(p.getId(), back.getId());
		assertEquals(ValueType.DATE, back.getType());
		assertEquals(ParamExprType.SQL, back.getStandByType());
		assertEquals(ComponentType.DATETIMEPICK, back.getComponentType());
		assertTrue(back.isManual());
		assertEquals("{\"noNull\":false}", back.getComponentDefine());
	}

	@Test
	public void jsonStrings() {
		assertTrue(JSONUtil.isJsonString("{\"a\":1}"));
		assertFalse(JSONUtil.isJsonString("a=1"));
		assertFalse(JSONUtil.isJsonString(null));
	}
}
