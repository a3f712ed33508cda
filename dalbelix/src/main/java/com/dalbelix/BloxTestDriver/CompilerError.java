package com.dalbelix.BloxTestDriver;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.Problem;

import java.util.ArrayList;

// class to store information about errors that are specified in a test
// it encapsulates the error id, severity and a list of format arguments
public class CompilerError {
    ErrorMessages errorId;
    Problem.Severity severity;
    ArrayList<String> formatArgs;
    /**
     * A value of -1 means the test gave no line, so toString omits it and sameProblem accepts a
     * problem on any line.
     */
    int lineNo;
    
    public CompilerError(ErrorMessages s, Problem.Severity severity) {
    	// initialize content
    	formatArgs = new ArrayList<String>();
    	lineNo = -1;
    	
    	this.errorId = s;
    	this.severity = severity;
    }

    public CompilerError(Problem p) {
    	// initialize content
    	formatArgs = new ArrayList<String>();
    	lineNo = -1;

        this.errorId = p.errorId();
        this.severity = p.severity();
        
        // add format arguments to list
        for(Object arg : p.errorFormatArgs()) {
        	// A null format argument is stored as the text "null", so it still takes its position
        	// in the list and compares and prints as text.
        	if (arg != null)
        		formatArgs.add(arg.toString());
        	else
        		formatArgs.add("null");
        }
        this.lineNo = p.line();
    }

    // returns the string representation of this error
    // format is errId[@line{lineNum}][@args{arg1,arg2,..}]
    // if there are no format arguments, then they are omitted from the string
    public String toString() {
    	// For example, line 3 with arguments a and b gives "<id>@line{3}@args{a,b}". With no line
    	// and no arguments only the id is printed.
    	StringBuilder s = new StringBuilder(errorId.toString());
    	
    	if(lineNo > -1) {
    		s.append("@line{");
    		s.append(lineNo);
    		s.append("}");
    	}
    	
    	if(formatArgs.size() > 0) {
        	s.append("@args{");
        	boolean first = true;
        	for (String arg : formatArgs) {
                if(first)
                	first = false;
                else
                	s.append(",");
                
                s.append(arg);
        	}
        	s.append("}");
    	} 

    	return s.toString();
    }

    // compares this error to the given problem
    // returns true if the problem has the same error id, line number (if specified)
    // and format arguments (if specified)
    public boolean sameProblem(Problem p) {
        if (!p.errorId().equals(this.errorId))
            return false;

        // check line number only if it is specified
        if(lineNo > -1 && lineNo != p.line())
        	return false;
        
        // Only the first formatArgs.size() arguments of the problem are compared, by position,
        // against their toString. An empty list matches any arguments.
        if (formatArgs.size() > 0) {
            boolean argsMatch = true;
            if (p.errorFormatArgs().size() < formatArgs.size())
            	return false;
            for(int i = 0; i < formatArgs.size(); i++) {
            	if(!formatArgs.get(i).equals(String.valueOf(p.errorFormatArgs().get(i))))
            		return false;
            }
        }
        return true;
    }
}
