package com.dalbelix.compiler;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.datastructure.Option;

import datalog.ast.Constant;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/**
 * Collection of static methods to translate protocol buffer
 * objects into their memory representations, and vice versa.
 */
public class ProtoBufConversion
{
  /**
   * Not instantiable; only the static conversions are used.
   */
  private ProtoBufConversion() {}

  /**
   * Converts a list of problems into a proto buffer object.
   *
   * @param errors
   *          the list of errors, must not be <code>null</code>
   * @param warnings
   *          the list of warnings, must not be <code>null</code>
   * @return the proto buffer object
   */
  public static CommonProto.CompilationProblems convertProblems(List<Problem> errors,
                                                                List<Problem> warnings)
  {
    assert errors != null;
    assert warnings != null;

    // All errors are added before any warnings, and each list keeps its order. Empty lists yield a
    // message with no entries.
    CommonProto.CompilationProblems.Builder problems = CommonProto.CompilationProblems.newBuilder();

    for (Problem problem : errors) {
      problems.addError(convert(problem));
    }

    for (Problem problem : warnings) {
      problems.addWarning(convert(problem));
    }

    return problems.build();
  }

  /**
   * Converts a single problem into its protocol buffer representation.
   *
   * @param p
   *          the problem to be converted, must not be <code>null</code>
   * @return the corresponding proto buffer object
   */
  public static CommonProto.Problem convert(com.dalbelix.compiler.Problem p)
  {
    assert p != null;

    CommonProto.Position.Builder pos = CommonProto.Position.newBuilder();
    pos.setStartLine(p.line());
    pos.setStartColumn(p.column());
    // Optional fields are copied only when present, so the reverse conversion's has-checks report
    // them as absent rather than as 0 or an empty name.
    if (p.endLine().isSome()) {
      pos.setEndLine(p.endLine().unwrap());
    }
    if (p.endColumn().isSome()) {
      pos.setEndColumn(p.endColumn().unwrap());
    }
    if (p.getFileName().isSome()) {
      pos.setFileName(p.getFileName().unwrap());
    }
    // The block name is always set. Protobuf builders reject null strings, so getBlockName() must
    // not be null here.
    pos.setBlockName(p.getBlockName());

    CommonProto.Problem.Builder result = CommonProto.Problem.newBuilder();
    result.setCode(p.errorCode());
    result.setMsg(p.message());
    result.setPosition(pos);
    result.setSeverityCode(convert(p.severity()));

    return result.build();
  }

  /**
   * Converts a proto buffer representation of a problem into a problem object.
   *
   * @param p
   *          the object to be converted, must not be <code>null</code>
   * @return the corresponding problem object
   */
  public static Problem convert(com.dalbelix.common.protocol.CommonProto.Problem p)
  {
    assert p != null;

    // If the message carries no position, protobuf returns the default instance, so the start line
    // and column read as 0 and no optional fields are present.
    com.dalbelix.common.protocol.CommonProto.Position pos =
      p.getPosition();

    // try to extract source file
    Option<String> optFileName = Option.none();
    if (pos.hasFileName()) {
      optFileName = Option.some(pos.getFileName());
    }

    int startCol;
    int startLine;
    Option<Integer> optEndLine;
    Option<Integer> optEndColumn;

    {
      long startColL = pos.getStartColumn();
      // Checked before the narrowing cast, because (int) on a long above Integer.MAX_VALUE wraps
      // silently; 2147483648L would become -2147483648. Negative values are rejected too, so a
      // returned start column is always in 0..Integer.MAX_VALUE.
      if (startColL < 0 || startColL > Integer.MAX_VALUE) {
        throw new InternalCompilerException("Invalid column number, "
                                            + startColL);
      }
      startCol = (int) startColL;
    }

    {
      long startLineL = pos.getStartLine();
      if (startLineL < 0 || startLineL > Integer.MAX_VALUE) {
        throw new InternalCompilerException("Invalid line number, "
            + startLineL);
      }
      startLine = (int) startLineL;
    }

    {
      // The has-check keeps an absent end line as none. Reading it unconditionally would give the
      // protobuf default of 0, which is indistinguishable from a real line 0.
      if (pos.hasEndLine()) {
        long l = pos.getEndLine();
        // Uses the same range rule as the start line, so a present end line is always a
        // non-negative int.
        if (l < 0 || l > Integer.MAX_VALUE) {
          throw new InternalCompilerException("Invalid line number, " + l);
        }
        optEndLine = Option.some((int) l);
      } else {
        optEndLine = Option.none();
      }
    }

    {
      // An absent end column stays none rather than becoming 0, for the same reason as the end
      // line.
      if (pos.hasEndColumn()) {
        long c = pos.getEndColumn();
        if (c < 0 || c > Integer.MAX_VALUE) {
          throw new InternalCompilerException("Invalid column number, " + c);
        }
        optEndColumn = Option.some((int) c);
      } else {
        optEndColumn = Option.none();
      }
    }

    return com.dalbelix.compiler.Problem.newInstance(
      pos.getBlockName(),
      optFileName,
      ErrorMessages.valueOf(p.getCode()),
      p.getMsg(),
      startLine,
      startCol,
      optEndLine,
      optEndColumn,
      convert(p.getSeverityCode()));
  }

