/*
 * The five states of cache entries, as an EMF Enumerator whose constants each carry an int value,
 * a name and a literal; name and literal are the same text here. Static lookups map a literal, a
 * name or an int back to a constant, and return null for anything unknown.
 */
package com.drarara.xdi.designer.index.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

public enum StateType implements Enumerator
{
  SYNCHRO(0, "SYNCHRO", "SYNCHRO"),
  EXISTS(1, "EXISTS", "EXISTS"),
  UNDEFINED(2, "UNDEFINED", "UNDEFINED"),
  INEXISTENT(3, "INEXISTENT", "INEXISTENT"),
  DUPLICATE(4, "DUPLICATE", "DUPLICATE");

  public static final int SYNCHRO_VALUE = 0;

  public static final int EXISTS_VALUE = 1;

  public static final int UNDEFINED_VALUE = 2;

  public static final int INEXISTENT_VALUE = 3;

  public static final int DUPLICATE_VALUE = 4;

  /**
   * Search order for both string lookups, matching ordinal order. VALUES exposes it as a read-only
   * list view.
   */
  private static final StateType[] VALUES_ARRAY =
    new StateType[]
    {
      SYNCHRO,
      EXISTS,
      UNDEFINED,
      INEXISTENT,
      DUPLICATE,
    };

  public static final List<StateType> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

  /**
   * Linear search comparing toString(), which is the literal, exactly and case-sensitively. For
   * example, "EXISTS" gives EXISTS, while "exists" or null gives null.
   */
  public static StateType get(String literal)
  {
    for (int i = 0; i < VALUES_ARRAY.length; ++i)
    {
      StateType result = VALUES_ARRAY[i];
      if (result.toString().equals(literal))
      {
        return result;
      }
    }
    return null;
  }

  /**
   * Same search, but on getName(). Name equals literal for every constant, so this lookup and
   * get(String) always agree.
   */
  public static StateType getByName(String name)
  {
    for (int i = 0; i < VALUES_ARRAY.length; ++i)
    {
      StateType result = VALUES_ARRAY[i];
      if (result.getName().equals(name))
      {
        return result;
      }
    }
    return null;
  }

  /**
   * Switches on the *_VALUE constants. For example, 3 gives INEXISTENT, and any value outside 0 to
   * 4 falls through to null.
   */
  public static StateType get(int value)
  {
    switch (value)
    {
      case SYNCHRO_VALUE: return SYNCHRO;
      case EXISTS_VALUE: return EXISTS;
      case UNDEFINED_VALUE: return UNDEFINED;
      case INEXISTENT_VALUE: return INEXISTENT;
      case DUPLICATE_VALUE: return DUPLICATE;
    }
    return null;
  }

  private final int value;

  private final String name;

  private final String literal;

  private StateType(int value, String name, String literal)
  {
    this.value = value;
    this.name = name;
    this.literal = literal;
  }

  public int getValue()
  {
    return value;
  }

  public String getName()
  {
    return name;
  }

  public String getLiteral()
  {
    return literal;
  }

  /**
   * Returns the literal, which get(String) relies on for its matching.
   */
  @Override
  public String toString()
  {
    return literal;
  }

}
