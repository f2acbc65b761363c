/*
 * Gathers facility IDs and, on request, renders them as a parameters element holding one
 * facility_id child per ID, in the order added, for the ScheduleGetFacilitiesById action of the
 * schedule API.
 */
package com.cybozu.garoon3.schedule;

import com.cybozu.garoon3.common.APIType;
import com.cybozu.garoon3.common.Action;

import java.util.ArrayList;
import java.util.List;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

/**
 * 施設IDから施設情報を取得するアクションクラス
 */
public class ScheduleGetFacilitiesById implements Action {

    // 施設IDリスト
    private List<String> facilityIDs = new ArrayList<String>();

    /**
     * 施設IDを追加
     * @param facilityID 施設ID
     */
    public void addFacilityID(String facilityID) {
        facilityIDs.add(facilityID);
    }

    public String getActionName() {
        return "ScheduleGetFacilitiesById";
    }

    public APIType getAPIType() {
        return APIType.SCHEDULE;
    }

    public OMElement getParameters() {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        OMElement parameters = factory.createOMElement("parameters", null);
        // 施設IDごとにfacility_idを追加
        for (String facilityID : facilityIDs) {
            OMElement id = factory.createOMElement("facility_id", null);
            id.setText(facilityID);
            parameters.addChild(id);
        }
        return parameters;
    }
}
