package com.velvora.biz.workflow;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.StringX;
import com.velvora.awe.util.DateXHelp;
import com.velvora.awe.util.Transaction;
import com.velvora.context.ASUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One FLOW_TASK row, loaded by SerialNo, and the operations that move its flow on: the choices and
 * handlers a submission may take, the phases it would enter, and the submission itself, which ends
 * this task and creates the tasks of the next phases according to their node types. All reads and
 * writes run in the transaction the task was built with.
 */
public class FlowTask {
	public String SerialNo;
	public String RelativeSerialNo;
	public String ObjectType;
	public String ObjectNo;
	public String ApplyType;
	public String FlowNo;
	public String FlowName;
	public String PhaseNo;
	public String PhaseName;
	public String PhaseType;
	public String UserID;
	public String UserName;
	public String OrgID;
	public String OrgName;
	public String BeginTime;
	public String EndTime;
	public String PhaseAction;
	public String PhaseOpinion1;
	public String FlowState;
	public String ForkNo;
	public String AllForkNo;
	public String ForkState;
	public String AssignedTaskNo;
	/** The phase of this task. */
	public FlowPhase RelativeFlowPhase;

	private final JBOTransaction tx;
	private final Map<String, String> flowParams = new HashMap<String, String>();
	/**
	 * Shared by all instances in the JVM and guarded by the synchronized newSerialNo.
	 */
	private static long lastSerial;

	public FlowTask(String serialNo, JBOTransaction tx) throws Exception {
		this.tx = tx;
		BizObject bo = getFtManager().createQuery("select * from O where SerialNo=:SerialNo")
				.setParameter("SerialNo", serialNo).getSingleResult(false);
		if (bo == null) throw new FlowException(FlowException.S0004_FLOW_TASK_NOT_EXISTS, serialNo);
		SerialNo = serialNo;
		RelativeSerialNo = FlowPhase.get(bo, "RelativeSerialNo");
		ObjectType = FlowPhase.get(bo, "ObjectType");
		ObjectNo = FlowPhase.get(bo, "ObjectNo");
		ApplyType = FlowPhase.get(bo, "ApplyType");
		FlowNo = FlowPhase.get(bo, "FlowNo");
		FlowName = FlowPhase.get(bo, "FlowName");
		PhaseNo = FlowPhase.get(bo, "PhaseNo");
		PhaseName = FlowPhase.get(bo, "PhaseName");
		PhaseType = FlowPhase.get(bo, "PhaseType");
		UserID = FlowPhase.get(bo, "UserID");
		UserName = FlowPhase.get(bo, "UserName");
		OrgID = FlowPhase.get(bo, "OrgID");
		OrgName = FlowPhase.get(bo, "OrgName");
		BeginTime = FlowPhase.get(bo, "BeginTime");
		EndTime = FlowPhase.get(bo, "EndTime");
		PhaseAction = FlowPhase.get(bo, "PhaseAction");
		PhaseOpinion1 = FlowPhase.get(bo, "PhaseOpinion1");
		FlowState = FlowPhase.get(bo, "FlowState");
		ForkNo = FlowPhase.get(bo, "ForkNo");
		AllForkNo = FlowPhase.get(bo, "AllForkNo");
		ForkState = FlowPhase.get(bo, "ForkState");
		AssignedTaskNo = FlowPhase.get(bo, "AssignedTaskNo");
		// A task whose FLOW_MODEL phase is missing cannot be loaded (S0003).
		RelativeFlowPhase = new FlowPhase(FlowNo, PhaseNo, tx);
	}

	/** A Transaction is a JBOTransaction, so its writes and the caller's SQL commit as one unit. */
	public FlowTask(String serialNo, Transaction sqlca) throws Exception {
		this(serialNo, (JBOTransaction) sqlca);
	}

	public BizObjectManager getFtManager() throws Exception {
		return JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_TASK");
	}

	/** A per-instance parameter: "FlowState" (state of the rows the next submission creates), BACK_TO_USER. */
	public void setFlowParam(String name, String value) {
		flowParams.put(name, value);
	}

	/** The names scripts read as #Name; PhaseAction/PhaseOpinion1 are replaced by a submission's arguments. */
	public Map<String, String> getConstantList() {
		// Keys are case-insensitive, so #objectno and #ObjectNo read the same value. flowParams go
		// in last and override same-named columns such as FlowState.
		Map<String, String> c = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		c.put("SerialNo", SerialNo);
		c.put("RelativeSerialNo", RelativeSerialNo);
		c.put("ObjectType", ObjectType);
		c.put("ObjectNo", ObjectNo);
		c.put("ApplyType", ApplyType);
		c.put("FlowNo", FlowNo);
		c.put("PhaseNo", PhaseNo);
		c.put("PhaseType", PhaseType);
		c.put("UserID", UserID);
		c.put("OrgID", OrgID);
		c.put("PhaseAction", PhaseAction);
		c.put("PhaseOpinion1", PhaseOpinion1);
		c.put("FlowState", FlowState);
		c.put("ForkNo", ForkNo);
		c.putAll(flowParams);
		return c;
	}

