/*
 * Holds one remote script call made through the owner connection: script and function names, an
 * optional input (a dataset name, a dataset handle or a stream handle) and a 1-based list of
 * string parameters. execute packs these into an execute-script task, then stores the returned
 * result handle and return value and copies reply values into the parameters by position. The
 * result handle can be turned into a dataset or CLOB through a metadata task, after which it is
 * reset to 0, so it yields one object. Parameters must be set in order without gaps, and clear and
 * close reset the call state.
 */
package com.fenrenix.bis.impl;

import com.fenrenix.bis.BISClob;
import com.fenrenix.bis.BISDataset;
import com.fenrenix.bis.BISException;
import com.fenrenix.bis.BISScript;

import java.util.Map;

public class BISScriptImpl extends BISObject implements BISScript {
  /**
   * Highest parameter index verifyParameterIndex accepts, and also the initial capacity of the
   * parameter list.
   */
  static final int                  MAX_SCRIPT_PARAMETERS = 80;

  private java.lang.String          datasetName           = null;
  private java.lang.String          functionName          = "";
  /**
   * -1 means no stream input, while resultDatasetHandle uses 0 for no result.
   */
  private int                       inputClobHandle       = -1;
  private int                       inputDatasetHandle    = -1;
  /**
   * Set only when a parameter is appended, so it stays equal to parameters.size() and
   * verifyParameterIndex lets a new index only extend the list by one.
   */
  private int                       lastParameter         = 0;
  private java.util.ArrayList       parameters            = new java.util.ArrayList(MAX_SCRIPT_PARAMETERS);
  private int                       resultDatasetHandle   = 0;
  private java.lang.String          returnValue;
  private java.lang.String          scriptName;

  BISScriptImpl(BISManagedConnectionImpl owner, java.lang.String scriptName) throws BISException {
    super(owner);
    this.scriptName = scriptName;
  }

  BISScriptImpl(BISManagedConnectionImpl owner, java.lang.String scriptName, java.lang.String functionName) throws BISException {
    super(owner);
    this.scriptName = scriptName;
    this.functionName = functionName;
  }

  /**
   * Leaves the stream handle, result handle and return value alone; close releases those.
   */
  public void clear() {
    parameters.clear();
    inputDatasetHandle = -1;
    datasetName = null;
    lastParameter = 0;
  }

  public void close() throws BISException {
    try {
      closeDataset();
      closeInputCLOB();
    }
    finally {
      clear();
      returnValue = null;
    }
  }

  private void closeDataset() throws BISException {
    if (resultDatasetHandle != 0) {
      int datasetHandle = resultDatasetHandle;
      // Zeroed before closing so a close that throws is not attempted again by a later call.
      resultDatasetHandle = 0;

      // A plain base wrapper is built only to close the raw handle on the connection.
      BISDatasetBase dataset = new BISDatasetBase((BISManagedConnectionImpl)getOwner(), datasetHandle);
      dataset.close();
    }
  }

  private void closeInputCLOB() throws BISException {
    if (inputClobHandle != -1) {
      int clobHandle = inputClobHandle;
      inputClobHandle = -1;

      BISDatasetBase clob = new BISDatasetBase((BISManagedConnectionImpl)getOwner(), clobHandle);
      clob.close();
    }
  }

  private boolean doesParameterExist(int index) {
    boolean exists = false;

    // Indexes are 1-based, so an index exists when it is at most the list size; with size 2,
    // getString(3) raises 2503.
    if (index <= parameters.size())
      exists = true;

    return exists;
  }

