package com.velvora.web;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import com.velvora.are.bm.ServiceMessage;
import com.velvora.awe.control.PageHost;
import com.velvora.awe.dw.handler.impl.DataWindow;

/**
 * The pages' calls into the program: a class's method run by the page host (PageHost) and an
 * object saved through the data window (DataWindow); a save the handler refuses gives a failed
 * message with the handler's errors.
 */
@RestController
@RequestMapping(value = "/Page")
public class PageController {

	/** Body: ClassName, MethodName, Args (an object of named text arguments). Answer: the method's result as text. */
	@RequestMapping(value = "/run.serv", method = RequestMethod.POST)
	public ServiceMessage<?> run(@RequestBody ServiceMessage<Map<String, Object>> sm) throws Exception {
		Map<String, Object> body = sm.getBody();
		return ServiceMessage.getOKMessage(PageHost.run(text(body.get("ClassName")), text(body.get("MethodName")), map(body.get("Args"))));
	}

	/** Body: ClassName (a business-object class), Key and Values (objects of attribute texts), Handler (optional). */
	@RequestMapping(value = "/save.serv", method = RequestMethod.POST)
	public ServiceMessage<?> save(@RequestBody ServiceMessage<Map<String, Object>> sm) throws Exception {
		Map<String, Object> body = sm.getBody();
		String errors = DataWindow.save(text(body.get("ClassName")), map(body.get("Key")), map(body.get("Values")), text(body.get("Handler")));
		// A null answer from the data window means the save went through. Any text is the
		// handler's errors and becomes the failed message.
		return errors == null ? ServiceMessage.getOKMessage("success") : ServiceMessage.getFailedMessage(errors);
	}

	private static String text(Object value) {
		// A missing member stays null rather than turning into the text "null".
		return value == null ? null : value.toString();
	}

	/** A JSON object of the body as named texts. */
	private static Map<String, String> map(Object json) {
		// A LinkedHashMap keeps the members in the order the body sent them.
		Map<String, String> map = new LinkedHashMap<String, String>();
		// A missing or non-object member gives an empty map, never null, so the callee always gets
		// a map to read from.
		if (json instanceof Map)
			for (Map.Entry<?, ?> e : ((Map<?, ?>) json).entrySet())
				map.put(e.getKey().toString(), text(e.getValue()));
		return map;
	}
}
