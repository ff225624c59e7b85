/*
 * Holds one task's data: an optional string payload, a map of arguments and a map of state
 * information. Each is filled by a constructor or a setter and returned as-is by its getter. The
 * maps are raw types kept by reference, so later changes made through the caller's map show up
 * here. Fields that the chosen constructor does not take stay null. The class also defines integer
 * codes for named items and the large object type codes, and BISTaskResult extends it with error
 * details.
 */
package com.fenrenix.bis.impl;

import java.util.Map;

class BISTaskData extends BISObject
{
   /**
    * Item codes run consecutively from 10000 to 10037, each distinct, and a new one at 10038 keeps
    * them so.
    */
   static final int CONNECTION_HOST_NAME           = 10000;
   static final int CONNECTION_PORT_NUMBER         = 10001;
   static final int BIS_SITE_NAME                  = 10002;
   static final int MESSAGE_BLOCK_SIZE             = 10003;
   static final int BIS_USER_NAME                  = 10004;
   static final int BIS_DEPARTMENT                 = 10005;
   static final int BIS_PASSWORD                   = 10006;
   static final int BIS_DATASET_NAME               = 10007;
   static final int BIS_DATASET_ACCESS_MODE        = 10008;
   static final int BIS_DATASET_HANDLE             = 10009;
   static final int DATASET_START_LINE             = 10010;
   static final int BIS_SCRIPT_NAME                = 10011;
   static final int BIS_FUNCTION_NAME              = 10012;
   static final int NUMBER_OF_PARAMETERS           = 10013;
   static final int SCRIPT_PARAMETERS              = 10014;
   static final int INPUT_DATASET_PROVIDED         = 10015;
   static final int BIS_DATASET                    = 10016;
   static final int BIS_BYTES_TO_READ              = 10017;
   static final int BIS_PRODUCT_NAME               = 10018;
   static final int BIS_PRODUCT_LEVEL              = 10019;
   static final int BIS_MAX_CONNECTIONS            = 10020;
   static final int BIS_DATASET_WIDTH              = 10021;
   static final int BIS_COLUMN_NAME                = 10022;
   static final int BIS_COLUMN_SIZE                = 10023;
   static final int BIS_COLUMN_POSITION            = 10024;
   static final int BIS_COLUMN_COUNT               = 10025;
   static final int BIS_RECORD_COUNT               = 10026;
   static final int BIS_NEXT_RECORD_TO_READ        = 10027;
   static final int BIS_BYTES_READ                 = 10028;
   static final int BIS_DATASET_DATA               = 10029;
   static final int BIS_NUMBER_OF_PARAMETERS       = 10030;
   static final int BIS_PARAMETERS                 = 10031;
   static final int BIS_LARGE_OBJECT_SIZE          = 10032;
   static final int BIS_RETURN_VALUE               = 10033;
   static final int BIS_MIME_TYPE                  = 10034;
   static final int BIS_CONNECTION_HANDLE          = 10035;
   static final int BIS_LARGE_OBJECT_TYPE          = 10036;
   static final int BIS_CONTAINER_NAME             = 10037;

  // Miscellaneous constants
  static final int ACCESS_MODE_READONLY             = 0;

  /**
   * Large object type codes, stored under BIS_LARGE_OBJECT_TYPE.
   */
  static final int BIS_CLOB         = 1;
  static final int BIS_BLOB         = 2;


   /**
    * Null unless it was given to the String constructor or to setTaskData.
    */
   private String            taskData;
   /**
    * No key or value types are enforced, so every caller must agree on what the map holds.
    */
   private Map               taskArguments;
   private Map               taskStateInfo;


   /**
    * Leaves all three fields null.
    */
   BISTaskData(BISObject  parent)
   {
      super(parent);
   }

   BISTaskData(BISObject  parent,
         Map        taskArguments)
   {
      super(parent);

      this.taskArguments = taskArguments;
   }

   /**
    * Differs from the next constructor only in the third parameter's type, so a literal null as
    * the third argument does not compile without a cast.
    */
   BISTaskData(BISObject  parent,
         Map        taskArguments,
         Map        taskStateInfo)
   {
      super(parent);

      this.taskArguments = taskArguments;
      this.taskStateInfo = taskStateInfo;
   }

   BISTaskData(BISObject  parent,
         Map        taskArguments,
         String     taskData)
   {
      super(parent);

      this.taskArguments = taskArguments;
      this.taskData      = taskData;
   }

   String getTaskData()
   {
      return taskData;
   }

   Map getTaskArguments()
   {
      return taskArguments;
   }

   Map getTaskStateInfo()
   {
      return taskStateInfo;
   }

   /**
    * Setters replace the field with no check, so null is accepted and clears it.
    */
   void setTaskData(String taskData)
   {
      this.taskData = taskData;
   }

   void setTaskArguments(Map taskArguments)
   {
      this.taskArguments = taskArguments;
   }

   void setTaskStateInfo(Map taskStateInfo)
   {
      this.taskStateInfo = taskStateInfo;
   }
}
