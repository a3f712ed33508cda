/*
 * Holds the outcome of one compilation: an optional parsed program, its error and warning lists,
 * and an optional file name. The constructor derives the protobuf compilation unit once, from the
 * program, and only when a program is present and reports no errors of its own. It freezes the
 * tree before asking for the proto. Callers build instances through the two newInstance factories.
 * success() looks only at program presence and the error list, so it can be true even when no
 * proto was produced.
 */
package com.dalbelix.compiler;

import com.dalbelix.datastructure.Option;

import datalog.ast.Program;

import java.util.Collections;
import java.util.List;

public class ProtoBufResult extends Result {
    private final Option<Program> _optAst;
    private final Option<ProtoBuf.CompilationUnit> _optProto;
    private final List<Problem> _errors;
    private final List<Problem> _warnings;
    private final Option<String> _optFileName;

    ProtoBufResult(final Option<Program> optAst, final List<Problem> errors,
                   final List<Problem> warnings,
                   final Option<String> optFileName) {
        assert optAst != null;
        assert errors != null;
        assert warnings != null;
        assert optFileName != null;

        _optAst = optAst;
        if (optAst.isSome()) {
            final Program p = optAst.unwrap();
            // The proto is gated on the program's own hasErrors(), not on the errors list passed
            // in, so a program with errors leaves the proto none even when that list is empty.
            if (!p.hasErrors()) {
                p.freezeTreeForRewrite();
                _optProto = p.proto();
            } else {
                _optProto = Option.none();
            }
        } else {
            _optProto = Option.none();
        }
        // Both lists are stored as unmodifiable views, so callers of the getters cannot change
        // them, but later changes to the lists passed in still show through.
        _warnings = Collections.unmodifiableList(warnings);
        _errors = Collections.unmodifiableList(errors);
        _optFileName = optFileName;
    }

    public static ProtoBufResult newInstance(
            final Option<Program> optAst, final List<Problem> errors,
            final List<Problem> warnings,
            final Option<String> optFileName) {
        return new ProtoBufResult(optAst, errors, warnings, optFileName);
    }

    /**
     * Convenience overload for a program that is known to exist; it wraps the program in some and
     * goes through the same constructor.
     */
    public static ProtoBufResult newInstance(
            final Program ast, final List<Problem> errors,
            final List<Problem> warnings,
            final Option<String> optFileName) {
        return new ProtoBufResult(Option.some(ast), errors, warnings,
                                  optFileName);
    }

    @Override
    public String toString() {
        // Parts are appended with no separators or newlines between them, e.g. an error followed
        // directly by "WARNING: …" on the same line.
        final StringBuffer sb = new StringBuffer();
        if (_optProto.isSome()) {
            sb.append(_optProto.unwrap());
        }
        for (final Problem p : _errors) {
            sb.append("ERROR: " + p);
        }
        for (final Problem w : _warnings) {
            sb.append("WARNING: " + w);
        }
        if (_optFileName.isSome()) {
            sb.append("File: " + _optFileName.unwrap());
        }
        return sb.toString();
    }

    @Override
    public boolean success() {
        // Warnings never affect success, and neither does whether a proto could be derived.
        return _optAst.isSome() && _errors.isEmpty();
    }

    @Override
    public List<Problem> getErrors() {
        return _errors;
    }

    @Override
    public List<Problem> getWarnings() {
        return _warnings;
    }

    /**
     * May return a none if there were some errors found.
     */
    public Option<ProtoBuf.CompilationUnit> getProtoBuf() {
        // None when no program was given or the program reported errors; an empty errors list
        // alone does not guarantee some.
        return _optProto;
    }

    public Option<String> getFileName() {
        return _optFileName;
    }

}
