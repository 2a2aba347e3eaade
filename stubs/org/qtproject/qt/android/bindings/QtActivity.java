// Stand-in for Qt's Android binding class (Qt's Android jars are not served here): a plain
// Activity, which is all that PSMainActivity uses of it. Qt's own loading of its C++ side is not
// rebuilt; the androidCallQt_* callbacks are received by the shadows in com.dorsarel.gicpic.qt.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
