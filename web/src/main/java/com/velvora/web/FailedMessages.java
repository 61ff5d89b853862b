package com.velvora.web;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import com.velvora.are.ARE;
import com.velvora.are.bm.ServiceMessage;

/** An error of a controller comes back as a failed message with the error's text (HTTP status 500). */
@RestControllerAdvice
public class FailedMessages {
	/**
	 * An exception without a message falls back to toString, which gives at least the exception's
	 * class name, so the failed message's text is never null.
	 */
	@ExceptionHandler(Exception.class)
	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
	public ServiceMessage<?> failed(Exception e) {
		ARE.getLog(FailedMessages.class).debug(e);
		return ServiceMessage.getFailedMessage(e.getMessage() == null ? e.toString() : e.getMessage());
	}
}
