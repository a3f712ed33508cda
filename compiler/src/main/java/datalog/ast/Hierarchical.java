package datalog.ast;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.Problem;
import com.dalbelix.compiler.constraints.AssumedArgumentTypes;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PredicateVariable;
import com.dalbelix.datastructure.Option;

import java.util.Map;
import java.util.Set;

/**
 * A construct with a body, an optional variable and an optional head. Its sort tells whether it is
 * a formula or an expression.
 */
public interface Hierarchical {

    boolean hasVar();

    boolean hasHead();

    /**
     * @return the variable (identifier) corresponding to the hierarchical; note
     * that this is not defined if the {@link #hasVar()} returns {@code false}
     */
    Name getVar();

    /**
     * @return the head of the hierarchical; note that this is not defined if
     * the {@link #hasHead()} returns {@code false}
     */
    Formula getHead();
    
    Formula getBody();

    /**
     * Issues the given problem with the entity in question being the hierarchical itself.
     */
    Problem problem(final ErrorMessages errorMessage, final Object... messageArguments);

    /**
     * @return the kind of the hierarchical as {@link Sort}
     */
    Sort sort();

    /**
     * Checks that the head of the hierarchical can be instantiated according to
     * its type of hierarchical.
     * @return {@code true} if the head check succeeded, {@code false} otherwise
     */
    boolean headCheck();

    /**
     * Compute the locally ok candidates for the literal.
     *
     * It relies on the context of the hierarchical to give the types for the variables besides the variable of the hierarchical.
     *
     * @return {@code Some}(mappings between instantiated local variables and candidates) if candidates could be computed and {@code None} otherwise
     */
    Option<Map<InferenceResult, Expr>> candidates(AssumedArgumentTypes inferredTypes);
    
    Formula desugarBody(AssumedArgumentTypes inferredTypes);

    /**
     * Registers the predicates in the hierarchical. Requires that the argument type requirements have been solved.
     *
     * @param predicates map of expressions that denote a variable to (a map of predicate name to the predicate itself)
     * @param predicateVariables map of expressions that denote a variable to (a map of predicate name to the variable bound to the predicate)
     */
    void registerPredicates(Map<Integer, Map<String, Predicate>> predicates, Map<Integer, Map<String, PredicateVariable>> predicateVariables);

    /**
     * @return the (unfiltered) set of candidates for the variable of the hierarchical that results from splitting the {@link #getHead}
     */
    Set<Expr> rawCandidates();

    /**
     * The constructor is private, so FORMULA and EXPRESSION are the only instances and can be
     * compared by identity.
     */
    public static class Sort {

        private final String _name;

        private Sort(final String name) {
            // The assertion holds only when assertions are enabled. Both instances pass non-null
            // names.
            assert (name != null);
            _name = name;
        }

        public final static Sort FORMULA = new Sort("formula");
        public final static Sort EXPRESSION = new Sort("expression");

        /**
         * Returns the plain name, "formula" or "expression", which is used as the argument of
         * error messages.
         */
        @Override
        public String toString() {
            return _name;
        }

    }

}
