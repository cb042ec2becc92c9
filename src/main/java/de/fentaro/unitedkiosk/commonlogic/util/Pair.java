/*
 * Holds two values of possibly different types in public final fields. of builds a pair with both
 * types inferred from its arguments.
 */
package de.fentaro.unitedkiosk.commonlogic.util;

public class Pair<Left,Right> {
    public final Left first;
    public final Right second;

    public static <Left, Right> Pair<Left, Right> of(Left first, Right second) {
        return new Pair<>(first, second);
    }

    public Pair(Left first, Right second) {
        this.first = first;
        this.second = second;
    }
}
