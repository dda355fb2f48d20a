// Stand-in for Mojang's brigadier Message (brigadier cannot be had here): text of a command message.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
