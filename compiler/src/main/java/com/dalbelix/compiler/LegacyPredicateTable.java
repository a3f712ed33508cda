/*
 * Resolves predicate names to Predicate objects for a given level. Predicate info comes from a
 * composite of an in-memory table and a table backed by workspace readers. Built predicates are
 * cached in one WorkspacePredicateFactory per level. lookupName passes its single name through
 * lookupNames, which consults the factory cache first and asks the tables only for what is still
 * missing, then has the factory build those. The factory map is the shared mutable state and is
 * touched only while holding this object's lock.
 */
package com.dalbelix.compiler;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.WorkspacePredicateFactory;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.StatsMap;

import datalog.ast.Expr;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LegacyPredicateTable
    implements PredicateTable
{
    private final PredicateInfoTable _table;
    private final WorkspaceReaderSet _wsReaders;
    /**
     * Holds one factory per level, created lazily on first lookup at that level and never removed;
     * a LinkedHashMap is not thread-safe, hence the locking around it.
     */
    private final Map<Integer,WorkspacePredicateFactory> _factories =
        new LinkedHashMap<Integer,WorkspacePredicateFactory>();

    /**
     * Creates a new predicate table from an in-memory table and a set of
     * workspace readers; the in-memory table is combined with a table backed
     * by the workspace readers.
     */
    private LegacyPredicateTable(InMemoryPredicateInfoTable table, WorkspaceReaderSet wsReaders) {
        assert table != null;
        assert wsReaders != null;

        WorkspaceReaderPredicateInfoTable wsTable = WorkspaceReaderPredicateInfoTable.newInstance(wsReaders);

        // Both sources are merged behind one PredicateInfoTable, so lookupNames queries them
        // through a single call.
        _table = CompositePredicateInfoTable.newInstance(
            table, wsTable);
        
        _wsReaders = wsReaders;
    }

    public static LegacyPredicateTable newInstance(InMemoryPredicateInfoTable table, WorkspaceReaderSet wsReaders) {
        assert table != null;
        assert wsReaders != null;

        return new LegacyPredicateTable(table, wsReaders);
    }

    @Override
    public Map<Expr,Predicate> lookupExprs(Collection<? extends Expr> exprs,
                                           int level)
    {
        assert exprs != null;
        assert level >= 0;
        
        _wsReaders.getWorkspaceReaderForLevel(level);

        // No expressions are looked up; the result is always empty.
        Map<Expr,Predicate> map = StatsMap.<Expr,Predicate>wrap(
            "lookupExprs", new LinkedHashMap<Expr,Predicate>());
        
        return Collections.unmodifiableMap(map);
    }

    @Override
    public Option<Predicate> lookupName(String name, int level) {
        assert name != null;
        assert name.length() > 0;
        assert level >= 0;

        // lookupName itself is not synchronized, so the factory map is only changed inside this
        // block.
        synchronized (this) {
            if (!_factories.containsKey(level)) {
                _factories.put(level, WorkspacePredicateFactory.newInstanace(level));
            }
        }
                
        Map<String,Predicate> map =
        lookupNames(Collections.singleton(name), level);

        // A name with no predicate info in either table is simply absent from the map, which turns
        // into none here.
        if (map.containsKey(name)) {
            return Option.some(map.get(name));
        }
        return Option.none();
    }

    @Override
    public synchronized Map<String,Predicate> lookupNames(Collection<String> names, int level) {
        assert names != null;
        assert level >= 0;

        if (!_factories.containsKey(level)) {
            _factories.put(level, WorkspacePredicateFactory.newInstanace(level));
        }
        
        WorkspacePredicateFactory factory = _factories.get(level);

        if (factory == null) {
            throw new RuntimeException("Could not obtain a predicate factory for level "+level+" while looking up predicates "+names);
        }
        
        // predicates already built by the factory are reused; only the missing
        // ones are looked up in the tables
        Map<String,Predicate> cacheFound = factory.getPredicates(names);
        
        // cacheMissing holds the requested names the factory did not return; for example, asking
        // for {a, b, c} with only a cached leaves {b, c}.
        Collection<String> cacheMissing = com.dalbelix.datastructure.Collections.difference(names, cacheFound.keySet());
        
        if (cacheMissing.isEmpty()) {
            // When everything was cached, the factory's map is returned as is, without the
            // StatsMap wrapper or the unmodifiable view used below.
            return cacheFound;
        }
        
        // Only the missing names reach the tables, and any name they do not know is left out of
        // wsMap.
        Map<String,CommonProto.PredicateInfo> wsMap = _table.lookupNames(cacheMissing, level);
        
        Map<String,Predicate> built = factory.buildPredicates(wsMap.values());
        
        Map<String,Predicate> result = StatsMap.<String,Predicate>wrap(
            "lookupNames", new LinkedHashMap<String,Predicate>());
        result.putAll(cacheFound);
        // Entries built now are put after the cached ones, so on a shared key the freshly built
        // predicate is the one kept.
        result.putAll(built);
        return Collections.unmodifiableMap(result);
    }

}
