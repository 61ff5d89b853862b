package com.velvora.web;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import com.velvora.are.bm.ServiceMessage;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonEncoder;
import com.velvora.awe.web.controller.ControllerBase;
import com.velvora.biz.workflow.util.FlowActionExt;
import com.velvora.biz.workflow.util.FlowEditAction;
import com.velvora.biz.workflow.util.ImageCreator;

/**
 * The flow designer page's calls: FlowEditAction's jobs on the model files under the FlowModelPath
 * setting (ModelId.json and ModelId.svg) and the flow image of an object (ImageCreator).
 * Answers are the JSON texts FlowEditAction returns.
 */
@RestController
@RequestMapping(value = "/FlowDesigner")
public class FlowDesignerController extends ControllerBase {
	/**
	 * File names, without .png, looked up under /images/flow/ in the jar and copied by images(); a
	 * name the jar lacks is skipped.
	 */
	private static final String[] ICONS = { "START", "END", "ENDR", "SUPPLY", "TASK", "FORK", "JOIN", "END-SMALL", "ENDR-SMALL", "SUPPLY-SMALL", "flag" };
	/**
	 * Set once by images() and never cleared or deleted by this class, so every image request
	 * shares one directory.
	 */
	private static Path images;

	@RequestMapping(value = "/flows.serv", method = RequestMethod.POST)
	public ServiceMessage<?> getAllFlows(@RequestBody ServiceMessage<?> sm) throws Exception {
		return ServiceMessage.getOKMessage(FlowEditAction.getAllFlows());
	}

	/** Body: flowNo, flowName, baseFlowNo, version, initPhase, buttonSet. */
	@RequestMapping(value = "/newFlow.serv", method = RequestMethod.POST)
	public ServiceMessage<?> newFlowModel(@RequestBody ServiceMessage<?> sm) throws Exception {
		return ServiceMessage.getOKMessage(FlowEditAction.newFlowModel(Json.encode(this.messageBody(sm))));
	}

	@RequestMapping(value = "/getModel.serv", method = RequestMethod.POST)
	public ServiceMessage<?> getModel(@RequestBody ServiceMessage<?> sm) throws Exception {
		String modelId = this.messageBody(sm).getString("ModelId");
		// modelFile throws an IOException for a ModelId that leaves the model directory;
		// FailedMessages turns it into a failed message with status 500.
		return ServiceMessage.getOKMessage(FlowEditAction.getModel(modelFile(modelId, ".json"), modelId));
	}

	/** Body: ModelId, Json (the designer file's text), SvgXml. */
	@RequestMapping(value = "/putModel.serv", method = RequestMethod.POST)
	public ServiceMessage<?> putModel(@RequestBody ServiceMessage<?> sm) throws Exception {
		Json body = this.messageBody(sm);
		String modelId = body.getString("ModelId");
		// Both file paths are checked before putModel runs, so a refused ModelId writes neither
		// the .json nor the .svg file.
		FlowEditAction.putModel(modelId, modelFile(modelId, ".json"), modelFile(modelId, ".svg"), body.getString("Json"), body.getString("SvgXml"));
		return ServiceMessage.getOKMessage("SUCCESS");
	}

	/** Body: FlowName, Json (the designer file's text): the upload that compareFile and coverTheFile read as FlowName.temp. */
	@RequestMapping(value = "/upload.serv", method = RequestMethod.POST)
	public ServiceMessage<?> upload(@RequestBody ServiceMessage<?> sm) throws Exception {
		Json body = this.messageBody(sm);
		// FlowName goes through the same directory check as a ModelId. Files.writeString creates
		// the .temp file or truncates and overwrites an existing one.
		Files.writeString(modelFile(body.getString("FlowName"), ".temp").toPath(), body.getString("Json"));
		return ServiceMessage.getOKMessage("SUCCESS");
	}

	/** Body: ModelId, SaveType (Full or another type FlowServiceExt knows). */
	@RequestMapping(value = "/saveModel.serv", method = RequestMethod.POST)
	public ServiceMessage<?> saveToFlowModel(@RequestBody ServiceMessage<?> sm) throws Exception {
		Json body = this.messageBody(sm);
		String modelId = body.getString("ModelId");
		return ServiceMessage.getOKMessage(FlowEditAction.saveToFlowModel(modelId, modelFile(modelId, ".json"), body.getString("SaveType")));
	}

	@RequestMapping(value = "/deleteFlow.serv", method = RequestMethod.POST)
	public ServiceMessage<?> delFlowModel(@RequestBody ServiceMessage<?> sm) throws Exception {
		String modelId = this.messageBody(sm).getString("ModelId");
		return ServiceMessage.getOKMessage(FlowEditAction.delFlowModel(modelId, modelFile(modelId, ".json"), modelFile(modelId, ".svg")));
	}

