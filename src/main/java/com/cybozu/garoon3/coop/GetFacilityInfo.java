/*
 * Writes a CSV of facility ID, facility code and name, fetched from a Garoon server through two
 * SOAP calls. main reads -c, -o and -s through OptionsParser, loads the properties file into a
 * CBServiceClient via ConfigEx, then sends ScheduleGetModifyAllowFacilities to get the facility
 * IDs. Those IDs go into one ScheduleGetFacilitiesById request, whose response getFacilityInfoList
 * turns into one attribute map per facility. Each map becomes one quoted CSV row under a fixed
 * header, written in the chosen charset. Both parsing methods re-read the serialized response as a
 * DOM and select nodes with a fixed XPath.
 */
package com.cybozu.garoon3.coop;

import com.cybozu.garoon3.common.CBServiceClient;
import com.cybozu.garoon3.coop.facility.util.ConfigEx;
import com.cybozu.garoon3.coop.facility.util.OptionsParser;
import com.cybozu.garoon3.schedule.ScheduleGetFacilitiesById;
import com.cybozu.garoon3.schedule.ScheduleGetModifyAllowFacilities;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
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
 * 設備名とファシリティコードのCSVファイルを作成するツール
 *
 */
public class GetFacilityInfo {

    // ファシリティID属性名
    private static final String ATTR_FACILITYID = "key";

    // ファシリティコード属性名
    private static final String ATTR_FACILITYCODE = "facility_code";

    // 施設名属性名
    private static final String ATTR_FACILITYNAME = "name";

    // UTF-8文字セット
    private static final String UTF8 = "UTF-8";

    // Shift-JIS文字セット
    private static final String SHIFTJIS = "Shift-JIS";

    // EUC-JP文字セット
    private static final String EUC = "EUC-JP";