	private Map<String, String> constants(String phaseAction, String phaseOpinion) {
		Map<String, String> c = getConstantList();
		// Null arguments become "", so scripts never see null for these two names.
		c.put("PhaseAction", phaseAction == null ? "" : phaseAction);
		c.put("PhaseOpinion1", phaseOpinion == null ? "" : phaseOpinion);
		return c;
	}

	/** The choices of this phase (ChoiceScript). */
	public String[] getChoiceList() throws Exception {
		return RelativeFlowPhase.executeScriptArray("ChoiceScript", getConstantList());
	}

	/** The selectable next handlers for a choice (ActionScript). */
	public String[] getActionList(String phaseOpinion) throws Exception {
		// PhaseAction is blank while the handlers are still being chosen.
		return RelativeFlowPhase.executeScriptArray("ActionScript", constants("", phaseOpinion));
	}

	/**
	 * The phases a submission with these arguments enters: the phase of AssignedTaskNo when this
	 * task was returned for re-commit, otherwise the ';'-separated PostScript result.
	 */
	public FlowPhase[] getNextFlowPhase(String phaseAction, String phaseOpinion) throws Exception {
		// A returned task goes back to the assigned task's phase and skips PostScript.
		if (!StringX.isEmpty(AssignedTaskNo)) {
			FlowTask assigned = new FlowTask(AssignedTaskNo, tx);
			return new FlowPhase[]{new FlowPhase(assigned.FlowNo, assigned.PhaseNo, tx)};
		}
		Object post = RelativeFlowPhase.executeScript("PostScript", constants(phaseAction, phaseOpinion));
		// Array results are joined with ';'. Only the first word of each entry is a phase number:
		// "0030 x;0040" gives 0030 and 0040.
		String text = post instanceof String[] ? String.join(";", (String[]) post) : (String) post;
		List<FlowPhase> phases = new ArrayList<FlowPhase>();
		for (String no : text.split(";")) {
			if (no.trim().isEmpty()) continue;
			phases.add(new FlowPhase(FlowNo, no.trim().split("\\s+")[0], tx));
		}
		return phases.toArray(new FlowPhase[0]);
	}

	/** Submits the task with the chosen handlers (PhaseAction) and choice (PhaseOpinion1). */
	public FlowPhase[] commitAction(String phaseAction, String phaseOpinion) throws Exception {
		String[] users = null;
		// The assigned task's handler is reused, so InitScript is not run for the next phase.
		if (!StringX.isEmpty(AssignedTaskNo)) users = new String[]{new FlowTask(AssignedTaskNo, tx).UserID};
		return submit(phaseAction, phaseOpinion, getNextFlowPhase(phaseAction, phaseOpinion), users);
	}

	/** Submits the task to the named phase, without PostScript. */
	public void freeCommit(String phaseAction, String phaseNo) throws Exception {
		submit(phaseAction, null, new FlowPhase[]{new FlowPhase(FlowNo, phaseNo, tx)}, null);
	}

	/** Ends this task at endTime; a non-empty second argument is stored as PhaseAction. */
	public void finish(String endTime, String phaseAction) throws Exception {
		BizObjectQuery q = getFtManager().createQuery("update O set EndTime=:EndTime" + (StringX.isEmpty(phaseAction) ? "" : ",PhaseAction=:PhaseAction")
				+ " where SerialNo=:SerialNo").setParameter("EndTime", endTime).setParameter("SerialNo", SerialNo);
		if (!StringX.isEmpty(phaseAction)) q.setParameter("PhaseAction", phaseAction);
		q.executeUpdate();
		EndTime = endTime;
	}

	/** Takes a row lock on this task's FLOW_OBJECT row, held until the transaction ends. */
	public void lockFlowObject(boolean wait, boolean reload) throws Exception {
		JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_OBJECT")
				.createQuery("select * from O where ObjectType=:ObjectType and ObjectNo=:ObjectNo and FlowNo=:FlowNo")
				.setParameter("ObjectType", ObjectType).setParameter("ObjectNo", ObjectNo).setParameter("FlowNo", FlowNo)
				.getSingleResult(true);
	}

	/** 流回: re-opens this finished task, deleting its open successors; a join it reached forgets its branch. */
	public ReturnMessage takeBack() throws Exception {
		return reopen(null, "收回完成");
	}

	/** 收回 by the user who finished this task. */
	public ReturnMessage takeBack(ASUser user) throws Exception {
		// Refused when no user is given or the task has no handler.
		if (user == null || StringX.isEmpty(UserID) || !UserID.equals(user.getUserID())) return new ReturnMessage(FlowException.S9999_CUSTOM_ERROR, "不是任务承办人，不能收回");
		return takeBack();
	}

	/** 退回 of this open task: it and its open siblings are removed and its predecessor re-opened for its handler. */
	public ReturnMessage cancel(ASUser user) throws Exception {
		if (!StringX.isEmpty(EndTime)) return new ReturnMessage(FlowException.S1010_FLOW_PHASE_SUBMITTED, "任务已提交，不能退回");
		// A null user skips the handler check, unlike in takeBack(ASUser).
		if (user != null && !StringX.isEmpty(UserID) && !UserID.equals(user.getUserID()))
			return new ReturnMessage(FlowException.S9999_CUSTOM_ERROR, "不是任务承办人，不能退回");
		if (StringX.isEmpty(RelativeSerialNo)) return new ReturnMessage(FlowException.S9999_CUSTOM_ERROR, "没有上一阶段任务，不能退回");
		// This task is exempt from the opinion and end checks but is still deleted with its
		// predecessor's other successors.
		return new FlowTask(RelativeSerialNo, tx).reopen(SerialNo, "退回完成");
	}

