/*
 * Copies the files attached to approved or completed workflow requests into cabinet folders,
 * driven by a properties file that is rewritten at the end of each run. main loads and checks the
 * configuration, turns start_date into a UTC timestamp, and then, for every form block, asks the
 * workflow service for Approved and Complete requests since that time. For each request it fetches
 * the request details, downloads the attached file as Base64, maps form item values to a folder,
 * title, version and description, and adds the file to the cabinet. All of these calls go through
 * one shared CBServiceClient session. The XPath helpers each reparse a SOAP response into a DOM
 * and read attributes from it. Finally start_date is set to the moment the run began, and the old
 * value is kept as a note line, so the next run resumes from there.
 */
package com.cybozu.garoon3.coop;

import com.cybozu.garoon3.base.BaseGetUsersById;
import com.cybozu.garoon3.cabinet.CabinetAddFile;
import com.cybozu.garoon3.common.CBServiceClient;
import com.cybozu.garoon3.coop.cabinet.util.ConfigEx;
import com.cybozu.garoon3.coop.cabinet.util.OptionsParser;
import com.cybozu.garoon3.workflow.WorkflowFileDownload;
import com.cybozu.garoon3.workflow.WorkflowGetRequestById;
import com.cybozu.garoon3.workflow.WorkflowGetRequests;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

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
import org.apache.commons.cli.ParseException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Every member is static, and main is the only entry point; a run keeps no state outside main's
 * local variables and the properties file.
 */
public class CoopCabinetAndWorkflow {

    /**
     * Property names read from each form block of the configuration. For TITLE, FOLDER, VERSION
     * and DESCRIPTION, the configured value is itself the name of a form item whose value is used
     * at run time.
     */
    private static enum ConfigKeys {
        USERNAME("username"),
        PASSWORD("password"),
        GRNURL("garoonURL"),
        SCHEME("scheme"),
        CREATEDTIME("created"),
        EXPIREDTIME("expires"),
        FORMID("form_id"),
        TITLE("title"),
        FOLDER("folder"),
        FOLDER_PREFIX("folder_"),
        DESCRIPTION("description"),
        VERSION("version"),
        PETITIONNUM("petition_num"),
        CREATORNAME("creator_name"),
        ACCEPTANCENAME("acceptance_name"),
        STARTDATE("start_date");

        private final String key;