  public void execute() throws BISException {
    // A result dataset left from an earlier run is released before the new run replaces the
    // handle.
    closeDataset();

    BISTaskResult result = performExecuteScriptTask();

    Map arguments = result.getTaskArguments();

    // The result handle is stored before the reply-count check below, so it is kept even if that
    // check throws.
    resultDatasetHandle = ((Integer)arguments.get(BISTaskData.BIS_DATASET_HANDLE)).intValue();
    returnValue = (java.lang.String)arguments.get(BISTaskData.BIS_RETURN_VALUE);

    int numberOfReplies = ((Integer)arguments.get(BISTaskData.BIS_NUMBER_OF_PARAMETERS)).intValue();

    // For example, two defined parameters and three replies throw here, since a reply would have
    // no slot.
    if (numberOfReplies > parameters.size())
      throw new BISException(retrieveText(BISMessageKey.SCRIPT_PARAMS_RETURNED_EXCEEDS_NUM_DEFINED));

    if (numberOfReplies > 0) {
      java.util.ArrayList list = (java.util.ArrayList) arguments.get(BISTaskData.BIS_PARAMETERS);

      // Replies fill the first parameters by position, whatever their direction: with three
      // parameters and two replies, only parameters 1 and 2 change.
      for (int i=0; i < numberOfReplies; ++i) {
        BISScriptParameter parameter = (BISScriptParameter) parameters.get(i);
        parameter.setValue((java.lang.String) list.get(i));
      }
    }
  }

  public BISClob getCLOB() throws BISException {
    if (resultDatasetHandle == 0)
      throw new BISException(retrieveText(BISMessageKey.CLOB_MUST_BE_AVAILABLE));

    try {
      BISTaskResult result = performGetLargeObjectMetadataTask();
      return new BISClobImpl((BISManagedConnectionImpl)getOwner(), result);
    }
    finally {
      // Reset even when the metadata task fails, so close will not close this handle afterwards.
      resultDatasetHandle = 0;
    }
  }

  public BISDataset getDataset() throws BISException {
    if (resultDatasetHandle == 0)
      throw new BISException(retrieveText(BISMessageKey.DATASET_MUST_BE_AVAILABLE));

    try {
      BISTaskResult result = performGetMetadataTask();
      return new BISDatasetImpl((BISManagedConnectionImpl)getOwner(), result);
    }
    finally {
      resultDatasetHandle = 0;
    }
  }

  public String getFunctionName()
  {
    return functionName;
  }

  public String getReturnValue() {
    return returnValue;
  }

  public String getScriptName()
  {
    return scriptName;
  }

  private BISScriptParameter getScriptParameter(int index) throws BISException {
    // Converts the 1-based index to the list's 0-based position.
    BISScriptParameter parameter = (BISScriptParameter) parameters.get(index-1);
    return parameter;
  }

  public String getString(int index) throws BISException
  {
    verifyParameterIndex(index);

    if (!doesParameterExist(index))
      throw new BISException(retrieveText(BISMessageKey.INDEX_EXCEEDS_AVAILABLE_PARAMETERS));

    return getScriptParameter(index).getValue();
  }

  private BISTaskResult performExecuteScriptTask() throws BISException {
    java.util.Map map = new java.util.HashMap();

    map.put(BISTaskData.BIS_SCRIPT_NAME, scriptName);
    map.put(BISTaskData.BIS_FUNCTION_NAME, functionName);

    // 0: no input, 1: input by handle, 2: input by dataset name
    int inputType = 0;

    // A dataset name wins over any handle, and below a dataset handle wins over a stream handle.
    if (datasetName != null)
      inputType = 2;
    else if (inputDatasetHandle != -1 || inputClobHandle != -1)
      inputType = 1;

    map.put(BISTaskData.INPUT_DATASET_PROVIDED, new Byte((byte)inputType));

    if (inputType == 2)
      map.put(BISTaskData.BIS_DATASET, datasetName);
    else if (inputType == 1) {
      int inputHandle = -1;

      if (inputDatasetHandle != -1)
        inputHandle = inputDatasetHandle;
      else
        inputHandle = inputClobHandle;

      map.put(BISTaskData.BIS_DATASET, new Integer(inputHandle));
    }

    // The count is always sent, while the list itself is added only when it is not empty.
    map.put(BISTaskData.NUMBER_OF_PARAMETERS, new Integer(parameters.size()));

    if (parameters.size() > 0)
      map.put(BISTaskData.SCRIPT_PARAMETERS, parameters);

    BISTask task = new BISTask(this, BISTask.EXECUTE_SCRIPT, map);
    BISTaskResult result = ((BISManagedConnectionImpl)getOwner()).performTask(task);
    // A task error becomes a BISException here, so callers only see successful results.
    result.throwExceptionOnError();
    return result;
  }