	/** Ends this open task and gives the previous task's phase to its handler in a new task; at a JOIN, goes back along the predecessor's branch. */
	public ReturnMessage backStep() throws Exception {
		if (!StringX.isEmpty(EndTime)) return new ReturnMessage(FlowException.S1010_FLOW_PHASE_SUBMITTED, "任务已提交，不能回退");
		if (StringX.isEmpty(RelativeSerialNo)) return new ReturnMessage(FlowException.S9999_CUSTOM_ERROR, "没有上一阶段任务，不能回退");
		// At a JOIN there are several predecessors; RelativeSerialNo names the branch that arrived
		// last.
		if ("JOIN".equals(ForkState)) return backStepFromJoin(RelativeSerialNo);
		FlowTask p = new FlowTask(RelativeSerialNo, tx);
		// The fork is kept only when the predecessor lies on this task's own branch (see
		// sendBack).
		sendBack(p.RelativeFlowPhase, p.UserID, p.ForkNo, p.AllForkNo, null, null);
		return new ReturnMessage(0, "回退完成");
	}

	/**
	 * At this open JOIN task, goes back along the branch of selectedTaskNo: this row waits again for
	 * that branch, and the selected task's phase gets a new task for its handler on the same fork.
	 */
	public ReturnMessage backStepFromJoin(String selectedTaskNo) throws Exception {
		FlowTask s = new FlowTask(selectedTaskNo, tx);
		// The selected task must be finished and on one of the forks this JOIN was waiting for.
		if (!StringX.isEmpty(EndTime) || !"JOIN".equals(ForkState) || StringX.isEmpty(s.ForkNo) || StringX.isEmpty(s.EndTime)
				|| !Arrays.asList(AllForkNo.split(",")).contains(s.ForkNo))
			return new ReturnMessage(FlowException.S9999_CUSTOM_ERROR, "所选任务不是本汇合任务的分支");
		// The row is read again so that unjoin sees its stored columns.
		unjoin(getFtManager().createQuery("select SerialNo,UserID,ForkState,ForkNo,AllForkNo from O where SerialNo=:SerialNo")
				.setParameter("SerialNo", SerialNo).getSingleResult(false), s.ForkNo);
		createTask(tx, data(s.UserID, s.ForkNo, s.AllForkNo, null, null), s.RelativeFlowPhase, FlowName, null);
		moveFlowObject(s.RelativeFlowPhase);
		return new ReturnMessage(0, "回退完成");
	}

	/**
	 * 退回 to phase returnPoint for its last handler (or the BACK_TO_USER parameter); a non-empty
	 * assignedTaskNo is stored on the new task, whose next submission then goes straight back to it.
	 */
	public void returnTask(String returnPoint, String assignedTaskNo) throws Exception {
		// BACK_TO_USER only replaces the handler; the fork columns still come from the last real
		// task of the phase.
		String user = flowParams.get(FlowService.BACK_TO_USER), forkNo = null, allForkNo = null;
		// Newest first, which relies on SerialNo being time-ordered.
		for (BizObject bo : getFtManager().createQuery("select UserID,ForkNo,AllForkNo from O where ObjectType=:ObjectType and ObjectNo=:ObjectNo and FlowNo=:FlowNo and PhaseNo=:PhaseNo and UserID is not null order by SerialNo desc")
				.setParameter("ObjectType", ObjectType).setParameter("ObjectNo", ObjectNo).setParameter("FlowNo", FlowNo)
				.setParameter("PhaseNo", returnPoint).getResultList(false)) {
			// A "*" handler belongs to a join row still waiting, so it is not a real handler.
			if (FlowPhase.get(bo, "UserID").startsWith("*")) continue;
			if (StringX.isEmpty(user)) user = FlowPhase.get(bo, "UserID");
			forkNo = FlowPhase.get(bo, "ForkNo");
			allForkNo = FlowPhase.get(bo, "AllForkNo");
			break;
		}
		if (StringX.isEmpty(user)) throw new FlowException(FlowException.S1006_FLOW_TASK_INIT_ERROR, returnPoint);
		sendBack(new FlowPhase(FlowNo, returnPoint, tx), user, forkNo, allForkNo, StringX.isEmpty(assignedTaskNo) ? null : assignedTaskNo, null);
	}

	/** 退回补件: the supply phase 3000 gets a SUPPLY task for the handler of task returnPoint, after this task. */
	public void returnSupply(String returnPoint) throws Exception {
		// Phase 3000 must exist in this flow's FLOW_MODEL. The new task is outside any fork.
		sendBack(new FlowPhase(FlowNo, "3000", tx), new FlowTask(returnPoint, tx).UserID, null, null, null, FlowConstants.FlowState_SUPPLY);
	}

