/*
 * Replaces atoms over polymorphic predicates with atoms over a type-specific predicate once
 * inference yields a primitive type. The new name is the type's namespace joined to the atom name,
 * and the swap happens only if that predicate can be looked up at the atom's level. Otherwise a
 * no-instantiation problem is reported, unless the atom is one of the listed comparison built-ins.
 */
package com.dalbelix.compiler.generic;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.StandardLibrary;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Strings;

import datalog.ast.ASTNode;
import datalog.ast.SimpleAtom;

public enum PolymorphicAtomRewrite implements Rewrite {
  INSTANCE;

  @Override
  public ASTNode<?> apply(ASTNode<?> node) {
    if (node instanceof SimpleAtom) {
      SimpleAtom atom = (SimpleAtom) node;
      String atomName = atom.getName();
      if (atom.decl().isPolymorphic()) {
        InferenceResult result = atom.polymorphicType();
        if (result.isType()) {
          Predicate polymorphicType = result.asType();
          if (polymorphicType.isPrimitive()) {

            String prefix = "blox:lang:to";
            // Names under the fixed conversion prefix become a convert predicate: a suffix "Int"
            // turns into "int:convert" before the namespace is prepended.
            String atomName2 =
                atomName.startsWith(prefix)
                    ? Strings.firstToLowerCase(atomName.substring(prefix.length())) + ":convert"
                    : atomName;

            String newName = StandardLibrary.typeNamespace(polymorphicType.getName()) + ":" + atomName2;
            Option<Predicate> optPred = atom.lookupPredicate(newName, atom.getLevel());
            if(optPred.isSome()) {
              SimpleAtom a = new SimpleAtom(atom.getArgList(), atom.getKeys(),
                                            atom.isOneToOne(), newName);
              // The level is set recursively so the new atom's children share the original atom's
              // level.
              a.setLevelRecursive(atom.getLevel());
              return a;
            }
          }
        }

        // Ignore builtins in the error.
        if (!atomName.equals("eq_2") && !atomName.equals("lt_2") &&
            !atomName.equals("gt_2") && !atomName.equals("le_2") &&
            !atomName.equals("ge_2") && !atomName.equals("ne_2")) {
          atom.problem(ErrorMessages.NO_INSTANTIATION, atomName, result);
        }
      }
    }
    return node;
  }
}
