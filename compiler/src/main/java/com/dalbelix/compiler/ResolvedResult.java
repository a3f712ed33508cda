/*
 * A result wrapping a resolved program together with its warnings and optional file name. It
 * always reports success with an empty error list, so it carries no error state. Instances are
 * created only through newInstance, because the constructor is private.
 */
package com.dalbelix.compiler;

import com.dalbelix.datastructure.Option;

import datalog.ast.Program;

import java.util.Collections;
import java.util.List;

public class ResolvedResult extends Result {
    private final Program _program;
    private final List<Problem> _warnings;
    private final Option<String> _optFileName;


    private ResolvedResult(Program program,
                           List<Problem> warnings,
                           Option<String> optFileName) {
        // Program, warnings and file name must be non-null; these checks run only with assertions
        // enabled.
        assert program != null;
        assert warnings != null;
        assert optFileName != null;

        _program = program;
        // Stored as an unmodifiable view, so callers cannot change the list, but changes to the
        // list passed in still show through.
        _warnings = Collections.unmodifiableList(warnings);
        _optFileName = optFileName;
    }


    public static ResolvedResult newInstance(Program program,
                                             List<Problem> warnings,
                                             Option<String> optFileName) {
        return new ResolvedResult(program, warnings, optFileName);
    }

    @Override
    public boolean success() {
        return true;
    }

    @Override
    public List<Problem> getErrors() {
        // Returns the shared immutable empty list, so callers must not add to it.
        return Collections.emptyList();
    }

    @Override
    public List<Problem> getWarnings() {
        return _warnings;
    }

    public Program getProgram() {
        return _program;
    }

    public Option<String> getFileName() {
        return _optFileName;
    }
}