	@RequestMapping(value = "/buttonSets.serv", method = RequestMethod.POST)
	public ServiceMessage<?> getButtonSets(@RequestBody ServiceMessage<?> sm) throws Exception {
		return ServiceMessage.getOKMessage(FlowEditAction.getButtonSets());
	}

	@RequestMapping(value = "/flowButtons.serv", method = RequestMethod.POST)
	public ServiceMessage<?> getFlowButtons(@RequestBody ServiceMessage<?> sm) throws Exception {
		return ServiceMessage.getOKMessage(FlowEditAction.getFlowButtons(this.messageBody(sm).getString("ModelId")));
	}

	@RequestMapping(value = "/orgLevels.serv", method = RequestMethod.POST)
	public ServiceMessage<?> getOrgLevels(@RequestBody ServiceMessage<?> sm) throws Exception {
		return ServiceMessage.getOKMessage(FlowEditAction.getOrgLevels());
	}

	@RequestMapping(value = "/roles.serv", method = RequestMethod.POST)
	public ServiceMessage<?> getAllRoles(@RequestBody ServiceMessage<?> sm) throws Exception {
		return ServiceMessage.getOKMessage(FlowEditAction.getAllRoles());
	}

	@RequestMapping(value = "/jbos.serv", method = RequestMethod.POST)
	public ServiceMessage<?> getAllJBOs(@RequestBody ServiceMessage<?> sm) throws Exception {
		return ServiceMessage.getOKMessage(FlowEditAction.getAllJBOs());
	}

	/** Body: ProcessContextParam (name@class of a context object, or empty for the class methods). */
	@RequestMapping(value = "/methods.serv", method = RequestMethod.POST)
	public ServiceMessage<?> getJboOrClsMethods(@RequestBody ServiceMessage<?> sm) throws Exception {
		return ServiceMessage.getOKMessage(FlowEditAction.getJboOrClsMethods(this.messageBody(sm).getString("ProcessContextParam")));
	}

	/** Body: FlowNo, ObjectType, ObjectNo. Answer: the four texts of getFlowImgBufs as a JSON array. */
	@RequestMapping(value = "/imgBufs.serv", method = RequestMethod.POST)
	public ServiceMessage<?> getFlowImgBufs(@RequestBody ServiceMessage<?> sm) throws Exception {
		Json body = this.messageBody(sm);
		return ServiceMessage.getOKMessage(JsonEncoder.encode(FlowEditAction.getFlowImgBufs(body.getString("FlowNo"), body.getString("ObjectType"), body.getString("ObjectNo"))));
	}

	/** The flow drawn as a JPEG with the path the object took (for an img element). */
	@RequestMapping(value = "/image.serv", method = RequestMethod.GET)
	public void image(HttpServletResponse response, @RequestParam("FlowNo") String flowNo,
			@RequestParam("ObjectType") String objectType, @RequestParam("ObjectNo") String objectNo) throws Exception {
		// Set before run writes to the output stream, since headers cannot change once bytes are
		// sent. After that, an error from run may no longer come back as the failed message.
		response.setContentType("image/jpeg");
		new ImageCreator(flowNo, objectType, objectNo, null, images().toString()).run(response.getOutputStream());
	}

	/** A model file under FlowModelPath; a model id that would leave that directory is refused. */
	private static File modelFile(String modelId, String ext) throws IOException {
		File dir = new File(new FlowActionExt().flowModelPath);
		File file = new File(dir, modelId + ext);
		// Canonical paths resolve "..", links and separators in modelId, so the file must sit
		// directly in dir. With dir /models, "../x" gives /x.json and "a/b" gives
		// /models/a/b.json; both have another parent and are refused.
		if (!file.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile()))
			throw new IOException("invalid model id: " + modelId);
		// Runs only for an accepted id. An existing directory makes mkdirs return false, so its
		// result is ignored, and a failed create shows up when the file is used.
		dir.mkdirs();
		return file;
	}

	/** The flow icons shipped in the jar, copied once to a directory (ImageCreator reads files or URLs). */
	private static synchronized Path images() throws IOException {
		// The method is synchronized so that concurrent first requests create only one temporary
		// directory.
		if (images == null) {
			Path dir = Files.createTempDirectory("flow-images");
			for (String name : ICONS)
				try (InputStream in = FlowDesignerController.class.getResourceAsStream("/images/flow/" + name + ".png")) {
					// getResourceAsStream gives null for an icon the jar lacks; that icon is left
					// out instead of failing the image.
					if (in != null)
						Files.copy(in, dir.resolve(name + ".png"), StandardCopyOption.REPLACE_EXISTING);
				}
			// Assigned only after every copy succeeds. If a copy throws, images stays null and the
			// next call starts again in a new directory.
			images = dir;
		}
		return images;
	}
}
