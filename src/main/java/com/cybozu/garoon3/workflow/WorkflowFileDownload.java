/*
 * Describes a workflow download call for a single file: the action name and the WORKFLOW API type
 * identify the call, and getParameters builds a parameters element that carries the file id.
 */
package com.cybozu.garoon3.workflow;

import com.cybozu.garoon3.common.APIType;
import com.cybozu.garoon3.common.Action;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

public class WorkflowFileDownload implements Action
{
	private String fileid;
	public WorkflowFileDownload(String fileid) {
		this.fileid = fileid;
	}

	/**
	 * ファイルIDを文字列でセットします。
	 * @param fileid ファイルID
	 */
	public void setPid(String fileid) {
		this.fileid = fileid;
	}

	@Override
	public String getActionName() {
		return "WorkflowFileDownload";
	}

	@Override
	public APIType getAPIType() {
		return APIType.WORKFLOW;
	}

	@Override
	public OMElement getParameters() {
		OMFactory factory = OMAbstractFactory.getOMFactory();
		OMElement param = factory.createOMElement("parameters", null);
		// The id is sent as a file_id attribute with no namespace, and it is read only here, so
		// the last value from the constructor or setPid is the one sent.
		param.addAttribute("file_id", this.fileid, null);
		return (param);
	}
}
