package com.fenrenix.bis.impl;

import com.fenrenix.bis.BISClob;
import com.fenrenix.bis.BISException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** 
 * Represents a Character Large Object (CLOB) data type in a BIS database.
 */
public class BISClobImpl extends BISLargeObject
	implements BISClob
{ 
// new instance variables
private int width;

/**
 * Open a character large object (CLOB) from the result of an open task.
 */
BISClobImpl (BISManagedConnectionImpl inputManagedConnection, BISTaskResult inputResult) throws BISException 
{ 
   super (inputManagedConnection, inputResult); 
}

/*
 * Creates an empty CLOB and retrieves the line length of the CLOB field. Then 
 * streams in the text data, formatting
 * the data based on the specified wrap characters.
 */
BISClobImpl (BISManagedConnectionImpl inputManagedConnection, String scriptName, String parameterName, 
   String wrapChars, char direction, InputStream inputStream) throws BISException 
{ 
   // create an empty CLOB
   super (inputManagedConnection);
   // Retrieve the line length (width) of the CLOB field.
   Map taskArguments = new HashMap();
   // set the script name
   taskArguments.put(BISTaskData.BIS_CONTAINER_NAME, scriptName);
   // set the parameter name
   taskArguments.put(BISTaskData.BIS_MIME_TYPE, parameterName);
   // Task 15 asks the server for the dataset handle and the line width of the CLOB field. Both
   // must be known before any data is formatted.
   BISTask task = new BISTask(this, BISTask.CREATE_CLOB, taskArguments);
   BISTaskResult result = ((BISManagedConnectionImpl) getOwner()).performTask(task);
   // This stops on a server error before the handle and width are read from the result.
   result.throwExceptionOnError();
   taskArguments = result.getTaskArguments();
   // The handle must be set before the formatter runs, because every write task and the close task
   // send it.
   setDatasetHandle(((Integer) taskArguments.get(BISTaskData.BIS_DATASET_HANDLE)).intValue());
   // Every formatted line is at most this many bytes long, not counting the added terminator.
   width = ((Integer) taskArguments.get(BISTaskData.BIS_DATASET_WIDTH)).intValue();
   // format the incoming data
   BISClobFormatter commandFormatter = new BISClobFormatter(
      (BISManagedConnectionImpl) getOwner(), wrapChars, direction);
   // The whole stream is written and update access is closed before the constructor returns.
   commandFormatter.formatInputData(inputStream);
}

/*
 * The <code>BISClobFormatter</code> formats incoming data into lines no longer
 * than the CLOB width, breaking lines at wrap characters or line feeds.
 */
private class BISClobFormatter extends BISObject
{
// final instance variables
private final byte[] LINE_TERM = {13, 10};
/**
 * Output is sent in blocks of at most 128 KB, that is 131072 bytes.
 */
private final int OUTPUT_BUFFER_SIZE = 1024 * 128;
private final char FORWARD_PARSING = 'F';
private final char BACKWARD_PARSING = 'B';
// new instance variables
private byte[] inputBuffer;
private int inputOffset = 0;
private int bytesRead;
private char direction;
private boolean addLineTerminator = false;
private byte[] outputBuffer;
private int outputOffset = 0;
private String wrapChars;

/**
 * Create an instance
 */
public BISClobFormatter (BISManagedConnectionImpl inputManagedConnection, String inputWrapChars, char inputDirection)
{
   super (inputManagedConnection);
   // save the wrapping characters
   wrapChars = inputWrapChars;
   // save the parsing direction
   direction = inputDirection;
} //Constructor

/**
 * Close a Command for Update Access
 */
private void closeUpdateAccess() throws BISException
{
   // load the task arguments
   Map taskArguments = new HashMap();
   taskArguments.put(BISTaskData.BIS_DATASET_HANDLE,
      new Integer(BISClobImpl.this.getDatasetHandle()));
   // process
   BISTask task = new BISTask(this, BISTask.CLOSE_UPDATE_ACCESS, taskArguments);
   BISTaskResult result = ((BISManagedConnectionImpl) getOwner()).performTask(task);
   result.throwExceptionOnError();
   // The handle returned by the close task replaces the stored one.
   Object datasetHandle = result.getTaskArguments().get(
      BISTaskData.BIS_DATASET_HANDLE);
   BISClobImpl.this.setDatasetHandle(((Integer) datasetHandle).intValue());
} // closeUpdateAccess

/*
 * Format incoming CLOB data. Reads all the available data from the stream
 * into the input buffer and processes it.
 */
private void formatInputData(InputStream inputStream) throws BISException 
{ 
   try { 
      // allocate buffers
      outputBuffer = new byte[OUTPUT_BUFFER_SIZE];
      // Only the bytes the stream reports as available are read, in one read call. Data that
      // arrives later is never formatted.
      inputBuffer = new byte[inputStream.available()];
      // retrieve all the available input data
      bytesRead = inputStream.read(inputBuffer);
      // process the incoming data
      processClobData();
   } catch (IOException onError) 
   { 
      // report the error
      throw new BISException(retrieveText(BISMessageKey.ERROR_READING_INPUT_STREAM), onError);
   }
} // formatInputData

/**
 * Locate a line feed within at most <code>termLength</code> bytes of the
 * incoming data, starting at <code>beginIndex</code>.
 */
private int locateLineTerm(int beginIndex, int termLength) 
{ 
   int newIndex = -1;
   // The search stays within termLength bytes and never passes the end of the data read.
   int stringLength = Math.min(termLength, bytesRead - beginIndex);
   // search the string
   for (int position = 0; position < stringLength; position++) 
   { 
      // check whether the current position is a line feed
      if (inputBuffer[beginIndex + position] == 10) 
      { 
         // save the index and terminate
         newIndex = beginIndex + position;
         break;
      } // if
   } // for
   // return the token location
   return(newIndex);
} // locateLineTerm

/**
 * Locate the wrapping character within the incoming data. 
 * This is dependent on the direction that the token is to be 
 * parsed from. If parsing forward then begin searching at the 
 * index provided and search forward until either the first wrap 
 * character is located or the end of the current line is reached.
 * The line length will always be the CLOB width.
 */
private int locateWrapChar (int beginIndex) throws BISException
{ 
   int newIndex = -1;
   // At most one line width is searched, or less when fewer bytes remain.
   int stringLength = Math.min(width, bytesRead - beginIndex);
   // if parsing forward
   if (Character.toUpperCase(direction) == FORWARD_PARSING) 
   { 
      // search the string
      for (int position = 0; position < stringLength; position++) 
      { 
         // Each byte is looked up as a character code, so a negative byte matches no wrap
         // character.
         if (wrapChars.indexOf(inputBuffer[beginIndex + position]) != -1) 
         { 
            // save the index and terminate
            newIndex = beginIndex + position;
            break;
         } // if
      } // for
   // if parsing backward
   } else if (Character.toUpperCase(direction) == BACKWARD_PARSING) 
   { 
      // if the string is as long as the line width
      if (stringLength == width) 
      { 
         // search the string
         for (int position = stringLength - 1; position >= 0; position--) 
         { 
            if (wrapChars.indexOf(inputBuffer[beginIndex + position]) != -1) 
            { 
               // save the index and terminate
               newIndex = beginIndex + position;
               break;
            } // if
         } // for
      // the string is shorter than the line width
      } else 
      { 
         // save the index and terminate
         newIndex = beginIndex + stringLength - 1;
      } // if
   // invalid direction
   } else 
   { 
      // raise an exception
      throw new BISException(retrieveText(BISMessageKey.INVALID_PARSE_DIRECTION));
   } // if
   // return the token location
   return(newIndex);
} // locateWrapChar

/*
 * Format the CLOB data, splitting it into lines and writing them to the
 * server, then close update access.
 */
private void processClobData() throws BISException 
{ 
   try { 
      // while there is unprocessed input data
      while (inputOffset < bytesRead) 
      { 
        int newIndex = -1;
        int lineTermIndex = -1;
        // By default a token is one full line width or the remaining bytes, whichever is shorter.
        int tokenLength = Math.min(width, bytesRead - inputOffset);
        // determine if there is a wrap character within the current token
        if ((newIndex = locateWrapChar(inputOffset)) != -1) 
        { 
           // save the token length
           tokenLength = newIndex - inputOffset + 1;
           // add the line terminator, may be a blank token
           addLineTerminator = true;
           // determine if there is a line termination delimiter after the wrap character
           // set the token length to terminate at the position of the token delimiter
           if ((lineTermIndex = locateLineTerm(newIndex + 1, LINE_TERM.length)) != -1) 
           { 
              // save the token length
              tokenLength = lineTermIndex - inputOffset + 1;
              // do not add the line terminator
              addLineTerminator = false;
           } // if
        } // if
        // determine if there is a token delimiter within the current token
        if ((lineTermIndex = locateLineTerm(inputOffset, width)) != -1) 
        { 
           // if there is a wrap character
           if (newIndex != -1) 
           { 
              // save the length of the token to the first token delimiter
              tokenLength = Math.min(lineTermIndex, newIndex) - inputOffset + 1;
              // line terminator before or at the wrap character within the current token,
              // then do not add the line terminator
              if (lineTermIndex <= newIndex) 
              { 
                 // do not add the line terminator
                 addLineTerminator = false;
              } // if
           // no wrap character within the current token
           } else 
           { 
              // set the token length to terminate at the position of the token delimiter
              tokenLength = lineTermIndex - inputOffset + 1;
           } // if
        } // if
        // neither a wrap character nor token terminator within the current token
        if (newIndex == -1 && lineTermIndex == -1) 
        { 
           // add the line terminator
           addLineTerminator = true;
        } // if
        // write out the current token
        transferBytes(tokenLength);
        // set the starting offset within the input buffer to the begin of the next token
        inputOffset += tokenLength;
        // reset the add line terminator condition for the next pass
        addLineTerminator = false;
      } // while
      // write out the last block of data if necessary
      writeOutput();
   } finally 
   { 
      // close and unwind update access
      closeUpdateAccess();
   } // if
} // processClobData

/*
 * Transfer the bytes from the input array to the output array, flushing 
 * the output array first if there is not enough room.
 */
private void transferBytes(int dataLength) throws BISException 
{ 
   int copyLength = dataLength;
   // if a line terminator must be added to the data
   if (addLineTerminator) 
   { 
      // increase the copy length
      copyLength = copyLength + LINE_TERM.length;
   } // if
   // if there is not enough room in the output buffer
   if ((outputOffset + copyLength) >= OUTPUT_BUFFER_SIZE) 
   { 
      // write out the output buffer
      writeOutput();
   } // if
   // copy the bytes
   System.arraycopy(inputBuffer, inputOffset, outputBuffer, outputOffset, dataLength);
   // update the pointer to the ending point
   outputOffset = outputOffset + dataLength;
   // if a line terminator must be added to the data
   if (addLineTerminator) 
   { 
      // copy the line terminator bytes
      System.arraycopy(LINE_TERM, 0, outputBuffer, outputOffset, LINE_TERM.length);
      // update the pointer to the ending point
      outputOffset = outputOffset + LINE_TERM.length;
   } // if
} // transferBytes

/*
 * Write out the OutputBuffer  array
 */
private void writeOutput() throws BISException 
{ 
   // if there is data in the output buffer
   if (outputOffset > 0) 
   { 
      // initialize the task arguments
      Map taskArguments = new HashMap();
      taskArguments.put(
         BISTaskData.BIS_DATASET_HANDLE,
         new Integer(BISClobImpl.this.getDatasetHandle()));
      taskArguments.put(
         BISTaskData.BIS_LARGE_OBJECT_SIZE,
         new Integer(outputOffset));
      // load the data buffer
      BISDataBuffer dataBuffer = new BISDataBuffer(outputOffset, outputBuffer);
      // Only the first outputOffset bytes of the buffer make up the block sent with task 16.
      taskArguments.put(BISTaskData.BIS_DATASET_DATA, dataBuffer);
      // load the task data
      BISTask task = new BISTask(this, BISTask.WRITE_LARGE_OBJECT, taskArguments);
      // process
      BISTaskResult result = ((BISManagedConnectionImpl) getOwner()).performTask(task);
      result.throwExceptionOnError();
      // reset the offset within the output buffer to its initialized value
      outputOffset = 0;
   } // if
} // writeOutput

}	// BISClobFormatter class

}	// BISClobImpl
