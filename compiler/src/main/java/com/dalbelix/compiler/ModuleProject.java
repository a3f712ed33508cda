package com.dalbelix.compiler;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.dalbelix.common.Function3;
import com.dalbelix.common.Region;
import com.dalbelix.common.Tuple2;
import com.dalbelix.common.Tuples;
import com.dalbelix.common.VersionNumber;
import com.dalbelix.compiler.generic.ResolverWalk;
import com.dalbelix.datastructure.NameTree;
import com.dalbelix.datastructure.NameTree.PredicateData;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Voids;

import datalog.ast.Alias;
import datalog.ast.AliasAll;
import datalog.ast.AliasEither;
import datalog.ast.Export;
import datalog.ast.Module;
import datalog.ast.Program;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A <code>ModuleProject</code> manages the state of a multi-threaded
 * resolution pass over a list of Datalog modules.
 *
 */
public class ModuleProject {

  /** A <code>ParseTask</code> parses a module input. */
  private static class ParseTask implements Callable<Program> {
    private final ModuleInput.Source _source;
    private final PredicateTable _table;

    private ParseTask(PredicateTable table,
                      ModuleInput.Source source) {
      assert(table != null);
      assert(source != null);
      _table = table;
      _source = source;
    }

    public static ParseTask newInstance(PredicateTable table,
                                        ModuleInput.Source source) {
      return new ParseTask(table, source);
    }

    @Override
    public Program call() {
      // Each task initializes the compiler options on the pool thread that runs it and erases them
      // before returning its program.
      CompilerOptions.initialize();

      String sourceText = _source.getText();

      Program p = CompilationUtils.parseAndPrepModule(sourceText, _source.getBlockName(), _source.getFileName());
      p.setPredicateTable(_table);
      Option<Module> optMod = p.getModule();
      if (optMod.isNone()) {
        // A block without a module gets an error at position 0:0-0:0 instead of an exception.
        // resolve() then reports it as a failed result and never passes it to addProgram, which
        // would unwrap the missing module.
        p.problem(0, 0, 0, 0, ErrorMessages.BLOCK_NO_MODULE, new Object[0]);
      } else {
        optMod.unwrap().setNamespacePrefix(_source.getNamespace());
      }
      CompilerOptions.erase();

      p.setSourceText(sourceText);
      // The hash is the lowercase hex MD5 of the source's UTF-8 bytes. It is recorded even when
      // parsing produced errors.
      p.setSourceHash(Hashing.md5().hashBytes(sourceText.getBytes(Charsets.UTF_8)).toString());

      return p;
    }
  }

  /**
   * Resolves one parsed program against the name tree built for its module. The result is a
   * ResolvedResult when both steps succeed; otherwise it is a ProtoBufResult with no payload that
   * carries the program's errors and warnings.
   */
  private static class ResolveTask implements Callable<Result> {
    /** Stores highest-level namespace information gleaned from modules. */
    private final NameTree _nameTree;
    private final Program _program;
    private final VersionNumber _version;

    /**
     * Instances should be created via {@link ResolveTask#newInstance}.
     *
     * @param nameTree a <code>NameTree</code> value
     * @param program a <code>Program</code> value
     */
    private ResolveTask(NameTree nameTree, Program program, VersionNumber version) {
      assert(nameTree != null);
      assert(program != null);
      assert(version != null);
      _nameTree = nameTree;
      _program = program;
      _version = version;
    }

    /**
     * Factory method.
     *
     * @param nameTree a <code>NameTree</code> value
     * @param program a <code>Program</code> value
     * @return a <code>ResolveTask</code> value
     */
    public static ResolveTask newInstance(NameTree nameTree, Program program, VersionNumber version) {
      return new ResolveTask(nameTree, program, version);
    }

    @Override
    public Result call() {
      CompilerOptions.initialize();
      // The version captured when the project was created is applied here, so every task resolves
      // under the same version.
      CompilerOptions.setVersion(_version);

      // Disambiguation must finish without errors before the resolver walk runs. An error from
      // either step skips the success return and selects the error result below.
      CompilationUtils.disambiguateNames(_program);
      if (!_program.hasErrors()) {
        _program.topdownWalk(ResolverWalk.newInstance(_nameTree));
        if (!_program.hasErrors()) {
          CompilerOptions.erase();
          return ResolvedResult.newInstance(_program, _program.getWarnings(),
                                            _program.getFileName());
        }
      }
      CompilerOptions.erase();
      return ProtoBufResult.newInstance(Option.none(), _program.getErrors(),
                                        _program.getWarnings(), _program.getFileName());
    }
  }

