package com.velvora.biz.process.data;

/**
 * One entry of a user's work-list catalogue (用户工作清单目录). Only named as the element type of
 * ProcessService.getUserTaskListCatalog, which no implementation fills; no member is used.
 */
public class TaskListCatalog {
}
