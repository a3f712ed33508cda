/*
 * Prints the source lines covered by a Region, each indented by four spaces, followed by a line of
 * carets under the marked columns. End positions earlier than the start are raised to the start,
 * and lines past the end of the text are clamped to the last line.
 */
package com.dalbelix.compiler;

import com.dalbelix.common.Region;

import java.io.IOException;
import java.io.Writer;

public class ProblemReportingUtils {
  public static void printCodeFragment(String sourceCode, Region r, 
    Writer w) throws IOException {
    String EOL = System.getProperty("line.separator");
    int startL = r.getStartLine();
    int startC = r.getStartColumn();
    int endL = r.getEndLine();
    int endC = r.getEndColumn();
    if (endL < startL) {
      endL = startL;
    }
    if (endC < startC) {
      endC = startC;
    }
    if (startL > 0) {
      String[] lines = sourceCode.split("\n");
      if (startL > lines.length) {
        // if the region extends beyond the end of the block
        startL = lines.length;
      }
      if (endL > lines.length) {
        // if the region extends beyond the end of the block
        endL = lines.length;
      }
  
      // Holds the length of the last line strictly between the start and end lines, which can
      // widen the carets past endC on multi-line regions.
      int columnsInRegion = 0;
      for (int i = startL; i <= endL; i++) {
        String line = lines[i - 1];
  
        if ((i != startL) && (i != endL)) {
          columnsInRegion = line.length();
        }
        w.write("    ");
        w.write(line);
        w.write(EOL);
      }
    
      if (columnsInRegion > endC) {
        endC = columnsInRegion;
      }
  
      // A start column of 0 suppresses the caret line. For example, startC=3 and endC=5 give four
      // spaces, two padding spaces and "^^^".
      if (startC != 0) {
        w.write("    ");
        for (int i = 1; i < startC; i++) {
          w.write(" ");
        }
        for (int i = startC; i <= endC; i++) {
          w.write("^");
        }
      }

      w.write(EOL);
    }
  }
}