    /**
     * パラメータ
     * -c … コンフィグファイルを指定する。指定しない場合./facility.properties
     * -o … 出力するCSVファイルを指定する。必須
     * -s … 出力文字コードを指定する。指定しない場合UTF-8
     * 
     * @param args パラメータ
     * @throws IOException
     * @throws ParseException 
     */
    public static void main(String[] args) throws IOException, ParseException {
        // Defaults are a properties file in the working directory and UTF-8 output; the output
        // path default is always replaced below, because -o is required.
        String propertiesFile = "./facility.properties";
        String outputFile = "./facilityInfo.csv";
        String charaset = UTF8;

        // Parsing runs before any check, so an unknown option or an option given without its value
        // ends main with a ParseException.
        OptionsParser parser = new OptionsParser(args);

        // コンフィグファイル指定
        if (parser.hasPropertiesFileName()) {
            propertiesFile = parser.getPropertiesFileName();
        }

        // 書き出しファイル指定
        if (!parser.hasOutputFileName()) {
            // MissingArgumentException is a commons-cli ParseException, so it leaves main through
            // its throws clause before any file or network work.
            throw new MissingArgumentException("Missing -o option");
        }
        // 書き出しを行う 
        outputFile = parser.getOutputFileName();

        // 出力文字コード指定
        if (parser.hasCharactorSet()) {
            charaset = parser.getCharactorSet();
        }
        // The comparison is exact and case-sensitive: -s utf-8 or -s Shift_JIS fails here, and
        // only UTF-8, Shift-JIS or EUC-JP pass.
        if (!charaset.equals(GetFacilityInfo.UTF8)
                && !charaset.equals(GetFacilityInfo.SHIFTJIS)
                && !charaset.equals(GetFacilityInfo.EUC)) {
            throw new MissingArgumentException("Missing charactor set");
        }

        // Both start as null so they stay in scope after the try; if the constructor or file read
        // fails, the error is printed and main returns without creating the output file.
        CBServiceClient client = null;
        ConfigEx config = null;
        try {
            // 接続先を指定(CBServiceClientオブジェクトを生成)
            client = new CBServiceClient();
            // プロパティファイル読み込み
            config = new ConfigEx(propertiesFile);
            // ログイン情報を読み込む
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

        // 設定ファイルの情報を読み込む
        client.load(config);

        // 施設IDリスト取得
        ScheduleGetModifyAllowFacilities listAction = new ScheduleGetModifyAllowFacilities();
        // A failure in either request or in parsing its response reaches the catches at the end of
        // this block; the output file is opened only after both responses are parsed, so such a
        // failure leaves no CSV behind.
        try {
            // ScheduleGetModifyAllowFacilitiesを実行
            OMElement idListResult = client.sendReceive(listAction);

            // The order of IDs from the first response is the order they are added to the second
            // request.
            List<String> idList = getFacilityIDList(idListResult);

            // All IDs go into one request; with an empty ID list the request is still sent,
            // carrying no IDs.
            ScheduleGetFacilitiesById idAction = new ScheduleGetFacilitiesById();
            for (String id : idList) {
                idAction.addFacilityID(id);
            }

            // ScheduleGetFacilitiesByIDを実行
            OMElement infoResult = client.sendReceive(idAction);

            // Rows are written in the order the second response lists facilities, not the order of
            // idList.
            List<Map<String, String>> facilityList = getFacilityInfoList(infoResult);

            // If opening the file fails, the IOException is printed and main returns.
            BufferedWriter bw = null;

            try {
                // FileOutputStream creates or truncates the file, so an existing file at that path
                // is overwritten.
                FileOutputStream fos = new FileOutputStream(outputFile);
                // The charset validated above sets the encoding of every byte written, the header
                // included.
                OutputStreamWriter osw = new OutputStreamWriter(fos,
                        charaset);

                bw = new BufferedWriter(osw);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            try {
                bw.write("facilityID,facilityCode,facilityName");
                // newLine writes the platform line separator, so rows end in CRLF on Windows and
                // LF elsewhere.
                bw.newLine();

                // An empty facility list gives a file holding only the header line.
                for (Map<String, String> facilityInfo : facilityList) {
                    // Each field is wrapped in double quotes, so commas inside a name stay in one
                    // column; a quote inside a name is doubled. A missing value prints as
                    // "null", e.g. "12","null","Room A".
                    String outputData = new StringBuilder()
                            .append("\"")
                            .append(facilityInfo.get(GetFacilityInfo.ATTR_FACILITYID))
                            .append("\",\"")
                            .append(facilityInfo.get(GetFacilityInfo.ATTR_FACILITYCODE))
                            .append("\",\"")
                            .append(facilityInfo.get(GetFacilityInfo.ATTR_FACILITYNAME).replace("\"", "\"\""))
                            .append("\"")
                            .toString();

                    bw.write(outputData);
                    bw.newLine();
                }
            } finally {
                // The writer is closed also when a write above throws.
                bw.close();
            }
        } catch (AxisFault e) {
            // SOAP and XML errors are printed and main then ends normally; an IOException thrown
            // while writing or parsing is not caught here and propagates out of main instead.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse ID list from response.
     * @param node ScheduleGetModifyAllowFacilitiesResponse
     * @return ID list.
     */
    private static List<String> getFacilityIDList(OMElement node)
            throws ParserConfigurationException, SAXException,
            IOException, XPathExpressionException {
        // Returns the text of each facility_id element in document order, or an empty list when
        // the response has none.
        List<String> idList = new ArrayList<String>();

        Document document = null;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // DOCTYPE宣言(外部エンティティ)を拒否する
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        DocumentBuilder builder = factory.newDocumentBuilder();
        // The OMElement is serialized to text and parsed again so standard DOM and XPath can be
        // used; a response containing a DOCTYPE makes parse throw SAXException, which main catches
        // and prints.
        document = builder.parse(new InputSource(new StringReader(node.toString())));

        NodeList nodeList = null;

        String expression = "ScheduleGetModifyAllowFacilitiesResponse/returns/facility_id";

        XPath xPath = XPathFactory.newInstance().newXPath();
        XPathExpression xPathExpression = xPath.compile(expression);

        // The relative path is evaluated from the document node, so it matches only when the root
        // element of the serialized response is named ScheduleGetModifyAllowFacilitiesResponse.
        nodeList = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node data = nodeList.item(i);
            if (data.getNodeType() == Node.ELEMENT_NODE) {
                // getTextContent joins all descendant text, so facility_id with body 12 yields
                // "12".
                idList.add(data.getTextContent());
            }
        }
        return idList;
    }


    /**
     * Parse facility info list from response.
     * @param node ScheduleGetFacilitiesByIdResponse
     * @return facility info list.
     */
    private static List<Map<String, String>> getFacilityInfoList(OMElement node)
            throws ParserConfigurationException, SAXException,
            IOException, XPathExpressionException {
        // Builds one HashMap per facility element, keyed by the attribute names key, facility_code
        // and name, so main reads the values back through the same constants.
        List<Map<String, String>> facilityList = new ArrayList<Map<String, String>>();

        Document document = null;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // DOCTYPE宣言(外部エンティティ)を拒否する
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        DocumentBuilder builder = factory.newDocumentBuilder();
        document = builder.parse(new InputSource(new StringReader(node.toString())));

        NodeList nodeList = null;

        String expression = "ScheduleGetFacilitiesByIdResponse/returns/facility";

        XPath xPath = XPathFactory.newInstance().newXPath();
        XPathExpression xPathExpression = xPath.compile(expression);

        // As in getFacilityIDList, the path matches only when the root element is
        // ScheduleGetFacilitiesByIdResponse.
        nodeList = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);

        for (int i = 0; i < nodeList.getLength(); i++) {
            // A new map is made on each pass but is added only for element nodes.
            Map<String, String> facilityMap = new HashMap<String, String>();
            Node data = nodeList.item(i);
            if (data.getNodeType() == Node.ELEMENT_NODE) {
                NamedNodeMap nodeMap = data.getAttributes();
                // Each value is the raw attribute text, e.g. a facility element with key 5,
                // facility_code R1 and name Room gives {key=5, facility_code=R1, name=Room}.
                facilityMap.put(
                        GetFacilityInfo.ATTR_FACILITYID,
                        nodeMap.getNamedItem(GetFacilityInfo.ATTR_FACILITYID).getNodeValue());
                facilityMap.put(
                        GetFacilityInfo.ATTR_FACILITYCODE,
                        nodeMap.getNamedItem(GetFacilityInfo.ATTR_FACILITYCODE).getNodeValue());
                facilityMap.put(
                        GetFacilityInfo.ATTR_FACILITYNAME,
                        nodeMap.getNamedItem(GetFacilityInfo.ATTR_FACILITYNAME).getNodeValue());

                facilityList.add(facilityMap);
            }
        }
        return facilityList;
    }

}
