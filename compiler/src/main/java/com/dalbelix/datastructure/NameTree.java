/*
 * Stores qualified names as a tree keyed by colon-separated segments. Each node holds two
 * BKTreeMaps under Levenshtein distance: one maps simple names to PredicateData, the other maps
 * simple names to child NameTree nodes. Each node also carries a module flag and an origin string.
 * Lookups split a name on ':' and walk the child maps one segment at a time, resolving the last
 * segment in the predicate map, or in the child map for namespaces. Approximate lookup instead
 * follows every namespace within the configured edit distance. Update methods build and return new
 * NameTree objects that reuse the unchanged maps, never reassigning the receiver's own fields, and
 * trees round-trip through ProtoBuf.NameTree with the origin supplied on load.
 */
package com.dalbelix.datastructure;

import com.dalbelix.common.Function2;
import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.ModuleParse;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.predicates.StandardLibrary;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;

import scala.collection.JavaConversions;
import scala.collection.Seq;
import scala.collection.Seq$;
import scala.collection.Traversable;
import scala.collection.immutable.$colon$colon$;

/**
 * NameTree represents a trie that has a node for every segment of every qualified
 * name.  Each node records the simple names of children sub-namespaces and any
 * predicates stored directly in that namespace.
 */
public class NameTree 
{
    /**
     * PredicateData stores information needed from a predicate once it has
     * been compiled.
     */
    public static class PredicateData
    {
        /**
         * Full colon-separated name of the predicate; the simple name it is filed under is the map
         * key in the owning tree, not stored here.
         */
        private final String _qualifiedName;
        private final boolean _sealed; 

        private PredicateData (String qualifiedName, boolean sealed)
        {
            assert (qualifiedName != null);

            _qualifiedName = qualifiedName;
            _sealed = sealed;
        }

        public static PredicateData newInstance (String qualifiedName, boolean sealed)
        {
            return new PredicateData(qualifiedName, sealed);
        }

        public static PredicateData newInstance (ProtoBuf.NameTree.PredicateData pdata)
        {
            assert (pdata != null);

            return new PredicateData(pdata.getQualifiedName(), pdata.getSealed());
        }
        
        public String qualifiedName()
        {
            return _qualifiedName;
        }
        
        /**
         * The simple name is passed in because PredicateData does not keep it; NameTree.proto
         * supplies the predicate map key.
         */
        public ProtoBuf.NameTree.PredicateData proto (String name)
        {
            assert (name != null);

            ProtoBuf.NameTree.PredicateData.Builder builder;

            builder = ProtoBuf.NameTree.PredicateData.newBuilder();
            builder.setName(name);
            builder.setQualifiedName(_qualifiedName);
            builder.setSealed(_sealed);

            return builder.build();
        }
    }
    
    /**
     * Both maps are replaced, not edited in place, by the update methods; copy() and makeModule()
     * share them between trees until one side reassigns its field.
     */
    private BKTreeMap<String, PredicateData> _predicateMap;
    private BKTreeMap<String, NameTree> _childMap;
    private final boolean _module;
    private final String _origin;

    {
        // The instance initializer runs before each constructor body, so every node starts with
        // empty maps whose Levenshtein metric is what lookupApproxPredicate's distance searches
        // rely on.
        _predicateMap = BKTreeMap.<String, PredicateData>empty(LevenshteinDistance.INSTANCE);
        _childMap = BKTreeMap.<String, NameTree>empty(LevenshteinDistance.INSTANCE);
    }
    
    private NameTree (boolean module, String origin)
    {
        assert (origin != null);

        _module = module;
        _origin = origin;
    }

    public static NameTree newInstance (boolean module, String origin)
    {
        return new NameTree(module, origin);
    }

    public boolean isModule()
    {
        return _module;
    }

    public String getOrigin()
    {
        return _origin;
    }