        private ConfigKeys(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Keys of the maps built from workflow responses. PID and ACCEPTANCEID are also the attribute
     * names read in getPetitionData. FILEID's key is used only inside this class, so its spelling
     * only has to be consistent here.
     */
    private static enum RegistKeys {
        PID("pid"),
        ACCEPTANCEID("last_approver"),
        FOLDERID("fid"),
        FILEID("foleid"),
        NAME("name"),
        TITLE("title"),
        VERSION("version"),
        DESCRIPTION("description"),
        PETITIONNNUM("petition_num"),
        CREATORNAME("creator_name"),
        ACCEPTANCENAME("acceptance_name"),
        CONTENT("content");

        private final String key;

        private RegistKeys(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * The steps run in a fixed order: config, validation, start time, client, per-form processing,
     * write-back of start_date, session cleanup. Any failure before the client is loaded returns
     * without touching the properties file.
     */
    public static void main(String[] args) throws IOException, ParseException {
        // Used unless the command line names another properties file. The same path is rewritten
        // by modifyStartDate at the end.
        String propertiesFile = "./cabinet.properties";
        OptionsParser parser = new OptionsParser(args);
        if (parser.hasPropertiesFileName()) {
            propertiesFile = parser.getPropertiesFileName();
        }

        // パラメータ読込
        ConfigEx config = null;
        // A missing or unreadable properties file ends the run after printing the stack trace;
        // nothing else is attempted.
        try {
            config = new ConfigEx(propertiesFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // パラメータチェック
        String err = checkConfig(config);
        // checkConfig returns an empty string when everything is set, so any text at all means at
        // least one required value is missing.
        if (err.length() > 0) {
            System.err.println(err);
            return;
        }

        String folderID = "";
        String folderName = "";
        String fileName = "";
        String base64File = "";
        String title = "";
        String version = "";
        String description = "";
        String petition_num = "";
        String creator_name = "";
        String acceptance_name = "";
        String acceptance_id = "";
        String start_date = "";
        String old_start_date = "";

        // The properties file stores times in local time, as "yyyy/MM/dd HH:mm:ss".
        SimpleDateFormat configformatter = new SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss");
        // The workflow request wants ISO-style timestamps in UTC. For example, a configured value
        // of "2010/04/01 09:00:00" parsed in a UTC+9 JVM is sent as "2010-04-01T00:00:00".
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Taken once, before any request is made. The same instant is written back as the next
        // start_date, so items that arrive during this run fall inside the next run's window.
        Date nowDate = new Date();

        try {
            old_start_date = config.getStartDate();
            Date start;
            // A blank start_date means "from now": the first run then picks up only requests after
            // this moment.
            if (old_start_date.trim().length() == 0) {
                start = (Date) nowDate.clone();
            } else {
                start = configformatter.parse(old_start_date);
            }

            start_date = formatter.format(start);
        } catch (java.text.ParseException pe) {
            System.err.println(createLogMsg(
                    "'start_data' not correct format in the properties file（yyyy/MM/dd HH:mm:ss）",
                    false));
            return;
        } catch (Exception e) {
            System.err.println(createLogMsg("Failed to get 'start_date' in the properties file "
                    + e.getMessage(), false));
            return;
        }

        // One map per form block of the configuration. checkConfig has already ensured each map
        // has non-blank values for the keys used below.
        List<Map<String, String>> configList = config.getAllCabinetConfig();

        // サイボウズサービスクライアントインスタンス生成
        CBServiceClient client = null;
        // A failure to build or load the client returns before any work; start_date is then not
        // rewritten.
        try {
            client = new CBServiceClient();
            client.load(config);
        } catch (AxisFault e) {
            System.err.println(createLogMsg(e.getMessage(), false));
            return;
        }

        // コンフィグ設定ごとに処理を繰り返す
        for (Map<String, String> valueMap : configList) {

            // ステータスリスト
            List<String> statusList = new ArrayList<String>();
            // Both statuses are queried separately with the same request object; their results are
            // concatenated into petitionList.
            statusList.add("Approved");
            statusList.add("Complete");

            List<Map<String, String>> petitionList = new ArrayList<Map<String, String>>();
            WorkflowGetRequests wfRequestsAction = new WorkflowGetRequests(
                    valueMap.get(ConfigKeys.FORMID.getKey()), start_date);
            // An error in either status query abandons this whole form block; requests already
            // collected for it are not processed.
            try {
                for (String status : statusList) {
                    wfRequestsAction.setStatus(status);

                    // ワークフロー取得
                    // 申請ID、最終承認者IDを取得する
                    OMElement wfResult = client.sendReceive(wfRequestsAction);

                    List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                    // A null response leaves the list empty, which the check below treats like "no
                    // requests".
                    if (wfResult != null) {
                        list = getPetitionData(wfResult);
                    }

                    if (list == null || list.size() <= 0) {
                        continue;
                    }

                    petitionList.addAll(list);
                }
            } catch (AxisFault ae) {
                System.err.println(createLogMsg("Failed to get petition id:"
                        + ae.getMessage(), false));
                continue;
            } catch (Exception ee) {
                System.err.println(createLogMsg("Failed to get petition id:"
                        + ee.getMessage(), false));
                continue;
            }

            // 申請ごとに処理を繰り返す
            for (Map<String, String> petitionMap : petitionList) {
                // Each request is handled independently: any failure is logged and the loop moves
                // on to the next request.
                WorkflowGetRequestById wfRequestByIdAction = new WorkflowGetRequestById(
                        petitionMap.get(RegistKeys.PID.getKey()));

                OMElement wfIDResult = null;
                Map<String, String> fileInfoMap = new HashMap<String, String>();
                OMElement filedlResult = null;
                try {
                    // 申請情報取得
                    wfIDResult = client.sendReceive(wfRequestByIdAction);

                    // The map holds the request number, applicant name, the file id and file name,
                    // and every form item value under its URL-encoded item name.
                    fileInfoMap = getRegistData(wfIDResult);

                    // If the request has no file element, the file id is null and the download
                    // call or its parsing fails. That is caught below and the request is skipped.
                    WorkflowFileDownload downloadActin = new WorkflowFileDownload(
                            fileInfoMap.get(RegistKeys.FILEID.getKey()));

                    // ファイルダウンロード(Base64)
                    filedlResult = client.sendReceive(downloadActin);
                } catch (AxisFault ae) {
                    System.err.println(createLogMsg("Failed to get regist data:"
                            + ae.getMessage(), false));
                    continue;
                } catch (Exception e) {
                    System.err.println(createLogMsg("Failed to get regist data:"
                            + e.getMessage(), false));
                    e.printStackTrace();
                    continue;
                }

                try {
                    // The Base64 text is passed through unchanged to CabinetAddFile.
                    base64File = getDownloadFile(filedlResult);

                    // ファイル名
                    fileName = fileInfoMap.get(RegistKeys.NAME.getKey());

                    // 申請番号
                    petition_num = fileInfoMap.get(RegistKeys.PETITIONNNUM
                            .getKey());

                    // 申請者名
                    creator_name = fileInfoMap
                            .get(RegistKeys.CREATORNAME.getKey());

                    // 最終承認者ID
                    acceptance_id = petitionMap.get(RegistKeys.ACCEPTANCEID
                            .getKey());

                    // フォルダ名を設定
                    folderName = fileInfoMap.get(encodeData(valueMap
                            .get(ConfigKeys.FOLDER.getKey())));

                    // folder_N の「フォルダ名,フォルダID」から一致するフォルダIDを探す
                    folderID = "";
                    // Scans folder_1, folder_2, … in order and stops at the first missing index,
                    // so the numbering must have no gaps. Each value is "name,id". For example,
                    // folder_1="Contracts,12" with a form value of "Contracts" gives folderID
                    // "12". The comparison is exact and case-sensitive.
                    int folderCnt = 0;
                    while (true) {
                        folderCnt += 1;
                        String key = ConfigKeys.FOLDER_PREFIX.getKey()
                                + String.valueOf(folderCnt);
                        String folderKey = valueMap.get(key);
                        if (folderKey == null) {
                            break;
                        }

                        // Only the first two comma-separated parts are used; the name itself
                        // therefore cannot contain a comma.
                        String[] data = folderKey.split(",");
                        if (data[0].equals(folderName)) {
                            folderID = data[1];
                            break;
                        }
                    }

                    // タイトル
                    title = fileInfoMap.get(encodeData(valueMap
                            .get(ConfigKeys.TITLE.getKey())));

                    // バージョン
                    version = fileInfoMap.get(encodeData(valueMap
                            .get(ConfigKeys.VERSION.getKey())));

                    // 説明文
                    description = fileInfoMap.get(encodeData(valueMap
                            .get(ConfigKeys.DESCRIPTION.getKey())));

                    // フォルダID設定有無をチェック
                    if (folderID == null || folderID.trim().equals("")) {
                        // Logged using this request's title, and the file is not registered. This
                        // also happens when the folder item is absent from the form, because a
                        // null name matches no entry.
                        System.err
                                .println(createLogMsg(
                                        "Failed to find folderID of title '"
                                                + title + "'", false));
                        continue;
                    }

                    // Optional lines are appended to the description with the platform line
                    // separator.
                    String crlf = System.getProperty("line.separator");

                    // 申請番号
                    if (valueMap.get(ConfigKeys.PETITIONNUM.getKey()).equals(
                            "true")) {
                        // The flags are on only for the exact lowercase string "true"; any other
                        // value, including "TRUE", leaves the line out.
                        description += crlf + "申請番号：" + petition_num;
                    }
                    // 申請者名
                    if (valueMap.get(ConfigKeys.CREATORNAME.getKey()).equals(
                            "true")) {
                        description += crlf + "申請者：" + creator_name;
                    }
                    // 最終承認者名
                    if (valueMap.get(ConfigKeys.ACCEPTANCENAME.getKey()).equals(
                            "true")) {
                        BaseGetUsersById userAction = new BaseGetUsersById();
                        // The last approver id from the request list must be numeric. A
                        // NumberFormatException or a failed user lookup drops this request through
                        // the generic catch below.
                        userAction.addUserID(Integer.parseInt(acceptance_id));

                        // 最終承認者名を取得する
                        OMElement userResult = client.sendReceive(userAction);

                        acceptance_name = getUserName(userResult);
                        // When the user lookup returns no user element, a fixed no-information
                        // text is used instead of the name, and the file is still registered.
                        if (acceptance_name == null) {
                            acceptance_name = "最終承認者情報なし";
                        }

                        description += crlf + "最終承認者：" + acceptance_name;
                    }

                    // ファイル追加
                    CabinetAddFile action = new CabinetAddFile(folderID,
                            fileName, base64File);

                    // タイトル
                    action.setTitle(title);
                    // 説明文
                    action.setDescription(description);

                    // Title, description and version come from form item values. Any of them is
                    // null when the configured item name does not occur on the form.
                    action.setVersion(version);

                    // 登録実行
                    client.sendReceive(action);

                    // Success is logged to standard output and failures to standard error, each
                    // line built by createLogMsg.
                    System.out.println(createLogMsg("Registed file ID:"
                            + petition_num
                            + ",folder:" + folderName
                            + ",title:" + title
                            + ",filename:" + fileName, true));

                } catch (AxisFault af) {
                    // Each checked exception type is logged the same way and the loop continues.
                    // Only the last, generic catch also prints a stack trace.
                    System.err.println(createLogMsg("Failed to register file:"
                            + af.getMessage() + ",ID:" + petition_num
                            + ",folder:" + folderName
                            + ",title:" + title
                            + ",filename:" + fileName, false));
                    continue;
                } catch (XPathExpressionException xe) {
                    System.err.println(createLogMsg("Failed to register file:"
                            + xe.getMessage()
                            + ",ID:" + petition_num
                            + ",folder:" + folderName
                            + ",title:" + title
                            + ",filename:" + fileName, false));
                    continue;
                } catch (ParserConfigurationException pe) {
                    System.err.println(createLogMsg("Failed to register file:"
                            + pe.getMessage()
                            + ",ID:" + petition_num
                            + ",folder:" + folderName
                            + ",title:" + title
                            + ",filename:" + fileName, false));
                    continue;
                } catch (SAXException se) {
                    System.err.println(createLogMsg("Failed to register file:"
                            + se.getMessage()
                            + ",ID:" + petition_num
                            + ",folder:" + folderName
                            + ",title:" + title
                            + ",filename:" + fileName, false));
                    continue;
                } catch (Exception e) {
                    System.err.println(createLogMsg("Failed to register file:"
                            + e.getMessage()
                            + ",ID:" + petition_num
                            + ",folder:" + folderName
                            + ",title:" + title
                            + ",filename:" + fileName, false));
                    e.printStackTrace();
                    continue;
                }
            }
        }

        // 現在時刻に設定ファイルのstart_dateを書き換える
        start_date = configformatter.format(nowDate);

        // Runs even when some forms or requests failed, because those failures were caught and
        // logged above. An IOException here still closes the session in the finally block and then
        // leaves main.
        try {
            // 設定ファイル更新
            modifyStartDate(propertiesFile, start_date, old_start_date);
            System.out.println(createLogMsg("modify 'start_data' in properties file", true));
        } finally {
            // ガルーンセッションを破棄
            client.cleanupTransport();
        }
        System.out.println(createLogMsg("session close", true));
        System.out.println(createLogMsg("finish", true));
    }

    /**
     * コンフィグファイル内容チェック
     *
     * @param config
     *            ConfigEx(cabinet properties info)
     */
    private static String checkConfig(ConfigEx config) {

        // Collects one message per missing value, separated by line separators. firstErrMsg turns
        // false as soon as errMsg has any text, so only the first message has no leading
        // separator.
        String errMsg = "";
        URI uri = config.getGaroonURL();
        String username = config.getUsername();
        String pwd = config.getPassword();
        String startdate = config.getStartDate();
        List<Map<String, String>> configList = config.getAllCabinetConfig();

        // The URL and username must be non-blank. Password and start_date are only checked for
        // presence, so an empty password or an empty start_date passes; an empty start_date is
        // read in main as "now".
        boolean firstErrMsg = true;
        if (uri == null || uri.toString().trim().equals("")) {
            errMsg = createErrMsg(ConfigKeys.GRNURL.getKey(), firstErrMsg);
        }

        if (username == null || username.trim().equals("")) {
            if (errMsg.length() > 0) {
                firstErrMsg = false;
            }
            errMsg += createErrMsg(ConfigKeys.USERNAME.getKey(), firstErrMsg);
        }

        if (pwd == null) {
            if (errMsg.length() > 0) {
                firstErrMsg = false;
            }
            errMsg += createErrMsg(ConfigKeys.PASSWORD.getKey(), firstErrMsg);
        }

        if (startdate == null) {
            if (errMsg.length() > 0) {
                firstErrMsg = false;
            }
            errMsg += createErrMsg(ConfigKeys.STARTDATE.getKey(), firstErrMsg);
        }

        // Names problems by block position. For example, a blank title in the second form block is
        // reported as "form_2.title". All eight per-form keys must be non-blank.
        String form_prefix = "form_";
        String errPart = "";
        for (int i = 0; i < configList.size(); i++) {
            Map<String, String> map = configList.get(i);
            errPart = form_prefix + String.valueOf(i + 1) + ".";

            if (errMsg.length() > 0) {
                firstErrMsg = false;
            }
            errMsg += createErrMsgForMap(map, ConfigKeys.FORMID.getKey(),
                    (errPart + ConfigKeys.FORMID.getKey()), firstErrMsg);

            if (errMsg.length() > 0) {
                firstErrMsg = false;
            }
            errMsg += createErrMsgForMap(map, ConfigKeys.TITLE.getKey(),
                    (errPart + ConfigKeys.TITLE.getKey()), firstErrMsg);

            if (errMsg.length() > 0) {
                firstErrMsg = false;
            }
            errMsg += createErrMsgForMap(map, ConfigKeys.FOLDER.getKey(),
                    (errPart + ConfigKeys.FOLDER.getKey()), firstErrMsg);

            if (errMsg.length() > 0) {
                firstErrMsg = false;
            }
            errMsg += createErrMsgForMap(map, ConfigKeys.VERSION.getKey(),
                    (errPart + ConfigKeys.VERSION.getKey()), firstErrMsg);

            if (errMsg.length() > 0) {
                firstErrMsg = false;
            }
            errMsg += createErrMsgForMap(map, ConfigKeys.DESCRIPTION.getKey(),
                    (errPart + ConfigKeys.DESCRIPTION.getKey()), firstErrMsg);

            if (errMsg.length() > 0) {
                firstErrMsg = false;
            }
            errMsg += createErrMsgForMap(map,
                    ConfigKeys.PETITIONNUM.getKey(),
                    (errPart + ConfigKeys.PETITIONNUM.getKey()), firstErrMsg);

            if (errMsg.length() > 0) {
                firstErrMsg = false;
            }
            errMsg += createErrMsgForMap(map, ConfigKeys.CREATORNAME.getKey(),
                    (errPart + ConfigKeys.CREATORNAME.getKey()), firstErrMsg);

            if (errMsg.length() > 0) {
                firstErrMsg = false;
            }
            errMsg += createErrMsgForMap(map,
                    ConfigKeys.ACCEPTANCENAME.getKey(),
                    (errPart + ConfigKeys.ACCEPTANCENAME.getKey()), firstErrMsg);

        }
        return errMsg;
    }

    /**
     * Returns the empty string when the value is present and not blank, so the caller can append
     * the result unconditionally.
     */
    private static String createErrMsgForMap(Map<String, String> map, String key, String errPart, boolean firstMsg) {
        String err = "";
        if (map.get(key) == null || map.get(key).trim().equals("")) {
            err = createErrMsg(errPart, firstMsg);
        }
        return err;
    }

    /**
     * A null argument yields an empty string.
     */
    private static String createErrMsg(String data, boolean firstMsg) {
        String err = "";
        String crlf = System.getProperty("line.separator");
        if (data != null) {
            if (!firstMsg) {
                err += crlf;
            }
            err += "Value is not set correctly for " + data
                    + " in properties file";
        }
        return err;
    }

    /*
     * 申請ID、最終承認者IDを取得
     */
    private static List<Map<String, String>> getPetitionData(OMElement node) throws ParserConfigurationException, SAXException, IOException,
                    XPathExpressionException {

        // Each element child of every manage_request_form element becomes one map holding pid and
        // last_approver. An empty list means the response had no matching requests.
        List<Map<String, String>> petitionDatas = new ArrayList<Map<String, String>>();

        Document document = null;

        // The OMElement is serialized to text and reparsed into a DOM so that standard XPath can
        // be used; the helpers below work the same way.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        document = builder.parse(new InputSource(new StringReader(node
                .toString())));

        // Evaluated from the document node, so it matches only when the response's root element is
        // WorkflowGetRequestsResponse.
        String expression = "WorkflowGetRequestsResponse/returns/category/manage_request_form";

        XPath xPath = XPathFactory.newInstance().newXPath();
        XPathExpression xPathExpression = xPath.compile(expression);
        NodeList nodeList = (NodeList) xPathExpression.evaluate(document,
                XPathConstants.NODESET);

        String pid = "";
        String acceptanceid = "";
        Map<String, String> petitionMap = null;

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node data = nodeList.item(i);
            NodeList children = data.getChildNodes();

            for (int j = 0; j < children.getLength(); j++) {
                // Whitespace text between elements is skipped.
                // Each child element of manage_request_form becomes one request entry, and it must
                // carry both pid and last_approver attributes or a NullPointerException is thrown.
                if (children.item(j).getNodeType() == Node.ELEMENT_NODE) {
                    petitionMap = new HashMap<String ,String>();
                    NamedNodeMap map = children.item(j).getAttributes();
                    pid = map.getNamedItem(RegistKeys.PID.getKey())
                            .getNodeValue();
                    acceptanceid = map.getNamedItem(RegistKeys.ACCEPTANCEID.getKey())
                            .getNodeValue();
                    petitionMap.put(RegistKeys.PID.getKey(), pid);
                    petitionMap.put(RegistKeys.ACCEPTANCEID.getKey(), acceptanceid);
                    petitionDatas.add(petitionMap);
                }
            }
        }
        return petitionDatas;
    }

    /*
     * 各フォーム情報を取得
     */
    private static Map<String, String> getRegistData(OMElement node) throws DOMException,
            ParserConfigurationException, SAXException, IOException,
            XPathExpressionException {

        // The map is filled in place by the recursive createMap, starting from the application
        // elements.
        Map<String, String> registMap = new HashMap<String, String>();

        Document document = null;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        document = builder.parse(new InputSource(new StringReader(node
                .toString())));

        NodeList nodeList = null;
        // XPathを定義
        String expression = "WorkflowGetRequestByIdResponse/returns/application";

        XPath xPath = XPathFactory.newInstance().newXPath();
        XPathExpression xPathExpression = xPath.compile(expression);
        nodeList = (NodeList) xPathExpression.evaluate(document,
                XPathConstants.NODESET);

        // map作成
        createMap(nodeList, registMap);
        return registMap;
    }

    /**
     * Walks a node list and recurses into application, items and files_item children, adding
     * entries to the shared map. Because keys are overwritten, the last file element found
     * supplies the file id and name. The application element must carry a number attribute, each
     * applicant-named element a name attribute, and each item both name and value attributes.
     * Otherwise getNamedItem returns null and a NullPointerException ends the parse.
     */
    private static void createMap(NodeList nodeList, Map<String, String> map)
            throws UnsupportedEncodingException, DOMException {
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = node.getNodeName();
                // Several names are tested with separate ifs rather than else-ifs; each node
                // matches at most one of them as they are written.
                if (nodeName.equals("application")) {
                    NamedNodeMap attrMap = node.getAttributes();
                    
                    // 申請番号
                    map.put(RegistKeys.PETITIONNNUM.getKey(), attrMap
                            .getNamedItem("number").getNodeValue());

                    NodeList cNodeList = node.getChildNodes();
                    createMap(cNodeList, map);
                }

                // Matches any element name ending in "applicant", not only an exact name.
                if (nodeName.endsWith("applicant")) {
                    NamedNodeMap attrMap = node.getAttributes();

                    // 作成者の名前
                    map.put(RegistKeys.CREATORNAME.getKey(), attrMap
                            .getNamedItem("name").getNodeValue());
                }

                if (nodeName.equals("items")) {
                    NodeList cNodeList = node.getChildNodes();
                    createMap(cNodeList, map);
                }
                // Keys are the URL-encoded item names, which is why main passes configured names
                // through encodeData before lookup. For example, an item named "Doc title" is
                // stored under "Doc+title".
                if (nodeName.equals("item")) {
                    NamedNodeMap itemAttrMap = node.getAttributes();
                    String nameValue = itemAttrMap.getNamedItem("name")
                            .getNodeValue();
                    map.put(URLEncoder.encode(nameValue, "UTF-8"), itemAttrMap
                            .getNamedItem("value").getNodeValue());
                }
                if (nodeName.equals("files_item")) {
                    NodeList cNodeList = node.getChildNodes();
                    createMap(cNodeList, map);
                }
                // File ids and names are stored under fixed keys in the same map as the item
                // values.
                if (nodeName.equals("file")) {
                    NamedNodeMap fileAttrMap = node.getAttributes();
                    map.put(RegistKeys.FILEID.getKey(), fileAttrMap.getNamedItem("file_id")
                            .getNodeValue());
                    map.put(RegistKeys.NAME.getKey(), fileAttrMap.getNamedItem("name")
                            .getNodeValue());
                }
            }
        }
    }

