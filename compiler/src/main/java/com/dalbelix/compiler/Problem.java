/*
 * Builds compiler diagnostics that carry a block name, an optional file name, a start position, an
 * optional end position, a severity and a message. The message is supplied directly or formatted
 * from an ErrorMessages id and its arguments. Ordering, equality and hashing use only the block
 * name, line and message, so two problems that differ only in column, end position, severity or id
 * count as equal.
 */
package com.dalbelix.compiler;

import com.dalbelix.datastructure.Option;

import java.util.Arrays;
import java.util.List;

public class Problem implements Comparable<Problem> {

    /**
     * Severities rank ERROR above WARNING above NONE above NOERROR. Each constant supplies its
     * display text, a pairwise merge and a comparison.
     */
    public enum Severity {
        ERROR {
            public String description() { return "Error"; }
            public Severity combine(Problem.Severity sev) {
                return sev.equals(ERROR) ? ERROR : null;
            }
            public int compare(Problem.Severity sev) {
                if (sev.equals(Problem.Severity.ERROR)) return 0;
                else return 1;
            }
        },
        WARNING {
            public String description() { return "Warning"; }
            public Severity combine(Problem.Severity sev) {
                return sev.equals(WARNING) || sev.equals(NOERROR) 
                    ? WARNING : null;
            }
            public int compare(Problem.Severity sev) {
                if (sev.equals(Problem.Severity.ERROR)) return -1;
                else if (sev.equals(Problem.Severity.WARNING)) return 0;
                else return 1;
            }
        },
        NONE {
            public String description() { return "Notification"; }
            public Severity combine(Problem.Severity sev) {
                return sev.equals(NONE) || sev.equals(NOERROR)
                    ? NONE : null;
            }
            public int compare(Problem.Severity sev) {
                if (sev.equals(Problem.Severity.ERROR)
                    || sev.equals(Problem.Severity.WARNING)) return -1;
                else if (sev.equals(Problem.Severity.NONE)) return 0;
                else return 1;
            }
        },
        /**
         * NOERROR merges as an identity with every severity except ERROR. For example,
         * NOERROR.combine(WARNING) gives WARNING, but NOERROR.combine(ERROR) gives null.
         */
        NOERROR {
            public String description() { return "No Error"; }
            public Severity combine(Problem.Severity sev) {
                return sev.equals(ERROR) ? null : sev;
            }
            public int compare(Problem.Severity sev) {
                if (sev.equals(Problem.Severity.NOERROR)) return 0;
                else return -1;
            }
        };

        public abstract String description();
        /**
         * Returns the merged severity, or null when the pair cannot merge. For example,
         * WARNING.combine(NOERROR) is WARNING, but WARNING.combine(NONE) is null; the results are
         * the same whichever operand is the receiver.
         */
        public abstract Severity combine(Severity sev);
        /**
         * Returns 1 if this severity ranks above the argument, 0 if they are equal and -1 if it
         * ranks below. For example, NONE.compare(WARNING) is -1.
         */
        public abstract int compare(Problem.Severity sev);
    }

    private final ErrorMessages    _errorId;
    private final Object[]         _errorFormatArgs;
    private final int              _line;
    private final int              _column;
    private final Option<Integer>  _optEndLine;
    private final Option<Integer>  _optEndColumn;
    private final String           _blockName;
    private final Option<String>   _optFileName;
    private final String           _message;
    private final Severity 	_severity;

    /**
     * The assertions require non-negative positions, and require that the end line and end column
     * are either both present or both absent. The format arguments are always kept, even when an
     * explicit message makes them unused for the text.
     */
    private Problem(
        String                                  blockName,
        Option<String>                          optFileName,
        ErrorMessages                           errorId,
        Option<String>                          optMessage,
        int                                     line,
        int                                     column,
        Option<Integer>                         optEndLine,
        Option<Integer>                         optEndColumn,
        Severity			            severity,
        Object...                               errorFormatArgs) {
        assert blockName != null;
        assert optFileName != null;
        assert errorId != null;
        assert optMessage != null;
        assert line >= 0;
        assert column >= 0;
        assert optEndLine != null;
        assert !optEndLine.isSome() || optEndLine.unwrap() >= 0;
        assert optEndColumn != null;
        assert !optEndColumn.isSome() || optEndColumn.unwrap() >= 0;
        assert optEndLine.isSome() == optEndColumn.isSome();
        assert severity != null;
        assert errorFormatArgs != null;

        _blockName = blockName;
        _optFileName = optFileName;
        _errorId = errorId;
        _line = line;
        _column = column;
        _optEndLine = optEndLine;
        _optEndColumn = optEndColumn;
        // An explicit message takes precedence; otherwise the text comes from formatting the id
        // with the given arguments.
        if (optMessage.isSome()) {
            _message = optMessage.unwrap();
        } else {
            _message = errorId.format(errorFormatArgs);
        }
        _severity = severity;
        _errorFormatArgs = errorFormatArgs;
    }