    /**
     * Rebuilds the tree recursively from its protobuf form; the proto carries no origin, so the
     * given origin is applied to this node and every nested namespace.
     */
    public static NameTree newInstance (ProtoBuf.NameTree ptree, String origin)
    {
        assert (ptree != null);

        NameTree tree = new NameTree(ptree.getIsModule(), origin);

        for (ProtoBuf.NameTree.PredicateData pdata : ptree.getPredicatesList())
        {
            tree._predicateMap = tree._predicateMap.add(pdata.getName(),
                                                        PredicateData.newInstance(pdata));
        }

        for (ProtoBuf.NameTree.NameSpace namespace : ptree.getNamespacesList())
        {
            tree._childMap = tree._childMap.add(namespace.getName(),
                                                newInstance(namespace.getTree(), origin));
        }
        
        return tree;
    }

    /**
     * Lookup the qualified name of predicate in this tree. Returns Option.none()
     * if there is no such predicate.
     */
    public Option<PredicateData> lookupPredicate (String name) 
    {
        assert(name != null);
        // For example "blox:lang:foo" becomes the segments blox, lang, foo.
        return lookupPredicate((Traversable<String>) JavaConversions.asScalaBuffer(Arrays.asList(name.split(":"))));
    }

    /**
     * Each step consumes the head segment: with one segment left it is looked up as a predicate
     * here, otherwise the walk descends into the matching child namespace, yielding none as soon
     * as a segment is missing.
     */
    public Option<PredicateData> lookupPredicate (Traversable<String> names)
    {
        assert(names != null);
        assert(names.size() >= 1);

        String name = names.head();

        if (names.size() == 1)
        {
            return getPredicate(name);
        }
        else
        {
            Option<NameTree> optChild = getChild(name);

            if (optChild.isSome())
            {
                return optChild.unwrap().lookupPredicate(names.tail());
            }
            else
            {
                return Option.none();
            }
        }
    }

    public Collection<String> lookupApproxPredicate(String name)
    {
        assert(name != null);
        return lookupApproxPredicate((Traversable<String>) JavaConversions.asScalaBuffer(Arrays.asList(name.split(":"))));
    }
    
    /**
     * Qualifies every child result with this level's segment, e.g. name "a" and children {"b:p"}
     * give {"a:b:p"}; the LinkedHashSet drops duplicates and keeps order.
     */
    private Collection<String> addNamePrefix (String name, Collection<String> children)
    {
        Collection<String> result = new LinkedHashSet<String>();

        for (String child : children)
        {
            result.add(name + ":" + child);
        }

        return result;
    }

    // finds all approximation candidates for predicate name
    // by recursively finding all possible child trees that
    // may branch off of the root node within certain edit distance
    public Collection<String> lookupApproxPredicate (Traversable<String> names) 
    {
        assert(names != null);
        assert(names.size() >= 1);

        Collection<String> resNames = new LinkedHashSet<String>();
        String name = names.head();

        // single part name signifies a predicate 
        if(names.size() == 1)
        {
            // At the last segment every predicate within the configured edit distance is a
            // candidate; the result map's buckets are flattened into one set of simple names.
            Map<Integer, Map<String, PredicateData>> results = _predicateMap.get(name, 
                                                                                 CompilerOptions.getEditDistance());

            // we flatten the result map
            for (Map<String,PredicateData> map: results.values())
            {
                for (String child : map.keySet())
                {
                    resNames.add(child);
                }
            }

            return resNames;
        }
        else // if not, next level should be a namespace
        {
            Map<Integer, Map<String, NameTree>> results = _childMap.get(name, CompilerOptions.getEditDistance());

            // When bucket 0 holds an entry, the code looks up the segment itself there and follows
            // only that namespace, so a correctly spelled namespace never fans out into its
            // neighbours.
            if (results.containsKey(0))
            {
                Collection<String> children =
                    results.get(0).get(name).lookupApproxPredicate(names.tail());

                return addNamePrefix(name, children);
            }

            // Otherwise every namespace within the edit distance is searched with the remaining
            // segments and each hit is prefixed with that namespace's stored name, not the
            // misspelled input; an empty set results when nothing is close enough.
            for (Map<String,NameTree> map: results.values())
            {
                for (Map.Entry<String,NameTree> entry : map.entrySet()) 
                {
                    String childName = entry.getKey();
                    NameTree child = entry.getValue();
                    
                    Collection<String> children = child.lookupApproxPredicate(names.tail());

                    resNames.addAll(addNamePrefix(childName, children));
                }
            }

            return resNames;
        }
    }
    
