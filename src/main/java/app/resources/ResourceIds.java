/*
 * Exposes three public static int ids, non-final, so any class can reassign them.
 */
package app.resources;

// Raw Android resource identifiers.
public abstract class ResourceIds {
    public static int firstResourceId = 0x7f080044;
    public static int secondResourceId = 0x7f08006c;
    public static int thirdResourceId = 0x7f08008a;
}
