/*
 * Command-line tool that fetches cabinet folder information and writes it to a CSV file. main
 * reads the options, requires -o, checks the character set, and loads the properties file into a
 * CBServiceClient. It then sends a CabinetGetFolderInfo request and passes the reply to
 * getFolderInfoList. getFolderInfoList serializes the reply, reparses it as DOM and selects every
 * folder element with XPath. Each folder's attributes and title become one map, and main writes
 * one quoted CSV row per map.
 */
package com.cybozu.garoon3.coop;

import com.cybozu.garoon3.cabinet.CabinetGetFolderInfo;
import com.cybozu.garoon3.common.CBServiceClient;
import com.cybozu.garoon3.coop.cabinet.util.ConfigEx;
import com.cybozu.garoon3.coop.cabinet.util.OptionsParser;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * フォルダ下のフォルダ一覧を取得するメインクラス
 */
public class GetFolderInfo {
	
	/** フォルダID格納用属性名 */
	private static final String ATTR_FOLDERID = "id";
	/** フォルダコード格納用属性名 */
	private static final String ATTR_FOLDERCODE = "code";
	/** フォルダ名格納用キー名 */
	private static final String ELEMENT_FOLDERNAME = "folderName";
	/** UTF-8エンコード */
	private static final String UTF8 = "UTF-8";
	/** Shift-JISエンコード */
	private static final String SHIFTJIS = "Shift-JIS";
	/** EUCエンコード */
	private static final String EUC = "EUC-JP";
	
