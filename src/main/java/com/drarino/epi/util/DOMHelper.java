package com.drarino.epi.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * <b>DOM操作ユーティリティクラス\n</b>
 * <ul>
 * <li>要素の取得、生成などXMLドキュメントを取り扱う際に必要なユーティリティーメソッドを提供します。</li>
 * </ul>
 */
public class DOMHelper {
	/**ワイルドカード文字*/
	public static final String ALL = "*";

	/**ドキュメントビルダー*/
	private static DocumentBuilder documentBuilder = null;

	/**トランスフォーマー*/
	private static Transformer transformer = null;

	/**文字列の置換を行わない*/
	public static int NoEscapes = 0;

	/**いわゆる一般的な文字参照を行う*/
	public static int StdEscapes = 1;

	/**属性内でエスケープを行う*/
	public static int AttrEscapes = 2;

	/**文字列内でエスケープを行う*/
	public static int CharEscapes = 3;

	/**エスケープ文字置換対象の文字配列(各行は6文字で、空きは '\0' で埋められる)*/
	private static char[][] EscapeChars = {
		{
			'\0', '\0', '\0', '\0', '\0', '\0'
		},
		{
			'&',  '<',  '"',  '>',  '\'', '\0'
		},
		{
			'&',  '<',  '"',  '\0', '\0', '\0'
		},
		{
			'&',  '<',  '\0', '\0', '\0', '\0'
		}
	};

	/**エスケープ文字列置換後の文字列配列*/
	private static String[] surrogates = {
		"&amp;",   "&lt;",   "&quot;",   "&gt;",   "&apos;"
	};

	/**
	 * 指定されたノードとその後続の兄弟ノードから、名前が一致する最初の
	 * {@link Element} を検索します。
	 *
	 * @param nodeStart 検索を開始するノード
	 * @param name {@link Element#getTagName()} の値とマッチさせる名前(<code>*</code>ですべてのタグにマッチ)
	 * @return 最初に一致した要素。見つからない場合はnull
	 */
	public static Element searchForElement(Node nodeStart, String name) {
		// すべてのタグにマッチするかどうか
		boolean allElements = name.equals(ALL);

		// The start node itself is tested first, and a null start returns null. Non-element nodes
		// are skipped.
		for (; nodeStart != null; nodeStart = nodeStart.getNextSibling()) {

			// 各要素について、その名前に一致する
			if (nodeStart.getNodeType() == Node.ELEMENT_NODE) {
				Element elemTag = (Element) nodeStart;
				// getTagName returns the qualified name, so "x:item" matches only "x:item", never
				// "item".
				if (allElements || elemTag.getTagName().equals(name)) {
					return elemTag;
				}
			}
		}

		// 一致するものがない
		return null;
	}

	/**
	 * 指定された名前と一致する親要素の最初のサブ要素を返します。
	 *
	 * ワイルドカード文字<code>*</code>ですべてのタグにマッチします。
	 * @param elemParent サブ要素を取得する親要素
	 * @param name タグ名({@link Element#getTagName} 参照)で要素にマッチします
	 * @return 最初に一致したサブ要素。見つからない場合はnull
	 */
	public static Element getFirstChildElement(Element elemParent, String name) {
		// Only direct children are searched, not deeper descendants.
		Node nodeChild = elemParent.getFirstChild();
		return searchForElement(nodeChild, name);
	}

	/**
	 * 指定された名前と一致する、要素の次の兄弟要素を返します。
	 *
	 * ワイルドカード文字<code>*</code>ですべてのタグにマッチします。
	 * @param element 基準となる要素
	 * @param name タグ名({@link Element#getTagName} 参照)で要素にマッチします
	 * @return 最初に一致した兄弟要素。見つからない場合はnull
	 */
	public static Element getNextSiblingElement(Element element, String name) {
		// The search begins after element, so element itself is never returned.
		org.w3c.dom.Node nodeSibling = element.getNextSibling();
		return searchForElement(nodeSibling, name);
	}

	/**
	 * 要素の子ノードのテキスト値を連結して返します。\n
	 * 対象となる子ノードの種類は次のとおりです。\n
	 *     {@link Node#TEXT_NODE TEXT_NODE}\n
	 *     {@link Node#CDATA_SECTION_NODE CDATA_SECTION_NODE}
	 * @param elemParent テキスト値を抽出する要素
	 * @return {@link Text テキスト}(またはCDATA)子ノードの値を連結した文字列
	 */
	public static String getTextContent(Element elemParent) {
		StringBuffer content = new StringBuffer();
		// Text inside nested elements is left out, so <a>x<b>y</b>z</a> gives "xz". An element
		// with no text children gives "".
		for (Node nodeChild = elemParent.getFirstChild(); nodeChild != null;	nodeChild = nodeChild.getNextSibling()) {
			switch (nodeChild.getNodeType()) {
				case Node.TEXT_NODE:
				case Node.CDATA_SECTION_NODE:
					// Text and CDATASection both extend CharacterData, so this cast holds for both
					// cases.
					content.append(((CharacterData)nodeChild).getData());
					break;
			}
		}
		return content.toString();
	}

