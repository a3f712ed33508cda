/*
 * Static helpers for reading and creating bytecode objects, and for turning predicate-info lists
 * into maps keyed by qualified name. Reading delegates to ReadByteCodeObject.readByteCodeFile.
 * Creation goes through the ByteCodeObject constructor, which also writes the file. Both map
 * builders share generatePredInfoMapFromInfoList, whether the list comes from a compilation unit
 * via PredicateInfoSummary or from a stored summary.
 */
package com.dalbelix.compiler;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.standalone.LibraryToCompile;
import com.dalbelix.datastructure.Option;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ByteCodeUtils {
	public static Option<ReadByteCodeObject> bytecodeObjectFromFileName(String fileName) 
			                                                      throws IOException {
		assert fileName != null;
		return bytecodeObjectFromFile(new File(fileName));
	}

	public static Option<ReadByteCodeObject> bytecodeObjectFromFile(File file) 
			                                                 throws IOException {
		assert file != null;
		return ReadByteCodeObject.readByteCodeFile(file);
	}

	public static ByteCodeObject bytecodeObjectFromCompUnit(ProtoBuf.CompilationUnit cu,
                                                            String hash,
                                                            Collection<LibraryToCompile> libraries,
                                                            int level,
                                                            PredicateInfoTable table,
                                                            File fileToWrite) throws IOException {
		// The argument order differs from the constructor's: table and file are swapped here.
		return new ByteCodeObject(cu, hash, libraries, level, fileToWrite, table);
	}


   public static Map<String, CommonProto.PredicateInfo> generatePredInfoMapFromCompUnit(ProtoBuf.CompilationUnit cu,
                                                                                PredicateInfoTable table,
                                                                                int level) {
         // PredicateInfoSummary derives the info list from the unit, the table and the level; the
         // list is then keyed the same way as one read from a summary.
         List<CommonProto.PredicateInfo> predInfoList = new PredicateInfoSummary(cu, table, level).getPredicateInfoResults();
         return generatePredInfoMapFromInfoList(predInfoList);
   }

   public static Map<String, CommonProto.PredicateInfo> generatePredInfoMapFromSummary(
	        ProtoBuf.CompilationUnitSummary summary) {
      assert summary != null;
      return generatePredInfoMapFromInfoList(summary.getInfoList());
   }
   
   public static Map<String, CommonProto.PredicateInfo> generatePredInfoMapFromInfoList(
            List<CommonProto.PredicateInfo> predInfoList) {
      // LinkedHashMap keeps the list's order; a repeated qualified name replaces the earlier value
      // but keeps its first position, and an empty list gives an empty map.
      Map<String, CommonProto.PredicateInfo> predInfoMap = new LinkedHashMap<String, CommonProto.PredicateInfo>();
      for(CommonProto.PredicateInfo info : predInfoList) {
         predInfoMap.put(info.getQualifiedName(), info);
      }
      return predInfoMap;
   }

}
