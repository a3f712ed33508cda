package com.dalbelix.compiler;

import com.dalbelix.datastructure.Option;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class whose instances represent stages used in the compiler.
 *
 */
public final class Stage {
  ////////////////////////////////////////////////////////////////
  // Class State
  ////////////////////////////////////////////////////////////////
  
  private static ConcurrentHashMap<Integer,Object> _ordinals =
      new ConcurrentHashMap<Integer,Object>();
  
  ////////////////////////////////////////////////////////////////
  // Instance State 
  ////////////////////////////////////////////////////////////////
  
  private final String _name;
  /**
   * Named stages all get 0, the same as PREVIOUS, so ordinal comparisons cannot tell them apart.
   */
  private final int _ordinal;
  private final boolean _builtin;

  ////////////////////////////////////////////////////////////////
  // Constructor 
  ////////////////////////////////////////////////////////////////
  
  /**
   * Constructor.
   * 
   * @param name name of the stage
   * @param ordinal non-negative, integer value of the stage
   * @param builtin whether the stage is managed by the compiler
   */
  private Stage(String name, int ordinal, boolean builtin) { 
    assert name != null;
    // The name needs at least one non-whitespace character.
    assert name.trim().length() > 0;
    assert ordinal >= 0;
    
    _name = name;
    _ordinal = ordinal;
    // Shared registry of ordinals in use. putIfAbsent keeps a repeated ordinal from being added
    // twice, and every named stage repeats 0. Entries are never removed.
    _ordinals.putIfAbsent(_ordinal, new Object());
    _builtin = builtin;
  }

  ////////////////////////////////////////////////////////////////
  // Accessors
  ////////////////////////////////////////////////////////////////

  /**
   * Returns the name of this stage exactly as it was initialized.
   *
   * @return a String representing this Stage's enclosed stage name
   */
  public String name() { 
    return _name; 
  }
   
  /**
   * Returns the ordinal value that is associated with 
   * this Stage.
   *
   * @return the non-negative, integer value associated with this stage
   */
  public int ordinal() {
    return _ordinal;
  }
  
  /**
   * Returns a collection of the ordinals that are currently being used
   * to order the various stages.
   *
   * @return if ordinals have been set, then a collection containing the
   *         current ordinals; otherwise, and empty collection
   */
  public static Collection<Integer> ordinals() {
    // Returns a live view of the map's keys, not a copy, so ordinals registered later appear in
    // it.
    return _ordinals.keySet();
  }
     
  /**
   * Indicates whether or not this stage is managed by the compiler.
   *
   * @return true if the stage is builtin and managed by the compiler
   */
  public boolean builtin() {
    return _builtin;
  }
  
  /**
   * Returns true if object is a Stage and if their names are the
   * same.
   * 
   * @param that Stage instance
   * @return true of the names are identical
   */
  @Override
  public boolean equals(Object that) {
    // Equality looks only at the name; ordinal and builtin flag are ignored. Two named stages
    // created separately with the same name are equal.
    return that instanceof Stage && ((Stage) that)._name.equals(_name);
  }

  /**
   * Returns a hash code consistent with equals, based on the name.
   *
   * @return hash code of this stage's name
   */
  @Override
  public int hashCode() {
    return _name.hashCode();
  }
   
  /**
   * Returns a string representation of this stage.  By convention,
   * calls this method on the special stages (e.g., PREVIOUS, INITIAL,
   * and FINAL) is expected to return all-upper case values.
   *
   * @return a string representation of this stage
   */
  @Override
  public String toString() { 
    return _name; 
  }
  
  ////////////////////////////////////////////////////////////////
  // Predefined State
  ////////////////////////////////////////////////////////////////
        
  /** Represents a previous stage */
  public static final Stage PREVIOUS = new Stage("PREVIOUS", 0, true);
  
  /** Represents an initial stage */
  public static final Stage INITIAL = new Stage("INITIAL", 1, true);
  
  /** Represents a final stage */
  public static final Stage FINAL = new Stage("FINAL", 2, true);
  
  ////////////////////////////////////////////////////////////////
  // Factory Methods 
  ////////////////////////////////////////////////////////////////
  
  /**
   * Constructs a named, non-builtin Stage using the String provided as
   * a name for the stage.
   * <p>
   * The requirements for creating a Stage instance are:
   * <ul>
   * <li> name may contain any character value
   * <li> name must be a non-empty string
   * <li> name may not be the String "PREVIOUS" (case sensitive)
   * <li> name may not be the String "INITIAL" (case sensitive)
   * <li> name may not be the String "FINAL" (case sensitive)
   * </ul>       
   * 
   * @param name String, expressing a name for the stage
   * @return a new Stage with the given name
   */
  public static Stage makeNamedStage(String name){
    assert name != null;
    // These checks are case sensitive, so "final" passes here and becomes a named stage, while
    // fromString maps the same text to FINAL.
    assert !name.equals(PREVIOUS.name());
    assert !name.equals(INITIAL.name());
    assert !name.equals(FINAL.name());
    
    // Every named stage gets ordinal 0, the same as PREVIOUS.
    return new Stage(name, 0, false);
  }
  