    /**
     * Used for a diagnostic with a known span; the end line and column are always wrapped as
     * present.
     */
    public static Problem newInstance(
        String                              blockName,
        Option<String>                      optFileName,
        ErrorMessages                       errorId,
        int                                 line,
        int                                 column,
        int                                 endLine,
        int                                 endColumn,
        Severity		                            severity,
        Object...                           errorFormatArgs) {
        return new Problem(blockName, optFileName, errorId,
                           Option.<String>none(),
                           line, column, Option.some(endLine),
                           Option.some(endColumn), severity, errorFormatArgs);
    }

    /**
     * Used for a diagnostic whose text is already built, so the id only labels it.
     */
    public static Problem newInstance(
        String                                 blockName,
        Option<String>                         optFileName,
        ErrorMessages                          errorId,
        String                                 message,
        int                                    line,
        int                                    column,
        Option<Integer>                        optEndLine,
        Option<Integer>                        optEndColumn,
        Severity		                           severity) {
        // No varargs are passed here, so the stored format arguments become an empty array, which
        // satisfies the non-null assertion.
        return new Problem(blockName, optFileName, errorId,
                           Option.some(message),
                           line, column, optEndLine, optEndColumn,
                           severity);
    }

    public static Problem newInstance(
        String                                  blockName,
        Option<String> 			        optFileName,
        ErrorMessages                           errorId,
        int                                     line,
        int                                     column,
        Severity			        severity,
        Object...                               errorFormatArgs) {
        return new Problem(blockName, optFileName, errorId, Option.<String>none(),
                           line, column, Option.<Integer>none(),
                           Option.<Integer>none(), severity, errorFormatArgs);
    }

    /**
     * Sorts by block name, then by line, then by message text. This matches equals and hashCode,
     * so sorted sets treat problems the same way hash sets do.
     */
    @Override
    public int compareTo(Problem other) {
        int result = _blockName.compareTo(other._blockName);
        if (result != 0) {
            return result;
        } else if (_line != other._line) {
            // Both lines are asserted non-negative, so this subtraction cannot overflow.
            return _line - other._line;
        } else {
            return _message.compareTo(other._message);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof Problem) {
            Problem that = (Problem)o;
            return _blockName.equals(that._blockName)
                   && _line == that._line
                   && _message.equals(that._message);
        } else {
            return false;
        }
    }

    /**
     * Mixes the same three fields that equals compares, keeping hashes consistent with equality.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + _line;
        result = 31 * result + _blockName.hashCode();
        result = 31 * result + _message.hashCode();
        return result;
    }

    public int line() { return _line; }
    public int column() { return _column; }
    public Option<Integer> endLine() { return _optEndLine; }
    public Option<Integer> endColumn() { return _optEndColumn; }
    public String getBlockName() { return _blockName; }
    public Option<String> getFileName() { return _optFileName; }
    public String message() { return _message; }
    public Severity severity() { return _severity; }
    public ErrorMessages errorId() { return _errorId; }
    /**
     * Falls back to "UNKNOWN" when there is no id, and otherwise uses the id's toString.
     */
    public String errorCode() {
        ErrorMessages id = errorId();
        if (id == null) {
            return "UNKNOWN";
        } else {
            return id.toString();
        }
    }
    /**
     * Returns a fixed-size list view over the stored array rather than a separate list.
     */
    public List<Object> errorFormatArgs() {
      return Arrays.asList(_errorFormatArgs);
    }

    /**
     * Produces, for example, "Foo:line:3,col:5:" followed by a newline and "  msg (code: X)". The
     * column is shown only alongside the line.
     */
    public String toString() {
        String location = "";
        if ((_line != -1) && (_column != -1)) {
          location = "line:" + _line + ",col:" + _column + ":";
        } else if (_line != -1) {
          location = "line:" + _line + ":";
        }

        return ((_blockName == null) ? "" : (_blockName + ":")) + location + "\n"
                + "  " + _message + " (code: " + errorCode() + ")";
    }
}
