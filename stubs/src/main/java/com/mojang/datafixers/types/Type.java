// Stand-in for DataFixerUpper's Type (the library is not on the classpath here): only what CelesTech calls.
package com.mojang.datafixers.types;

/** A data-fixer type; nothing here uses one (callers pass null). */
public abstract class Type<A> {
}