	/**
	 * (シングルトン)
	 * @return {@link DocumentBuilder} の実装({@link DocumentBuilderFactory}で作成)を返します。
	 */
	public static DocumentBuilder getDocumentBuilder()
	{
		// The builder is created on the first call and shared afterwards, so the settings below
		// take effect only once.
		if(documentBuilder == null) {
			try {
				// コメントを無視するドキュメントビルダーを構築する
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setIgnoringComments(true);
				// 外部エンティティを読み込まない
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				documentBuilder = factory.newDocumentBuilder();
			} catch (javax.xml.parsers.FactoryConfigurationError fce) {
				// 設定エラーはランタイム例外として投げる
				throw new java.lang.RuntimeException(fce.toString());
			} catch (javax.xml.parsers.ParserConfigurationException pce) {
				// 設定エラーはランタイム例外として投げる
				throw new java.lang.RuntimeException(pce.toString());
			}
		}
		return documentBuilder;
	}

	/**
	 * 指定されたエスケープ種別に従い、対象文字を文字参照に置換しながら文字列を書き込みます。
	 *
	 * @param writer 文字列書き込みを行うWriterオブジェクト
	 * @param source 　出力文字列
	 * @param escapeFlag 	   escape チェック・オプションコード
	 */
	public static void writeEscaped(Writer writer, String source, int escapeFlag)
		throws java.io.IOException {
		// escapeFlag selects a row of EscapeChars and must be 0 to 3. Any other value throws
		// ArrayIndexOutOfBoundsException before anything is written.
		char[] escapeChars = EscapeChars[escapeFlag];
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			boolean escaped = false;
			for(int j = 0; !escaped && j < escapeChars.length; j++) {
				if (c == escapeChars[j]) {
					// Column j of the row maps to surrogates[j], so reordering one array without
					// the other changes the replacements. With CharEscapes, "a<b&c" is written as
					// "a&lt;b&amp;c".
					writer.write(surrogates[j]);
					escaped = true;
				}
			}
			// Characters missing from the chosen row, such as '>' under AttrEscapes, are written
			// unchanged.
			if(!escaped)
				writer.write(c);
		}
	}

	/**
	 * (シングルトン)
	 * @return {@link Transformer} の実装({@link TransformerFactory}で作成)を返します。
	 */
	public static Transformer getTransformer()
	{
		// The Transformer is created once and reused. Both writeNode methods are synchronized on
		// the class, so transforms through them run one at a time.
		if(transformer == null) {
			try {
				TransformerFactory factory = TransformerFactory.newInstance();
				transformer = factory.newTransformer();
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				transformer.setOutputProperty(OutputKeys.METHOD, "xml");
				// No declaration is written, so a serialized fragment can be embedded in other
				// text.
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				transformer.setOutputProperty(OutputKeys.INDENT, "no");
			} catch (javax.xml.transform.TransformerFactoryConfigurationError tfce) {
				// 設定エラーはランタイム例外として投げる
				throw new java.lang.RuntimeException(tfce.toString());
			} catch (javax.xml.transform.TransformerConfigurationException tce) {
				// 設定エラーはランタイム例外として投げる
				throw new java.lang.RuntimeException(tce.toString());
			}
		}
		return transformer;
	}

	/**
	 * {@link Document 文書}、{@link Element エレメント}、{@link Node ノード}、またはテキストノードを<code>writer</code>に書き込みます。 \n
	 * 渡されたノードがすでにテキストノードである場合、ノードデータが書き込まれます。
	 *
	 * @param writer 文字列書き込みを行うWriterオブジェクト
	 * @param node シリアル化を行う Node オブジェクト
	 */
	public synchronized static void writeNode(Writer writer, Node node) throws IOException {
		if (node != null) {
			Transformer t = getTransformer();
			DOMSource source = new DOMSource(node);
			StreamResult result = new StreamResult(writer);
			try {
				t.transform(source, result);
			} catch (TransformerException te) {
				// Only the message text of the TransformerException is kept in the IOException.
				throw new IOException(te.toString());
			}
		}
	}

	/**
	 * 文書、要素、ノードまたはテキストノードを<code>stream</code>に書き込みます。 \n
	 * 渡されたノードがすでにテキストノードである場合、ノードデータが書き込まれます。
	 *
	 * @param stream OutputStream
	 * @param node シリアル化を行う Node オブジェクト
	 */
	public synchronized static void writeNode(OutputStream stream, Node node) throws IOException {
		if (node != null) {
			Transformer t = getTransformer();
			DOMSource source = new DOMSource(node);
			StreamResult result = new StreamResult(stream);
			try {
				t.transform(source, result);
			} catch (TransformerException te) {
				throw new IOException(te.toString());
			}
		}
	}

	/**
	 * Node インスタンスのテキスト表現を返します。\n
	 * 書き込み中のエラーは無視され、それまでに書き込まれた内容が返されます。
	 *
	 * @param node シリアル化を行う Node オブジェクト
	 * @return Node のテキスト表現。node が null の場合は空文字列
	 */
	public static String serialize(Node node) {
		if (node != null) {
			StringWriter writer = new StringWriter();
			try {
				writeNode(writer, node);
			} catch (IOException e) {
			}
			return writer.toString();
		} else {
			return "";
		}
	}

	/**
	 * テキストを内容とする子要素を作成し、親要素に追加します。
	 *
	 * @param domFactory The {@link Document} instance that should be used to create the Element
	 * @param elemParent The parent element to which the Element should be attached
	 * @param elementName The name of the element to be created
	 * @param value the value of the element
	 */
	public static void createChildElementAndContent(Document domFactory, Element elemParent, String elementName, String value) {
		Element valueElement = domFactory.createElement(elementName);
		// The value is escaped during serialization, so it must not be pre-escaped. Passing
		// "a&amp;b" here would be written as "a&amp;amp;b".
		Text text = domFactory.createTextNode(value);
		valueElement.appendChild(text);
		// The element is appended as the last child. An existing child with the same name is kept,
		// and getChildAndContent returns the earlier one.
		elemParent.appendChild(valueElement);
	}

	/**
	 * 要素のツリーに、エラーコードに関するメタ情報を追加する。
	 * @param domFactory 要素の作成に使用する {@link Document}
	 * @param parentElement 情報を追加する親要素
	 * @param errorCode	  エラーコード
	 * @param errorContext 状况
	 * @param errorMessage エラーメッセージ
	 * @param retryError trueの場合は RETRY、falseの場合は ABORT を設定する
	 */
	public static void createErrorResult(Document domFactory, Element parentElement, long errorCode, String errorContext, String errorMessage, boolean retryError)
	{
		// Children are added in the order CODE, CONTEXT, MESSAGE, RETRY. The code is written in
		// decimal, so -1 becomes "-1".
		DOMHelper.createChildElementAndContent(domFactory, parentElement, "CODE",	String.valueOf(errorCode));
		DOMHelper.createChildElementAndContent(domFactory, parentElement, "CONTEXT", errorContext);
		DOMHelper.createChildElementAndContent(domFactory, parentElement, "MESSAGE", errorMessage);
		DOMHelper.createChildElementAndContent(domFactory, parentElement, "RETRY", (retryError) ? "RETRY" : "ABORT");
	}

	/**
	 * A convenient method retrieving the character data within a child element
	 * @param elemParent The parent element
	 * @param strChild The name of the child element
	 * @return the text content of the child element, or an empty string if there is none
	 */
	public static String getChildAndContent(Element elemParent, String strChild)
	{
		// A missing child and an empty child both yield "".
		Element elemChild = getFirstChildElement(elemParent, strChild);
		// only return the text content if there is a child
		if(elemChild != null) {
    		return getTextContent(elemChild);
		}
		else {
		    return "";
		}
	}

	/**
	 * Integer属性値の取得
	 * @param element 対象要素
	 * @param attName 属性名
	 * @return 属性値
	 * @throws NumberFormatException 属性値が数値でない場合
	 */
	public static int extractIntAttributeValue(Element element, String attName) throws NumberFormatException {
			// getAttribute returns "" for an absent attribute, so that case throws here. So do
			// surrounding spaces ("12 ") and values beyond int range such as "2147483648".
			return Integer.parseInt(element.getAttribute(attName));
	}

	/**
     * Long属性値の取得
     * @param element 対象要素
     * @param attName 属性名
     * @return 属性値
     * @throws NumberFormatException 属性値が数値でない場合
     */
	public static long extractLongAttributeValue(Element element, String attName) throws NumberFormatException {
		return Long.parseLong(element.getAttribute(attName));
	}

	/**
     * Double属性値の取得
     * @param element 対象要素
     * @param attName 属性名
     * @return 属性値
     * @throws NumberFormatException 属性値が数値でない場合
     */
	public static double extractDoubleAttributeValue(Element element, String attName) throws NumberFormatException {
		// parseDouble trims spaces and accepts "1e3" (1000.0) and "NaN". An absent attribute still
		// throws.
		return Double.parseDouble(element.getAttribute(attName));
	}
}
