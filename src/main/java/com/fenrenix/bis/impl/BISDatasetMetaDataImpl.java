package com.fenrenix.bis.impl;

import com.fenrenix.bis.BISDatasetMetaData;
import com.fenrenix.bis.BISException;

import java.util.ArrayList;
import java.util.Map;

//  Class that contains the datasets meta data that represents the
//  columns and data to be returned
//  -----------------------------------------------------------------------------

public class BISDatasetMetaDataImpl extends BISObject implements BISDatasetMetaData {


    //  Fields
    //  -------------------------------------------------------------------------

    private int columnCount;
    private ArrayList columnNames;
    private ArrayList columnPositions;
    private ArrayList columnSizes;
    private int datasetWidth;


    //  Constructor
    //  -------------------------------------------------------------------------
    BISDatasetMetaDataImpl(BISManagedConnectionImpl managedConnection, Map taskResults) throws BISException {

        super(managedConnection);

        //  Retrieve the data from the hashmap that contains the tags and data
        //  retrieved from the host
        columnCount = ((Integer) taskResults.get(BISTaskData.BIS_COLUMN_COUNT)).intValue();
        columnNames = (ArrayList) taskResults.get(BISTaskData.BIS_COLUMN_NAME);
        columnPositions = (ArrayList) taskResults.get(BISTaskData.BIS_COLUMN_POSITION);
        columnSizes = (ArrayList) taskResults.get(BISTaskData.BIS_COLUMN_SIZE);
        datasetWidth = ((Integer) taskResults.get(BISTaskData.BIS_DATASET_WIDTH)).intValue();

    }


    //  Methods
    //  -------------------------------------------------------------------------

    //
    //  Find the integer index for the specified string
    //  -------------------------------------------------------------------------
    int findColumn (String columnName) throws BISException {

        // Names are matched exactly and case-sensitively. With duplicate names the first one wins.
        int columnNumber = -1;

        //  Find the column name and add one since the arraylist is 0 based and
        //  column numbers are 1 based
        for (int i = 0; i < columnNames.size(); i++ ) {

            if (((String) columnNames.get(i)).equals(columnName)) {
                columnNumber = i + 1;
                break;
            }
        }

        //  If no column found then throw an exception
        if (columnNumber == -1) {
            throw new BISException(retrieveText(BISMessageKey.UNKNOWN_COLUMN_NAME_SPECIFIED));
        }
        //  Return the column number
        return columnNumber;

    }


    /**
     * @return the number of columns in the dataset.
     */
    public int getColumnCount() {
        return columnCount;
    }


    /**
     * Returns the column name for the column index.
     *
     * @param column the column index
     * @return the column name.
     * @throws BISException if an error occurs.
     */
    public String getColumnName(int column) throws BISException {

        try {
          // Column numbers are 1-based. Column 0, or one past the list size, raises
          // IndexOutOfBoundsException, which is reported as BISException.
          return (String) columnNames.get(column - 1);
        } catch (IndexOutOfBoundsException ex) {
            throw new BISException(retrieveText(BISMessageKey.INVALID_COLUMN_INDEX_SPECIFIED), ex);
        }
    }


    //
    //  Called by the dataset class to find the starting position of the
    //  column data in a record
    //  -------------------------------------------------------------------------
    int getColumnPosition (int column) throws BISException {

        try {
            // The value is the 0-based character offset of the column within a row string, as used
            // by getString.
            return ((Integer) columnPositions.get(column - 1)).intValue();
        } catch (IndexOutOfBoundsException ex) {
            throw new BISException(retrieveText(BISMessageKey.INVALID_COLUMN_INDEX_SPECIFIED), ex);
        }
    }


    //
    //  Called by the dataset class to get the size of the column.
    //  -------------------------------------------------------------------------
    /**
     * Returns the size of the column for the column index.
     *
     * @param column the column index
     * @return the size of the column
     * @throws BISException if an error occurs.
     */
    public int getColumnSize(int column) throws BISException {

        try {
            return ((Integer) columnSizes.get(column - 1)).intValue();
        } catch (IndexOutOfBoundsException ex) {
            throw new BISException(retrieveText(BISMessageKey.INVALID_COLUMN_INDEX_SPECIFIED), ex);
        }
    }


    //
    //  Called by the dataset class to get the width of a dataset record
    //  -------------------------------------------------------------------------
    int getDatasetWidth () {
        // This width is sent to the host with every dataset read.
        return datasetWidth;
    }


}