	/**
	 * Re-opens this finished task. Its successors (and the join row its branch reached) must have
	 * no opinion and be open, except the task named exempt; open successors are deleted, join rows forget the branch.
	 */
	private ReturnMessage reopen(String exempt, String done) throws Exception {
		if (StringX.isEmpty(EndTime)) return new ReturnMessage(FlowException.S1010_FLOW_PHASE_SUBMITTED, "任务尚未提交");
		String cols = "select SerialNo,UserID,EndTime,ForkState,ForkNo,AllForkNo from O where ";
		// Direct successors are the rows this task created.
		List<BizObject> next = new ArrayList<BizObject>(getFtManager().createQuery(cols + "RelativeSerialNo=:SerialNo").setParameter("SerialNo", SerialNo).getResultList(false));
		// A branch task that created nothing reached a join. Its open join row counts: a JOIN
		// always, a WAIT only if this fork has arrived.
		if (next.isEmpty() && !StringX.isEmpty(ForkNo)) {
			for (BizObject bo : getFtManager().createQuery(cols + "ObjectType=:ObjectType and ObjectNo=:ObjectNo and FlowNo=:FlowNo and AllForkNo=:AllForkNo and ForkState in ('WAIT','JOIN') and EndTime is null")
					.setParameter("ObjectType", ObjectType).setParameter("ObjectNo", ObjectNo).setParameter("FlowNo", FlowNo)
					.setParameter("AllForkNo", AllForkNo).getResultList(false)) {
				if ("JOIN".equals(FlowPhase.get(bo, "ForkState")) || Arrays.asList(FlowPhase.get(bo, "ForkNo").split(",")).contains(ForkNo)) next.add(bo);
			}
		}
		if (next.isEmpty()) return new ReturnMessage(FlowException.S9999_CUSTOM_ERROR, "没有可收回的后续任务");
		// Every check passes before anything changes, so a refusal leaves all rows untouched.
		for (BizObject bo : next) {
			String no = FlowPhase.get(bo, "SerialNo");
			if (no.equals(exempt)) continue;
			if (JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_OPINION").createQuery("select SerialNo from O where SerialNo=:SerialNo")
					.setParameter("SerialNo", no).getTotalCount() > 0)
				return new ReturnMessage(FlowException.S1009_FLOW_PHASE_OPINION_SIGNED, "后续任务已签署意见");
			if (!StringX.isEmpty(FlowPhase.get(bo, "EndTime"))) return new ReturnMessage(FlowException.S1010_FLOW_PHASE_SUBMITTED, "后续任务已处理");
		}
		for (BizObject bo : next) {
			// Rows outside a fork are deleted; join rows only forget this branch.
			if (StringX.isEmpty(FlowPhase.get(bo, "ForkState"))) remove(FlowPhase.get(bo, "SerialNo"));
			else unjoin(bo, ForkNo);
		}
		getFtManager().createQuery("update O set EndTime=null,PhaseAction=null,PhaseOpinion1=null where SerialNo=:SerialNo")
				.setParameter("SerialNo", SerialNo).executeUpdate();
		EndTime = PhaseAction = PhaseOpinion1 = null;
		moveFlowObject(RelativeFlowPhase);
		return new ReturnMessage(0, done);
	}

	/** A join row forgets branch fork: a JOIN row waits again for it, a WAIT row drops it (and goes when none is left). */
	private void unjoin(BizObject row, String fork) throws Exception {
		boolean joined = "JOIN".equals(FlowPhase.get(row, "ForkState"));
		// For example, JOIN with AllForkNo "T-1,T-2,T-3" and fork T-2 becomes WAIT with ForkNo
		// "T-1,T-3".
		Set<String> left = new LinkedHashSet<String>(Arrays.asList(FlowPhase.get(row, joined ? "AllForkNo" : "ForkNo").split(",")));
		left.remove(fork);
		String serialNo = FlowPhase.get(row, "SerialNo"), user = FlowPhase.get(row, "UserID");
		if (left.isEmpty()) {
			remove(serialNo);
			return;
		}
		// A former JOIN handler gets its "*" back; a WAIT row already has it. The name and
		// organisation columns are cleared until the join completes again.
		getFtManager().createQuery("update O set ForkState='WAIT',ForkNo=:ForkNo,UserID=:UserID,UserName=null,OrgID=null,OrgName=null where SerialNo=:SerialNo")
				.setParameter("ForkNo", String.join(",", left)).setParameter("UserID", joined ? "*" + user : user)
				.setParameter("SerialNo", serialNo).executeUpdate();
	}

	/** Deletes a task row with its opinions and pool members. */
	private void remove(String serialNo) throws Exception {
		// Opinions are keyed by the task's SerialNo and pool members by TaskID.
		getFtManager().createQuery("delete from O where SerialNo=:SerialNo").setParameter("SerialNo", serialNo).executeUpdate();
		JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_OPINION").createQuery("delete from O where SerialNo=:SerialNo").setParameter("SerialNo", serialNo).executeUpdate();
		JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_USER_RELA").createQuery("delete from O where TaskID=:TaskID").setParameter("TaskID", serialNo).executeUpdate();
	}

