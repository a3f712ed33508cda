/*
 * Represents a module compilation unit: a list of clauses plus the module's name, namespace
 * prefix, aliases, exports and the predicates it uses from other modules. During name resolution,
 * resolvePredicate maps a predicate name used in a clause to a qualified PredicateName. It
 * consults the NameTree, the standard library and the program's PredicateTable, records
 * cross-module dependencies on the module, and reports unknown names as problems. The exports and
 * dependencies collected here later feed initializePredicateProperties, which sets each exported
 * predicate's sealed flag, and proto, which serializes them. programAtLevel carries all of this
 * state into a fresh module holding one level's clauses.
 */
package datalog.ast;

import com.google.common.base.Joiner;
import com.dalbelix.common.Tuple2;
import com.dalbelix.common.Tuples;
import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.ModuleParse;
import com.dalbelix.compiler.PredicateTable;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.StandardLibrary;
import com.dalbelix.compiler.predicates.WorkspacePredicate;
import com.dalbelix.compiler.properties.PredicateProperties;
import com.dalbelix.datastructure.Maps;
import com.dalbelix.datastructure.NameTree;
import com.dalbelix.datastructure.Option;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Module extends CompilationUnit implements Cloneable {
  public void flushCache() {
    super.flushCache();
  }
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @SuppressWarnings({"unchecked", "cast"}) 
  public Module clone() throws CloneNotSupportedException {
    Module node = (Module) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @SuppressWarnings({"unchecked", "cast"})     public Module copy() {
      try {
          Module node = (Module) clone();
          node.parent = null;
          if(children != null)
            node.children = (ASTNode[]) children.clone();
          return node;
        } catch (CloneNotSupportedException e) {
        }
        throw new Error("Error: clone not supported for " +
          getClass().getName());
      }
  @SuppressWarnings({"unchecked", "cast"})   
  public Module fullCopy() {
    Module tree = (Module) copy();
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        ASTNode child = (ASTNode) children[i];
        if(child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }
  /**
   * Splits at the last colon, rejoining every earlier part with ":" through Guava's Joiner. For
   * example, "ns:mod:p" gives ("ns:mod", "p"). A name with no colon gives none. Because
   * String.split drops trailing empty strings, "mod:" also gives none, while ":p" gives an empty
   * module name and predicate "p".
   */
  private static Option<Tuple2<String,String>> getModuleNameOfPredicate(String qualifiedName)   {

    assert qualifiedName != null;
    String[] parts = qualifiedName.split(":");
    if (parts.length < 2)
      return Option.none();
    String module = Joiner.on(":").join(Arrays.asList(Arrays.copyOfRange(parts, 0, parts.length - 1)));
    String predicate = parts[parts.length - 1];
    return Option.some(Tuples.create(module, predicate));
  }
  public static Option<PredicateName> resolvePredicate(
      final ASTNode errorNode, final Module mod,
      final String name, boolean headUse, final NameTree nameTree)   {

    assert name != null;
    assert name.length() > 0;
    assert nameTree != null;
    assert mod != null;
    assert errorNode != null;

    final Option<NameTree.PredicateData> optData = nameTree.lookupPredicate(name);
    if (optData.isSome()) { // the predicate name exists and is known
      NameTree.PredicateData data = optData.unwrap();
      String qualifiedName = data.qualifiedName();
      Option<Tuple2<String,String> > optNames = getModuleNameOfPredicate(qualifiedName);
      // Only a qualified name from another module is recorded as a dependency, under that module's
      // name with the bare predicate name. This module's own qualified name is skipped.
      if (optNames.isSome()) {
        Tuple2<String,String> deps = optNames.unwrap();
        String depMod = deps.get1();

        // filter deps to us, so we don't get self-deps
        if (!depMod.equals(mod.getQualifiedName()))
          mod.addDependency(depMod, deps.get2());
        return Option.some((PredicateName)new PredicateName(data.qualifiedName()));
      } else
        throw new InternalCompilerException(mod, "Could not obtain the module name from the qualified predicate name!");
    } else {
      // look in the standard library
      Option<CommonProto.PredicateInfo> optPredInfo = StandardLibrary.getPredicateInfo(name);
      // A name the standard library knows resolves to none with no problem reported and no
      // dependency recorded.
      if (optPredInfo.isSome()) {
        return Option.none();
      } else if (Clause.isNonPredPropertyPragma(name)) {
        // the name is a predicate property pragma. These aren't real predicates, so don't
        // worry about it.
        return Option.none();
      } else {
        PredicateTable ptable = mod.getProgram().getPredicateTable();

        // the predicate is currently unknown, but may have previously been declared in a different block
        Option<Predicate> optPred = ptable.lookupName(name, mod.getLevel());
        // The lookup is scoped by the module's level. A hit always returns none, and the block
        // check below can only add a problem, never change the result.
        if (optPred.isSome()) {
          // found it
          // if the predicate is local, make sure it's declared in this block
          Predicate p = optPred.unwrap();
          if (p.isLocal()) {
            // only WorkspacePredicates are checked for their defining block
            if (p instanceof WorkspacePredicate) {
              WorkspacePredicate wp = (WorkspacePredicate)p;
              Option<String> optBlockName = wp.getDefinitionBlock();
              // check that the block name matches, if the block name is known
              if (optBlockName.isSome() && !mod.getBlockName().equals(optBlockName.unwrap())) {
                errorNode.problem(ErrorMessages.BLOCK_UNKNOWN_PREDICATE,
                                  name);
              }
            }
          }
          return Option.none();
        } else if (ModuleParse.isSimpleName(name)) {
          // For example, simple name "p" in a module whose qualified name is "ns:m" becomes
          // "ns:m:p", with "p" kept as the local name.
          return Option.some((PredicateName)new LocalPredicateName(mod.getQualifiedName() + ":" + name, name));
        } else {
          // the predicate is really new
          Collection<String> names = nameTree.lookupApproxPredicate(name);
          // When approximate matches exist, the problem names them as likely intended spellings,
          // joined by nameCollectionHelper. Otherwise a plain unknown-predicate problem is raised.
          // Both branches return none.
          if (!names.isEmpty()) {
            String message = nameCollectionHelper(names);
            // the predicate is borderline new - some similar names exist; report a likely typo
            errorNode.problem(ErrorMessages.BLOCK_UNKNOWN_PREDICATE_TYPO,
                              name, message);
          } else {
            // the predicate is positively new!
            errorNode.problem(ErrorMessages.BLOCK_UNKNOWN_PREDICATE,
                              name);
          }
          return Option.none();
        }
      }
    }
  }
  /**
   * Joins suggestion names in iteration order with "or" before the last one. Two names "a", "b"
   * use a space and give "a or b". Three names switch to commas and give "a, b, or c". An empty
   * collection gives an empty string.
   */
  private static String nameCollectionHelper(Collection<String> names)   {
    assert names != null;
    StringBuilder message = new StringBuilder();
    int size = names.size();
    String optComma = size <= 2 ? " " : ", ";
    int i = 0;
    for (String name : names) {
      if (i != size - 1)
        message.append(name + optComma);
      else
        message.append("or " + name);
      i++;
    }
    return message.toString();
  }
  public boolean isLegacy()   {
    return false;
  }
  /**
   * Set-once field. The setter asserts that it is still null, and the getter asserts that it has
   * been set, so with assertions enabled a second set or an early read fails. _namespacePrefix
   * below follows the same rule.
   */
  private String _moduleName = null;
  public void setModuleName(String name)   {

    assert name != null;
    assert _moduleName == null;

    _moduleName = name;
  }
  public String getModuleName()   {
    assert _moduleName != null;
    return _moduleName;
  }
  private String _namespacePrefix = null;
  public void setNamespacePrefix(String prefix)   {

    assert prefix != null;
    assert _namespacePrefix == null;

    _namespacePrefix = prefix;
  }
  public String getNamespacePrefix()   {
    assert _namespacePrefix != null;
    return _namespacePrefix;
  }
  public String getQualifiedName()   {
    assert _namespacePrefix != null;
    assert _moduleName != null;

    // An empty prefix yields the bare module name: prefix "" with module "m" gives "m", while "ns"
    // with "m" gives "ns:m". Both fields must already be set.
    return _namespacePrefix + (_namespacePrefix.equals("") ? "" : ":") + _moduleName;
  }
  /**
   * An insertion-ordered set, so equal aliases are stored once and callers see aliases in the
   * order added, through a read-only view.
   */
  private Set<Alias> _aliases = new LinkedHashSet<Alias>();
  public void addAlias(Alias alias)   {
    assert alias != null;
    _aliases.add(alias);
  }
  public Collection<Alias> getAliases()   {
    return Collections.unmodifiableCollection(_aliases);
  }
  /**
   * Keyed by the simple export name in declaration order; the first export declared for a name is
   * the one kept.
   */
  private Map<String, Export> _exports = new LinkedHashMap<String, Export>();
  public void addExport(Export export)   {

    assert export != null;
    String simpleName = export.getName();
    assert ModuleParse.isSimpleName(simpleName);

    // A repeated export never replaces the stored one. Differing sealed flags report
    // BLOCK_EXPORT_INCONSISTENT, with text saying which way they differ, and matching flags report
    // BLOCK_REDUNDANT_EXPORT.
    if (_exports.containsKey(simpleName)) {
      if (_exports.get(simpleName).isSealed() && !export.isSealed()) {
        problem(export.getRegion(), ErrorMessages.BLOCK_EXPORT_INCONSISTENT,
            simpleName,
            "it was previously declared as sealed and this declaration does not export it as sealed");
      } else if (!_exports.get(simpleName).isSealed() && export.isSealed()) {
        problem(export.getRegion(), ErrorMessages.BLOCK_EXPORT_INCONSISTENT,
            simpleName,
            "it was previously declared as not being sealed and this declaration does export it as sealed");
      } else {
        problem(export.getRegion(), ErrorMessages.BLOCK_REDUNDANT_EXPORT,
            simpleName);
      }
    } else {
      _exports.put(simpleName, export);
    }
  }
  public Collection<Export> getExports()   {
    return Collections.unmodifiableCollection(_exports.values());
  }
  /**
   * Maps a dependency module's qualified name to the predicate names used from it, in first-seen
   * module order. It is filled through resolvePredicate and programAtLevel and exposed only as a
   * read-only map.
   */
  private Map<String, Collection<String>> _dependencies = new LinkedHashMap<String, Collection<String>>();
  private void addDependency(String qualifiedName, String predName)   {
    assert qualifiedName != null;
    assert predName != null;
    Maps.collectionAdd(_dependencies, qualifiedName, predName);
  }
  public Map<String, Collection<String>> getDependencies()   {
    return Collections.unmodifiableMap(_dependencies);
  }
  /**
   * Must run once the Predicate for every export exists at this module's level. Each export's
   * predicate, found as qualified module name plus ":" plus export name, gets its SEALED property
   * from the export, and a missing predicate aborts with InternalCompilerException.
   */
  public void initializePredicateProperties()   {
    super.initializePredicateProperties();

    for (Export export : getExports()) {
      String qualifiedName = getQualifiedName() + ":" + export.getName();
      Option<Predicate> optP = lookupPredicate(qualifiedName, getLevel());
      if (optP.isSome()) {
        optP.unwrap().setPropertyValue(PredicateProperties.SEALED,
                                       export.isSealed());
      } else {
        throw new InternalCompilerException(this,
          "module is declared to export predicate " + qualifiedName + 
          " but the corresponding Predicate object doesn't exist!");
      }
    }
  }
  /**
   * Fills the ModuleUnit message first, with namespace, module name, one entry per export and one
   * per dependency module listing its predicates in stored order. It attaches that message to the
   * builder before CompilationUnit.proto adds the shared parts. Both names must already be set, or
   * the getter asserts fail.
   */
  public ProtoBuf.CompilationUnit proto(ProtoBuf.CompilationUnit.Builder builder)   {
        ProtoBuf.ModuleUnit.Builder modUnitBuilder = ProtoBuf.ModuleUnit.newBuilder();
        modUnitBuilder.setNamespace(getNamespacePrefix());
        modUnitBuilder.setModuleName(getModuleName());

        // exports
        {
        for (Export export : getExports()) {
            ProtoBuf.ModuleExport.Builder modExportBuilder = ProtoBuf.ModuleExport.newBuilder();
            modExportBuilder.setName(export.getName());
            modExportBuilder.setSealed(export.isSealed());

            modUnitBuilder.addPredicateExport(modExportBuilder.build());
        }
        }

        // dependencies
        {
        for (Map.Entry<String, Collection<String>> dependency : getDependencies().entrySet()) {
            String modDep = dependency.getKey();
            ProtoBuf.ModuleDependency.Builder modDepBuilder = ProtoBuf.ModuleDependency.newBuilder();
            modDepBuilder.setName(modDep);

            for (String predDep : dependency.getValue()) {
                modDepBuilder.addPredicate(predDep);
            }

            modUnitBuilder.addDependency(modDepBuilder);
        }
        }

        builder.setModuleInfo(modUnitBuilder.build());

        return super.proto(builder);
    }
  /**
   * Builds a separate module holding only the clauses whose level matches, each copied with
   * lbFullCopy and makeNewVars passed through. The new module also copies this module's predicate
   * maps, source flag, block name, names, file name, exports and dependencies.
   */
  public Module programAtLevel(int level, boolean makeNewVars)   {
    Module mod = new Module();
    mod.setLevel(level);
    for (Clause c : getClauses())
      if (c.level() == level)
        mod.addClause(c.lbFullCopy(makeNewVars));

    // copy all the predicate information into this new program
    mod.copyPredicateMaps(this);

    mod.setFromSource(fromSource());
    mod.setBlockName(getBlockName());

    // The new module's name fields are still null, so the set-once asserts in these setters hold.
    mod.setModuleName(getModuleName());
    mod.setNamespacePrefix(getNamespacePrefix());
    if (getFileName().isSome())
      mod.setFileName(getFileName().unwrap());
    
    // predicate deps and exports
    for (Export export : getExports()) mod.addExport(export);
    // Exports above are re-added through addExport. Their names are already unique, so no
    // duplicate problems arise. Dependencies are then re-added one predicate at a time, keeping
    // module order.
    for (Map.Entry<String, Collection<String>> dependency : getDependencies().entrySet()) {
      String depMod = dependency.getKey();
      for (String predDep : dependency.getValue())
        mod.addDependency(depMod, predDep);
    }

    return mod;
  }
  public Module() {
    super();
  }
  /**
   * The single child slot starts as an empty clause List, so a default-constructed module has a
   * list to add clauses to.
   */
  public void init$Children() {
    children = new ASTNode[1];
    setChild(new List(), 0);
  }
  public Module(List<Clause> p0) {
    setChild(p0, 0);
  }
  protected int numChildren() {
    return 1;
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  public void setClauseList(List<Clause> list) {
    setChild(list, 0);
  }
  public int getNumClause() {
    return getClauseList().getNumChild();
  }
  public int getNumClauseNoTransform() {
    return getClauseListNoTransform().getNumChildNoTransform();
  }
  public Clause getClause(int i) {
    return (Clause) getClauseList().getChild(i);
  }
  public void addClause(Clause node) {
    // When the module has no parent or no state, it appends to the list fetched without
    // transformation; otherwise it goes through getClauseList.
    List<Clause> list = (parent == null || state == null) ? getClauseListNoTransform() : getClauseList();
    list.addChild(node);
  }
  public void addClauseNoTransform(Clause node) {
    List<Clause> list = getClauseListNoTransform();
    list.addChild(node);
  }
  public void setClause(Clause node, int i) {
    List<Clause> list = getClauseList();
    list.setChild(node, i);
  }
  public List<Clause> getClauses() {
    return getClauseList();
  }
  public List<Clause> getClausesNoTransform() {
    return getClauseListNoTransform();
  }
  public List<Clause> getClauseList() {
    List<Clause> list = (List<Clause>) getChild(0);
    list.getNumChild();
    return list;
  }
  public List<Clause> getClauseListNoTransform() {
    return (List<Clause>) getChildNoTransform(0);
  }
  /**
   * Answers the enclosing-module query for any descendant with this module itself, whichever child
   * the request passes through.
   */
  public Option<Module> Define_Option_Module__enclosingModule(ASTNode caller, ASTNode child) {
    {
      int childIndex = this.getIndexOfChild(caller);
      return Option.some(((Module)this));
    }
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