  /**
   * Constructs a Stage using String provided as a name for the stage.
   * Matches are not case sensitive:
   * <ul>
   * <li> "PREV", "PREVIOUS" and "START" result in {@link Stage#PREVIOUS}
   * <li> "INIT" and "INITIAL" result in {@link Stage#INITIAL}
   * <li> "FINAL" results in {@link Stage#FINAL}
   * </ul>
   *  
   * @param value 
   *          String that identifies the stage.
   * @return    
   *          the matching built-in stage if there is one; otherwise,
   *          a new named Stage.
   */
  public static Option<Stage> fromString(String value) {
    assert value != null;
    assert value.length() > 0;

    // A fixed locale keeps the upper-casing, and so the matches below, independent of the default
    // locale.
    String uValue = value.toUpperCase(Locale.ENGLISH);
    
    if ("PREV".equals(uValue))
      return Option.some(PREVIOUS);
    if ("PREVIOUS".equals(uValue))
      return Option.some(PREVIOUS);
    if ("START".equals(uValue))
      return Option.some(PREVIOUS);
    if ("INIT".equals(uValue))
      return Option.some(INITIAL);
    if ("INITIAL".equals(uValue))
      return Option.some(INITIAL);
    if ("FINAL".equals(uValue))
      return Option.some(FINAL);
    
    // Always returns some. An unmatched value keeps its original casing as the stage name.
    return Option.some(makeNamedStage(value));    
  }
  
  /**
   * Returns the String name associated with the supplied Stage. This
   * method is merely a wrapper for the stage name accessor.  The
   * returned String is intended to provide users with a simple 
   * way to make bulk calls to a variety of library methods.
   *
   * @param s any Stage instance 
   * @return String name of the stage
   */
  public static String toString(Stage s){
    assert s != null;
    return s.name();
  }
    
  /**
   * Returns an Option that represents the stage prior to the given
   * stage in a workspace's stage evolution. PREVIOUS and named stages
   * are considered to have no previous stage and therefore 
   * result in Option.none being returned.
   *
   * @param s any Stage instance
   * @return if s is FINAL or INITIAL then an Option.some containing
   *         the previous stage is returned; otherwise,
   *         Option.none() is returned
   */
  public static Option<Stage> previous(Stage s){
    assert s != null;
    
    // These are identity checks against the built-in instances; a named stage never has a previous
    // stage.
    if (s == FINAL)
      return Option.some(INITIAL); 
    if (s == INITIAL)
      return Option.some(PREVIOUS);
    else
      return Option.none();
  }
   
  
  /**
   * Returns true if this stage is considered a "younger" stage than
   * the one passed in as an argument.
   *
   * @param that any Stage instance
   * @return true if this stage occurs earlier in the state evolution of
   *         a workspace.
   */
  public boolean lessThan(Stage that) {
    assert that != null;
    // Only ordinals are compared. A named stage and PREVIOUS (both 0) are neither less nor greater
    // than each other.
    return (_ordinal < that._ordinal);
  }
    
  /**
   * Returns true if this stage is considered a "older" stage than
   * the one passed in as an argument.
   *
   * @param that any Stage instance
   * @return true if this stage occurs later in the state evolution of
   *         a workspace.
   */
  public boolean greaterThan(Stage that) {
    assert that != null;
    return (_ordinal > that._ordinal);
  }
  
  ////////////////////////////////////////////////////////////////
  // Utility methods 
  ////////////////////////////////////////////////////////////////
  
  /**
   * Returns the stage name for a given predicate.  If no
   * stage is provided, then Option.none is provided; otherwise,
   * Option.some(String contain stage name)
   *
   * @param predicateName name of the predicate with an associated stage
   * @return if a stage is provided, then Option.some(String); otherwise
   *         Option.none.
   */
  public static Option<String> getStageName(String predicateName){
    assert predicateName != null;
    assert predicateName.length() > 0;
    
    int stageInd = predicateName.indexOf("@");
    
    // The string is split at the first '@'. An '@' at index 0 counts as no stage, and "p@a@b"
    // yields "a@b".
    if (stageInd > 0){
      // For example, "user@FINAL" gives "FINAL"; a trailing '@' gives some of an empty string.
      return Option.some(predicateName.substring(stageInd + 1));
    }
    else{
      return Option.none();
    }
  }
  
