/*
 * Describes the cabinet folder-information request for the service client. It supplies the action
 * name, the cabinet API type and a parameters element with no attributes or children.
 */
package com.cybozu.garoon3.cabinet;

import com.cybozu.garoon3.common.APIType;
import com.cybozu.garoon3.common.Action;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

/**
 * フォルダ下のフォルダ情報に関するアクションクラス
 * {@link com.cybozu.garoon3.common.CBServiceClient#sendReceive(com.cybozu.garoon3.common.Action)}で実行
 */
public class CabinetGetFolderInfo implements Action {
    
    /*
     * @see com.cybozu.garoon3.common.Action#getActionName()
     */
    public String getActionName() {
        return "CabinetGetFolderInfo";
    }
    
    /*
     * @see com.cybozu.garoon3.common.Action#getAPIType()
     */
    public APIType getAPIType() {
        return APIType.CABINET;
    }
    
    /*
     *  @see com.cybozu.garoon3.common.Action#getParameters()
     */
    public OMElement getParameters() {
        /* Element作成 */
        OMFactory fac = OMAbstractFactory.getOMFactory();
        // A new empty element is built on each call, so the request carries no arguments.
        OMElement parameters = fac.createOMElement("parameters", null);
        return parameters;
    }
}