  /**
   * Represents the namespace that module belongs to. Each module
   * belongs to at most one namespace. A namespace may contain more
   * than one module. Modules without namespaces are treated as if
   * they belong to the <i>root</i> namespace.
   *
   */
  private class Namespace {

    /** The <code>String</code> children of this namespace. */
    Map<String, Namespace> _children;

    /** The namespaceless modules in this namespace. */
    Map<String, Program> _modules;

    Namespace() {
      _children = new LinkedHashMap<String, Namespace>();
      _modules = new LinkedHashMap<String, Program>();
    }

    /**
     * Adds a <code>Module</code> to the current namespace tree.
     *
     * @param p a <code>Program</code> value
     */
    void addProgram(Program p) {
      Option<datalog.ast.Module> optMod = p.getModule();

      // Splits the qualified module name on ':' into a path. For example, "a:b:m" puts module m
      // under namespace a, then child b. The unwrap relies on callers passing only programs that
      // have a module; resolve() ensures this by holding back programs with errors.
      addProgram(scala.collection.JavaConversions.asScalaBuffer(Arrays.asList(optMod.unwrap().getQualifiedName().split(":"))), p);
    }

    /**
     * Adds a <code>Module</code> to the current namespace tree.
     *
     * @param names a <code>Traversable</code> value
     * @param p a <code>Program</code> value
     */
    void addProgram(scala.collection.Traversable<String> names, Program p) {
      assert(names != null);
      assert(p != null);

      // The last path segment names the module in this namespace, and earlier segments create or
      // reuse child namespaces. Two modules with the same full name throw rather than one
      // replacing the other.
      if (names.size() == 1) {
        Option<datalog.ast.Module> optMod = p.getModule();
        if (optMod.isNone()) {
          throw new InternalCompilerException(p, "Program does not contain a module!");
        }

        String name = names.head();
        if (_modules.containsKey(name))
          throw new InternalCompilerException(p, "Conflicting module name");

        _modules.put(name, p);
      }

      else {
        String name = names.head();
        if (!_children.containsKey(name)) {
          Namespace n = new Namespace();
          _children.put(name, n);
        }
        _children.get(name).addProgram(names.tail(), p);
      }
    }

    /**
     * Builds the name tree for this namespace and its children.
     *
     * @return a <code>NameTree</code> value
     */
    NameTree getNameTree() {
      // Replace this file origin with the file origin of the
      // source file being processed.
      NameTree nt = NameTree.newInstance(false, "unknown");
      // Every module becomes a child tree under its simple name that holds its exports. For
      // example, module "a:m" exporting p adds p with qualified name "a:m:p" and the export's
      // sealed flag.
      for (Map.Entry<String, Program> entry : _modules.entrySet()) {
        Program p = entry.getValue();

        if (p.getFileName().isSome()) {
          String origin = "file " + p.getFileName().unwrap();

          // Initialize the file-specific namespace tree, which will
          // be placed in the root namespace tree under the
          // appropriate name key.
          NameTree mt = NameTree.newInstance(true, origin);

          // Populate the file-specific namespace tree with information
          // from the current dependency.
          Option<datalog.ast.Module> optMod = p.getModule();
          if (optMod.isNone()) {
            throw new InternalCompilerException(p, "Program contains no module!");
          }

          datalog.ast.Module m = optMod.unwrap();
          for (Export export : m.getExports()) {
            String simpleName = export.getName();
            String qualifiedName = m.getQualifiedName() + ":" + simpleName;

            mt = mt.addPredicate(simpleName,
                                 NameTree.PredicateData.newInstance(qualifiedName, export.isSealed()));
          }

          // Add the file-specific name tree to the root name tree
          // under the correct namespace key.
          nt = nt.addChild(entry.getKey(), mt);
        } else {
          // Every program must carry a file name, because the origin string of each module tree is
          // built from it.
          throw new InternalCompilerException("Could not obtain file name associated with program");
        }
      }

      // Now recursively populate the namespace tree. The algorithm is
      // very similar to the one above for populating namespace trees
      // that derive from direct module dependencies.
      for (Map.Entry<String, Namespace> entry : _children.entrySet()) {
        String name = entry.getKey();

        NameTree childTree = entry.getValue().getNameTree();

        // A module and a child namespace may share a simple name. Their trees are then merged
        // under that one key rather than one replacing the other.
        Option<NameTree> optTree = nt.getChild(name);
        if (optTree.isSome()) {
          nt = nt.addChild(name, optTree.unwrap().merge(childTree));
        } else {
          nt = nt.addChild(name, childTree);
        }
      }

      return nt;
    }

