/*
 * Contract for AST nodes that apply a predicate to a list of argument expressions. It covers
 * resolving the predicate by name and arity, reading the head and arguments, stage and delta
 * modifiers, polymorphic argument typing, binding analysis of arguments, and reporting problems at
 * the node or at a given source location.
 */
package datalog.ast;

import com.dalbelix.common.Region;
import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.Problem;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.predicates.Polymorphic;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Pattern;

import java.util.Collection;

public interface Invocation {
    public boolean mayProject();
    public Stage getExplicitStage();
    public boolean isBindingRefmodeApp(Predicate decl, VarDecl var); 
    /**
     * Computes the inferred type of argument i for the given polymorphic predicate, using itail as
     * an already inferred result.
     */
    public InferenceResult _computePolymorphicArgType(int i, Polymorphic pf, InferenceResult itail);
    public Option<Predicate> declForName(String id, int arity); 
    public boolean ruleHead();
    public boolean isPositive();
    public boolean isDelta();
    public InferenceResult polymorphicType();
    public Option<Expr> getInvocationHead();
    public boolean declArgIsBound(int param);
    /**
     * The partial flag separates this overload from the single-argument bindsHeadExistential
     * declared below.
     */
    public boolean bindsHeadExistential(int i, boolean partial);
    public Collection<Pattern> findBindingPattern(Predicate bindingPredicate, Collection<Pattern> addTo, Collection<Pattern> allConst);    
    public Option<String> name();
    public Option<Predicate> lookupDecl();    
    public java.util.List<Expr> getInvocationArgList();
    public java.util.List<Expr> getInvocationArgs();
    public Option<Expr> declArg(int param);
	public boolean bindsHeadExistential(int i);
	public Collection<Pattern> bindingEnumerationPattern();
	public String pp();
	/**
	 * The three problem overloads take the same message and arguments and differ only in how the
	 * source location is given: the node itself, a Region, or explicit line and column bounds.
	 */
	public Problem problem(ErrorMessages error, Object... args);
	public boolean argInBindingContext(int param);
	public boolean hasDecl();
	public boolean hasStage();
	public Delta getDeltaModifier();
	public Predicate decl();
	public Stage getStage();
	public boolean isDiff();
    public Problem problem(Region region, ErrorMessages error, Object... args);
    public Problem problem(int startLine, int startColumn, int endLine, int endColumn, ErrorMessages error, Object... args);

}
