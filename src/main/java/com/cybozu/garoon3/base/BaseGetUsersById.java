/*
 * Collects user IDs and turns them into the request parameters for the BaseGetUsersById action on
 * the base API path. Callers add IDs with addUserID before the client asks for getParameters. That
 * call emits one user_id child per ID, in insertion order. Duplicates are kept, and an empty list
 * yields an empty parameters element.
 */
package com.cybozu.garoon3.base;

import com.cybozu.garoon3.common.APIType;
import com.cybozu.garoon3.common.Action;

import java.util.ArrayList;
import java.util.List;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

/**
 * ユーザーIDからユーザー情報を取得するアクションクラス
 */
public class BaseGetUsersById implements Action {
    
    private List<Integer> userIDs = new ArrayList<Integer>();  // ユーザーID
    
    /** ユーザーIDを追加 */
    public void addUserID(int userID) {
        userIDs.add(userID);
    }
    
    /*
     * @see com.cybozu.garoon3.common.Action#getActionName()
     */
    public String getActionName() {
        return "BaseGetUsersById";
    }
    
    /*
     *  @see com.cybozu.garoon3.common.Action#getParameters()
     */
    public OMElement getParameters() {
        /* Element作成 */
        OMFactory fac = OMAbstractFactory.getOMFactory();
        OMElement parameters = fac.createOMElement("parameters", null);
        /* ユーザーIDごとにuser_idを追加 */
        for (Integer userID : userIDs) {
            OMElement id = fac.createOMElement("user_id", null);
            // Each ID is written as its decimal text, so 42 becomes "42".
            id.setText(String.valueOf(userID));
            parameters.addChild(id);
        }
        return parameters;
    }
    
    /*
     * @see com.cybozu.garoon3.common.Action#getAPIType()
     */
    public APIType getAPIType() {
        return APIType.BASE;
    }
}