	/**
	 * Ends this open task and starts phase fp for user after it. Going back inside this task's fork
	 * branch ends only this phase's rows of its submission and keeps the fork; otherwise every open
	 * task of the flow ends, waiting join rows go, and the new task is outside any fork.
	 */
	private void sendBack(FlowPhase fp, String user, String forkNo, String allForkNo, String assignedTaskNo, String flowState) throws Exception {
		if (!StringX.isEmpty(EndTime)) throw new FlowException(FlowException.S1010_FLOW_PHASE_SUBMITTED, SerialNo);
		String now = DateXHelp.getDateTimeString();
		// The fork is kept only when the target lies on this task's own fork.
		boolean branch = !StringX.isEmpty(ForkNo) && ForkNo.equals(forkNo);
		BizObjectManager ftm = getFtManager();
		if (branch) {
			// Ends this task and its open siblings: the same predecessor and the same phase.
			ftm.createQuery("update O set EndTime=:EndTime where (SerialNo=:SerialNo or (RelativeSerialNo=:RelativeSerialNo and PhaseNo=:PhaseNo)) and EndTime is null")
					.setParameter("EndTime", now).setParameter("SerialNo", SerialNo).setParameter("RelativeSerialNo", RelativeSerialNo)
					.setParameter("PhaseNo", PhaseNo).executeUpdate();
		} else {
			// Waiting join rows are deleted first; otherwise the update below would leave them as
			// finished rows.
			ftm.createQuery("delete from O where ObjectType=:ObjectType and ObjectNo=:ObjectNo and FlowNo=:FlowNo and ForkState='WAIT' and EndTime is null")
					.setParameter("ObjectType", ObjectType).setParameter("ObjectNo", ObjectNo).setParameter("FlowNo", FlowNo).executeUpdate();
			ftm.createQuery("update O set EndTime=:EndTime where ObjectType=:ObjectType and ObjectNo=:ObjectNo and FlowNo=:FlowNo and EndTime is null")
					.setParameter("EndTime", now).setParameter("ObjectType", ObjectType).setParameter("ObjectNo", ObjectNo)
					.setParameter("FlowNo", FlowNo).executeUpdate();
		}
		EndTime = now;
		// Outside the branch, the new task carries no fork columns.
		createTask(tx, data(user, branch ? forkNo : null, branch ? allForkNo : null, flowState, assignedTaskNo), fp, FlowName, null);
		moveFlowObject(fp);
	}

	/** A new row's data after this task: same object and flow, RelativeSerialNo = this task. */
	private TaskDataObject data(String user, String forkNo, String allForkNo, String flowState, String assignedTaskNo) {
		return new TaskDataObject().setObjectType(ObjectType).setObjectNo(ObjectNo).setApplyType(ApplyType).setFlowNo(FlowNo)
				.setRelativeSerialNo(SerialNo).setUserID(user).setForkNo(forkNo).setAllForkNo(allForkNo).setFlowState(flowState)
				.setAssignedTaskNo(assignedTaskNo);
	}

	private FlowPhase[] submit(String phaseAction, String phaseOpinion, FlowPhase[] next, String[] users) throws Exception {
		if (!StringX.isEmpty(EndTime)) throw new FlowException(FlowException.S1010_FLOW_PHASE_SUBMITTED, SerialNo);
		if (next.length == 0) throw new FlowException(FlowException.S1008_FLOW_NEXTPHASE_NOT_INIT, SerialNo);
		String now = DateXHelp.getDateTimeString();
		BizObjectManager ftm = getFtManager();
		ftm.createQuery("update O set PhaseAction=:PhaseAction,PhaseOpinion1=:PhaseOpinion1,EndTime=:EndTime where SerialNo=:SerialNo")
				.setParameter("PhaseAction", phaseAction).setParameter("PhaseOpinion1", phaseOpinion)
				.setParameter("EndTime", now).setParameter("SerialNo", SerialNo).executeUpdate();
		// The open rows created with this one for the same phase (pool, meeting or multi members) end with it.
		if (!StringX.isEmpty(RelativeSerialNo)) {
			ftm.createQuery("update O set EndTime=:EndTime where RelativeSerialNo=:RelativeSerialNo and FlowNo=:FlowNo and PhaseNo=:PhaseNo and EndTime is null")
					.setParameter("EndTime", now).setParameter("RelativeSerialNo", RelativeSerialNo)
					.setParameter("FlowNo", FlowNo).setParameter("PhaseNo", PhaseNo).executeUpdate();
		}
		PhaseAction = phaseAction;
		PhaseOpinion1 = phaseOpinion;
		EndTime = now;
		Map<String, String> c = constants(phaseAction, phaseOpinion);
		// A task outside a fork passes no AllForkNo on.
		String allForkNo = ForkNo == null ? null : AllForkNo;
		if (next.length > 1) {
			allForkNo = "";
			// Several next phases open a fork per phase: for SerialNo T, three phases give
			// "T-1,T-2,T-3". A single next phase keeps this task's fork.
			for (int i = 0; i < next.length; i++) allForkNo += (i > 0 ? "," : "") + SerialNo + "-" + (i + 1);
		}
		for (int i = 0; i < next.length; i++) {
			enter(next[i], c, users, next.length > 1 ? SerialNo + "-" + (i + 1) : ForkNo, allForkNo);
		}
		// Runs after every phase is entered; the last phase matters only when no open task
		// remains.
		moveFlowObject(next[next.length - 1]);
		return next;
	}

