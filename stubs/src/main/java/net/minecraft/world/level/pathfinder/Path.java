// Stand-in for Minecraft's Path: only what TinyMeMod uses; nodes walked in order.
package net.minecraft.world.level.pathfinder;

import java.util.List;

public class Path {
    private final List<Node> nodes;
    private int nextNodeIndex;

    public Path(List<Node> nodes) {
        this.nodes = List.copyOf(nodes);
    }

    public boolean isDone() { return nextNodeIndex >= nodes.size(); }
    public int getNextNodeIndex() { return nextNodeIndex; }
    public void advance() { nextNodeIndex++; }
    public int getNodeCount() { return nodes.size(); }
    public Node getNode(int index) { return nodes.get(index); }
    public Node getNextNode() { return nodes.get(nextNodeIndex); }
    /**
     * An empty path throws here, unlike Minecraft, which returns null.
     */
    public Node getEndNode() { return nodes.getLast(); }
}
