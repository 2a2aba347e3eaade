// Stand-in for the Qt C++ side of GicPic, which calls the Java classes through JNI and implements
// every androidCallQt_* native method; it is not in this repo. Under Robolectric the Shadow* classes
// beside this one receive those calls. Each call is kept, in order, in one record that tests and
// the start can read and clear, and is printed as one line. No logic of the Qt app is rebuilt.
package com.dorsarel.gicpic.qt;

import java.util.ArrayList;
import java.util.List;

public class QtSide
{
    private static final List<String> record = new ArrayList<>();

    static void call(String name, Object... args)
    {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++)
            line.append(i == 0 ? "" : ", ").append(args[i]);
        line.append(')');
        System.out.println(line);
        synchronized (record)
        {
            record.add(line.toString());
        }
    }

    public static List<String> getRecord()
    {
        synchronized (record)
        {
            return new ArrayList<>(record);
        }
    }

    public static void clearRecord()
    {
        synchronized (record)
        {
            record.clear();
        }
    }
}