	/** Runs the phase's PreScript and InitScript and creates its task rows by node type. */
	private void enter(FlowPhase fp, Map<String, String> c, String[] users, String forkNo, String allForkNo) throws Exception {
		try {
			// The PreScript result is discarded; any failure is wrapped in S1004.
			fp.executeScript("PreScript", c);
		} catch (Exception e) {
			throw new FlowException(FlowException.S1004_FLOW_EXEC_PRESCRIPT_ERROR, e);
		}
		// Given users replace InitScript; the same array serves every next phase.
		if (users == null) {
			try {
				users = forPhase(fp.executeScriptArray("InitScript", c), fp.PhaseNo);
			} catch (Exception e) {
				throw new FlowException(FlowException.S1006_FLOW_TASK_INIT_ERROR, e);
			}
		}
		String type = fp.type(), now = DateXHelp.getDateTimeString();
		String state = flowParams.get("FlowState");
		TaskDataObject d = new TaskDataObject().setObjectType(ObjectType).setObjectNo(ObjectNo).setApplyType(ApplyType)
				.setFlowNo(FlowNo).setPhaseNo(fp.PhaseNo).setRelativeSerialNo(SerialNo).setForkNo(forkNo).setAllForkNo(allForkNo);
		// An END phase closes every open task of the flow, other branches included, and writes an
		// ended row (TaskState 2) with no fork. No user gives "system".
		if ("END".equals(type)) {
			getFtManager().createQuery("update O set EndTime=:EndTime where ObjectType=:ObjectType and ObjectNo=:ObjectNo and FlowNo=:FlowNo and EndTime is null")
					.setParameter("EndTime", now).setParameter("ObjectType", ObjectType).setParameter("ObjectNo", ObjectNo)
					.setParameter("FlowNo", FlowNo).executeUpdate();
			createTask(tx, d.setUserID(users.length == 0 ? "system" : users[0]).setForkNo(null).setAllForkNo(null), fp, FlowName, now);
			return;
		}
		if (users.length == 0) throw new FlowException(FlowException.S1006_FLOW_TASK_INIT_ERROR, fp.PhaseNo);
		// A JOIN reached outside a fork is handled like an ordinary node.
		if (FlowConstants.NodeType_JOIN.equals(type) && !StringX.isEmpty(ForkNo)) {
			join(fp, d, users[0], now);
			return;
		}
		// One row with no handler; its members, users or "@role" entries, go to FLOW_USER_RELA.
		// POOL2 is tested before the contains test below.
		if (FlowConstants.NodeType_POOL2.equals(type)) {
			String serialNo = createTask(tx, d.setFlowState(FlowConstants.FlowState_POOL2), fp, FlowName, null);
			for (String u : users) relate(serialNo, u, now);
		} else if (type.contains(FlowConstants.NodeType_POOL)) {
			// A role entry "@roleID" gives each user holding the role actively a row of his own.
			Set<String> members = new LinkedHashSet<String>();
			for (String u : users) {
				if (!u.startsWith("@")) members.add(u);
				else for (BizObject r : JBOFactory.getBizObjectManager(tx, "jbo.sys.USER_ROLE").createQuery("select UserID from O where RoleID=:RoleID and Status='1' order by UserID")
						.setParameter("RoleID", u.substring(1)).getResultList(false))
					members.add(FlowPhase.get(r, "UserID"));
			}
			// d is reused: each call reads it as just updated, so every row gets its own user.
			for (String u : members) createTask(tx, d.setUserID(u).setFlowState(FlowConstants.FlowState_INPOOL), fp, FlowName, null);
		} else {
			// A FlowState parameter takes precedence over the node-type default.
			if (StringX.isEmpty(state) && (FlowConstants.NodeType_MEETING.equals(type) || FlowConstants.NodeType_MULTI.equals(type)
					|| FlowConstants.NodeType_DISTRIBUTE.equals(type) || FlowConstants.NodeType_SUPPLY.equals(type))) state = type;
			for (String u : users) createTask(tx, d.setUserID(u).setFlowState(StringX.isEmpty(state) ? null : state), fp, FlowName, null);
		}
	}

	/** Entries "phaseNo|user" belong to that phase only; plain entries to every phase. */
	private static String[] forPhase(String[] entries, String phaseNo) {
		List<String> list = new ArrayList<String>();
		for (String e : entries) {
			int bar = e.indexOf('|');
			// For entries {"0030|u1","u2"}, phase 0040 gets {"u2"} and phase 0030 gets
			// {"u1","u2"}.
			if (bar < 0) list.add(e.trim());
			else if (e.substring(0, bar).trim().equals(phaseNo)) list.add(e.substring(bar + 1).trim());
		}
		return list.toArray(new String[0]);
	}