    /*
     * ダウンロードファイル取得
     */
    private static String getDownloadFile(OMElement node)
            throws ParserConfigurationException, SAXException, IOException,
            XPathExpressionException {
        // Returns the text of the first content element. If there is none, nodeList.item(0) is
        // null and a NullPointerException follows, which main treats as a failed download.
        String fileBody = null;

        Document document = null;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        document = builder.parse(new InputSource(new StringReader(node
                .toString())));

        NodeList nodeList = null;

        String expression = "WorkflowFileDownloadResponse/returns/file/content";

        XPath xPath = XPathFactory.newInstance().newXPath();
        XPathExpression xPathExpression = xPath.compile(expression);
        nodeList = (NodeList) xPathExpression.evaluate(document,
                XPathConstants.NODESET);

        // Only the first text child is read, so the Base64 content is expected as a single text
        // node.
        Node contentNode = nodeList.item(0);
        fileBody = contentNode.getFirstChild().getNodeValue();
        return fileBody;
    }

    /*
     * 最終承認者名
     */
    private static String getUserName(OMElement node)
            throws ParserConfigurationException, SAXException, IOException,
            XPathExpressionException {
        // Returns null when the response has no user element. A user element that has no name
        // attribute instead causes a NullPointerException.
        String userName = null;

        Document document = null;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        document = builder.parse(new InputSource(new StringReader(node
                .toString())));

        NodeList nodeList = null;

        String expression = "BaseGetUsersByIdResponse/returns/user";

        XPath xPath = XPathFactory.newInstance().newXPath();
        XPathExpression xPathExpression = xPath.compile(expression);
        nodeList = (NodeList) xPathExpression.evaluate(document,
                XPathConstants.NODESET);

        Node userNode = nodeList.item(0);
        if (userNode != null) {
            NamedNodeMap nodeMap = userNode.getAttributes();
            userName = nodeMap.getNamedItem("name").getNodeValue();
        }
        return userName;
    }

