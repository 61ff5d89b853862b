package com.velvora.task;

/**
 * Stand-in for the platform's task-run context of a unit.
 */
public class Target {
	private final Task task;

	public Target(Task task) {
		this.task = task;
	}

	public Task getTask() {
		return task;
	}
}