	/** A pool member: "@roleID" is a role, anything else a user. */
	private void relate(String taskNo, String member, String now) throws Exception {
		BizObjectManager m = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_USER_RELA");
		BizObject bo = m.newObject();
		boolean role = member.startsWith("@");
		bo.setAttributeValue("TaskID", taskNo).setAttributeValue(role ? "RoleID" : "UserID", role ? member.substring(1) : member)
				.setAttributeValue("ObjectType", ObjectType).setAttributeValue("ObjectNo", ObjectNo).setAttributeValue("FlowNo", FlowNo)
				.setAttributeValue("RelaType", "POOL").setAttributeValue("InputTime", now).setAttributeValue("Status", "1");
		m.saveObject(bo);
	}

	/**
	 * A branch arriving at a JOIN phase: the first one creates the waiting row (ForkState WAIT, UserID
	 * "*"+handler, ForkNo = the branches arrived so far); when every fork of AllForkNo has arrived the
	 * row becomes the JOIN task of its handler.
	 */
	private void join(FlowPhase fp, TaskDataObject d, String user, String now) throws Exception {
		BizObjectManager ftm = getFtManager();
		// At most one open WAIT row per phase is expected; getSingleResult reads it.
		BizObject wait = ftm.createQuery("select SerialNo,ForkNo from O where ObjectType=:ObjectType and ObjectNo=:ObjectNo and FlowNo=:FlowNo and PhaseNo=:PhaseNo and ForkState='WAIT' and EndTime is null")
				.setParameter("ObjectType", ObjectType).setParameter("ObjectNo", ObjectNo).setParameter("FlowNo", FlowNo)
				.setParameter("PhaseNo", fp.PhaseNo).getSingleResult(false);
		String serialNo, arrived;
		if (wait == null) {
			arrived = ForkNo;
			// "*" marks a handler not yet active; createTask then stores no user name or
			// organisation.
			serialNo = createTask(tx, d.setUserID("*" + user).setForkState("WAIT").setFlowState(null), fp, FlowName, null);
		} else {
			serialNo = FlowPhase.get(wait, "SerialNo");
			// Forks arrived so far accumulate: "T-1", then "T-1,T-3".
			arrived = FlowPhase.get(wait, "ForkNo") + "," + ForkNo;
		}
		// Completion is judged against the arriving branch's AllForkNo.
		Set<String> all = new LinkedHashSet<String>(Arrays.asList(AllForkNo.split(",")));
		all.removeAll(Arrays.asList(arrived.split(",")));
		if (all.isEmpty()) {
			BizObject row = ftm.createQuery("select UserID from O where SerialNo=:SerialNo").setParameter("SerialNo", serialNo).getSingleResult(false);
			String handler = FlowPhase.get(row, "UserID").substring(1);
			String[] info = userInfo(tx, handler);
			// The JOIN task starts when the last branch arrives, so BeginTime is reset.
			ftm.createQuery("update O set ForkState='JOIN',ForkNo=null,UserID=:UserID,UserName=:UserName,OrgID=:OrgID,OrgName=:OrgName,BeginTime=:BeginTime where SerialNo=:SerialNo")
					.setParameter("UserID", handler).setParameter("UserName", info[0]).setParameter("OrgID", info[1])
					.setParameter("OrgName", info[2]).setParameter("BeginTime", now).setParameter("SerialNo", serialNo).executeUpdate();
		} else {
			ftm.createQuery("update O set ForkNo=:ForkNo where SerialNo=:SerialNo").setParameter("ForkNo", arrived)
					.setParameter("SerialNo", serialNo).executeUpdate();
		}
	}

	/**
	 * FLOW_OBJECT's current phase: the phases of the object's open tasks in this flow (a comma list
	 * while branches are open; waiting join rows do not count), or the phase entered last. The
	 * tasks' TaskState follows their EndTime: 0 open, 1 ended (2 = end row and 99 = closed stay).
	 */
	private void moveFlowObject(FlowPhase last) throws Exception {
		try {
			// TaskState is recomputed only when null, 0 or 1; 2 and 99 are kept.
			getFtManager().createQuery("update O set TaskState=(case when EndTime is null then '0' else '1' end) where ObjectType=:ObjectType and ObjectNo=:ObjectNo and FlowNo=:FlowNo and (TaskState is null or TaskState in ('0','1'))")
					.setParameter("ObjectType", ObjectType).setParameter("ObjectNo", ObjectNo).setParameter("FlowNo", FlowNo).executeUpdate();
			// Ordered by SerialNo, so the stored PhaseType is that of the newest open task.
			List<BizObject> open = getFtManager().createQuery("select PhaseNo,PhaseName,PhaseType from O where ObjectType=:ObjectType and ObjectNo=:ObjectNo and FlowNo=:FlowNo and EndTime is null and (ForkState is null or ForkState<>'WAIT') order by SerialNo")
					.setParameter("ObjectType", ObjectType).setParameter("ObjectNo", ObjectNo).setParameter("FlowNo", FlowNo).getResultList(false);
			Set<String> nos = new LinkedHashSet<String>(), names = new LinkedHashSet<String>();
			String phaseType = last.PhaseType;
			for (BizObject bo : open) {
				nos.add(FlowPhase.get(bo, "PhaseNo"));
				names.add(FlowPhase.get(bo, "PhaseName"));
				phaseType = FlowPhase.get(bo, "PhaseType");
			}
			if (nos.isEmpty()) {
				nos.add(last.PhaseNo);
				names.add(last.PhaseName);
			}
			JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_OBJECT")
					.createQuery("update O set PhaseNo=:PhaseNo,PhaseName=:PhaseName,PhaseType=:PhaseType where ObjectType=:ObjectType and ObjectNo=:ObjectNo and FlowNo=:FlowNo")
					.setParameter("PhaseNo", String.join(",", nos)).setParameter("PhaseName", String.join(",", names))
					.setParameter("PhaseType", phaseType).setParameter("ObjectType", ObjectType).setParameter("ObjectNo", ObjectNo)
					.setParameter("FlowNo", FlowNo).executeUpdate();
		} catch (Exception e) {
			// Any failure here is reported as S1003.
			throw new FlowException(FlowException.S1003_FLOW_PHASE_UPDATE_ERROR, e);
		}
	}

