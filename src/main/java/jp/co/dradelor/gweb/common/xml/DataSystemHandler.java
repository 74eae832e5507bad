/*
 * A SAX handler that turns system setting XML into DataSystem objects. startElement opens a new
 * object at each DataSystem.XML_ELEMENT, characters collects text, and endElement either adds the
 * finished object to the list or passes the collected text to a setter chosen by reflection. The
 * list, the text buffer and the current object carry state across callbacks, so one handler serves
 * a single parse.
 */
package jp.co.dradelor.gweb.common.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jp.co.dradelor.gweb.data.common.DataSystem;

//**********************************************************************************
//処理全体説明
//	システム設定XML（DataSystem.toXmlStringの出力）の読み込み
//	<SETTING>ごとにDataSystemを作成し、PROPERTY_NAMESの値を set<名前>() で戻す
//
//**********************************************************************************
public class DataSystemHandler extends DefaultHandler
{
	private final List<DataSystem> mMessages = new ArrayList<DataSystem>();
	private final StringBuilder mText = new StringBuilder();
	private DataSystem mCurrent;

	public List<DataSystem> getMessages()
	{
		return mMessages;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// The buffer is cleared at each start tag so text from an earlier sibling never leaks into
		// the next value. Text can arrive in several pieces, which is why characters appends.
		mText.setLength(0);
		if (DataSystem.XML_ELEMENT.equals(qName))
		{
			mCurrent = new DataSystem();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		mText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// Elements outside a setting element are ignored.
		if (mCurrent == null)
		{
			return;
		}
		if (DataSystem.XML_ELEMENT.equals(qName))
		{
			mMessages.add(mCurrent);
			mCurrent = null;
			return;
		}
		// Child names not listed in PROPERTY_NAMES are skipped. For a listed name, the setter is
		// looked up with the type at the same index, and the text is always passed as a String;
		// for example, <X>abc</X> calls setX("abc").
		int index = Arrays.asList(DataSystem.PROPERTY_NAMES).indexOf(qName);
		if (index >= 0)
		{
			try
			{
				mCurrent.getClass().getMethod("set" + qName, (Class<?>) DataSystem.PROPERTY_TYPES[index])
						.invoke(mCurrent, mText.toString());
			}
			catch (Exception ex)
			{
				// Any reflection failure, such as a missing setter or a parameter type that does
				// not accept a String, aborts the whole parse.
				throw new SAXException(ex);
			}
		}
	}
}
