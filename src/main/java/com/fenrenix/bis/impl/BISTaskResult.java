/*
 * Adds an error code and text to task data, where a zero code means success; throwExceptionOnError
 * turns any nonzero code into a BISException whose message is built from that text and code.
 */
package com.fenrenix.bis.impl;

import com.fenrenix.bis.BISException;

import java.util.Map;

class BISTaskResult extends BISTaskData
{
   /**
    * Stays 0 until setError is called, so a result that is never given an error counts as success.
    */
   private int         errorCode;
   private String      errorText;


   BISTaskResult(BISObject       parent)
   {
      super(parent);
   }

   BISTaskResult(BISObject       parent,
         Map             taskArguments)
   {
      super(parent, taskArguments);
   }

   BISTaskResult(BISObject       parent,
         Map             taskArguments,
         String          taskData)
   {
      super(parent, taskArguments, taskData);
   }

   int getErrorCode()
   {
      return errorCode;
   }

   String getErrorText()
   {
      return errorText;
   }

   void setError(int errorCode, String errorText)
   {
      this.errorCode = errorCode;
      this.errorText = errorText;
   }

   void throwExceptionOnError()
   throws BISException
   {
      // For example, code 5 with text "x" passes "x" and "5" to retrieveText; negative codes also
      // throw.
      if (errorCode != 0)
         throw new BISException(retrieveText(BISMessageKey.BIS_TASK_ERROR_CODE, errorText, Integer.toString(errorCode)));

   }
}