	/**
	 * メイン処理
	 * 
	 * @param args オプションコマンド
	 * @throws IOException
	 * @throws ParseException
     */
	public static void main(String[] args)throws IOException,ParseException {
		
        /* 各初期値設定 */
		String propertiesFile = "./cabinet.properties";
		String outputFile = "./cabinetInfo.csv";
		// The character set is read from -s only when -o is present; -s without -o still ends in
		// the missing -o exception.
		String charaset = UTF8;
		
		/* オプション取得オブジェクト生成 */
		OptionsParser parser = new OptionsParser(args);
		
		/* プロパティファイル指定がある場合 */
		if (parser.hasPropertiesFileName()) {
			// -c replaces the default properties path, which is relative to the working directory.
			propertiesFile = parser.getPropertiesFileName();
		}
		/* 出力ファイル指定があるかどうかを確認 */
		if (parser.hasOutputFileName()) {
			outputFile = parser.getOutputFileName();
			
			/* 文字コード指定がある場合 */
			if (parser.hasCharactorSet()) {
				charaset = parser.getCharactorSet();
			}
			
			/* UTF-8、Shift-JIS、EUCーJP以外が指定された場合 */
			if (!charaset.equals(UTF8) && !charaset.equals(SHIFTJIS) && !charaset.equals(EUC)) {
				
				// The check is an exact, case-sensitive string match, so utf-8 or Shift_JIS is
				// rejected here before any network or file work.
				throw new MissingArgumentException("Missing charactor set");
			}
			
			/* プロパティファイル読み込み */
			CBServiceClient client = null;
			ConfigEx config = null;
			try {
				// The client and config are created before any request; any failure here prints
				// the stack trace and returns before the output file is opened.
				client = new CBServiceClient();
				config = new ConfigEx(propertiesFile);
				client.load(config);
			} catch (AxisFault e) {
				e.printStackTrace();
				return;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			/* CabinetGetFolderInfoオブジェクトの生成 */
			CabinetGetFolderInfo action = new CabinetGetFolderInfo();
			
			// Only AxisFault is caught at this level; an IOException while writing rows propagates
			// out of main, which declares it.
			try {
			    /* 戻り値格納用オブジェクト生成 */
				OMElement result = client.sendReceive(action);
				/* 発行したXML文章内容を解析 */
				// getFolderInfoList returns an empty list on parse failure, and the CSV then holds
				// only the header line.
				List<Map<String, String>> folderList = getFolderInfoList(result);
				
				/* 出力ファイル、文字コード別設定 */
				BufferedWriter bw = null;
				try {
		            // FileOutputStream creates or truncates the output file; if opening fails, the
		            // method returns and no CSV is written.
		            FileOutputStream fos = new FileOutputStream(outputFile);
		            OutputStreamWriter osw = new OutputStreamWriter(fos, charaset);
		            bw = new BufferedWriter(osw);
		        } catch (IOException e) {
		            e.printStackTrace();
		            return;
		        }
				try {
					/* 出力ファイルにカラム設定 */
					bw.write("folderID,folderCode,folderName");
					bw.newLine();
					
					/* 出力ファイルに各取得データ設定 */
					for (Map<String, String> folderInfo : folderList) {
						// Each field is wrapped in double quotes; for example, id 12, code abc and
						// name Docs give "12","abc","Docs". A quote in a name is doubled. A missing
						// attribute or title is written as the text null.
						String outputData = new StringBuilder("\"").append(folderInfo.get(ATTR_FOLDERID))
						.append("\",\"").append(folderInfo.get(ATTR_FOLDERCODE))
						.append("\",\"").append(String.valueOf(folderInfo.get(ELEMENT_FOLDERNAME)).replace("\"", "\"\"")).append("\"")
						.toString();
						bw.write(outputData);
						bw.newLine();
					}
				} finally {
					/* ファイル書き込み終了処理 */
					bw.close();
				}
				
			} catch (AxisFault e) {
			    // The file is opened only after sendReceive returns, so a fault from the request
			    // leaves no output file and main returns normally.
			    e.printStackTrace();
            }
		} else {
			/* -oの指定がない場合 */
			throw new MissingArgumentException("Missing -o option");
		}
	}
	
	/**
	 * 引数のOMElementをXML文章に加工した後、各タグ内の属性値等を{@link List}<{@link Map}<{@link String},{@link String}>>に加工<br>
	 * folder件数ループ開始<br>
	 * 	{@link Map}<{@link String},{@link String}>オブジェクト生成<br>
	 * 	folder1件毎のタグ、タグ属性名、属性値を{@link Map}に登録するとfolderList格納する<br>
	 * folder件数ループ終了
	 * folderList返却
	 *
	 * @param node キャビネットのxmlのOMElementデータ
	 * @return {@link List}<{@link Map}<{@link String},{@link String}>> folder1件毎のタグ、タグ属性名、属性値を
	 * {@link Map}オブジェクトに保持したデータを格納するList型データ
	 */
	private static List<Map<String,String>> getFolderInfoList(OMElement node) {
	    
	    /* XML取得種類毎Listオブジェクト生成 */
	    List<Map<String,String>> folderList = new ArrayList<Map<String,String>>();
	    Document document = null;
	    NodeList nodeList = null;
	    
	    /* OMElementデータをXML文字列に加工 */
	    try {
	        // setFeature throws ParserConfigurationException on a parser that does not support
	        // disallow-doctype-decl, which also yields the empty list.
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        /* DOCTYPE宣言を禁止し外部エンティティを読み込まない */
	        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        // The Axiom element is turned into a string with toString and parsed again into a DOM
	        // document so that XPath can be used on it.
	        document = builder.parse(new InputSource(new StringReader(node.toString())));
        } catch (IOException e) {
            // Each failure returns an immutable empty list rather than the ArrayList created
            // above.
            return Collections.emptyList();
        } catch (SAXException e) {
            return Collections.emptyList();
        } catch (ParserConfigurationException e) {
            return Collections.emptyList();
        }
	    
	    /* XMLからデータ取得 */
	    try {
	        /* 取得種類判定用式生成 */
	        String expression = "//folder";
	        XPath xPath = XPathFactory.newInstance().newXPath();
	        XPathExpression xPathExpression = xPath.compile(expression);
	        // //folder matches folder elements at any depth in document order, so nested folders
	        // appear as separate entries.
	        nodeList = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
	    } catch (XPathExpressionException e) {
	        return Collections.emptyList();
        }
		
		/* folderタグの数だけループ */
		for (int i = 0; i < nodeList.getLength(); i++) {
		    
			/* folderMapオブジェクト生成 */
			Map<String, String> folderMap = new HashMap<String, String>();
			
			/* データの1件取得 */
			Node data = nodeList.item(i);
			
			/* アトリビュートNamedNodeMapオブジェクト生成 */
			NamedNodeMap nodeMap = data.getAttributes();
			
			/* アトリビュートで取得した件数だけループ*/
			for (int j = 0; j < nodeMap.getLength(); j++) {
			    
				/* アトリビュートNodeを１件取得 */
				Node attrNode = nodeMap.item(j);
				
				/* アトリビュートNode名と値を取得 */
				folderMap.put(attrNode.getNodeName(), attrNode.getNodeValue());
			}
			
			/* folderName取得 */
			Node folderName = data.getFirstChild();
			/* titleだった場合 */
			if (folderName.getNodeName().equals("title")) {
			    
				/* folderMapにフォルダ名を挿入 */
				folderMap.put(ELEMENT_FOLDERNAME, folderName.getTextContent());
			}
			
			/* folderListにfolderMapを挿入 */
			folderList.add(folderMap);
		}
		
		// Each map holds every attribute of its folder under the attribute's own name, plus
		// folderName only when the first child node is a title element; <folder id="5"
		// code="x"><title>A</title></folder> gives {id=5, code=x, folderName=A}, while whitespace
		// text before title leaves folderName unset.
		return folderList;
	}
	
}
