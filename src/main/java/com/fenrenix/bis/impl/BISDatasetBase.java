package com.fenrenix.bis.impl;

//
//  Class that contains the dataset handle, and various access methods
//

public class BISDatasetBase extends BISObject {


    //  Fields
    //  -------------------------------------------------------------------------

    private int datasetHandle = 0;


    //  Constructor
    //  -------------------------------------------------------------------------
    BISDatasetBase(BISManagedConnectionImpl managedConnection) {

        super(managedConnection);
    }

    BISDatasetBase(BISManagedConnectionImpl managedConnection, int datasetHandle) {

        super(managedConnection);
        this.datasetHandle = datasetHandle;
    }


    //  Methods
    //  -------------------------------------------------------------------------

    //  Close the dataset
    //  -------------------------------------------------------------------------
    public void close() throws com.fenrenix.bis.BISException {

        BISTask closeTask;
        BISTaskResult taskResult;

        //  Check if the dataset is open
        throwExceptionIfDatasetClosed();

        //  Issue the close task for the dataset handle
        java.util.Map taskParameters = new java.util.HashMap();
        taskParameters.put(BISTaskData.BIS_DATASET_HANDLE,
                           new Integer(datasetHandle));
        closeTask = new BISTask(this, BISTask.CLOSE_DATASET, taskParameters);
        // The handle is cleared before the close task runs, so the dataset counts as closed even
        // if the task fails. The task already holds the handle value. A second close throws
        // DATASET_IS_CLOSED.
        datasetHandle = 0;
        taskResult = ((BISManagedConnectionImpl) getOwner()).performTask(closeTask);

        //  Interogate the result.  The arguments can be ignored.
        taskResult.throwExceptionOnError();
    }


    //
    //  Return the dataset handle
    //  -------------------------------------------------------------------------
    int getDatasetHandle () {
        return datasetHandle;
    }

    //
    //  Set the dataset handle.
    //  -------------------------------------------------------------------------
    void setDatasetHandle (int datasetHandle) {
        // Setting the handle to 0 marks the dataset as closed.
        this.datasetHandle = datasetHandle;
    }

    //
    //  check to see if the dataset is closed and generate an exception if it is closed
    //  -------------------------------------------------------------------------
    protected void throwExceptionIfDatasetClosed() throws com.fenrenix.bis.BISException {

        // A handle of 0 means closed. A dataset built without a handle starts out closed.
        if (datasetHandle == 0) {
            throw new com.fenrenix.bis.BISException(retrieveText(BISMessageKey.DATASET_IS_CLOSED));
        }
    }


}
