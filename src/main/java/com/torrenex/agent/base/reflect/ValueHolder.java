/*
 * Package-private holder that exposes one mutable public value field.
 */
package com.torrenex.agent.base.reflect;

class ValueHolder
{
  public Object value;
  
  public void reset()
  {	  
  }
}
