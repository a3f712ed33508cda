package com.dalbelix.compiler;

import java.util.Arrays;
import java.util.Collection;

/**
 * Helper methods that build textual datalog fragments (applications, atoms,
 * conjunctions and rules) from strings.
 * 
 * <pre>
 *    TextAST.atom("edge", 2, "A", "B")
 * </pre>
 * 
 */
public final class TextAST {
  //----- Constructor
  private TextAST() {}

  
  /**
   * Builds an application 'predName[arg1,...,argN]'. Each argument is inserted
   * as given, so a nested application is built by passing the result of
   * another call:
   * 
   * <pre>
   * TextAST.application("f", "2", TextAST.application("h", "1"), "4");
   * </pre>
   * 
   * @param predName name of the predicate
   * @param args arguments of the application
   */
  public static String application(String predName, String... args) {
    assert predName != null;
    assert args != null;
    
    StringBuilder sb = new StringBuilder();

    sb.append( predName );
    sb.append( "[" );
    // With no args the result is "predName[]".
    for (int i=0; i<args.length; ++i) {
      if (i>0) sb.append( "," );
      sb.append( args[i] );
    }
    sb.append( "]" );
    
    return sb.toString();
  }
  
  /**
   * Builds an atom. If there are more arguments than keys, a functional
   * atom 'predName[k1,...,kn]=v' is built; otherwise 'predName(k1,...,kn)'.
   * 
   * @param predName name of the predicate
   * @param keys number of key arguments
   * @param args arguments of the atom
   * 
   * x = TextAST.atom("foo", 1, "1", "2");
   */
  public static String atom(String predName, int keys, String... args) {
    assert predName != null;
    assert keys >= 0;
    assert args != null;
    
    StringBuilder sb = new StringBuilder();

    sb.append( predName );
    
    // When args exceed keys, only args[keys] is used as the value and any extra args are dropped.
    // For example, atom("foo", 1, "1", "2") gives "foo[1]=2", and atom("edge", 2, "A", "B") gives
    // "edge(A,B)".
    boolean functional = keys < args.length;
    
    if (functional) {
      sb.append( "[" );
    }
    else {
      sb.append( "(" );
    }
    
    // keys must not exceed args.length, or this loop reads past the end of args.
    for (int i=0; i<keys; ++i) {
      if (i>0) sb.append( "," );
      sb.append( args[i] ); 
    }
    if (functional) {
      sb.append( "]=" );
      sb.append( args[keys] );
    }
    else sb.append( ")" );

    
    return sb.toString();
  }  
  
  
  /**
   * Joins the formulas with commas.
   * @param formulas formulas to conjoin
   * @return the conjunction of the formulas
   */
  public static String conjunct(Collection<String> formulas) {    
    assert formulas != null;
    
    StringBuilder sb = new StringBuilder();

    int i=0;
    for (String frm : formulas) {
      // Nothing is added around the parts, and an empty collection gives "". For example, "a(x)"
      // and "b(x)" give "a(x),b(x)".
      if (i>0) sb.append( "," );
      sb.append( frm ); i++;
    }

    return sb.toString();
  }

  
  public static String conjunct(String... formulas) {
    return conjunct(Arrays.asList(formulas));
  }

  
  public static String rule(String head, String body) {
    assert head != null;
    assert body != null;
    // For example, rule("p(x)", "q(x)") gives "p(x) <- q(x).", with the closing period included.
    return head+" <- "+body+".";
  }
  
}