    /**
     * Find the tree for a given qualified namespace. Returns Option.none() 
     * if no such namespace exists.
     */
    public Option<NameTree> lookupNamespace (String name) 
    {
        assert(name != null);
        return lookupNamespace((Traversable<String>) JavaConversions.asScalaBuffer(Arrays.asList(name.split(":"))));
    }

    /**
     * Same walk as lookupPredicate, except the final segment is resolved in the child map, so it
     * names a namespace rather than a predicate.
     */
    public Option<NameTree> lookupNamespace (Traversable<String> names) 
    {
        assert(names != null);
        assert(names.size() >= 1);

        String name = names.head();

        if (names.size() == 1)
        {
            return getChild(name);
        }
        else
        {
            Option<NameTree> optChild = getChild(name);

            if (optChild.isSome())
            {
                return optChild.unwrap().lookupNamespace(names.tail());
            }
            else
            {
                return Option.none();
            }
        }
    }
    
    /**
     * Return the NameTree for a given direct child, if one exists.
     */
    public Option<NameTree> getChild (String simpleName)
    {
        assert(simpleName != null);
        assert(ModuleParse.isSimpleName(simpleName));
        
        return Option.<NameTree>fromOptional(_childMap.get(simpleName));
    }
    
    /**
     * Return the predicate information of a given predicate, if one exists.
     */
    public Option<PredicateData> getPredicate (String simpleName)
    {
        assert(simpleName != null);
        assert(ModuleParse.isSimpleName(simpleName));
        
        return Option.<PredicateData>fromOptional(_predicateMap.get(simpleName));
    }
    
    /**
     * Get an iterable over the children.
     */
    public BKTreeMap<String,NameTree> getChildren()
    {
        return _childMap;
    }
    
    /**
     * Get an iterable over the predicates of this namespace.
     */
    public BKTreeMap<String,PredicateData> getPredicates()
    {
        return _predicateMap;
    }

    /**
     * Add a child to produce a new copy of this tree, which contains the same information 
     * as the old, together with a new child.
     */
    public NameTree addChild (String simpleName, NameTree child)
    {
        assert(simpleName != null);
        assert(ModuleParse.isSimpleName(simpleName));
        assert(child != null);

        NameTree newTree = copy();
        newTree._childMap = _childMap.add(simpleName, child);

        return newTree;
    }

    /**
     * Add a predicate to produce a new copy of this tree, which contains the same 
     * information as the old, together with a new predicate.
     */
    public NameTree addPredicate (String simpleName, PredicateData pdata)
    {
        assert(simpleName != null);
        // Predicates may be added only to nodes flagged as modules.
        assert(_module);
        assert(ModuleParse.isSimpleName(simpleName));
        assert(pdata != null);

        NameTree newTree = copy();
        newTree._predicateMap = _predicateMap.add(simpleName, pdata);

        return newTree;
    }

    /**
     * Add a module to a qualified namespace and return a copy of this tree with
     * the module added.
     *
     * This is NOT like repeated calls to addChild because the module becomes an
     * inaccessible leaf.
     */
    public NameTree addModule (String namespace, NameTree other, String origin)
    {
        assert(namespace != null);
        assert(other != null);
        assert(origin != null);

        return addModule((Traversable<String>) JavaConversions.asScalaBuffer(Arrays.asList(namespace.split(":"))), other, origin);
    }

