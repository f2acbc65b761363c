/*
 * Describes a workflow query for the requests of one form within an approval date range. The
 * constructors and setters only store strings, and getParameters reads them all at build time into
 * one manage_request_parameter element under parameters. The form id and start date are always
 * written as attributes, while the end date and status are written only when they are non-null.
 */
package com.cybozu.garoon3.workflow;

import com.cybozu.garoon3.common.APIType;
import com.cybozu.garoon3.common.Action;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

public class WorkflowGetRequests implements Action
{
	/**
	 * Every field starts null, and the constructors fill at most the form id, start and end, so
	 * status is set only through setStatus.
	 */
	private String start = null;
	private String end = null;
	private String status = null;
	private String form_id = null;
	public WorkflowGetRequests(String formID, String start) {
		this.form_id = formID;
		this.start = start;
	}
	public WorkflowGetRequests(String formID, String start, String end) {
		this.form_id = formID;
		this.start = start;
		this.end = end;
	}

	/**
	 * フォームIDを文字列でセットします。
	 * @param formID フォームID
	 */
	public void setFormID(String formID) {
		this.form_id = formID;
	}

	/**
	 * 開始日を文字列でセットします。
	 * @param start 開始日
	 */
	public void setStart(String start) {
		this.start = start;
	}

	/**
	 * 終了日を文字列でセットします。
	 * @param end 終了日
	 */
	public void setEnd(String end) {
		this.end = end;
	}

	/**
	 * ステータスを文字列でセットします。
	 * @param status ステータス
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String getActionName() {
		return "WorkflowGetRequests";
	}

	@Override
	public APIType getAPIType() {
		return APIType.WORKFLOW;
	}

	@Override
	public OMElement getParameters() {
		OMFactory factory = OMAbstractFactory.getOMFactory();
		OMElement param = factory.createOMElement("parameters", null);
		OMElement requestParameter = factory.createOMElement("manage_request_parameter", null);
		requestParameter.addAttribute("request_form_id", this.form_id, null);
		requestParameter.addAttribute("start_approval_date",this.start, null);
		// A null end or status leaves out the attribute entirely: new WorkflowGetRequests(f, s)
		// yields only request_form_id and start_approval_date.
		if (this.end != null) {
			requestParameter.addAttribute("end_approval_date",this.end, null);
		}
		if (this.status != null) {
			// The status value is sent under the attribute name filter.
			requestParameter.addAttribute("filter", this.status, null);
		}
		param.addChild(requestParameter);
		return (param);
	}
}
