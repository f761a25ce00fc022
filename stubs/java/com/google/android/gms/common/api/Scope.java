// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.common.api;

/**
 * A permission an account is granted; scopes are equal when their names are.
 */
public final class Scope
{
    private final String name;

    public Scope(String name)
    {
        this.name = name;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Scope && ((Scope) other).name.equals(name);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }
}