  /**
   * Returns the name of the predicate in the stage previous to the one
   * of the supplied predicate name.
   * <p>
   * For example, 'user' yields 'user@PREVIOUS', 'user@INITIAL' yields
   * 'user@PREVIOUS' and 'user@FINAL' yields 'user@INITIAL'.
   * 
   * @param predicateName name of the predicate, optionally with a stage
   * @return   
   *            <ul>
   *            <li> if no stage is given, the name with the stage PREVIOUS
   *            <li> if the stage has no previous stage (e.g. PREVIOUS or a
   *                 named stage), the original input string
   *            <li> otherwise, the name with the previous stage name
   *            </ul>
   */
  public static String getPreviousPredicateName(String predicateName) {
    assert predicateName != null;
    assert predicateName.length() > 0;
    
    String prevName;
    int stageInd = predicateName.indexOf("@");
    // The same split rule as getStageName: the first '@', and only after index 0.
    if (stageInd > 0){
      String stageName = predicateName.substring(stageInd + 1);
      Option<String> optPrevStageName = getPreviousStageName(stageName);
      if (optPrevStageName.isNone()){
        // PREVIOUS and named stages have no previous stage, so the input comes back unchanged.
        prevName = predicateName;
      }
      else{
        // Keeps the prefix including '@'. For example, "user@FINAL" becomes "user@INITIAL", and
        // "user@final" also becomes "user@INITIAL" because matching ignores case.
        prevName = predicateName.substring(0, stageInd + 1) + 
                   optPrevStageName.unwrap();
      }
    } 
    else{
      // With no stage, PREVIOUS is appended: "user" becomes "user@PREVIOUS".
      prevName = predicateName + "@" + Stage.PREVIOUS.toString();
    }
    return prevName;
  }
  
  /**
   * Returns the name associated with the previous stage that is relative to 
   * the stage indicated by the stage name passed as an argument. If no 
   * previous stage exists relative to the one supplied, then Option.none 
   * is returned.
   * <p>
   * Specifically, a stage with the name 'PREVIOUS' will return Option.none,
   * a stage with the name 'INITIAL' will return "PREVIOUS", and a stage with
   * the name "FINAL" will return "INITIAL".
   * 
   * @param stageName name of the stage
   * @return    
   *            <ul>
   *            <li> if stage is INITIAL then Option.some("PREVIOUS")
   *            <li> if stage is FINAL then Option.some("INITIAL")
   *            <li> otherwise Option.none()
   *            </ul>
   */
  public static Option<String> getPreviousStageName(String stageName){    
    assert stageName != null;
    assert stageName.length() > 0;
    // As written, fromString always returns some. An unrecognized name becomes a new named stage,
    // which has no previous stage. Aliases count too: "INIT" gives "PREVIOUS", and "START" gives
    // none.
    Option<Stage> optStage = Stage.fromString(stageName);
    
    if (optStage.isNone())
      return Option.none();
    
    Option<Stage> optPrev = Stage.previous(optStage.unwrap()); 
    if (optPrev.isSome()) {
      return Option.some(optPrev.unwrap().toString());
    }
    else {
      return Option.none();
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Conversion methods 
  ////////////////////////////////////////////////////////////////
  
  /**
   * Converts a datalog Stage to a protocol buffer Stage.
   *
   * @param stage datalog Stage
   * @return protocol buffer Stage
   */
  public static ProtoBuf.Stage convert(Stage stage) {
    assert stage != null;
    ProtoBuf.Stage.Builder builder = ProtoBuf.Stage.newBuilder();
    // Identity checks map only the three built-in instances; every other stage is serialized by
    // name.
    if (stage == Stage.PREVIOUS) {
      builder.setBuiltin(ProtoBuf.Stage.BuiltIn.PREVIOUS);
    }
    else if (stage == Stage.INITIAL) {
      builder.setBuiltin(ProtoBuf.Stage.BuiltIn.INITIAL);
    }
    else if (stage == Stage.FINAL) {
      builder.setBuiltin(ProtoBuf.Stage.BuiltIn.FINAL);
    }
    else {
      builder.setNamed(stage.name());
    }
    return builder.build();
  }      

  /**
   * Converts a protocol buffer Stage to a datalog Stage.
   *
   * @param stage protocol buffer Stage
   * @return datalog Stage
   */
  public static Stage convert(ProtoBuf.Stage stage) {
    assert stage != null;
    // The builtin field wins if set. An unknown builtin value falls out of the switch and reaches
    // the exception, as does a message with neither field set.
    if (stage.hasBuiltin()) {
      switch (stage.getBuiltin()) {
      case PREVIOUS: return Stage.PREVIOUS;
      case INITIAL: return Stage.INITIAL;
      case FINAL: return Stage.FINAL;
      default: break;
      }
    }
    else if (stage.hasNamed()) {
      String name = stage.getNamed();
      // Each call creates a new instance, equal by name to the stage that was serialized.
      return Stage.makeNamedStage(name);
    }
    throw new InternalCompilerException("Unexpected Stage " + stage);
  }
}