    /**
     * Walks the segments, rebuilding each node on the way down with addChild so the ancestors on
     * the path are new trees pointing at the new subtree.
     */
    private NameTree addModule (Traversable<String> names, NameTree other, String origin)
    {
        assert(names != null);
        assert(other != null);
        assert(origin != null);

        String name = names.head();

        if (names.size() == 1)
        {
            Optional<NameTree> optChild = _childMap.get(name);

            NameTree newChild = other;

            // If a non-module namespace already occupies the final segment, its sub-namespaces are
            // added onto the incoming module so they stay reachable; its predicates are not
            // carried over.
            if (optChild.isPresent())
            {
                NameTree existingChild = optChild.get();

                assert(!existingChild.isModule());

                for (Map.Entry<String, NameTree> entry : existingChild.getChildren())
                {
                    newChild = newChild.addChild(entry.getKey(), entry.getValue());
                }
            }

            return addChild(name, newChild);
        }
        else
        {
            Optional<NameTree> optChild = _childMap.get(name);

            NameTree child;

            if (optChild.isPresent())
            {
                child = optChild.get();
            }
            else
            {
                // Intermediate namespaces that do not exist yet are created as non-module nodes
                // tagged with the given origin.
                child = newInstance(false, origin);
            }

            return addChild(name, child.addModule(names.tail(), other, origin));
        }
    }

    public NameTree addBuiltins()
    {
        // Folding function handed to StandardLibrary: each call files a sealed PredicateData under
        // the type's short name, holding its long name as the qualified name.
        Function2<String, NameTree, NameTree> addPred =
            new Function2<String, NameTree, NameTree>()
            {
                @Override
                public NameTree apply (String type, NameTree acc)
                {
                    assert(type != null);
                    assert(acc != null);

                    return acc.addPredicate(StandardLibrary.shortName(type), 
                                            PredicateData.newInstance(StandardLibrary.longName(type), true));
                }
            };

        NameTree lang = StandardLibrary.forPolymorphicConversions(addPred, newInstance(true, "builtin"));

        // Nests the lang module inside a "blox" module and places that at this tree's root, so
        // builtins resolve as "blox:lang:<short name>".
        return addModule("blox", newInstance(true, "builtin").addModule("lang", lang, "(builtin)"), "(builtin)");
    }

    /**
     * Merge other with this, if their keys conflict opt for the key in other.
     *
     * Merge does not throw if keys conflict.
     */
    public NameTree merge (NameTree other)
    {
        assert(other != null);

        // The result takes module status and origin from other when other is a module, and keeps
        // this tree's flag and origin otherwise.
        NameTree newTree = other.isModule() ? makeModule(other.getOrigin()) : copy();
                
        for (Map.Entry<String, PredicateData> entry : other._predicateMap)
        {
            newTree._predicateMap = newTree._predicateMap.add(entry.getKey(),
                                                              entry.getValue());
        }

        // Child entries from other are added whole, not merged recursively, so for a shared name
        // other's subtree is inserted and nothing from this tree's subtree is combined into it.
        for (Map.Entry<String, NameTree> entry : other._childMap)
        {
            String name = entry.getKey();
            NameTree otherChild = entry.getValue();

            newTree._childMap = newTree._childMap.add(name, otherChild);
        }

        return newTree;
    }

    public static class UnionFailException extends Exception
    {
        private final Seq<String> _path;
        
        public UnionFailException (Seq<String> path)
        {
            assert(path != null);

            _path = path;
        }

        public Seq<String> getPath()
        {
            return _path;
        }
    }
    
    /**
     * Returns the union of this with other, and throws if there's a namespace collision.
     */
    public NameTree union (NameTree other) throws UnionFailException 
    {
        assert(other != null);
        return union(other, (Seq<String>) Seq$.MODULE$.empty());
    }
    
