/*
 * Names the ScheduleGetModifyAllowFacilities action of the schedule API and gives it a parameters
 * element with no children, since the action is sent without input.
 */
package com.cybozu.garoon3.schedule;

import com.cybozu.garoon3.common.APIType;
import com.cybozu.garoon3.common.Action;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

/**
 * ログインユーザーが変更できる施設のID一覧を取得するアクションクラス
 */
public class ScheduleGetModifyAllowFacilities implements Action {

    public String getActionName() {
        return "ScheduleGetModifyAllowFacilities";
    }

    public APIType getAPIType() {
        return APIType.SCHEDULE;
    }

    /**
     * パラメータなし(空のparameters)
     */
    public OMElement getParameters() {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        // Built anew on each call, without a namespace.
        return factory.createOMElement("parameters", null);
    }
}
