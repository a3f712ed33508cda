/*
 * A node standing for a group of member nodes that lifts their edges to group level.
 * populateDependencies walks each edge of each member and asks the subclass to create an edge to
 * the target's composite parent. It skips this when this node already has an edge to that parent
 * with the same negative and implicit flags, so parallel member edges collapse into one group
 * edge. A group is synthetic only when all its members are, and an empty group counts as
 * synthetic.
 */
package com.dalbelix.datastructure;

import java.util.List;

public abstract class CompositeNode extends AbstractNode implements Node {
    abstract protected List<? extends Node> memberNodes();

    abstract protected void createDependencyTo(CompositeNode parent, boolean isNegative);

    protected void populateDependencies() {
        List<? extends Node> nodes = memberNodes();
        int nodesSize = nodes.size();
        for (int i = 0; i < nodesSize; i++) {
            Node node = nodes.get(i);
            List<Edge> dependencies = node.dependencies();
            int dependenciesSize = dependencies.size();
            for (int j = 0; j < dependenciesSize; j++) {
                Edge edge = dependencies.get(j);
                Node target = (Node) edge.pointsTo();
                boolean exists = false;

                List<Edge> myDependencies = dependencies();
                int myDependenciesSize = myDependencies.size();
                for (int k = 0; k < myDependenciesSize; k++) {
                    Edge myedge = myDependencies.get(k);
                    // Each negated XOR is true only when both flags agree, so an edge differing in
                    // either flag is not treated as a match.
                    if (myedge.pointsTo().equals(target.getCompositeParent()) &&
                        !(myedge.isNegative() ^ edge.isNegative()) &&
                        !(myedge.isImplicit() ^ edge.isImplicit())) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    // Only the negative flag is passed, so the implicit flag of the new edge is
                    // left to the subclass.
                    createDependencyTo(target.getCompositeParent(), edge.isNegative());
                }
            }
        }
    }

    public boolean isSynthetic() {
        for (Node node : memberNodes()) {
            if (!node.isSynthetic()) {
                return false;
            }
        }
        return true;
    }
}