    private NameTree union (NameTree other, Seq<String> path) throws UnionFailException
    {
        assert(other != null);
        assert(path != null);
        // Two modules meeting at the same path is the collision that aborts the union; at the root
        // the reported path is empty.
        if (isModule() && other.isModule())
        {
            throw new UnionFailException(path);
        }
        else
        {
            NameTree newTree = other.isModule() ? makeModule(other.getOrigin()) : copy();
                
            for (Map.Entry<String, PredicateData> entry : other._predicateMap)
            {
                newTree._predicateMap = newTree._predicateMap.add(entry.getKey(),
                                                                entry.getValue());
            }

            for (Map.Entry<String, NameTree> entry : other._childMap)
            {
                String name = entry.getKey();
                NameTree otherChild = entry.getValue();

                if (newTree._childMap.containsKey(name))
                {
                    Optional<NameTree> optThisChild = newTree._childMap.get(name);
                    // The segment is prepended, so the path lists segments innermost first: a
                    // clash at "a:b" is reported as (b, a).
                    Seq<String> newPath = $colon$colon$.MODULE$.apply(name, path.toList());

                    // Namespaces present on both sides are combined by recursive union rather than
                    // replaced.
                    newTree._childMap = 
                        newTree._childMap.add(name, optThisChild.get().union(otherChild,
                                                                             newPath));
                }
                else
                {
                    newTree._childMap = newTree._childMap.add(name, otherChild);
                }
            }

            return newTree;
        }
    }

    /**
     * The new node shares both maps with this one; callers then reassign the copy's fields,
     * leaving this node's fields as they were.
     */
    private NameTree copy()
    {
        NameTree newTree = new NameTree(_module, _origin);

        newTree._predicateMap = _predicateMap;
        newTree._childMap = _childMap;
        
        return newTree;
    }

    /**
     * Like copy(), but the result is always a module with the given origin, whatever this node's
     * own flag is.
     */
    private NameTree makeModule (String origin)
    {
        NameTree newTree = new NameTree(true, origin);

        newTree._predicateMap = _predicateMap;
        newTree._childMap = _childMap;
        
        return newTree;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        toString(sb, 0);
        return sb.toString();
    }

    /**
     * Prints predicates before namespaces at each level, indenting by two more spaces per nesting
     * level.
     */
    private void toString (StringBuilder sb, int depth)
    {
        assert(sb != null);
        assert(depth >= 0);

        for (Map.Entry<String,PredicateData> entry : _predicateMap)
        {
            for (int i = 0; i < depth; i++) sb.append(" ");
            sb.append("predicate: " + entry.getKey() + "(" + entry.getValue().qualifiedName() +
                      ")\n");
        }

        for (Map.Entry<String,NameTree> entry : _childMap)
        {
            for (int i = 0; i < depth; i++) sb.append(" ");
            sb.append("namespace: " + entry.getKey() + "\n");
            entry.getValue().toString(sb, depth + 2);
        }
    }
    
    /**
     * Writes the module flag, predicates and nested namespaces recursively; origin is not written
     * and must be passed again to newInstance on load.
     */
    public ProtoBuf.NameTree proto()
    {
        ProtoBuf.NameTree.Builder builder;

        builder = ProtoBuf.NameTree.newBuilder();
        builder.setIsModule(_module);

        for (Map.Entry<String, PredicateData> entry : _predicateMap)
        {
            builder.addPredicates(entry.getValue().proto(entry.getKey()));
        }

        for (Map.Entry<String, NameTree> entry : _childMap)
        {
            ProtoBuf.NameTree.NameSpace.Builder namespaceBuilder;

            namespaceBuilder = ProtoBuf.NameTree.NameSpace.newBuilder();
            
            namespaceBuilder.setName(entry.getKey());
            namespaceBuilder.setTree(entry.getValue().proto());

            builder.addNamespaces(namespaceBuilder.build());
        }

        return builder.build();
    }
}
