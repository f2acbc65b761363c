/*
 * Builds the parameter XML for a bulletin topic-creation request. It implements Action so a client
 * can wrap it under the action name and send it to the bulletin API path. Fields are filled by one
 * of two constructors plus optional setters. getParameters then reads them to assemble a
 * parameters element holding create_topic, whose topic child carries the attributes and a content
 * child. When a file name is present, a file reference goes under content and the base64 payload
 * goes in a sibling file element under create_topic.
 */
package com.cybozu.garoon3.bulletin;

import com.cybozu.garoon3.common.APIType;
import com.cybozu.garoon3.common.Action;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

public class BulletinCreateTopics implements Action {
    // CT情報
    private String id = "dummy";
    private String category_id;
    private String fileName;
    private String title;
    private String subject;
    /**
     * can_follow is always sent as "true"; no setter changes it.
     */
    private String can_follow = "true";
    private String period;
    private String body;
    private String version = "dummy";
    private String description;
    private String base64File;

    /**
     * Sets category_id, which getParameters sends as the topic's category_id attribute.
     */
    public void setFolderID(String category_id) {
        this.category_id = category_id;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Stores into subject, which becomes the topic's subject attribute; the title field is not
     * touched.
     */
    public void setBulletinTitle(String subject) {
        this.subject = subject;
    }
    
    public void setPeriod(String period){
    	this.period = period;
    }
    
    public void setContent(String body) {
        this.body = body;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    public void setBASE64File(String base64File) {
    	this.base64File = base64File;
    }

    /**
     * Use this constructor to attach a file: a non-null fileName is what makes getParameters emit
     * the file elements, with base64File as their text.
     */
    public BulletinCreateTopics(String category_id, String subject, String period, String body, String fileName, String base64File) {
        this.category_id = category_id;
        this.subject = subject;
        this.period = period;
        this.body = body;
        this.fileName = fileName;
        this.base64File = base64File;
    }
    
    /**
     * Leaves fileName and base64File null unless set later, so no file elements are produced.
     */
    public BulletinCreateTopics(String category_id, String subject, String period, String body) {
        this.category_id = category_id;
        this.subject = subject;
        this.period = period;
        this.body = body;
    }

    @Override
    public String getActionName() {
        return "BulletinCreateTopics";
    }

    @Override
    public OMElement getParameters() {
        OMFactory omFactory = OMAbstractFactory.getOMFactory();

        // PARAMETERつくる
        OMElement parameters = omFactory.createOMElement("parameters", null);
        // CREATE_TOPIC作る
        OMElement create_topic = omFactory.createOMElement("create_topic", null);
        // TOPIC作る
        OMElement topic = omFactory.createOMElement("topic", null);

        OMElement contentBody = omFactory.createOMElement("content", null);

        // The file reference and its data are linked by the shared id "1": the file under content
        // names the file, and the file under create_topic holds the base64 text, so this path
        // carries at most one file per topic.
        if (fileName != null) {
            String file_id = "1";
            OMElement file = omFactory.createOMElement("file", null);
            OMElement fileContent = omFactory.createOMElement("file", null);
            OMElement contentNode = omFactory.createOMElement("content", null);
            contentNode.setText(base64File);
            file.addAttribute("id", file_id, null);
            file.addAttribute("name", fileName, null);
            fileContent.addAttribute("id", file_id, null);
            contentBody.addChild(file);
            create_topic.addChild(fileContent);
            fileContent.addChild(contentNode);
        }
        // TOPICの属性を設定
        topic.addAttribute("id", id, null);
        topic.addAttribute("version", version, null);
        // String.valueOf turns a null subject into the text "null" rather than failing; the same
        // holds for category_id and body below.
        topic.addAttribute("subject", String.valueOf(subject), null);

        topic.addAttribute("can_follow", can_follow, null);

        // 掲載期間は指定がある場合のみ設定
        if (period != null) {
            topic.addAttribute("period", period, null);
        }

        topic.addAttribute("category_id", String.valueOf(category_id), null);

        // The body goes out as an attribute of content, not as its element text.
        contentBody.addAttribute("body", String.valueOf(body), null);

        // PARAMETERにCREATE_TOPIC、CREATE_TOPICにTOPIC要素を追加
        parameters.addChild(create_topic);
        // Topic is attached after the file block ran, so within create_topic any file data element
        // comes before topic.
        create_topic.addChild(topic);
        topic.addChild(contentBody);

        return parameters;
    }

    @Override
    public APIType getAPIType() {
        return APIType.BULLETIN;
    }
}
