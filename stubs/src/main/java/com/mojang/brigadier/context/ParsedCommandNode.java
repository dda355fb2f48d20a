// Stand-in for Mojang's brigadier ParsedCommandNode (brigadier cannot be had here): a node the input went through.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record ParsedCommandNode<S>(CommandNode<S> getNode, StringRange getRange) {
}
