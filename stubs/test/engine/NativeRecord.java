/*
 * Stand-in for the native game engine, the host of the JNI side (not part of this project). The
 * engine's shadows add each call of a `native` fireOn... method here, in order, for a test or the
 * example to read and clear.
 */
package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeRecord
{
    /** One native call: the method's name and its arguments as passed. */
    public static final class Call
    {
        public final String   name;
        public final Object[] args;

        Call(String name, Object[] args)
        {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString()
        {
            StringBuilder text = new StringBuilder(name).append('(');
            for(int i = 0; i < args.length; i++)
            {
                Object arg = args[i];
                if(i > 0)
                    text.append(", ");
                if(arg instanceof byte[])
                    text.append(((byte[]) arg).length).append(" bytes");
                else if(arg instanceof Object[])
                    text.append(Arrays.toString((Object[]) arg));
                else
                    text.append(arg);
            }
            return text.append(')').toString();
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    private NativeRecord()
    {

    }

    static synchronized void add(String name, Object... args)
    {
        calls.add(new Call(name, args));
    }

    public static synchronized List<Call> calls()
    {
        return new ArrayList<>(calls);
    }

    /** The names of the calls so far, in order. */
    public static synchronized List<String> names()
    {
        List<String> names = new ArrayList<>();
        for(Call call : calls)
            names.add(call.name);
        return names;
    }

    public static synchronized void clear()
    {
        calls.clear();
    }
}
