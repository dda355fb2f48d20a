// Stand-in for Mojang's brigadier CommandExceptionType (brigadier cannot be had here): marker of an error kind.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
