package com.velvora.are.bm;

/**
 * Stand-in for the platform's REST message: the JSON body of a request or response. A request
 * carries its fields in body (an object); a response carries its result text in body, or an error
 * text in message when status is "failed".
 */
public class ServiceMessage<T> {
	private String status = "success";
	private String message;
	private T body;

	public static ServiceMessage<String> getOKMessage(String body) {
		ServiceMessage<String> sm = new ServiceMessage<String>();
		sm.setBody(body);
		return sm;
	}

	public static ServiceMessage<String> getFailedMessage(String message) {
		ServiceMessage<String> sm = new ServiceMessage<String>();
		sm.setStatus("failed");
		sm.setMessage(message);
		return sm;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public T getBody() {
		return body;
	}

	public void setBody(T body) {
		this.body = body;
	}
}
