package com.fenrenix.bis.impl;

import java.util.Map;

/**
 * A task ID plus the arguments and state info held by BISTaskData. The ID constants are the values
 * written after the header version in each request and matched against the ID echoed in the
 * response, so they must agree with the server's numbering.
 */
class BISTask extends BISTaskData {
	
	// BIS task operation constants
	/** Open a connection **/
	static final int OPEN_BIS_CONNECTION = 2;
	/** Close the connection **/
	static final int CLOSE_BIS_CONNECTION = 3;
	/** Log on **/
	static final int BIS_LOGON = 4;
	/** Log off **/
	static final int BIS_LOGOFF = 5;
	/** Open a dataset **/
	static final int OPEN_DATASET = 6;
	/** Read a dataset **/
	static final int READ_DATASET = 7;
	/** Close a dataset **/
	static final int CLOSE_DATASET = 8;
	/** Execute a script **/
	static final int EXECUTE_SCRIPT = 9;
	/** Return the metadata for a dataset **/
	static final int GET_METADATA = 10;
	/** Open a blob **/
	static final int OPEN_BLOB = 11;
	/** Read a large object **/
	static final int READ_LARGE_OBJECT = 12;
	/** Open a clob **/
	static final int OPEN_CLOB = 13;
	/** Return the metadata for a large object **/
	static final int GET_LARGE_OBJECT_METADATA = 14;
	/** Create a clob **/
	static final int CREATE_CLOB = 15;
	/** Write a large object **/
	static final int WRITE_LARGE_OBJECT = 16;
	/** Close update access **/
	static final int CLOSE_UPDATE_ACCESS = 17;
	
	/**
	 * The task id.
	 */
	private int taskID = 0;
	
	/**
	 * Constructs a task object.
	 * 
	 * @param      parent   the parent object.
	 * @param      taskID   the task id.
	 * 
	 */
	BISTask (BISObject parent, int taskID) {
		super(parent);
		// The ID is set after super because none of the parent constructors receive it.
		setTaskID(taskID);
	}

	/**
	 * Constructs a task object.
	 * 
	 * @param      parent         the parent object.
	 * @param      taskID         the task id.
	 * @param      taskArguments  the map object containing the task arguments.
	 */
	BISTask (BISObject parent, int taskID, Map taskArguments ) {
		super(parent, taskArguments);
		setTaskID(taskID);
	}	
	
	/**
	 * Constructs a task object.
	 * 
	 * @param      parent         the parent object.
	 * @param      taskID         the task id.
	 * @param      taskArguments  the map object containing the task arguments.
	 * @param      stateInfo      the map object containing additional task arguments.
	 */
	BISTask(BISObject parent, int taskID, Map taskArguments, Map stateInfo) {
		super(parent, taskArguments, stateInfo);
		setTaskID(taskID);
	}
	
	/**
	 * Constructs a task object.
 	 *
	 * @param      parent         the parent object.
	 * @param      taskID         the task id.
	 * @param      taskArguments  the map object containing the task arguments.
	 * @param      jobName        the name of the job.
	 */
	BISTask(BISObject parent, int taskID, Map taskArguments, String jobName) {
		super(parent, taskArguments, jobName);
		setTaskID(taskID);

	}
	
	/**
	 * @return   the task id.
	 */
	int getTaskID() {
		// Defaults to 0 only until a constructor sets it; every constructor shown does.
		return taskID;
	}
	/**
	 * @param taskID the task id to set.
	 */
	void setTaskID(int taskID) {
		this.taskID = taskID;
	}

}
