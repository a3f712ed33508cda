/*
 * Holds one ModuleNode per program and answers ordering and path queries over them. Nodes are
 * keyed by qualified name, so adding a program with a name already present replaces the earlier
 * node. Dependencies are linked only inside sort, where each node resolves them against the whole
 * name map before the topological sort runs.
 */
package com.dalbelix.datastructure;

import datalog.ast.Program;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Conceptually caching computation helper methods for graph analysis.
 */
public class CompilationDependencyGraph extends AbstractDependencyGraph<ModuleNode> {
    private final Map<String, ModuleNode> _nodeMap;

    public CompilationDependencyGraph() {
        this._nodeMap = new LinkedHashMap<String, ModuleNode>();
    }

    public void addProgram(Program program) {
        assert program != null;

        ModuleNode mNode = new ModuleNode(program);
        _nodeMap.put(mNode.getQualifiedName(), mNode);
    }

    public Path<ModuleNode> shortestPath(ModuleNode source, ModuleNode target) {
        assert source != null;
        assert target != null;

        return shortestPath(_nodeMap.values(), source, target);
    }

    /**
     * Topological sort of a set of Programs.
     *
     * @return The modules of programs in topological order.
     */
    public List<ModuleNode> sort() {
        List<ModuleNode> result;

        for (ModuleNode mNode : _nodeMap.values()) {
            // Every program must be added before this point, since each node looks up its
            // dependencies in the map as it stands now.
            mNode.addDependencies(_nodeMap);
        }

        result = GraphUtils.topologicalSort(_nodeMap.values());

        return result;
    }
}