  /**
   * Converts the severity code passed into its protocol buffer equivalent.
   *
   * @param sev
   *          the severity code to be converted, must not be <code>null</code>
   */
  public static CommonProto.Severity convert(Problem.Severity sev)
  {
    assert sev != null;

    switch (sev) {
      case ERROR:
        return CommonProto.Severity.SEV_ERROR;
      case WARNING:
        return CommonProto.Severity.SEV_WARNING;
      case NONE:
        return CommonProto.Severity.SEV_NONE;
      // Only reachable if Problem.Severity gains a constant that is not mapped here; each new
      // constant needs a case in both severity conversions.
      default:
        throw new InternalCompilerException("Unexpected severity!");
    }
  }

  /**
   * Converts the severity code passed into its equivalent memory
   * representation.
   *
   * @param sev
   *          the severity code, must not be <code>null</code>
   */
  public static Problem.Severity convert(CommonProto.Severity sev)
  {
    assert sev != null;

    switch (sev) {
      case SEV_ERROR:
        return Problem.Severity.ERROR;
      case SEV_WARNING:
        return Problem.Severity.WARNING;
      case SEV_NONE:
        return Problem.Severity.NONE;
      default:
        throw new InternalCompilerException("Unexpected protocol buffer severity!");
    }
  }

  /**
   * Converts a throwable into its protocol buffer representation of an unknown
   * exception.
   *
   * @param exc
   *          the exception to be converted, must not be <code>null</code>
   */
  public static ProtoBuf.ExceptionContainer convertThrowable(Throwable exc)
  {
    assert exc != null;

    StringWriter writer = new StringWriter();
    // The version prefix goes before the trace, so the single message string identifies the
    // compiler build, followed by the full stack trace including causes.
    writer.write("BloxCompiler (version " + Main.getVersion() + "): ");
    exc.printStackTrace(new PrintWriter(writer));

    return
        ProtoBuf.ExceptionContainer.newBuilder()
          .setKind(ProtoBuf.ExceptionContainer.Kind.UNSPECIFIC)
          .setUnspecific(ProtoBuf.UnspecificException.newBuilder()
                         .setMsg(writer.toString())
                         .build())
          .build();
  }

  /**
   * Converts the proto buffer derivation type passed into its equivalent
   * in-memory representation.
   *
   * @param buf
   *          the protocol buffer representation, must not be <code>null</code>
   * @return corresponding in-memory representation of the derivation type
   */
  public static DerivationType convert(
      com.dalbelix.common.protocol.CommonProto.DerivationType buf)
  {
    assert buf != null;

    switch (buf) {
      case NOT_DERIVED:
        return DerivationType.NOT_DERIVED;
      case EXTENSIONAL:
        return DerivationType.EXTENSIONAL;
      case DERIVED:
        return DerivationType.DERIVED;
      case DERIVED_AND_STORED:
        return DerivationType.DERIVED_AND_STORED;
      case INTEGRITY_CONSTRAINT:
        return DerivationType.INTEGRITY_CONSTRAINT;
      // An unrecognised proto value falls back to DERIVED instead of throwing, unlike the
      // severity, lifetime and sort conversions.
      default:
        return DerivationType.DERIVED;
    }
  }

  /**
   * Converts an internal derivation type representation into its proto buffer
   * equivalent.
   *
   * @param dt
   *          the internal derivation type
   */
  public static CommonProto.DerivationType convert(DerivationType dt)
  {
    // A null derivation type is accepted and encoded as DERIVED, so this overload has no non-null
    // precondition.
    if (dt == null) {
      return CommonProto.DerivationType.DERIVED;
    }

    switch (dt) {
      case NOT_DERIVED:
        return CommonProto.DerivationType.NOT_DERIVED;
      case EXTENSIONAL:
        return CommonProto.DerivationType.EXTENSIONAL;
      case DERIVED:
        return CommonProto.DerivationType.DERIVED;
      case DERIVED_AND_STORED:
        return CommonProto.DerivationType.DERIVED_AND_STORED;
      case INTEGRITY_CONSTRAINT:
        return CommonProto.DerivationType.INTEGRITY_CONSTRAINT;
      default:
        return CommonProto.DerivationType.DERIVED;
    }
  }

  /**
   * Converts a proto buffer representation of a constant into its in-memory
   * representation.
   *
   * @param protoConst
   *          the constant representation, must not be <code>null</code>
   * @return in-memory representation of the constant
   */
  public static Constant convert(com.dalbelix.common.protocol.CommonProto.Constant protoConst)
  {
    // Decoding is delegated entirely to ProtoBufReader.readConstant.
    return ProtoBufReader.readConstant(protoConst);
  }