    //maps predicate names to old name and predicate data
    private void computeAliases(final Alias alias,
                                final datalog.ast.Module mod,
                                final Map<String, Tuple2<String, PredicateData>> predicateMap,
                                final Map<String, Tuple2<String, NameTree>> namespaceMap,
                                final NameTree refTree) {
      // Records the names one alias introduces into predicateMap and namespaceMap without changing
      // refTree. Problems are reported on the module at the alias region and processing continues;
      // only an unknown Alias subtype throws.
      assert(alias != null);
      assert(mod != null);
      assert(predicateMap != null);
      assert(namespaceMap != null);
      assert(refTree != null);

      final Region r = alias.getRegion();

      Function3<String, String, PredicateData, Void> addPredicate =
        new Function3<String, String, PredicateData, Void>() {

          public Void apply(String oldName, String newName, PredicateData pdata) {
            assert(oldName != null);
            assert(newName != null);
            assert(pdata != null);

            // A new name that already exists in refTree is accepted silently if it denotes the
            // same predicate, and is then not recorded; a different predicate is an error. If two
            // aliases of this module claim the same new name, the second is reported as ambiguous,
            // naming the first old name.
            Option<PredicateData> optPdata = refTree.getPredicate(newName);
            if (optPdata.isSome()) {
              PredicateData existingPdata = optPdata.unwrap();
              if (!(existingPdata.equals(pdata))) {
                mod.problem(r, ErrorMessages.ALIAS_PREDICATE, oldName, newName);
              }
            } else if (predicateMap.containsKey(newName)) {
              mod.problem(r, ErrorMessages.ALIAS_PREDICATE_AMBIG,
                          oldName, newName, predicateMap.get(newName).get1());
            } else {
              predicateMap.put(newName, Tuples.create(oldName, pdata));
            }
            return Voids.INSTANCE;
          }
        };

      Function3<String, String, NameTree, Void> addNamespace =
        new Function3<String, String, NameTree, Void>() {

          public Void apply(String oldName, String newName, NameTree child) {
            assert(oldName != null);
            assert(newName != null);
            assert(child != null);

            //check if there is a conflict
            Option<NameTree> optChild = refTree.getChild(newName);
            // The same rules as for predicates, applied to namespace subtrees.
            if (optChild.isSome()) {
              NameTree existingChild = optChild.unwrap();
              if (!(existingChild.equals(child))) {
                mod.problem(r, ErrorMessages.ALIAS_NAMESPACE, oldName, newName);
              }
            } else if (namespaceMap.containsKey(newName)) {
              mod.problem(r, ErrorMessages.ALIAS_NAMESPACE_AMBIG,
                          oldName, newName, namespaceMap.get(newName).get1());
            } else {
            namespaceMap.put(newName, Tuples.create(oldName, child));
            }
            return Voids.INSTANCE;
          }
        };

      if (alias instanceof AliasAll) {
        AliasAll aa = (AliasAll)alias;
        String name = aa.getName();

        Option<NameTree> optChild = refTree.lookupNamespace(name);
        if (optChild.isNone()) {
          mod.problem(r, ErrorMessages.ALIAS_UNKNOWN_ALL, name);
        } else {
          NameTree child = optChild.unwrap();

          //add in all predicates and namespace from child as if it were aliased
          //all with the current name
          for (Map.Entry<String, NameTree> entry : child.getChildren()) {
            // Each child namespace and predicate of the named namespace is brought in under its
            // own simple name. For example, aliasing all of "a:b" when it holds predicate p maps
            // old name "a:b:p" to new name "p".
            String oldName = name + ":" + entry.getKey();
            addNamespace.apply(oldName, entry.getKey(), entry.getValue());
          }
          for (Map.Entry<String, PredicateData> entry : child.getPredicates()) {
            String oldName = name + ":" + entry.getKey();
            addPredicate.apply(oldName, entry.getKey(), entry.getValue());
          }
        }
      } else if (alias instanceof AliasEither) {
        AliasEither ae = (AliasEither)alias;

        //lookup as both a namespace and a predicate, and alias
        String newName = ae.getNewName();
        String oldName = ae.getOldName();

        Option<NameTree> optChild = refTree.lookupNamespace(oldName);
        Option<PredicateData> optPredicate = refTree.lookupPredicate(oldName);

        // A name may denote both a namespace and a predicate, in which case both are aliased. The
        // alias counts as unknown only when neither exists.
        if (optPredicate.isNone() && optChild.isNone()) {
          mod.problem(r, ErrorMessages.ALIAS_UNKNOWN_EITHER, oldName, newName);
        } else {
          if (optPredicate.isSome()) {
            addPredicate.apply(oldName, newName, optPredicate.unwrap());
          }
          if (optChild.isSome()) {
            addNamespace.apply(oldName, newName, optChild.unwrap());
          }
        }
      } else {
        throw new InternalCompilerException(mod, "Unexpected alias object!");
      }
    }