    /**
     * Rewrites the properties file line by line in UTF-8, setting start_date to startDate and
     * keeping the previous value in a "###前回設定時間" note on the next line. Other lines are written
     * back unchanged, and line endings become the platform separator.
     */
    private static void modifyStartDate(String propetiesFile, String startDate, String old_startDate)
            throws IOException {

        // The whole file is read into memory and closed before the same path is reopened for
        // writing.
        FileInputStream fs = new FileInputStream(propetiesFile);
        InputStreamReader sr = new InputStreamReader(fs, "UTF-8");
        BufferedReader br = new BufferedReader(sr);

        List<String> list = new ArrayList<String>();
        String line = null;
        try {
            while ((line = br.readLine()) != null) {
                list.add(line);
            }
        } finally {
            br.close();
        }

        // More than one start_date line is handled the same way; each one gets its own note line.
        String[] define = null;
        String old_date = "###前回設定時間　" + old_startDate;
        for (int i = 0; i < list.size(); i++) {
            define = list.get(i).split("=");
            if (define[0] != null && define[0].trim().equals("start_date")) {
                // A line of the form "start_date=value" has its value replaced in place. A line
                // with an empty value, or with more than one '=', is replaced whole by
                // "start_date=" plus the new time.
                if (define.length == 2) {
                    list.set(i, list.get(i).replaceAll(define[1], startDate));
                } else {
                    list.set(i, "start_date=" + startDate);
                }
                // The previous-value note goes on the line right after start_date: an earlier note
                // there is overwritten, otherwise the note is inserted and that line is kept.
                i++;
                if (i < list.size() && list.get(i).startsWith("###前回設定時間")) {
                    list.set(i, old_date);
                } else {
                    list.add(i, old_date);
                }
            }
        }

        BufferedWriter bw = null;

        // Opening the output stream truncates the file; if writing then fails, the file keeps only
        // the lines already written.
        FileOutputStream fos = new FileOutputStream(propetiesFile);
        OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
        bw = new BufferedWriter(osw);
        try {
            for (int j = 0; j < list.size(); j++) {
                bw.write(list.get(j));
                bw.newLine();
            }
        } finally {
            bw.close();
        }
    }

    /**
     * Encodes configured item names the same way createMap encodes form item names, so map lookups
     * match.
     */
    private static String encodeData(String val)
            throws UnsupportedEncodingException {
        return URLEncoder.encode(val, "UTF-8");
    }

    /**
     * Builds "yyyy/MM/dd HH:mm:ss,[Success],message" or the same with [Error], using the local
     * time at the moment of logging.
     */
    private static String createLogMsg(String msg, boolean success) {
        Date now = new Date();
        String status = "";
        if (success) {
            status = "[Success]";
        } else {
            status = "[Error]";
        }
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss");
        return (formatter.format(now) + "," + status + "," + msg);
    }
}
