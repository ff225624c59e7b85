/*
 * Holds one script parameter's string value and its direction, where registering input and output
 * on the same parameter in either order combines them into in-out.
 */
package com.fenrenix.bis.impl;

import com.fenrenix.bis.BISException;

public class BISScriptParameter extends BISObject {
  static final int        NO_PARAMETER     = 0;
  static final int        INPUT_PARAMETER  = 1;
  static final int        OUTPUT_PARAMETER = 2;
  static final int        INOUT_PARAMETER  = 3;

  private int             direction        = NO_PARAMETER;
  /**
   * Starts empty, so a parameter never set still has a non-null value.
   */
  private java.lang.String value            = "";

  BISScriptParameter(BISManagedConnectionImpl owner) throws BISException {
    super(owner);
  }

  int getDirection() {
    return direction;
  }

  java.lang.String getValue() {
    return value;
  }

  /**
   * From none the new direction is taken; input plus output, in either order, gives in-out; an
   * in-out parameter matches no case and stays in-out.
   */
  void setDirection(int newDirection) {
    switch (direction) {
      case NO_PARAMETER:
        direction = newDirection;
        break;
      case INPUT_PARAMETER:
        if (newDirection == BISScriptParameter.OUTPUT_PARAMETER)
          direction = BISScriptParameter.INOUT_PARAMETER;
        else
          direction = newDirection;
        break;
      case OUTPUT_PARAMETER:
        if (newDirection == BISScriptParameter.INPUT_PARAMETER)
          direction = BISScriptParameter.INOUT_PARAMETER;
        else
          direction = newDirection;
        break;
    }
  }

  void setValue(java.lang.String value) {
    this.value = value;
  }
}
