/*
 * Collects one test's outcome: the captured compiler output plus every mismatch found while
 * checking it. Problems are sorted into expected-but-missing and thrown-but-unexpected lists for
 * each severity, alongside missing and unexpected output clauses, failed XPath expressions and
 * constraint violations. The lists start empty and only grow through the add methods. success
 * stays false until setSuccess is called, so a result left unfinished reads as failed. Getters
 * hand out the live lists and map, not copies.
 */
package com.dalbelix.BloxTestDriver;

import com.dalbelix.compiler.Problem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TestResult {
    final List<CompilerError> errorsExpectedNotThrown;
    final List<CompilerError> errorsThrownNotExpected;
	final List<CompilerError> warningsExpectedNotThrown;
	final List<CompilerError> warningsThrownNotExpected;
    final List<String> missingExpectedClauses;
    final List<String> unexpectedClauses;
    final List<String> failedPaths;
    /**
     * LinkedHashMap keeps violations in insertion order, and adding the same constraint again
     * replaces its earlier violation text.
     */
    final Map<String, String> constraintViolations;
    
	boolean success;
	final String output;
    
	public TestResult(String out) {
        this.errorsExpectedNotThrown = new ArrayList<CompilerError>();
        this.errorsThrownNotExpected = new ArrayList<CompilerError>();
		this.warningsExpectedNotThrown = new ArrayList<CompilerError>();
		this.warningsThrownNotExpected = new ArrayList<CompilerError>();
        this.missingExpectedClauses = new ArrayList<String>();
        this.unexpectedClauses = new ArrayList<String>();
        this.failedPaths = new ArrayList<String>();
        this.constraintViolations = new LinkedHashMap<String, String>();
    	this.success = false;
		this.output = out;
	}

	public void addConstraintViolation(String constraint, String violation) {
		constraintViolations.put(constraint, violation);
	}
    public void addMissingClause(String s) {
        missingExpectedClauses.add(s);
    }
    
    public void addUnexpectedClause(String s) {
        unexpectedClauses.add(s);
    }
    
    public void addFailedPath(String s) {
        failedPaths.add(s);
    }

    /**
     * Any severity other than ERROR is filed as a warning.
     */
    public void addExpectedNotThrown(Problem.Severity sev, CompilerError e) {
		if(sev == Problem.Severity.ERROR)
			errorsExpectedNotThrown.add(e);
		else
			warningsExpectedNotThrown.add(e);
    }

    public void addThrownNotExpected(Problem.Severity sev, CompilerError e) {
		if(sev == Problem.Severity.ERROR)
			errorsThrownNotExpected.add(e);
		else
			warningsThrownNotExpected.add(e);
    }
	
	public void setSuccess(boolean pass) {
		success = pass;
	}

    public List<CompilerError> getErrorsExpectedNotThrown() {
    	return errorsExpectedNotThrown;
    }
    
	public List<CompilerError> getWarningsExpectedNotThrown() {
    	return warningsExpectedNotThrown;
    }
    
    public List<CompilerError> getErrorsThrownNotExpected() {
    	return errorsThrownNotExpected;
    }
    
	public List<CompilerError> getWarningsThrownNotExpected() {
    	return warningsThrownNotExpected;
    }

    public List<String> getMissingExpectedClauses() {
    	return missingExpectedClauses;
    }
    
	public List<String> getUnexpectedClauses() {
    	return unexpectedClauses;
    }

    public List<String> getFailedPaths() {
        return failedPaths;
    }
	
    public Map<String, String> getConstraintViolations() {
    	return constraintViolations;
    }

    public boolean success() {
    	return success;
    }   
	
	public String output() {
		return output;
	}
}