  private BISTaskResult performGetLargeObjectMetadataTask() throws BISException {
    java.util.Map map = new java.util.HashMap();
    map.put(BISTaskData.BIS_DATASET_HANDLE, new Integer(resultDatasetHandle));

    BISTask task = new BISTask(this, BISTask.GET_LARGE_OBJECT_METADATA, map);
    BISTaskResult result = ((BISManagedConnectionImpl)getOwner()).performTask(task);
    result.throwExceptionOnError();
    return result;
  }

  private BISTaskResult performGetMetadataTask() throws BISException {
    java.util.Map map = new java.util.HashMap();
    map.put(BISTaskData.BIS_DATASET_HANDLE, new Integer(resultDatasetHandle));

    BISTask task = new BISTask(this, BISTask.GET_METADATA, map);
    BISTaskResult result = ((BISManagedConnectionImpl)getOwner()).performTask(task);
    result.throwExceptionOnError();
    return result;
  }

  /**
   * A new slot starts with an empty value; an existing one keeps its value, and an input slot
   * becomes in-out through setDirection.
   */
  public void registerOutputParameter(int index) throws BISException
  {
    verifyParameterIndex(index);

    BISScriptParameter parameter = null;

    if (doesParameterExist(index)) {
      parameter = getScriptParameter(index);
    }
    else {
      parameter = new BISScriptParameter((BISManagedConnectionImpl)getOwner());
      parameter.setValue("");

      // Because verifyParameterIndex allows at most size plus one, index-1 is always the end of
      // the list.
      parameters.add(index-1, parameter);

      lastParameter = index;
    }

    parameter.setDirection(BISScriptParameter.OUTPUT_PARAMETER);
  }

  public void setFunctionName(String functionName) {
    this.functionName = functionName;
  }

  public void setInputDataset(java.lang.String inList)
  {
    // Takes precedence over a dataset set by handle when execute builds the task.
    datasetName = inList;
  }

  public void setInputDataset(com.fenrenix.bis.BISDataset dataset) {
    // Only a BISDatasetImpl is accepted; any other implementation fails the cast.
    inputDatasetHandle = ((BISDatasetImpl)dataset).getDatasetHandle();
  }

  public void setInputStream(java.lang.String scriptName, java.lang.String parameterName, java.lang.String wrapChars, char direction, java.io.InputStream inputStream) throws BISException {
    // The new stream object is created before the old handle is closed, so a failure here leaves
    // the old handle in place.
    BISClobImpl clob = new BISClobImpl((BISManagedConnectionImpl)getOwner(), scriptName, parameterName, wrapChars, direction, inputStream);
    // Closes any earlier stream handle before replacing it.
    closeInputCLOB();
    inputClobHandle = clob.getDatasetHandle();
  }

  public void setScriptName(String scriptName)
  {
    this.scriptName = scriptName;
  }

  public void setString(int index, java.lang.String value) throws BISException
  {
    verifyParameterIndex(index);

    BISScriptParameter parameter = null;

    if (doesParameterExist(index)) {
      parameter = getScriptParameter(index);
    }
    else {
      parameter = new BISScriptParameter((BISManagedConnectionImpl)getOwner());
      parameters.add(index-1, parameter);

      lastParameter = index;
    }

    // Calling this on a slot already registered as output turns it into an in-out parameter.
    parameter.setValue(value);
    parameter.setDirection(BISScriptParameter.INPUT_PARAMETER);
  }

  private void verifyParameterIndex(int index) throws BISException {
    if (index < 1 || index > MAX_SCRIPT_PARAMETERS)
      throw new BISException(retrieveText(BISMessageKey.INVALID_PARAMETER_INDEX));

    // With lastParameter at 2, index 3 is accepted but index 4 throws.
    if (index > (lastParameter+1))
      throw new BISException(retrieveText(BISMessageKey.SCRIPT_PARAMS_NOT_SEQUENTIAL));
  }
}
