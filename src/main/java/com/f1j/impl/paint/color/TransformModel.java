/*
 * Holds an ordered list of color transform commands, built by chained add calls that each return
 * this. transform applies the commands to a ColorModel in insertion order. setReadOnly marks the
 * model frozen, after which add must not be called. Equality is order-sensitive, while the hash is
 * not. Each Command pairs a TransformType with a value rounded to hundredths.
 */
package com.f1j.impl.paint.color;

import java.util.ArrayList;
import java.util.List;

public class TransformModel
{
  /**
   * A zero-length array lets toArray allocate a Command array of exactly the right size.
   */
  private static Command[] s_dummyCommandArray = new Command[0];

  private boolean m_isReadOnly = false;
  private final List<Command> m_commands = new ArrayList<Command>();

  @Override
  public boolean equals( Object other )
  {
    if (this.getClass() != other.getClass()) return false;
    final TransformModel o = (TransformModel)other;

    // List equality, so the same commands in a different order are unequal.
    return m_commands.equals( o.m_commands );
  }

  @Override
  public int hashCode()
  {
    // XOR ignores order, which stays consistent with equals. Two identical commands cancel to 0.
    int result = 0;

    for ( Command command : m_commands )
      result ^= command.hashCode();

    return result;
  }

  public final Iterable<Command> getCommands()
  {
    return m_commands;
  }

  public final Command[] getCommandsAsArray()
  {
    return m_commands.toArray( s_dummyCommandArray );
  }

  public final TransformModel add( TransformType type, double value )
  {
    // The read-only check is an assertion, active only when assertions are enabled.
    assert !this.isReadOnly();
    m_commands.add( new Command( type, value ) );
    return this;
  }

  public final TransformModel add( TransformType type )
  {
    assert !this.isReadOnly();
    assert !type.usesValue();
    m_commands.add( new Command( type ) );
    return this;
  }

  public final TransformModel add( TransformModel other )
  {
    assert !this.isReadOnly();

    // Appends the other model's commands in their order. Command has only final fields, so the two
    // models can share instances.
    for ( Command command : other.m_commands )
      m_commands.add( command );

    return this;
  }

  public final TransformModel setReadOnly()
  {
    m_isReadOnly = true;
    return this;
  }

  public void transform( ColorModel color )
  {
    // Each command reads the color left by the previous one, so order changes the result.
    for ( Command command : getCommands() )
      command.transform( color );
  }

  public final boolean isReadOnly()
  {
    return m_isReadOnly;
  }

  public final boolean hasCommands()
  {
    return !m_commands.isEmpty();
  }

  @Override
  public String toString()
  {
    return "TransformModel(" +
      "m_isReadOnly=" + m_isReadOnly +
      ", m_commands=" + m_commands.toString() +
      ")";
  }

  public static final class Command
  {
    private final TransformType m_type;
    private final double m_value;

    Command( TransformType type, double value )
    {
      m_type = type;
      // round to two decimals
      m_value = Math.round( value * 100.0 ) / 100.0;
    }

    Command( TransformType type )
    {
      assert !type.usesValue();
      m_type = type;
      m_value = 0.0;
    }

    @Override
    public boolean equals( Object other )
    {
      if (this.getClass() != other.getClass()) return false;
      final Command o = (Command)other;

      return m_type == o.m_type &&
             ( !m_type.usesValue() || Math.round( m_value * 100.0 ) == Math.round( o.m_value * 100.0 ) );
    }

    @Override
    public int hashCode()
    {
      // Adds the hundredths only for value-using types, matching equals.
      return m_type.hashCode() +
             ( ( m_type.usesValue() ) ? (int)Math.round( m_value * 100.0 ) : 0 );
    }

    public TransformType getType()
    {
      return m_type;
    }

    public double getValue()
    {
      return m_value;
    }

    public void transform( ColorModel color )
    {
      m_type.transform( color, m_value );
    }
  }
}
