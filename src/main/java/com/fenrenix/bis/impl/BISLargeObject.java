package com.fenrenix.bis.impl;

import java.util.HashMap;
import java.util.Map;

//
//  Class that provides access to a large object
//

public class BISLargeObject extends BISDatasetBase {


    //  Fields
    //  -------------------------------------------------------------------------

    private byte[] dataBuffer;
    private String MIMEType;
    /**
     * The whole object is held in one array of this size, so all chunks together must fit within
     * it.
     */
    private int maxBufferSize = 0;
    private int nextRecordToRead = 1;
    private int totalBytesRead = 0;
    private int largeObjectType = 0;


    //  Constructor
    //  -------------------------------------------------------------------------
    BISLargeObject(BISManagedConnectionImpl managedConnection) {

        super(managedConnection);
    }


    BISLargeObject(BISManagedConnectionImpl managedConnection, BISTaskResult taskResult)
                                                                                    throws com.fenrenix.bis.BISException {

        super(managedConnection);

        Map taskParameters = taskResult.getTaskArguments();
        setDatasetHandle(((Integer) taskParameters.get(BISTaskData.BIS_DATASET_HANDLE)).intValue());
        maxBufferSize = ((Integer) taskParameters.get(BISTaskData.BIS_LARGE_OBJECT_SIZE)).intValue();
        largeObjectType = ((Integer) taskParameters.get(BISTaskData.BIS_LARGE_OBJECT_TYPE)).intValue();
        MIMEType = (String) taskParameters.get(BISTaskData.BIS_MIME_TYPE);

        // The buffer is allocated before reading starts. The entire object is loaded before the
        // constructor returns.
        dataBuffer = new byte[maxBufferSize];
        readLargeObject();
    }


    //  Methods
    //  -------------------------------------------------------------------------


    /**
     * Returns an input stream on a byte array representing data in the large object.
     *
     * @return an input stream.
     * @throws com.fenrenix.bis.BISException if this dataset is closed.
     */
    public java.io.InputStream getInputStream() throws com.fenrenix.bis.BISException {

        throwExceptionIfDatasetClosed();
        // The stream covers only the bytes actually read, not the whole buffer. Each call returns
        // a new stream positioned at the start.
        return new java.io.ByteArrayInputStream(dataBuffer, 0, totalBytesRead);
    }


    /**
     * A string that indicates what the data in this large object is so that it can be interpreted correctly in Java.
     *
     * @return a string.
     * @throws com.fenrenix.bis.BISException if the dataset is closed.
     */
    public String getMIMEType() throws com.fenrenix.bis.BISException {

        throwExceptionIfDatasetClosed();
        return MIMEType;
    }


    //
    //  Method to process records retrieved from the host
    private void processLargeObjectData(Map taskParameters) throws com.fenrenix.bis.BISException {

        nextRecordToRead = ((Integer) taskParameters.get(
            BISTaskData.BIS_NEXT_RECORD_TO_READ)).intValue();
        Object dataRecord = taskParameters.get(BISTaskData.BIS_DATASET_DATA);

        //  Append the data to the buffer and increment the total bytes
        //  written to the buffer.
            System.arraycopy(dataRecord, 0, dataBuffer, totalBytesRead, ((byte[]) dataRecord).length);
            totalBytesRead = totalBytesRead + ((byte[]) dataRecord).length;

    }


    /**
     * Reads the large object from the host until no more records are left to read.
     *
     * @throws com.fenrenix.bis.BISException
     */
    private void readLargeObject () throws com.fenrenix.bis.BISException {

        BISTask task;
        BISTaskResult taskResult;

        Map taskParameters = new HashMap();

        //  Put the large object type into the task data
        Map taskData = new HashMap();
        taskData.put(BISTaskData.BIS_LARGE_OBJECT_TYPE, new Integer(largeObjectType));

        //  There may be more than one record to read, so loop
        while (nextRecordToRead != 0) {

            //  Set up the arguments for this fetch
            taskParameters.put(BISTaskData.BIS_DATASET_HANDLE, new Integer(getDatasetHandle()));
            taskParameters.put(BISTaskData.DATASET_START_LINE,
                               new Integer(nextRecordToRead));
            // Every request asks for maxBufferSize bytes, not just the space left in the buffer.
            taskParameters.put(BISTaskData.BIS_BYTES_TO_READ, new Integer(maxBufferSize));
            task = new BISTask(this, BISTask.READ_LARGE_OBJECT, taskParameters, taskData);
            taskResult = ((BISManagedConnectionImpl) getOwner()).performTask(task);

            //  Interogate the result.  Evaluate the arguments because they
            //  contain the data read and the next record to read
            taskResult.throwExceptionOnError();
            processLargeObjectData(taskResult.getTaskArguments());
        }
    }


}
