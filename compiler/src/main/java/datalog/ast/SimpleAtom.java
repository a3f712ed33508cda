/*
 * A syntax-tree node for an atom that applies a named predicate to an argument list. The argument
 * list is its only child; the key count, the one-to-one flag and the name are stored as token
 * fields. Besides copying, equivalence and hashing, it builds rewritten forms of itself:
 * projectionRule makes a rule that projects the atom, the rewrite*Insertion/Deletion/DeltaNonDelta
 * methods wrap it in SimpleDeltaAtom nodes or disjunctions, and insertPulseDelta swaps in an
 * implicit delta atom inside event clauses. Stage suffixes after '@' and one-character name
 * prefixes are read straight from the name string.
 */
package datalog.ast;

import beaver.Symbol;

import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.TypedVarDecl;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.StatsSet;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class SimpleAtom extends AbstractAtom implements Cloneable {
    public void flushCache() {
        super.flushCache();
    }

    public void flushCollectionCache() {
        super.flushCollectionCache();
    }

    protected String tokenString_Name;
    public int Namestart;
    public int Nameend;

    @Override
    public SimpleAtom clone() throws CloneNotSupportedException {
        // super.clone copies the evaluation flags of the source node, so they are reset here to
        // give the clone its own fresh state.
        SimpleAtom node = (SimpleAtom) super.clone();
        node.in$Circle(false);
        node.is$Final(0);
        return node;
    }

    @Override
    public SimpleAtom copy() {
        try {
            // This is a shallow copy: the children array is cloned, but both trees share the same
            // child nodes, and the copy is detached from any parent.
            SimpleAtom node = clone();
            node.parent = null;
            if (children != null) {
                node.children = (ASTNode[]) children.clone();
            }
            return node;
        }
        catch (CloneNotSupportedException e) {
            throw new Error("Error: clone not supported for " + getClass().getName());
        }
    }

    @Override
    public SimpleAtom fullCopy() {
        // This is a deep copy: each non-null child is copied recursively and installed with
        // setChild, so the new children belong to the new tree.
        SimpleAtom tree = copy();
        if (children != null) {
            for (int i = 0; i < children.length; ++i) {
                ASTNode child = (ASTNode) children[i];
                if (child != null) {
                    child = child.fullCopy();
                    tree.setChild(child, i);
                }
            }
        }
        return tree;
    }

    public Option<String> getBaseName() {
        // The result is always some, even when the base name is empty.
        return Option.some(baseName(getName()));
    }

    @Override
    public String dumpString() {
        return dumpStringCommon() + " [" + getName() + ", " + getKeys() + ", level=" + getLevel() + "]";
    }


    boolean canEquiv(Object that) {
        return that instanceof SimpleAtom;
    }


    public boolean equiv(Object that) {
        if (that instanceof SimpleAtom) {
            SimpleAtom s = (SimpleAtom)that;
            // A SimpleDeltaAtom also passes the instanceof test here. Its own override adds the
            // delta comparison on top of this one.
            return super.equiv(s) && getName().equals(s.getName());
        } else {
            return false;
        }
    }

  @Override
    public Option<String> getLocalName() {
        // Returns the part of the base name after "prefix:", where prefix is getLocalNamePrefix().
        // For example, with prefix "m" and base name "m:edge" the result is some("edge"). An empty
        // base name, or one without that prefix, gives none.
        String name = ASTNode.baseName(getName());
        if (name.length() > 0) {
            String prefix = getLocalNamePrefix() + ":";
            if (name.startsWith(prefix)) {
                return Option.some(name.substring(prefix.length()));
            }
        }
        return Option.none();
    }

  @Override
    public void renamePredicate(PredicateName newName) {
        // Always throws, whatever name is passed.
        throw new InternalCompilerException(this, "renamePredicate renaming is not supported on SimpleAtom");
    }

    /**
     * Builds a rule of the form head(projected vars) <- exists(other vars). copy-of-this.
     * Arguments that are projected keys or the projected value are declared universally on the
     * rule; every other variable argument is declared existentially on the body, which gives
     * cross-product semantics. Non-variable arguments get no declaration.
     */
    public Rule projectionRule() {
        Formula ruleHead = null;
        Stage runStage = getProgram().getRunStage();
        Rule encRule = enclosingRule();
        // The head is an INSERT delta when this atom is itself a delta, when it sits in a delta
        // rule being run in a stage other than its own, or when the run stage is INITIAL.
        // Otherwise the head is a plain atom.
        if (isDelta() || (encRule != null && enclosingRule().isDeltaRule() && runStage != getStage()) || runStage == Stage.INITIAL) {
            // Asserts that a delta atom inside a delta rule only appears in the run stage.
            assert !isDelta() ||
                encRule == null || 
                !encRule.isDeltaRule() || 
                runStage == getStage();
            ruleHead = new SimpleDeltaAtom(projectedVarNames(), projectedNumKeys(), false, getProjectedPredName(), Delta.INSERT);
        }  else {
            ruleHead = new SimpleAtom(projectedVarNames(), projectedNumKeys(), false, getProjectedPredName());
        }
        // The body wraps a deep copy, so the new rule shares no nodes with this atom.
        Exists ruleBody = new Exists(fullCopy());
        Rule projectionRule = new Rule(ruleHead, ruleBody);
        projectionRule._freshNameCounter = freshNameCounter();
        // Linked maps keep the declarations in argument order. A variable that appears twice keeps
        // a single entry keyed by its name.
        Map<String, VarDecl> existsVars = new LinkedHashMap<String, VarDecl>();
        Map<String, VarDecl> uniVars = new LinkedHashMap<String, VarDecl>();
        for (int i = 0; i < getNumArg(); ++i) {
            if (getArg(i) instanceof VarName) {
                VarName vName = (VarName) getArg(i);
                //if the var name is not a key or a value, its existentially quantified (ie, cross product semantics)
                if (projectedKeys().contains(vName) || 
                    projectedValue() == vName) {
                    uniVars.put(vName.getName(), new TypedVarDecl(vName.getName(), projectionRule, vName.inferredType()));
                } else {
                    existsVars.put(vName.getName(), new TypedVarDecl(vName.getName(), ruleBody, vName.inferredType()));
                }
            }
        }
        ruleBody.setVarDecls(existsVars);
        projectionRule.setVarDecls(uniVars);
        projectionRule.setLevel(level());
        // Variable uses are collected only after both declaration maps are installed on the body
        // and the rule.
        ruleBody.collectVarUses();
        projectionRule.collectVarUses();
        return projectionRule;
    }

  /**
   * Tests if the other atom is a SimpleAtom with the same name that is otherwise similar.
   */
  @Override
  public boolean similarAtom(AbstractAtom that, boolean trivial) {
    assert that != null;
    return that instanceof SimpleAtom && 
      getName().equals(((SimpleAtom)that).getName()) &&
      super.similarAtom(that, trivial);
  }

    boolean _predicateNameBelow(String name) {
        return getName().equals(name) || super._predicateNameBelow(name);
    }

	/**
	 * Everything after the first '@' must parse as a Stage, otherwise an InternalCompilerException
	 * is thrown. For example "p@X" is parsed as Stage.fromString("X"). A name without '@' returns
	 * null, not an Option.
	 */
	public Stage getExplicitStage() {
		String name = getName();
		int at = name.indexOf('@');
		if (at >= 0) {
			String suffix = name.substring(at+1);
			Option<Stage> optStage = Stage.fromString(suffix);
			if (optStage.isNone())
				throw new InternalCompilerException(this, "expected a stage suffix after @, found '"+suffix+"'");
			return optStage.unwrap();
		} else 
			return null;
	}

    /**
     * Folds the inherited structural hash and the name hash into the seed 1153 with multiplier
     * 1019, so atoms that differ only in name usually hash differently.
     */
    public int structHash() {
        int result = 1153;
        result = 1019 * result + super.structHash();
        result = 1019 * result + getName().hashCode();
        return result;
    }

    /**
     * Records this atom's name under its level, creating an insertion-ordered set the first time a
     * level is seen. A single leading '*', '-', '+' or '^' is removed first: "+edge" at level 1
     * adds "edge" to names[1], while "++edge" keeps one '+'.
     */
    public void collectPredicateNames(Map<Integer, Collection<String>> names) {
        assert names != null;
        super.collectPredicateNames(names);
        String name = getName();
        char c = name.charAt(0);
        switch (c) {
        case '*':
        case '-':
        case '+':
        case '^':
            name = name.substring(1);
            break;
        }
        int level = level();
        if (!names.containsKey(level)) {
            names.put(level, StatsSet.wrap("collectPredicateNames", new LinkedHashSet<String>()));
        }
        names.get(level).add(name);
    }    

    /**
     * Atoms that already carry a delta are returned unchanged.
     */
    public ASTNode insertPulseDelta() {
        //already a delta atom
        if (hasDelta()) {
            return this;
        }
        Clause c = enclosingClause();
        if (c != null && (c.isEventRule() || c.isEventConstraint())) {
            Predicate p = hasDecl() ? decl() : null;
            // The predicate must have a known level of at most zero, and it must be a pulse
            // predicate. A predicate with a default value, or a file predicate, is replaced only
            // when the atom is in a rule head.
            if (p != null && !p.getLevel().isNone() && p.getLevel().unwrap() <= 0) {
                if (p.isPulse() && 
                    !((p.hasDefaultValue() || p.isFilePredicate()) && !ruleHead())) {
                    c.flushPredicateReferences();
                    // Predicates with a default value get UPSERT, all others get INSERT. The new
                    // atom takes this atom's argument list node itself, not a copy of it.
                    Delta delta = p.hasDefaultValue() ? Delta.UPSERT : Delta.INSERT;
                    return new SimpleImplicitDeltaAtom(getArgListNoTransform(), getKeys(), getOneToOne(), getName(), delta);
                }
            } 
        }
        return this;
    }


    /**
     * Unlike the rewrite methods, this shares the argument list instead of deep-copying it.
     */
    protected AbstractAtom makeDelta(Delta d) {
        return new SimpleDeltaAtom(getArgListNoTransform(), getKeys(), getOneToOne(), getName(), d);
    }

    /**
     * Calculated predicates are left as they are. Every other atom becomes an INSERT delta over
     * copied arguments, with this atom's level pushed down the whole new subtree.
     */
    public Formula rewriteToInsertion() {
        if (decl().isCalculated()) {
            return this;
        }
        SimpleDeltaAtom a = new SimpleDeltaAtom(getArgListNoTransform().fullCopy(), getKeys(), getOneToOne(), getName(), Delta.INSERT);
        a.setLevelRecursive(getLevel());
        return a;
    }
    
    /**
     * Rewrites a body use p(x) into (INSERT delta of p(x)) or (atom named
     * Stage.getPreviousPredicateName("p") over a separate copy of x). An atom that already names
     * the PREVIOUS stage is returned as a copy, so it is not expanded again.
     */
    public Formula rewriteBodyToInsertion() {
        String name = getName();
        if (decl().isCalculated()) {
            return this;
        }
        Option<String> optStageName = Stage.getStageName(name);
        if (optStageName.isSome()) {
            Option<Stage> optStage = Stage.fromString(optStageName.unwrap());
            if (optStage.isSome() && optStage.unwrap() == Stage.PREVIOUS) {
                return fullCopy();
            }
        }
        SimpleDeltaAtom a = new SimpleDeltaAtom(getArgListNoTransform().fullCopy(), getKeys(), getOneToOne(), name, Delta.INSERT);
        a.setLevelRecursive(getLevel());
        String prevName = Stage.getPreviousPredicateName(name);
        SimpleAtom aprev = new SimpleAtom(getArgListNoTransform().fullCopy(), getKeys(), getOneToOne(), prevName);
        Disjunction disjunct = new Disjunction();
        disjunct.addFormula(a);
        disjunct.addFormula(aprev);
        return disjunct;
    }
    
    public Formula rewriteToDeletion() {
        if (decl().isCalculated()) {
            return this;
        }
        SimpleDeltaAtom a = new SimpleDeltaAtom(getArgListNoTransform().fullCopy(), getKeys(), getOneToOne(), getName(), Delta.DELETE);
        a.setLevelRecursive(getLevel());
        return a;
    }

    /**
     * Unlike rewriteToDeletion, a calculated predicate here yields a fresh copy rather than this
     * node.
     */
    public Formula rewriteBodyToDeletion() {
        if (decl().isCalculated()) {
            return fullCopy();
        }
        SimpleDeltaAtom a = new SimpleDeltaAtom(getArgListNoTransform().fullCopy(), getKeys(), getOneToOne(), getName(), Delta.DELETE);
        a.setLevelRecursive(getLevel());
        return a;
    }
    
    /**
     * Produces (INSERT delta) or (a plain copy). Both operands are added with
     * addFormulaNoTransform.
     */
    public Formula rewriteToDeltaNonDelta() {
        if (decl().isCalculated()) {
            return this;
        }
        SimpleDeltaAtom a = new SimpleDeltaAtom(getArgListNoTransform().fullCopy(), getKeys(), getOneToOne(), getName(), Delta.INSERT);
        a.setLevelRecursive(getLevel());
        Disjunction disj = new Disjunction();
        disj.addFormulaNoTransform(a);
        disj.addFormulaNoTransform(fullCopy());
        return disj;
    }

 public SimpleAtom() {

  }

    /**
     * Sets up the single child slot with an empty argument list.
     */
    public void init$Children() {
    children = new ASTNode[1];
    setChild(new List(), 0);
  }

 /**
  * The name passed here may be null; getName then reports "".
  */
 public SimpleAtom(List<Expr> argList, int keys, boolean oneToOne, String name) {
    setChild(argList, 0);
    setKeys(keys);
    setOneToOne(oneToOne);
    setName(name);
  }

 public SimpleAtom(List<Expr> argList, int keys, boolean oneToOne, Symbol name) {
    setChild(argList, 0);
    setKeys(keys);
    setOneToOne(oneToOne);
    setName(name);
  }

  protected int numChildren() {
    return 1;
  }

  public boolean mayHaveRewrite() {
    return false;
  }

    public void setArgList(List<Expr> list) {
    setChild(list, 0);
  }

    public int getNumArg() {
    return getArgList().getNumChild();
  }

  @SuppressWarnings({"unchecked", "cast"})    public int getNumArgNoTransform() {
    return getArgListNoTransform().getNumChildNoTransform();
  }

    public Expr getArg(int i) {
    return (Expr)getArgList().getChild(i);
  }

    public void addArg(Expr node) {
    // Uses the untransformed list when the node is detached or has no evaluation state. Otherwise
    // it goes through getArgList.
    List<Expr> list = (parent == null || state == null) ? getArgListNoTransform() : getArgList();
    list.addChild(node);
  }

  @SuppressWarnings({"unchecked", "cast"})    public void addArgNoTransform(Expr node) {
    List<Expr> list = getArgListNoTransform();
    list.addChild(node);
  }

  @SuppressWarnings({"unchecked", "cast"})    public void setArg(Expr node, int i) {
    List<Expr> list = getArgList();
    list.setChild(node, i);
  }

    public List<Expr> getArgs() {
    return getArgList();
  }

  @SuppressWarnings({"unchecked", "cast"})    public List<Expr> getArgsNoTransform() {
    return getArgListNoTransform();
  }

    public List<Expr> getArgList() {
    List<Expr> list = (List<Expr>)getChild(0);
    list.getNumChild();
    return list;
  }

  @SuppressWarnings({"unchecked", "cast"})    public List<Expr> getArgListNoTransform() {
    return (List<Expr>)getChildNoTransform(0);
  }

    public void setKeys(int value) {
    this.tokenint_Keys = value;
  }

    public int getKeys() {
    return tokenint_Keys;
  }

    public void setOneToOne(boolean value) {
    this.tokenboolean_OneToOne = value;
  }

  public boolean getOneToOne() {
    return tokenboolean_OneToOne;
  }

    public void setName(String value) {
    this.tokenString_Name = value;
  }

    public void setName(Symbol symbol) {
        // Only String lexemes are accepted, or a null value, which leaves the name unset. The
        // token's start and end positions are recorded as well.
        if (symbol.value != null && !(symbol.value instanceof String))
        throw new UnsupportedOperationException("setName is only valid for String lexemes");
        tokenString_Name = (String)symbol.value;
        Namestart = symbol.getStart();
        Nameend = symbol.getEnd();
    }

    public String getName() {
    // Never returns null: an unset name reads as "".
    return tokenString_Name != null ? tokenString_Name : "";
  }

    public StringBuilder pp(StringBuilder sb, boolean verbose) {
      state();
      sb.append(getName());
      return ppHelper(sb, verbose);
    }

  /**
   * A plain SimpleAtom never reports a diff or a stage. The delta subclass overrides the
   * delta-related queries instead.
   */
  public boolean isDiff() {
      state(); {
      return false;
    }
  }

 @Override
    public boolean hasStage() {
      state(); {
      return false;
    }
  }

 @Override
    public boolean containsConstructorBinding(VarDecl var) {
      state(); {
      return containsConstructorBinding(this, var);
    }
  }

 @Override
    public String predicateName() {
      state(); {
      return getName();
    }
  }

    public ASTNode rewriteTo() {
      return super.rewriteTo();
    }

}
