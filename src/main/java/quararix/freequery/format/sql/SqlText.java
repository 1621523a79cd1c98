/*
 * Pretty-prints SQL text that may hold several statements. It splits the text with a shared regex
 * and formats each piece through a Hibernate formatter found by reflection, falling back to the
 * raw piece. It strips trailing blanks from every line and rejoins the statements with ";\n".
 * Finally it puts each ^R_...^ marker on its own line, followed by a four-space indent.
 */
package quararix.freequery.format.sql;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import quararix.freequery.metadata.SQLSplitRegex;

public class SqlText {
	public SqlText(String sqlText) {
		inputText = sqlText;
	}

	public String format() {
		if (inputText == null)
			return null;
		// Each piece is formatted on its own and rejoined with ";\n"; the last piece gets no
		// separator.
		String[] sqls = inputText.split(SQLSplitRegex.SPLIT_REGEX_STRING);
		StringBuilder buf = new StringBuilder();
		int count = sqls.length;
		for (int i = 0; i < count; i++) {
			String formatSql = null;
			try {
				Object formatter = null;
				// Loaded by reflection, so neither Hibernate formatter is a compile-time
				// dependency. The first is built with a String constructor and has a no-arg
				// format(); if anything fails, the second (no-arg constructor, format(String)) is
				// tried, then the raw statement is kept.
				Class<?> formatterClass = Class
						.forName("org.hibernate.pretty.Formatter");
				Constructor<?> constructor = formatterClass
						.getConstructor(new Class[] { String.class });
				formatter = constructor.newInstance(sqls[i]);
				Method format = formatterClass.getDeclaredMethod("format");
				formatSql = (String) format.invoke(formatter);
			} catch (Exception e) {
				Logger.getLogger(getClass()).error("format error :" + e);
				try {
					Object formatter = null;
					Class<?> formatterClass = Class
							.forName("org.hibernate.jdbc.util.BasicFormatterImpl");
					formatter = formatterClass.newInstance();
					Method format = formatterClass.getDeclaredMethod("format",
							new Class[] { String.class });
					formatSql = (String) format.invoke(formatter,
							new Object[] { sqls[i] });
				} catch (Exception ex) {
					formatSql = sqls[i];
				}
			}
			// Trailing blanks are removed from each line while line breaks are kept.
			String[] sqlLines = formatSql.split("\n");
			StringBuffer sqlSB = new StringBuffer();
			for (int j = 0; j < sqlLines.length; j++) {
				String sqlLine = sqlLines[j];
				sqlSB.append(trimEndBlank(sqlLine));
				if (j < sqlLines.length - 1)
					sqlSB.append("\n");
			}
			buf.append(sqlSB.toString());
			if (i < count - 1)
				buf.append(";\n");
		}
		String result = buf.toString();
		
		result = processRAWSQLQueryNode(result);
		return result;
	}

	/**
	 * For example "  select a  " counts 2 leading spaces and returns "  " + "select a"; only
	 * spaces count toward the kept indent, so "  \tx" becomes "  x".
	 */
	public String trimEndBlank(String input) {
		char[] cArray = input.toCharArray();
		int count = 0;
		for (int i = 0; i < cArray.length && 
				cArray[i] == ' '; i++) {
			count++;
		}
		return input.substring(0,count) + input.trim();
	}

	private String processRAWSQLQueryNode(String formatedSql) {
		//(\^R_\S*?\^)[;\s]*
		String r = "(\\^R_\\S*?\\^)[;\\s]*";
		Pattern p = Pattern.compile(r);
		Matcher m = p.matcher(formatedSql);
		StringBuffer sb = new StringBuffer();

		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1)) + "\n    ");
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private String inputText;
}
