/*
 * Records where a diagnostic arises, as a block name and a single-point Region, and turns
 * ErrorMessages ids into Problem objects anchored at that point. The Region's start line and
 * column become the problem's position, and the problem gets no end position.
 */
package com.dalbelix.compiler;

import com.dalbelix.common.Region;
import com.dalbelix.compiler.util.FileUtils;
import com.dalbelix.datastructure.Option;

import java.io.File;

public class ProblemContext {
  private final Region _region;
  private final String _blockName;

  public static ProblemContext newSepCompInstance(File file, int line, int column) {
    assert(file != null);
    assert(line >= 1);
    assert(column >= 1);

    // Only the file's name, not its directory, is normalized and used both as the block name and
    // as the region's file name.
    String fname = FileUtils.normalizePath(file.getName());
    return newSepCompInstance(fname, line, column);
  }

  public static ProblemContext newSepCompInstance(String fname, int line, int column) {
    return new ProblemContext(fname, new Region(line, column, fname));
  }

  private ProblemContext(String blockName, Region reg) {
    assert(blockName != null);
    assert(reg != null);

    _region = reg;
    _blockName = blockName;
  }

  public Region getRegion() {
    return _region;
  }

  public String getBlockName() {
    return _blockName;
  }

  public Problem mkProblem(ErrorMessages errorId, Object... errorFormatArgs) {
    return mkProblem(errorId, errorId.severity(), errorFormatArgs);
  }

  /**
   * Overrides the id's default severity, which the shorter overload supplies. The optional file
   * name from the region is converted into this library's Option.
   */
  public Problem mkProblem(ErrorMessages errorId, 
                           Problem.Severity severity,
                           Object... errorFormatArgs) {
    return Problem.newInstance(
      getBlockName(),
      Option.fromOptional(_region.getFileName()),
      errorId,
      _region.getStartLine(),
      _region.getStartColumn(),
      severity,
      errorFormatArgs);
  }
}