  /**
   * These are built once at class initialisation and shared. INT and FLOAT carry capacity 64,
   * while DECIMAL_TYPE has no capacity and DECIMAL128_TYPE has 128, so the two decimal constants
   * are different messages.
   */
  public final static CommonProto.Type BOOL_TYPE = protoPrimitiveType(CommonProto.PrimitiveType.Kind.BOOL);
  public final static CommonProto.Type DATETIME_TYPE = protoPrimitiveType(CommonProto.PrimitiveType.Kind.DATETIME);
  public final static CommonProto.Type STRING_TYPE = protoPrimitiveType(CommonProto.PrimitiveType.Kind.STRING);
  public final static CommonProto.Type INT_TYPE = protoPrimitiveType(CommonProto.PrimitiveType.Kind.INT, 64);
  public final static CommonProto.Type FLOAT_TYPE = protoPrimitiveType(CommonProto.PrimitiveType.Kind.FLOAT, 64);
  public final static CommonProto.Type DECIMAL_TYPE = protoPrimitiveType(CommonProto.PrimitiveType.Kind.DECIMAL);
  public final static CommonProto.Type DECIMAL128_TYPE = protoPrimitiveType(CommonProto.PrimitiveType.Kind.DECIMAL, 128);
  public final static CommonProto.Type INT128_TYPE = protoPrimitiveType(CommonProto.PrimitiveType.Kind.INT128, 128);

  /**
   * Leaves the primitive capacity unset, which is not the same message as an explicit capacity of
   * 0.
   */
  protected static CommonProto.Type protoPrimitiveType(CommonProto.PrimitiveType.Kind kind)
  {
    assert kind != null;
    return CommonProto.Type.newBuilder()
                             .setKind(CommonProto.Type.Kind.PRIMITIVE)
                             .setPrimitive(CommonProto.PrimitiveType.newBuilder()
                                                           .setKind(kind)
                                                           .build())
                             .build();
  }

  /**
   * The capacity must be non-negative; it is stored as given.
   */
  protected static CommonProto.Type protoPrimitiveType(CommonProto.PrimitiveType.Kind kind, int capacity)
  {
    assert kind != null;
    assert capacity >= 0;
    return CommonProto.Type.newBuilder()
              .setKind(CommonProto.Type.Kind.PRIMITIVE)
              .setPrimitive(CommonProto.PrimitiveType.newBuilder()
                                            .setKind(kind)
                                            .setCapacity(capacity)
                                            .build())
              .build();
  }

  public static Lifetime convert(com.dalbelix.common.protocol.CommonProto.Lifetime buf)
  {
    assert buf != null;

    switch (buf) {
      case TRANSACTION:
        return Lifetime.TRANSACTION;
      case SESSION:
        return Lifetime.SESSION;
      case DATABASE:
        return Lifetime.DATABASE;
      default:
        // A proto lifetime outside the three known values fails here with a RuntimeException.
        throw new RuntimeException("Unexpected Lifetime " + buf);
    }
  }

  public static CommonProto.Lifetime convert(Lifetime buf)
  {
    assert buf != null;

    switch (buf) {
      case TRANSACTION:
        return CommonProto.Lifetime.TRANSACTION;
      case SESSION:
        return CommonProto.Lifetime.SESSION;
      case DATABASE:
        return CommonProto.Lifetime.DATABASE;
      default:
        throw new InternalCompilerException("Unexpected Lifetime " + buf);
    }
  }

  public static LogicSort convert(CommonProto.LogicSort sort)
  {
    assert sort != null;
    switch (sort) {
      case ACTIVE:
        return LogicSort.ACTIVE;
      case INACTIVE:
        return LogicSort.INACTIVE;
      case EXECUTE:
        return LogicSort.EXECUTE;
      case INACTIVE_AFTER_FIXPOINT:
        return LogicSort.INACTIVE_AFTER_FIXPOINT;
      case EXECUTE_AFTER_FIXPOINT:
        return LogicSort.EXECUTE_AFTER_FIXPOINT;
      default:
        // Every LogicSort value must be mapped in both directions; an unmapped one ends up here.
        throw new InternalCompilerException("Unexpected sort");
    }
  }

  public static CommonProto.LogicSort convert(LogicSort sort)
  {
    assert sort != null;
    switch (sort) {
      case ACTIVE:
        return CommonProto.LogicSort.ACTIVE;
      case INACTIVE:
        return CommonProto.LogicSort.INACTIVE;
      case EXECUTE:
        return CommonProto.LogicSort.EXECUTE;
      case INACTIVE_AFTER_FIXPOINT:
        return CommonProto.LogicSort.INACTIVE_AFTER_FIXPOINT;
      case EXECUTE_AFTER_FIXPOINT:
        return CommonProto.LogicSort.EXECUTE_AFTER_FIXPOINT;
      default:
        throw new InternalCompilerException("Unexpected sort");

    }
  }
}
