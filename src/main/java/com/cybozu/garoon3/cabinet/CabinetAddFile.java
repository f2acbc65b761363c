/*
 * Builds the request for adding one file to a cabinet folder through the Action interface. The
 * constructor takes the folder ID, file name and base64 content, and the setters can add a title,
 * version and description. getParameters reads these fields on every call to build a new
 * "parameters" element. The folder ID and name become its attributes, each optional value becomes
 * an attribute only when it is non-blank, and the base64 text goes into a "content" child.
 */
package com.cybozu.garoon3.cabinet;

import com.cybozu.garoon3.common.APIType;
import com.cybozu.garoon3.common.Action;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

/**
 * ファイルの新規登録作成に関するアクションクラス
 */
public class CabinetAddFile implements Action {
    
    /**
     * All fields start as null; the constructor sets folderID, fileName and base64File, and the
     * other three stay null unless their setters are called.
     */
    private String folderID = null;  // フォルダID
    private String fileName = null;  // ファイル名
    private String title = null;     // ファイルタイトル
    private String version = null;   // バージョン
    private String description = null;  // 説明
    private String base64File = null;   // base64ファイル
    
    /** フォルダID用セッター */
    public void setFolderID(String folderID) {
        this.folderID = folderID;
    }
    /** ファイル名用セッター */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    /** ファイルタイトル用セッター */
    public void setTitle(String title) {
        this.title = title;
    }
    /** バージョン用セッター */
    public void setVersion(String version) {
        this.version = version;
    }
    /** 説明用セッター */
    public void setDescription(String description) {
        this.description = description;
    }
    /** base64ファイル用セッター */
    public void setBASE64File(String base64File) {
        this.base64File = base64File;
    }
    
    /** CabinetAddFile用コンストラクタ */
    public CabinetAddFile(String folderID, String fileName, String base64File) {
        this.folderID = folderID;
        this.fileName = fileName;
        this.base64File = base64File;
    }
    
    /*
     * @see com.cybozu.garoon3.common.Action#getActionName()
     */
    public String getActionName() {
        return "CabinetAddFile";
    }
    
    /*
     *  @see com.cybozu.garoon3.common.Action#getParameters()
     */
    public OMElement getParameters() {
        
        /* Element作成 */
        OMFactory fac = OMAbstractFactory.getOMFactory();
        OMElement parameters = fac.createOMElement("parameters", null);
        
        /* Elementにファイル情報をセット */
        parameters.addAttribute("hid", String.valueOf(folderID), null);
        // As with hid above, String.valueOf writes a null folder ID or name as the literal text
        // null instead of throwing.
        parameters.addAttribute("name", String.valueOf(fileName), null);
        // An optional attribute is left out when it is null or only whitespace; a non-blank value
        // is sent untrimmed, so " v1 " stays " v1 ".
        if (title != null && title.trim().length() > 0) {
            parameters.addAttribute("title", title, null);
        }
        if (version != null && version.trim().length() > 0) {
            parameters.addAttribute("version", version, null);
        }
        if (description != null && description.trim().length() > 0) {
            parameters.addAttribute("description", description, null);
        }
        // The file body is sent as the text of a child element rather than as an attribute; a null
        // base64File still adds an empty content element.
        OMElement content = fac.createOMElement("content", null);
        content.setText(base64File);
        parameters.addChild(content);
        
        return parameters;
    }
    
    /*
     * @see com.cybozu.garoon3.common.Action#getAPIType()
     */
    public APIType getAPIType() {
        return APIType.CABINET;
    }
}
