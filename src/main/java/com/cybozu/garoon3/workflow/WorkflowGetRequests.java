package com.cybozu.garoon3.workflow;

import com.cybozu.garoon3.common.APIType;
import com.cybozu.garoon3.common.Action;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

/**
 * Builds the parameters for the WorkflowGetRequests action: a form ID and approval date range,
 * with an optional status filter.
 */
public class WorkflowGetRequests implements Action
{
	private String start = null;
	private String end = null;
	private String status = null;
	private String form_id = null;
	/**
	 * The end date and status are left null, so those attributes are omitted.
	 */
	public WorkflowGetRequests(String frmid, String strt) {
		this.form_id = frmid;
		this.start = strt;
	}
	public WorkflowGetRequests(String frmid, String strt, String cls) {
		this.form_id = frmid;
		this.start = strt;
		this.end = cls;
	}

	/**
	 * フォームIDを文字列でセットします。
	 * @param frmid フォームID
	 */
	public void setFormID(String frmid) {
		this.form_id = frmid;
	}

	/**
	 * 開始日を文字列でセットします。
	 * @param strt 開始日
	 */
	public void setStart(String strt) {
		this.start = strt;
	}

	/**
	 * 終了日を文字列でセットします。
	 * @param cls 終了日
	 */
	public void setEnd(String cls) {
		this.end = cls;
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
		OMElement param1 = factory.createOMElement("manage_request_parameter", null);
		// The form ID and start date are always added, even when null, so callers should set them
		// before building.
		param1.addAttribute("request_form_id", this.form_id, null);
		param1.addAttribute("start_approval_date",this.start, null);
		// The end date and filter attributes appear only when set, which leaves the range
		// open-ended or unfiltered.
		if (this.end != null) {
			param1.addAttribute("end_approval_date",this.end, null);
		}
		if (this.status != null) {
			param1.addAttribute("filter", this.status, null);
		}
		param.addChild(param1);
		return (param);
	}
}
