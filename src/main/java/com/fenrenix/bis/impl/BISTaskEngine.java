/*
 * Declares performTask, which turns a BISTask into a BISTaskResult, and close; both may throw
 * BISException.
 */
package com.fenrenix.bis.impl;

import com.fenrenix.bis.BISException;

public interface BISTaskEngine
{
   void close()
   throws BISException;

   BISTaskResult performTask(BISTask task)
   throws BISException;
}
