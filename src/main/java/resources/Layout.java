package resources;

import com.hg.coreframework.R;

/**
 * The app's layouts under the names that ExpansionFileBridgeActivity uses.
 */
public final class Layout
{
    public static final int main = R.layout.main;
}
