/*
 * Boots only the web layer with MockMvc and posts one JSON message to the report completeness
 * check. It expects a success status whose body says the document is not complete.
 */
package com.velvora.web;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/** The start class's web layer serves the report controller with JSON messages. */
@WebMvcTest
class VelvoraWebApplicationTest {
	@Autowired
	MockMvc mvc;

	@Test
	void servesTheReportEndpoints() throws Exception {
		// The members sit under "body", which is where the controllers read them; no document is
		// set up here for object NONE0001.
		mvc.perform(post("/FormatDoc/Manage/checkcomplete.serv").contentType(MediaType.APPLICATION_JSON)
				.content("{\"body\":{\"DocID\":\"FDT1\",\"ObjectType\":\"Customer\",\"ObjectNo\":\"NONE0001\"}}"))
				.andExpect(jsonPath("$.status").value("success")).andExpect(jsonPath("$.body").value("notComplete"));
	}
}
