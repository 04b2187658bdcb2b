// Stand-in for Otto's event bus (obfuscated as com.squareup.a.a): only the static instance the app reads.
package com.squareup.a;

public class a {
    public static final a a = new a();
}
