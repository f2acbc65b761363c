/*
 * Describes a workflow lookup of one request by its id: the action name and the WORKFLOW API type
 * identify the call, and getParameters wraps the id as the text of a request_id child inside a
 * parameters element.
 */
package com.cybozu.garoon3.workflow;

import com.cybozu.garoon3.common.APIType;
import com.cybozu.garoon3.common.Action;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

public class WorkflowGetRequestById implements Action
{
	private String pid;
	public WorkflowGetRequestById(String pid) {
		this.pid = pid;
	}

	/**
	 * PIDを文字列でセットします。
	 * @param pid PID
	 */
	public void setPid(String pid) {
		this.pid = pid;
		// Each call also prints the new id to standard output.
		System.out.println("setPid = " + this.pid);
	}

	@Override
	public String getActionName() {
		return "WorkflowGetRequestById";
	}

	@Override
	public APIType getAPIType() {
		return APIType.WORKFLOW;
	}

	@Override
	public OMElement getParameters() {
		OMFactory factory = OMAbstractFactory.getOMFactory();
		OMElement param = factory.createOMElement("parameters", null);
		OMElement pid_element = factory.createOMElement("request_id", null);
		// Here the id is element text rather than an attribute, and it is read at build time, so
		// calling setPid after construction still takes effect.
		pid_element.setText(this.pid);
		param.addChild(pid_element);
		return (param);
	}
}
