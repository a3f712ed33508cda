package datalog.ast;

/**
 * Receives top-level conjuncts one at a time from protoConjuncts.
 */
interface FormulaContext {
    /**
     * adds the formula as a conjunct to the current context
     */
    void add(Formula f);
}
