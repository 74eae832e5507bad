/*
 * Writes a subclass out as a flat XML fragment. For each given property name, it calls a public
 * get<Name>() getter by reflection and writes the value as <Name>value</Name> inside the given
 * element, one per line.
 */
package jp.co.dradelor.gweb.common.xml;

import java.io.Serializable;

//**********************************************************************************
//処理全体説明
//	XMLへ書き出すデータの基底クラス
//	プロパティ名ごとに get<名前>() の値を <名前>値</名前> として出力する
//
//**********************************************************************************
public class DataXmlBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	/*
	 * 指定エレメントの中に、指定プロパティの値を子エレメントとして出力
	 */
	public String toXmlString(String pElement, String[] pPropertyNames)
	{
		StringBuilder xml = new StringBuilder();
		xml.append("<").append(pElement).append(">\n");
		for (String name : pPropertyNames)
		{
			Object value;
			try
			{
				value = getClass().getMethod("get" + name).invoke(this);
			}
			catch (Exception ex)
			{
				// A missing or failing getter stops the whole output instead of skipping that
				// property.
				throw new IllegalStateException("no getter for " + name, ex);
			}
			xml.append("<").append(name).append(">");
			// A null value becomes an empty element, and any other value is written through
			// toString.
			xml.append(escape(value == null ? "" : value.toString()));
			xml.append("</").append(name).append(">\n");
		}
		xml.append("</").append(pElement).append(">\n");
		return xml.toString();
	}

	private static String escape(String pValue)
	{
		// The & is replaced first so that the & in entities added by the later replacements is not
		// escaped a second time.
		return pValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