    /**
     * Applies the module aliases to the given NameTree and returns a new one
     */
    private NameTree applyAliases(datalog.ast.Module mod, NameTree nameTree) {
      assert(mod != null);
      assert(nameTree != null);

      NameTree newTree = nameTree;

      Map<String, Tuple2<String, PredicateData>> predicateMap =
        new LinkedHashMap<String, Tuple2<String, PredicateData>>();
      Map<String, Tuple2<String, NameTree>> namespaceMap =
        new LinkedHashMap<String, Tuple2<String, NameTree>>();

      //check for conflicts within aliases first
      //before actually modifying symbol tree
      for(Alias alias : mod.getAliases()) {
        computeAliases(alias, mod, predicateMap, namespaceMap, nameTree);
      }

      // All aliases were checked against the original tree, so no alias sees another alias's
      // result. Additions follow the maps' insertion order, with predicates going in before
      // namespaces.
      for (Map.Entry<String, Tuple2<String, PredicateData>> entry : predicateMap.entrySet()) {
        newTree = newTree.addPredicate(entry.getKey(), entry.getValue().get2());
      }

      for (Map.Entry<String, Tuple2<String, NameTree>> entry : namespaceMap.entrySet()) {
        newTree = newTree.addChild(entry.getKey(), entry.getValue().get2());
      }

      return newTree;
    }

    /**
     * Helper method for {@link ModuleProject#resolve()}. Traverses
     * the namespace tree and creates a resolve task for every
     * namespaceless module in that tree.
     *
     * @param nameTree a <code>NameTree</code> value
     */
    Collection<ResolveTask> resolve(NameTree nameTree) {
      assert(nameTree != null);

      // Tasks for this node's modules come before the tasks of its child namespaces.
      Collection<ResolveTask> tasks = new LinkedHashSet<ResolveTask>();

      for (Map.Entry<String, Program> entry : _modules.entrySet()) {
        //start with an empty name tree, but add in the necessary symbols from the current tree
        String name = entry.getKey();
        // The module's own subtree is merged into the enclosing tree before its aliases are
        // applied. The unwrap relies on the tree holding a child under every module and namespace
        // key of this node, as getNameTree builds it.
        NameTree newTree = nameTree.merge(nameTree.getChild(name).unwrap());

        Program p = entry.getValue();
        Option<datalog.ast.Module> optMod = p.getModule();
        if (optMod.isNone()) {
          throw new InternalCompilerException(p, "Program does not contain a module!");
        }

        newTree = applyAliases(optMod.unwrap(), newTree);

        tasks.add(ResolveTask.newInstance(newTree, p, _version));
      }

      for (Map.Entry<String, Namespace> entry : _children.entrySet()) {
        //start again with only the namespace symbols
        NameTree newTree = nameTree.merge(nameTree.getChild(entry.getKey()).unwrap());

        // Each child namespace gets the enclosing tree merged with its own subtree. Aliases are
        // applied only per module, never to a namespace as a whole.
        tasks.addAll(entry.getValue().resolve(newTree));
      }

      return tasks;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      toString(sb, 0);
      return sb.toString();
    }

    private void toString(StringBuilder sb, int depth) {
      assert(sb != null);
      assert(depth >= 0);

      // Output indents two spaces per nesting level. For example, a root module m and a namespace
      // a holding module n give "module: m", "namespace: a", "  module: n".
      for (String name : _modules.keySet()) {
        for (int i = 0; i < depth; i++) {
          sb.append(" ");
        }
        sb.append("module: " + name + "\n");
      }

      for (Map.Entry<String, Namespace> entry : _children.entrySet()) {
        for (int i = 0; i < depth; i++) {
          sb.append(" ");
        }
        sb.append("namespace: " + entry.getKey() + "\n");
        entry.getValue().toString(sb, depth + 2);
      }
    }
  }

  private final VersionNumber _version;

  /** The result of this multi-threaded resolution pass. */
  private MultiResult<Result> _result = MultiResult.newInstance(Collections.<Result>emptyList(),
                                                                Collections.<Problem>emptyList(),
                                                                Collections.<Problem>emptyList());

  /**
   * Root of the namespace tree. resolve() fills it only with programs that parsed without errors.
   */
  private Namespace _root = new Namespace();