	/**
	 * Inserts a FLOW_TASK row from d at phase fp; returns its new SerialNo. The row's process
	 * instance (ProcessInstNo, and RelativeObjectNo for the business task class) is the SerialNo of
	 * the object's FLOW_OBJECT row; TaskState 0 (open), or 2 for the row of an end phase.
	 */
	static String createTask(JBOTransaction tx, TaskDataObject d, FlowPhase fp, String flowName, String endTime) throws Exception {
		BizObjectManager m = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_TASK");
		String serialNo = newSerialNo(), user = d.getUserID();
		// Null and "*" users get null name and organisation.
		String[] info = user == null || user.startsWith("*") ? new String[3] : userInfo(tx, user);
		BizObject fo = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_OBJECT").createQuery("select SerialNo from O where ObjectType=:ObjectType and ObjectNo=:ObjectNo and FlowNo=:FlowNo")
				.setParameter("ObjectType", d.getObjectType()).setParameter("ObjectNo", d.getObjectNo()).setParameter("FlowNo", d.getFlowNo()).getSingleResult(false);
		// The FLOW_OBJECT row must exist before the task; otherwise the process instance columns
		// stay null.
		String inst = fo == null ? null : FlowPhase.get(fo, "SerialNo");
		BizObject bo = m.newObject();
		bo.setAttributeValue("SerialNo", serialNo).setAttributeValue("RelativeSerialNo", d.getRelativeSerialNo())
				.setAttributeValue("ObjectType", d.getObjectType()).setAttributeValue("ObjectNo", d.getObjectNo())
				.setAttributeValue("ApplyType", d.getApplyType()).setAttributeValue("FlowNo", d.getFlowNo())
				.setAttributeValue("FlowName", flowName).setAttributeValue("PhaseNo", fp.PhaseNo)
				.setAttributeValue("PhaseName", fp.PhaseName).setAttributeValue("PhaseType", fp.PhaseType)
				.setAttributeValue("UserID", user).setAttributeValue("UserName", info[0])
				.setAttributeValue("OrgID", info[1]).setAttributeValue("OrgName", info[2])
				.setAttributeValue("BeginTime", DateXHelp.getDateTimeString()).setAttributeValue("EndTime", endTime)
				.setAttributeValue("FlowState", d.getFlowState()).setAttributeValue("ForkNo", d.getForkNo())
				.setAttributeValue("AllForkNo", d.getAllForkNo()).setAttributeValue("ForkState", d.getForkState())
				.setAttributeValue("AssignedTaskNo", d.getAssignedTaskNo())
				.setAttributeValue("ProcessInstNo", inst).setAttributeValue("RelativeObjectNo", inst).setAttributeValue("TaskState", endTime == null ? "0" : "2");
		m.saveObject(bo);
		return serialNo;
	}

	/** UserName, OrgID (USER_INFO.BelongOrg) and OrgName of a user; nulls for an unknown one. */
	static String[] userInfo(JBOTransaction tx, String userId) throws Exception {
		String[] info = new String[3];
		BizObject u = JBOFactory.getBizObjectManager(tx, "jbo.sys.USER_INFO").createQuery("select UserName,BelongOrg from O where UserID=:UserID")
				.setParameter("UserID", userId).getSingleResult(false);
		if (u == null) return info;
		info[0] = FlowPhase.get(u, "UserName");
		info[1] = FlowPhase.get(u, "BelongOrg");
		BizObject o = JBOFactory.getBizObjectManager(tx, "jbo.sys.ORG_INFO").createQuery("select OrgName from O where OrgID=:OrgID")
				.setParameter("OrgID", info[1]).getSingleResult(false);
		if (o != null) info[2] = FlowPhase.get(o, "OrgName");
		return info;
	}

	/** Time-ordered serial numbers: yyyyMMddHHmmssSSS plus a 3-digit counter, increasing within the JVM. */
	static synchronized String newSerialNo() {
		// The value is milliseconds × 1000 plus a counter: two calls in one millisecond end in 000
		// and 001. Past 999 calls, the printed time runs ahead of the clock but still increases.
		long v = Math.max(System.currentTimeMillis() * 1000, lastSerial + 1);
		lastSerial = v;
		// v / 1000 gives back the milliseconds for the date part; v % 1000 is the 3-digit counter.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(v / 1000)) + String.format("%03d", v % 1000);
	}
}
