package com.fenrenix.bis.impl;

import com.fenrenix.bis.BISDataset;
import com.fenrenix.bis.BISDatasetMetaData;
import com.fenrenix.bis.BISException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * <p>
 * This class represents a dataset containing rows of tabular data retrieved from a MAPPER application during a
 * successful query execution. The dataset maintains a cursor to the current row of data. Initially, the cursor is
 * positioned before the first row of data. Navigation methods, such as <code>firstRecord()</code>,
 * <code>nextRecord()</code>, and <code>lastRecord()</code>, allow the cursor to be re-positioned. Column data can be
 * retrieved by name or index using <code>getString()</code>.
 *
 * <p>
 * The dataset meta data, represented by {@link BISDatasetMetaData}, uses 1-based indexes for columns.
 *
 * <p>
 * The first rows are read from the server when the dataset is created; further rows are fetched as
 * <code>nextRecord()</code> and <code>lastRecord()</code> need them.
 * </p>
 *
 */
//  -----------------------------------------------------------------------------
public class BISDatasetImpl
    extends BISDatasetBase
    implements BISDataset
{

  //  Fields
  //  -------------------------------------------------------------------------

  private ArrayList datasetData;
  /**
   * This is a 0-based index into datasetData. -1 means the cursor is before the first row.
   */
  private int currentRecordPosition = -1;
  private BISDatasetMetaDataImpl datasetMetaData;
  /**
   * This is the 1-based start line for the next server read. 0 means the server has no more rows.
   */
  private int nextRecordToRead = 1;


  /**
   * BISDatsetImpl constructor
   *  -------------------------------------------------------------------------
   * @param managedConnection BISManagedConnection
   * @param taskResult BISTaskResult
   * @throws BISException
   */
  BISDatasetImpl(BISManagedConnectionImpl managedConnection, BISTaskResult taskResult) throws BISException
  {

    //  Call the superclass
    super(managedConnection);

    //  Initialise some local variables
    datasetData = new ArrayList();

    //  Process the results (Get the data set handle and the meta data)
    Map taskParameters = taskResult.getTaskArguments();
    // The handle and meta data must be set before readDataset, because the read task sends both
    // the handle and the dataset width.
    setDatasetHandle(((Integer) taskParameters.get(BISTaskData.BIS_DATASET_HANDLE)).intValue());
    datasetMetaData = new BISDatasetMetaDataImpl(managedConnection, taskParameters);

    //  Read the data
    readDataset();

  }


  //  Methods
  //  -------------------------------------------------------------------------

  /**
   * Moves the dataset's cursor to the first row.
   *
   * @return <code>true</code> if the cursor is on a valid row; <code>false</code> if there are no rows in the
   *            dataset.
   * @throws BISException if an error occurs.
   */
  public boolean firstRecord() throws BISException
  {

    // Only rows already cached are considered. An empty first read means this returns false.
    throwExceptionIfDatasetClosed();

    boolean isFirst = false;

    //  Position the cursor on the first row in the data set.
    if (datasetData.size() != 0)
    {
      currentRecordPosition = 0;
      isFirst = true;
    }
    return isFirst;

  }


  /**
   * Returns the number of the current row. The first row is number 1, the second number 2, and so on.
   *
   * @return the current row number, or -1 if the cursor is not on a row.
   * @throws BISException if an error occurs.
   */
  public int getCurrentRecordPosition() throws BISException
  {

    throwExceptionIfDatasetClosed();

    // The 0-based index becomes a 1-based row number, so index 0 is reported as 1. -1 is returned
    // unchanged.
    return ((currentRecordPosition == -1) ? (currentRecordPosition) : (currentRecordPosition + 1));
  }


  /**
   * Returns the meta data for the current dataset.
   *
   * @return the dataset meta data object.
   * @throws BISException if an error occurs.
   */
  public BISDatasetMetaData getMetaData() throws BISException
  {

    throwExceptionIfDatasetClosed();

    //  Return the metadata object
    return datasetMetaData;
  }


  /**
   * Returns the value of a column as a String.
   *
   * @param columnNo represents a column's index (1-based).
   * @return a string value.
   * @throws BISException if an error occurs.
   */
  public String getString(int columnNo) throws BISException
  {

    throwExceptionIfDatasetClosed();

    //  If the current record position is not set then the cursor was
    //  never moved onto a row.
    if (currentRecordPosition == -1)
    {
      throw new BISException(retrieveText(BISMessageKey.CURRENT_RECORD_POSITION_INVALID));
    }

    //  Check that the column index is valid
    if (columnNo < 1 || columnNo > datasetMetaData.getColumnCount())
    {
      throw new BISException(retrieveText(BISMessageKey.SPECIFIED_COLUMN_INDEX_OUT_OF_RANGE));
    }

    //  Find out the start position and column size of the required data
    int startPos = datasetMetaData.getColumnPosition(columnNo);
    int columnSize = datasetMetaData.getColumnSize(columnNo);

    //  Extract the required sub-string from the data.
    return ((String) datasetData.get(currentRecordPosition)).substring(startPos, startPos + columnSize);

  }


  /**
   * Returns the value of a column as a String.
   *
   * @param column represents a column's name (String).
   * @return a string value.
   * @throws BISException if an error occurs.
   */
  public String getString(String column) throws BISException
  {

    throwExceptionIfDatasetClosed();

    //  Get the index of this column
    int index = datasetMetaData.findColumn(column);

    //  Use the column index to get the data
    return getString(index);
  }


  /**
   * Moves the dataset's cursor to the last row. The driver fetches the remaining rows from the server first.
   *
   * @return <code>true</code> if the cursor is on a valid row; <code>false</code> if there are no rows in the
   *            dataset.
   * @throws BISException if an error occurs.
   */
  public boolean lastRecord() throws BISException
  {

    throwExceptionIfDatasetClosed();

    boolean isLast = false;

    //  If there is no data, there is no last record.
    if (datasetData.size() != 0)
    {
      //  The MAPPER data set has data and we now must read all of
      //  the rest of the data.
      while (nextRecordToRead != 0)
      {
        readDataset();
      }
      //  Now that all the data is read we move to the last record
      currentRecordPosition = datasetData.size() - 1;

      //  the last record is always there
      isLast = true;
    }
    return isLast;
  }


  /**
   * Advances the dataset's cursor to the next row. The driver fetches more rows from the server if necessary.
   *
   * @return <code>true</code> if the cursor is on a valid row; <code>false</code> if there are no more rows.
   * @throws BISException if an error occurs.
   */
  public boolean nextRecord() throws BISException
  {

    throwExceptionIfDatasetClosed();

    boolean isNext = false;

    //  If there is no data, then false is always returned
    if (datasetData.size() > 0)
    {
      //  If the dataset is positioned to the last element in the arrayList
      //  and there are more records on the server to be read, get some more
      //  data
      if ((currentRecordPosition + 1) == datasetData.size() && nextRecordToRead != 0)
      {
        readDataset();
      }
      //  If the new position indicates there is data in the arraylist, set the
      //  new position to the current record position.
      if ((currentRecordPosition + 1) < datasetData.size())
      {
        currentRecordPosition = currentRecordPosition + 1;
        isNext = true;
      }
    }
    return isNext;
  }


  /**
   * Moves the dataset's cursor to the previous row.
   *
   * @return <code>true</code> if the cursor is on a valid row; <code>false</code> otherwise, for example, the cursor
   *            position was initially on the first row in the object.
   * @throws BISException if an error occurs.
   */
  public boolean previousRecord() throws BISException
  {

    throwExceptionIfDatasetClosed();

    boolean isPrevious = false;

    //  If there is data then check if there is a previous value
    if (datasetData.size() != 0)
    {
      //  If the new position indicates that there is data in the arraylist
      //  keep it and subtract one from the current position
      if ((currentRecordPosition - 1) >= 0)
      {
        currentRecordPosition = currentRecordPosition - 1;
        isPrevious = true;
      }
    }
    return isPrevious;
  }


  //
  //  Method to process the return arguments from the tasks invoked in this
  //  class.
  private void processDatasetData (Map taskParameters) throws BISException {

      nextRecordToRead = ((Integer) taskParameters.get(BISTaskData.BIS_NEXT_RECORD_TO_READ)).intValue();

      //  Take the record list returned by the task as the cached data.
      datasetData = (ArrayList) taskParameters.get(BISTaskData.BIS_DATASET_DATA);

  }


  //
  //  Method to read the dataset returned from the host
  //  -------------------------------------------------------------------------
  private void readDataset () throws BISException {

      BISTask task;
      BISTaskResult taskResult;

      //  Prepare the arguments for the retrieve more data task.
      Map taskParameters = new HashMap();
      Map taskData = new HashMap();
      taskParameters.put(BISTaskData.BIS_DATASET_HANDLE, new Integer(getDatasetHandle()));
      // The read starts at nextRecordToRead, so each call continues where the previous one
      // stopped.
      taskParameters.put(BISTaskData.DATASET_START_LINE, new Integer(nextRecordToRead));
      taskData.put(BISTaskData.BIS_DATASET_WIDTH, new Integer(datasetMetaData.getDatasetWidth()));
      taskData.put(BISTaskData.BIS_DATASET_DATA, datasetData);
      task = new BISTask(this, BISTask.READ_DATASET, taskParameters, taskData);
      taskResult = ((BISManagedConnectionImpl) getOwner()).performTask(task);

      //  Interogate the result.  Evaluate the arguments because they
      //  contain the next record to read
      taskResult.throwExceptionOnError();

      //  Take the arguments and apply them to the dataset.  Process
      //  the results of the read.
      processDatasetData(taskResult.getTaskArguments());

  }


  /**
   * Sets the cursor to the row specified by <code>n</code>.
   *
   * @param n the row to make current (1-based).
   * @throws BISException if the row number is invalid or an error occurs.
   */
  public void setCurrentRecordPosition(int n) throws BISException
  {

    throwExceptionIfDatasetClosed();

    //  Convert the position requested from 1-based to 0-based
    n = n - 1;

    //  Only check for an invalid record position and then change the value of the current
    //  record position.
    if (n < 0 || n >= datasetData.size())
    {
      throw new BISException(retrieveText(BISMessageKey.INVALID_RECORD_POSITION_SPECIFIED));
    }
    else
    {
      currentRecordPosition = n;
    }
  }

}
