/*
 * Maps variable names to expressions, held in an immutable Scala Map. extend never changes the
 * receiver: it first rewrites every existing right-hand side through a singleton of the new
 * binding, then adds that binding to a fresh instance. apply hands out full copies, so callers
 * never receive the stored expression objects.
 */
package com.dalbelix.compiler;

import datalog.ast.ASTNode;
import datalog.ast.Expr;
import datalog.ast.VarName;

import scala.Tuple2;
import scala.Tuple2$;
import scala.collection.JavaConversions;
import scala.collection.Map;
import scala.collection.Map$;

public class LegacySubstitution {
    
    private LegacySubstitution() {}
    
    private Map<String,Expr> map = Map$.MODULE$.<String,Expr>empty();

    public static LegacySubstitution empty() {
        return new LegacySubstitution();
    }

    public static LegacySubstitution singleton(String v, Expr e) {
        assert v != null;
        assert e != null;

        LegacySubstitution sub = new LegacySubstitution();

        // $plus returns a new map, so the result must be reassigned to the field.
        sub.map = sub.map.$plus(Tuple2$.MODULE$.apply(v, e));

        return sub;
    }

    protected LegacySubstitution substitute(LegacySubstitution sub) {
        assert sub != null;

        LegacySubstitution nsub = LegacySubstitution.empty();

        for (Tuple2<String,Expr> m : JavaConversions.asJavaCollection(map)) {
            // Each stored expression is fullCopy'd before substitute is called on it, so the
            // receiver's own expressions are never the ones passed to substitute.
            nsub.map = nsub.map.$plus(Tuple2$.MODULE$.apply(m._1, ((Expr)((Expr)m._2).fullCopy()).substitute(sub)));
        }

        return nsub;
    }

    public LegacySubstitution extend(String v, Expr e) {
        assert v != null;
        assert e != null;

        // Binding a variable that is already in the domain is refused with an
        // InternalCompilerException instead of overwriting it.
        if (!this.inDomain(v)) {

            // For {f(y)/x} extended with y to 3, the x entry is first rewritten through {3/y}, and
            // only afterwards is 3/y itself added.
            LegacySubstitution nsub =
                this.substitute(LegacySubstitution.singleton(v, e));

            nsub.map = nsub.map.$plus(Tuple2$.MODULE$.apply(v,e));

            return nsub;
        }
        throw new InternalCompilerException(new VarName(v),
        "Tried to extend a substitution with a mapping from ''"+v+"'' to "+e.pp()+", there already exists a mapping for ''"+v+"''");
    }

    /**
     * Checks whether a varname is in the domain of the substitution.
     */
    public boolean inDomain(String v) {
        assert v != null;
        return map.contains(v);
    }

    /**
     * Applies the substitution to a variable. If the variable is in the domain
     * of the substitution a copy of the expr that should replace the variable
     * is returned. Otherwise an error is thrown.
     */
    public Expr apply(String v) {
        assert v != null;

        if (map.contains(v)) {
            return (Expr)((ASTNode)map.apply(v)).fullCopy();
        }

        throw new InternalCompilerException(new VarName(v),
        "Tried to apply a substitution to a variable ''"+v+"'', but it is not in the domain of the substitution.");
    }

    /**
     * Prints each pair as expr/var followed by a comma, in the Scala map's iteration order, for
     * example {3/y,}.
     */
    public String pp() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for(Tuple2<String,Expr> m : JavaConversions.asJavaCollection(map)) {
            sb.append(((ASTNode)m._2).pp());
            sb.append("/");
            sb.append((String)m._1);
            sb.append(",");
        }
        sb.append("}");
        return sb.toString();
    }
}