  /** The module input on which to perform the resolution pass. */
  private final ModuleInput _minput;

  /** Points to a universal predicate table used by all parsed programs. */
  private final PredicateTable _table;

  /** Stores global name resolution information. */
  private NameTree _nameTree;

  /**
   * Instances of this class should be created via {@link #newInstance}.
   *
   * @param minput a <code>ModuleInput</code> value
   */
  private ModuleProject(ModuleInput minput, NameTree tree,
                        PredicateTable table, VersionNumber version) {
    assert(minput != null);
    assert(tree != null);
    assert(table != null);
    assert(version != null);

    _minput = minput;
    _table = table;
    _nameTree = tree;
    _version = version;
  }

  /**
   * Factory method.
   *
   * @param minput a <code>ModuleInput</code> value
   * @param tree a <code>NameTree</code> value
   * @param table a <code>PredicateTable</code> value
   * @return a <code>ModuleProject</code> value
   */
  public static ModuleProject newInstance(ModuleInput minput,
                                          NameTree tree,
                                          PredicateTable table) {
    assert(minput != null);
    assert(tree != null);
    assert(table != null);
    // The version is read from CompilerOptions when the project is created, not when resolve()
    // runs.
    return new ModuleProject(minput, tree, table, CompilerOptions.version());
  }

  private final static boolean sequential = false;

  /**
   * Launches a multi-threaded resolution pass.
   */
  public void resolve() throws NameTree.UnionFailException {
    List<Result> results = new LinkedList<Result>();
    // Parsing and resolution share one fixed pool sized by CompilerOptions.getNumThreads(). The
    // finally block shuts it down whether the pass succeeds or throws.
    ExecutorService executor = Executors.newFixedThreadPool(CompilerOptions.getNumThreads());

    Collection<ParseTask> parseTasks = new LinkedHashSet<ParseTask>();
    for (ModuleInput.Source source : _minput.getSources()) {
      parseTasks.add(ParseTask.newInstance(_table, source));
    }

    try {
      // Launch the parse tasks.
      Collection<Future<Program>> parseFutures = executor.invokeAll(parseTasks);
      // invokeAll blocks until every task has finished and returns futures in task order, so
      // results keep the order of the module sources. Programs with parse errors become failed
      // results and are kept out of the namespace tree.
      for (Future<Program> parseFuture : parseFutures) {
        Program p = parseFuture.get();
        if (p.hasErrors()) {
          results.add(ProtoBufResult.newInstance(Option.none(), p.getErrors(),
                                                 p.getWarnings(), p.getFileName()));
        } else {
          _root.addProgram(p);
        }
      }

      // Populate the global name tree with information from all the
      // parsed programs. This has to be done only once.
      _nameTree = _nameTree.union(_root.getNameTree());

      // Now we can finally spin off the individual resolver tasks.
      Collection<ResolveTask> resolveTasks = _root.resolve(_nameTree);
      // Launch the resolution tasks.
      Collection<Future<Result>> resolveFutures = executor.invokeAll(resolveTasks);
      // The global tree was unioned once before any resolve task was built, so every task starts
      // from it. A UnionFailException from that step propagates and leaves _result unchanged. The
      // results list holds parse failures first, then one result per resolved module.
      for (Future<Result> resultFuture : resolveFutures) {
        Result result = resultFuture.get();
        results.add(result);
      }

    } catch (ExecutionException ee) {
      // A task that throws aborts the whole pass. Its cause is printed and rethrown unchecked, and
      // _result keeps its previous value.
      System.err.println("ExecutionException: " + ee.getCause().toString());
      ee.getCause().printStackTrace();
      throw new RuntimeException(ee.getCause());
    } catch (InterruptedException ie) {
      System.err.println("InterruptedException: " + ie);
      throw new RuntimeException(ie);
    } finally {
      // Now shutdown the executor.
      executor.shutdown();
    }
    // Create and store a multi result object.
    _result = MultiResult.newInstance(results, Collections. <Problem>emptyList(),
                                             Collections. <Problem>emptyList());
  }

  /**
   * Used for debugging name resolution. Returns the global symbol
   * table associated with this <code>ModuleProject</code>.
   *
   * @return a <code>NameTree</code> value
   */
  public NameTree getNameTree() {
    // Returns the tree given at creation until resolve() replaces it with its union with the
    // parsed modules' tree.
    return _nameTree;
  }

  /**
   * This method should be called only after {@link #resolve()} has
   * been called.
   *
   * @return a <code>MultiResult</code> value
   */
  public MultiResult<Result> getResult() {
    // Before resolve() completes, this is an empty result, never null.
    return _result;
  }

}
