package quararix.freequery.client.maskingrule;

import java.io.Reader;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.regex.Matcher;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.repository.mask.MaskingRule;
import quararix.freequery.repository.mask.MaskingRuleBO;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;

/**
 * 正则替换实现
 */
public class RegexReplaceImpl extends AbstractMaskingRule {

	public RegexReplaceImpl(MaskingRuleBO maskingRuleBO, BusinessViewState state, BusinessViewBO view, ResultSet rs) {
		super(maskingRuleBO, state, view, rs);
	}

	@Override
	public String executeString(int index, String value) {
		return execute(value);
	}

	private String execute(String value) {
		MaskingRule maskingRule = maskingRuleBO.getMaskingRule();
		String content = maskingRule.getContent();
		if (StringUtil.isNullOrEmpty(content) || StringUtil.isNullOrEmpty(value)) {
			return value;
		}
		JSONObject obj = new JSONObject(content);
		String regex = obj.optString("regex");
		String replaceChar = obj.optString("regexChar");
		// The replacement is quoted so that it is taken literally, $ and \ included, never as a
		// group reference.
		replaceChar = StringUtil.isNullOrEmpty(replaceChar) ? "" : Matcher.quoteReplacement(replaceChar);
		// The regex is compiled on every value, and an empty regex matches every position in the
		// string.
		return value.replaceAll(regex, replaceChar);
	}

	@Override
	public Object executeObject(int index, Object value) {
		if (value instanceof String)
			return execute(value.toString());
		// Values that are not strings come back as null and not unchanged.
		return null;
	}

	@Override
	public Clob executeClob(int index, Clob value) {
		try {
			if (value == null) {
				return value;
			}
			Reader reader = value.getCharacterStream();
			if (reader != null && value != null) {
				StringBuilder sb = new StringBuilder(4096);
				char[] charbuf = new char[4096];
				// The whole CLOB is read into memory before masking, 4096 characters at a time.
				for (int len = reader.read(charbuf); len > 0; len = reader.read(charbuf)) {
					sb.append(charbuf, 0, len);
				}
				String str = execute(sb.toString());
				// The masked text is written back into the same Clob, starting at position 1, and the
				// Clob is cut to its length so that no tail of the original text stays.
				value.setString(1, str);
				value.truncate(str.length());
			}
			return value;
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_DATA, e);
		}
	}

}
