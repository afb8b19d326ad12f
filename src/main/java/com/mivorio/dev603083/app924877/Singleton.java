/*
 * The private constructor leaves Holder.instance as the one shared instance.
 */
package com.mivorio.dev603083.app924877;

public final class Singleton {
    private Singleton() {
    }

    static final class Holder {
        public static final Singleton instance = new Singleton();
    }
}
